/*
 * Extends BaseAdLoader with timed reloading and report helpers. Each report helper forwards to the
 * listener from params.getStrategy(), tagged with this loader's scene. lastLoadTime is set only
 * when a load is reported successful. refreshIfExpired reloads once that time is older than
 * getExpireMillis or a subclass forces it. cleanup marks the loader destroyed before
 * releaseResources frees the subclass's ad.
 */
package com.melnovio.common.ad;

import androidx.annotation.NonNull;

import com.melnovio.common.ad.entity.AdsInfo;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 广告Loader基类
 */
public abstract class ExpiringAdLoader extends BaseAdLoader {

    /**
     * Stays 0 until the first reported success, and refreshIfExpired does nothing while it is 0,
     * so an ad that never loaded is not reloaded from there.
     */
    private long lastLoadTime = 0;
    protected final String scene;
    private final BaseAdLoader2 params;

    protected ExpiringAdLoader(@NonNull BaseAdLoader2 params, String scene) {
        this.params = params;
        this.scene = scene;
    }

    public void refreshIfExpired(long now) {
        if (this.lastLoadTime <= 0L) {
            return;
        }

        // With lastLoadTime 1000 and the default 10,800,000 ms, now = 10,801,001 reloads, while
        // now = 10,801,000 does not, because the check is strictly greater.
        if (this.shouldForceRefresh() || (now - this.lastLoadTime) > this.getExpireMillis()) {
            this.reloadAd();
        }
    }

    protected final void reportLoadStart(AdsInfo.AdListBean.AdSourceBean source) {
        // The scene is passed in the listener's unit id slot.
        this.params.getStrategy().onAdRequest(this, source, this.scene);
    }

    protected final void reportLoadFailure(AdsInfo.AdListBean.AdSourceBean source, Throwable e) {
        this.params.getStrategy().onAdError(this, source, this.scene, e);
    }

    /**
     * The int code becomes a string, e.g. 204 gives "204", and is reported with no extras.
     */
    protected final void reportLoadFailWithCode(AdsInfo.AdListBean.AdSourceBean source, String unitName, int code, String errorMsg) {
        this.reportFailWithExtras(source, unitName, String.valueOf(code), errorMsg, (Map<String, String>) null);
    }

    protected final void reportFail(AdsInfo.AdListBean.AdSourceBean source, String unitName, String code, String errorMsg) {
        this.reportFailWithExtras(source, unitName, code, errorMsg, (Map<String, String>) null);
    }

    protected final void reportFailWithExtras(
            AdsInfo.AdListBean.AdSourceBean source,
            String unitName,
            String code,
            String errorMsg,
            Map<String, String> extra) {
        this.params.getStrategy().onAdTracked(
                this,
                source,
                this.scene,
                unitName,
                code,
                errorMsg,
                extra);
    }

    protected final void reportLoadSuccess(AdsInfo.AdListBean.AdSourceBean source, String unitId) {
        // The time is stamped before the listener call, so the expiry clock starts at success. The
        // scene is passed in the unit name slot.
        this.lastLoadTime = System.currentTimeMillis();
        this.params.getStrategy().onAdReward(this, source,
                unitId,
                this.scene);
    }

    protected final void reportClick(AdsInfo.AdListBean.AdSourceBean source, String reason, String requestType, AdLoadInfo info) {
        // The reason goes into info before the call because the listener reads it from info; the
        // two show reports below do the same.
        info.setReason(reason);
        this.params.getStrategy().onAdLoaded(this, source, info, requestType);
    }

    protected final void reportShow(AdsInfo.AdListBean.AdSourceBean source, AdLoadInfo info) {
        this.params.getStrategy().onAdClosed(this, source, info);
    }

    protected final void reportShowFailWithCode(
            AdsInfo.AdListBean.AdSourceBean source,
            String reason,
            AdLoadInfo info,
            int code,
            String errorMsg) {
        this.reportShowFail(source, reason, info, String.valueOf(code), errorMsg);
    }

    protected final void reportShowFail(
            AdsInfo.AdListBean.AdSourceBean source,
            String reason,
            AdLoadInfo info,
            String code,
            String errorMsg) {
        info.setReason(reason);
        this.params.getStrategy().onAdShown(
                this,
                source,
                info,
                code,
                errorMsg);
    }

    protected final void reportShowSuccess(AdsInfo.AdListBean.AdSourceBean source, String reason, AdLoadInfo info) {
        info.setReason(reason);
        this.params.getStrategy().onAdPrepared(this, source, info);
    }

    protected long getExpireMillis() {
        // Three hours, 10,800,000 ms; subclasses may override it.
        return TimeUnit.HOURS.toMillis(3L);
    }

    protected boolean shouldForceRefresh() {
        return false;
    }

    protected final void notifyLoadCancelled() {
        // Hands the follow-up entirely to params.loadIfNotSingle.
        this.params.loadIfNotSingle();
    }


    protected void reloadAd() {
        // Load errors are printed and swallowed, so refreshIfExpired never throws.
        try {
            this.doLoad();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    protected abstract void doLoad() throws Throwable;

    @Override
    public void reset() {

    }

    protected void recordUnit(AdsInfo.AdListBean.AdSourceBean source) {
        // Marks this scene's placement as loaded in AdController under the source's unit id.
        AdController.getInstance().markPlacementLoaded(this.scene, source.getUnit_id());
    }

    protected abstract void releaseResources() throws Throwable;

    @Override
    public String getAdType() {
        // Returns the scene given at construction.
        return scene;
    }

    @Override
    public void cleanup() {
        // Marks the loader destroyed first; errors from releaseResources are printed and
        // swallowed.
        super.cleanup();
        try {
            this.releaseResources();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
