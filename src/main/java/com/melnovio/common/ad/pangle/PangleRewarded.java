/*
 * Loads one Pangle rewarded ad at a time, keeps it in adCache with its source and a generated
 * reward name, and shows it on an Activity. loadInternal initialises the SDK, whose callback
 * reaches loadAdInternal; that requests the ad with a RewardedLoadCallback, which caches the ad
 * and resets the flags. show() snapshots the ad, reward name and source under the adCache lock,
 * attaches a RewardedShowCallback and displays the ad. When the user earns the reward, the show
 * callback posts an AdLoadParams event carrying the reward name and the request listener's
 * priority. The loading, isShowing and isBad flags are shared by the outer class and both
 * callbacks.
 */
package com.melnovio.common.ad.pangle;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionCallback;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadCallback;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.AdHolders;
import com.melnovio.common.ad.AdInitHelper;
import com.melnovio.common.ad.AdInitializer;
import com.melnovio.common.ad.AdLoadInfo;
import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.AdSlot;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.BaseAdLoader2;
import com.melnovio.common.ad.ExpiringAdLoader;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.user.UserManager;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;

public class PangleRewarded extends ExpiringAdLoader {

    /**
     * A weak reference, so the loader never keeps the Context alive; getContext() may return null
     * once it is collected.
     */
    private final WeakReference<Context> contextRef;
    private boolean isBad;
    /**
     * Guards against overlapping loads. It is set in loadInternal and cleared on every load
     * outcome: success, SDK error, init error, a destroyed loader and onLoadException. A missed
     * reset would make loadInternal return early forever.
     */
    private boolean loading;
    /**
     * Set by onAdShowed and cleared by onAdDismissed, onAdShowFailed and onAdLoaded; show()
     * returns false while it is true.
     */
    private boolean isShowing;
    /**
     * Holds the ad, its source and the reward name generated in onAdLoaded. cacheAd and show()
     * lock on this object so the three values stay consistent.
     */
    private final AdSlot<PAGRewardedAd> adCache = new AdSlot<>();

    public PangleRewarded(@Nullable Context context, String unitPlace, BaseAdLoader2 requestListener) {
        super(requestListener, unitPlace);
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Only marks the loader bad, which through setBad also calls notifyLoadCancelled; no request
     * is made here.
     */
    private void retryLoad() {
        setBad(true);
    }

    /**
     * For example scene "reward" and unit id "55" give "<platform name>_rw_reward_55".
     */
    private String buildCacheKey(AdsInfo.AdListBean.AdSourceBean source) {
        return String.format("%s_%s_%s_%s", getDebugInfo(), getTag(), scene, source.getUnit_id());
    }

    private boolean hasAd(PAGRewardedAd rewardedAd) {
        return rewardedAd != null;
    }

    /**
     * Entry point after SDK init. A destroyed loader only clears loading; an init failure goes to
     * onError2; otherwise the ad is requested. Anything the SDK throws synchronously becomes a
     * PAGErrorModel for onError, so the flags are still reset.
     */
    private void loadAdInternal(AdsInfo.AdListBean.AdSourceBean bean, boolean ok, String errorCode, String errorMessage) {
        RewardedLoadCallback callback = new RewardedLoadCallback(bean);
        if (isDestroyed()) {
            callback.resetLoading();
            return;
        }
        if (!ok) {
            callback.onError2(errorCode, errorMessage);
            return;
        }
        try {
            PAGRewardedRequest request = new PAGRewardedRequest();
            // the bid id, when present, is passed to the request
            if (!TextUtils.isEmpty(bean.getBid_id())) {
                request.setAdString(bean.getBid_id());
            }
            PAGRewardedAd.loadAd(bean.getUnit_id(), request, callback);
        } catch (Throwable throwable) {
            callback.onError(PangleSdkHelper.toErrorModel(throwable));
        }
    }

    /**
     * The scene parameter hides the scene field; callers pass the generated reward name, not the
     * placement.
     */
    private void cacheAd(PAGRewardedAd rewardedAd, AdsInfo.AdListBean.AdSourceBean source, String scene) {
        synchronized (adCache) {
            adCache.setWithScene(rewardedAd, source, scene);
        }
    }

    @Override
    public void prepare() {
    }

    @Override
    protected void releaseResources() throws Throwable {
        // Delegates to doLoad, which empties the slot.
        doLoad();
    }

    @Override
    protected void doLoad() throws Throwable {
        // Takes whatever ad is cached out of the slot and clears its callbacks; releaseResources
        // delegates here, and nothing new is requested.
        PangleSdkHelper.clearRewardedCallbacks(adCache.take());
    }

    @Override
    public boolean isBad() {
        return isBad;
    }

    @Override
    public void close() {
        AdController.getInstance().flush();
    }

    @Override
    public String getTag() {
        return "rw";
    }

    @Override
    public void setBad(boolean bad) {
        // Only a true value notifies the base loader that the load is cancelled.
        isBad = bad;
        if (bad) {
            notifyLoadCancelled();
        }
    }

    @Override
    public boolean show(@Nullable Activity activity, String tag, AdRequestInfo listener) {
        PAGRewardedAd rewardedAd;
        String sceneName;
        AdsInfo.AdListBean.AdSourceBean source;
        synchronized (adCache) {
            rewardedAd = adCache.getAd();
            sceneName = adCache.getScene();
            source = adCache.getSource();
        }
        if (!hasAd(rewardedAd)) {
            LogUtils.w("show ad but not any load....");
            return false;
        }
        if (isShowing) {
            return false;
        }
        final Activity targetActivity = resolveActivity(activity);
        if (targetActivity == null) {
            return false;
        }
        if (targetActivity.isFinishing() || targetActivity.isDestroyed()) {
            return false;
        }
        // Uses the inherited three-argument prepare rather than the empty no-argument one; its
        // AdLoadInfo is reused by the show callback's reports.
        AdLoadInfo callback = prepare(listener, scene, tag);
        reportShow(source, callback);
        jumpToMain(listener);
        // The interaction callback must be in place before show() so the first display event is
        // delivered.
        rewardedAd.setAdInteractionCallback(new RewardedShowCallback(buildCacheKey(source), sceneName, source, listener, rewardedAd, callback));
        rewardedAd.show(targetActivity);
        adCache.release(rewardedAd);
        AnalyticsLogger.getInstance().logEvent("Ads_rewarded_show_call");
        return true;
    }

    @Override
    public String getDebugInfo() {
        return PangleSdkHelper.getPlatformName();
    }

    @Override
    protected String getStartEvent() {
        return loadEventName();
    }

    @Override
    protected String getEventPrefix() {
        return loadFailEventName();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    protected String getSuccessEvent() {
        return loadSuccessEventName();
    }

    @Nullable
    @Override
    protected Context getContext() {
        return contextRef.get();
    }

    @Override
    public boolean isShowing() {
        return isShowing;
    }

    @Override
    public boolean isSplash() {
        // A case-insensitive match on "splash"; a null scene yields false.
        return "splash".equalsIgnoreCase(scene);
    }

    @Override
    public boolean isReady() {
        // True only while the slot holds an ad; the read is not done under the adCache lock.
        return hasAd(adCache.getAd());
    }

    @Override
    protected void loadInternal(@Nullable Context context, @NonNull AdsInfo.AdListBean.AdSourceBean ad) throws Throwable {
        if (loading) {
            return;
        }
        if (isReady()) {
            loading = false;
            return;
        }
        if (context == null) {
            return;
        }

        loading = true;
        AdController.getInstance().markPlacementLoaded(scene, ad.getUnit_id());
        reportLoadStart(ad);
        PangleSdkHelper.init(context.getApplicationContext(), (ok, errorCode, errorMessage) -> loadAdInternal(ad, ok, errorCode, errorMessage));
    }

    @NonNull
    @Override
    public String toString() {
        return "PangleRewarded{" +
                "mContext=" + contextRef.get() +
                ", unitPlace='" + scene + '\'' +
                ", mAdSourceBean=" + adSource +
                ", mIsBad=" + isBad +
                '}';
    }

    @Override
    protected void onLoadException(AdsInfo.AdListBean.AdSourceBean ad, Throwable throwable) {
        // After the base class handles the exception, loading is cleared so the next loadInternal
        // can proceed, and the failure is reported.
        super.onLoadException(ad, throwable);
        loading = false;
        reportLoadFailure(ad, throwable);
    }

    @Override
    protected void onShow(AdsInfo.AdListBean.AdSourceBean ad, FrameLayout view) {
        super.onShow(ad, view);
    }

    /**
     * Receives display and reward events for one shown ad. It holds its own reference to the ad
     * until release() so callbacks can be cleared and class names read.
     */
    private class RewardedShowCallback extends PAGRewardedAdInteractionCallback {
        private final String adKey;
        private final String rewardName;
        private final AdsInfo.AdListBean.AdSourceBean adSource;
        private final AdRequestInfo listener;
        private PAGRewardedAd ad;
        private final AdLoadInfo callback;
        /**
         * Copied from the request listener's priority when the callback is built, and sent with
         * the reward event.
         */
        private final int rewardType;

        public RewardedShowCallback(String adKey, String rewardName, AdsInfo.AdListBean.AdSourceBean adSource, AdRequestInfo listener, PAGRewardedAd rewardedAd, AdLoadInfo callback) {
            this.adKey = adKey;
            this.rewardName = rewardName;
            this.adSource = adSource;
            this.listener = listener;
            this.ad = rewardedAd;
            this.callback = callback;
            // Reads listener.getPriority() at once, so show() needs a non-null listener.
            this.rewardType = listener.getPriority();
        }

        private void release() {
            // The slot is released and the callbacks are cleared while ad is still set, and only
            // then is the field cleared.
            removeFromCache();
            PangleSdkHelper.clearRewardedCallbacks(ad);
            ad = null;
        }

        private void removeFromCache() {
            adCache.release(ad);
        }

        private AdLoadInfo getCallback() {
            return callback;
        }

        @Override
        public void onAdClicked() {
            LogUtils.i(adKey + " onAdClicked ");
            Bundle bundle = new Bundle();
            bundle.putString("mainAd", adKey);
            bundle.putString("userId", String.valueOf(UserManager.getInstance().getUserIdText()));
            bundle.putString("ip", AppConfigManager.getInstance().getIpInfo().getIp());
            AnalyticsLogger.getInstance().logEventWithBundle("Ads_click", bundle);
            AnalyticsLogger.getInstance().logEvent("Ads_click-" + adSource.getUnit_id());
            EventBus.getDefault().post(new AdHolders.LoaderHolder(adSource, isSplash(), PangleRewarded.this));
        }

        @Override
        public void onAdDismissed() {
            LogUtils.i(adKey + "  onAdClosed");
            release();
            isShowing = false;
            retryLoad();
            EventBus.getDefault().post(new AdHolders.RequestHolder(adSource, isSplash(), true, listener));
        }

        @Override
        public void onAdShowFailed(@NonNull PAGErrorModel error) {
            LogUtils.e("onAdError:" + error.getErrorMessage());
            // The class name is read before release() clears the ad.
            String className = PangleSdkHelper.safeRewardedClassName(ad);
            release();
            isShowing = false;
            reportShowFailWithCode(adSource, className, getCallback(), error.getErrorCode(), error.getErrorMessage());
        }

        @Override
        public void onAdShowed() {
            super.onAdShowed();
            LogUtils.i(adKey + " onAdShown ");
            removeFromCache();
            isShowing = true;
            EventBus.getDefault().post(new AdHolders.PlainHolder(adSource, isSplash()));
            AnalyticsLogger.getInstance().logEvent("Ads_rewarded_show_call_success");
            reportShowSuccess(adSource, PangleSdkHelper.getRewardedAdClassName(ad), getCallback());
        }

        @Override
        public void onUserEarnedReward(PAGRewardItem item) {
            super.onUserEarnedReward(item);
            EventBus.getDefault().post(new AdHolders.AdLoadParams(scene, getCallback().getType(), rewardName, item, rewardType));
            reportClick(adSource, PangleSdkHelper.getRewardedAdClassName(ad), rewardName, getCallback());
        }
    }

    /**
     * Acts as both the SDK init listener and the rewarded load callback for one source. Each path
     * clears loading; success clears the bad flag and each failure sets it.
     */
    private class RewardedLoadCallback implements PAGRewardedAdLoadCallback, AdInitializer.DetailedInitListener {
        private final String key;
        private final AdsInfo.AdListBean.AdSourceBean adSource;

        public RewardedLoadCallback(AdsInfo.AdListBean.AdSourceBean adSource) {
            // The key is fixed at construction from the current scene and unit id.
            this.key = buildCacheKey(adSource);
            this.adSource = adSource;
        }

        @Override
        public void onFinished(boolean ok, String errorCode, String errorMessage) {
            AdInitHelper.dispatchError(this, ok, errorCode, errorMessage);
        }

        @Override
        public void onError2(String errorCode, String errorMessage) {
            LogUtils.e(key + " onInitializeError => " + errorMessage);
            loading = false;
            reportFailWithExtras(adSource, PangleSdkHelper.getPlatformName(), PangleSdkHelper.mapDefaultErrorCode(errorCode, errorMessage), errorMessage, PangleSdkHelper.buildRawErrorParams(errorCode, errorMessage));
            EventBus.getDefault().post(new AdHolders.ExtraHolder(adSource, isSplash(), errorMessage));
            setBad(true);
        }

        @Override
        public void onAdLoaded(PAGRewardedAd ad) {
            LogUtils.i(key + " onAdLoaded ");
            long localId = UserManager.getInstance().getUserId();
            // The sum is long arithmetic and the random term is an int from 100 to 999. For
            // example, user id 42, time 1000 and random 0.5 give 0.5*900+100 = 550, then
            // 42+1000+550 = 1592, and "" turns the total into "1592".
            String scene1 = "" + (localId + System.currentTimeMillis() + (int)(Math.random() * 900.0D + 100.0D));
            cacheAd(ad, adSource, scene1);
            isShowing = false;
            loading = false;
            reportLoadSuccess(adSource, PangleSdkHelper.safeRewardedClassName(ad));
            setBad(false);
            recordUnit(adSource);
        }

        public void resetLoading() {
            // Called only for a destroyed loader, so nothing is reported or posted.
            loading = false;
        }

        @Override
        public void onError(@NonNull PAGErrorModel error) {
            LogUtils.i(key + " onError  => " + error);
            loading = false;
            reportFailWithExtras(adSource, PangleSdkHelper.getErrorPlatformName(error), PangleSdkHelper.mapErrorCode(error), error.getErrorMessage(), PangleSdkHelper.buildErrorParams(error));
            EventBus.getDefault().post(new AdHolders.ExtraHolder(adSource, isSplash(), error.getErrorMessage()));
            setBad(true);
        }
    }
}
