/*
 * Loads and shows Bigo rewarded video ads for one placement, built on ExpiringAdLoader.
 * loadInternal marks a load as started and asks BigoAdsHelper to initialise the SDK; the init
 * callback runs requestAd, which builds a RewardVideoAdLoader with a RewardLoadListener for the
 * source bean. A loaded ad goes into the AdSlot cache, and show takes it out, attaches a
 * RewardAdInteractionListener and displays it. The loading, isBad and adShowing flags are shared
 * between the load listener, the show listener and the ExpiringAdLoader overrides, and adCache is
 * read and written under its own lock in show and cacheAd.
 */
package com.melnovio.common.ad.bigo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.AdHolders;
import com.melnovio.common.ad.AdInitHelper;
import com.melnovio.common.ad.AdInitializer;
import com.melnovio.common.ad.AdLoadInfo;
import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.AdSlot;
import com.melnovio.common.ad.BaseAdLoader2;
import com.melnovio.common.ad.ExpiringAdLoader;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.user.UserManager;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;

import sg.bigo.ads.api.AdError;
import sg.bigo.ads.api.AdLoadListener;
import sg.bigo.ads.api.RewardAdInteractionListener;
import sg.bigo.ads.api.RewardVideoAd;
import sg.bigo.ads.api.RewardVideoAdLoader;
import sg.bigo.ads.api.RewardVideoAdRequest;

public class BigoRewardedAd extends ExpiringAdLoader {
    /**
     * Held weakly, so getContext and toString may see null once the context has been collected.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Holds the loaded ad together with its source bean and scene string; isReady looks only at
     * this slot.
     */
    private final AdSlot<RewardVideoAd> adCache;
    /**
     * Set when a request starts and cleared on every load outcome, on cancel and on a load
     * exception; while true, loadInternal starts nothing new.
     */
    private boolean loading;
    private boolean isBad;
    /**
     * True from impression or open until close; while true, show refuses to display the cached ad.
     */
    private boolean adShowing;

    public BigoRewardedAd(@Nullable Context context, String unitPlace, BaseAdLoader2 helper) {
        super(helper, unitPlace);
        this.adCache = new AdSlot<>();
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected String getSuccessEvent() {
        return loadSuccessEventName();
    }

    @Override
    protected void doLoad() throws Throwable {
        // Empties the slot and destroys whatever ad it held; destroyAd does nothing on null, so an
        // empty slot is fine.
        BigoAdsHelper.destroyAd(adCache.take());
    }

    private void retryLoad() {
        // Only marks the loader bad, which through setBad also calls notifyLoadCancelled; no
        // request is started here.
        setBad(true);
    }

    @Override
    protected void releaseResources() throws Throwable {
        doLoad();
    }

    @Override
    protected boolean shouldForceRefresh() {
        // A refresh is forced whenever the slot has no unexpired ad.
        return !isReady();
    }

    @Override
    public void prepare() {

    }

    @Override
    public void close() {
        AdController.getInstance().flush();
    }

    @Override
    public String getTag() {
        return "rw";
    }

    /**
     * One instance per request, receiving both the SDK init result and the ad load result for a
     * single source bean.
     */
    private class RewardLoadListener implements AdLoadListener<RewardVideoAd>, AdInitializer.DetailedInitListener {
        private final AdsInfo.AdListBean.AdSourceBean bean;
        private final String tag;

        public RewardLoadListener(AdsInfo.AdListBean.AdSourceBean bean) {
            // Log tag built from the cache key, for example "bigo_rw_home_123" for scene "home"
            // and unit id "123".
            this.tag = BigoRewardedAd.this.buildCacheKey(bean);
            this.bean = bean;
        }

        @Override
        public void onFinished(boolean success, String code, String error) {
            AdInitHelper.dispatchError(this, success, code, error);
        }

        @Override
        public void onError2(String code, String error) {
            LogUtils.e(tag + " onInitializeError => " + error);
            loading = false;
            // Init failures are always reported with code "2003", because mapSuccessCode ignores
            // its arguments.
            reportFailWithExtras(bean, BigoAdsHelper.getPlatformName(), BigoAdsHelper.mapSuccessCode(code, error), error, BigoAdsHelper.buildErrorMap(code, error));
            EventBus.getDefault().post(new AdHolders.ExtraHolder(bean, isSplash(), error));
            setBad(true);
        }

        @Override
        public void onAdLoaded(@NonNull RewardVideoAd ad) {
            LogUtils.i(tag + " onAdLoaded ");
            // user id + time + random three-digit number identifies this reward
            final long identity = UserManager.getInstance().getUserId() + System.currentTimeMillis() + ((int) (Math.random() * 900.0) + 100);
            // The identity string is stored as the slot's scene and later becomes finalSlot in
            // show.
            cacheAd(ad, bean, "" + identity);
            adShowing = false;
            loading = false;
            reportLoadSuccess(bean, BigoAdsHelper.safeGetAdClassName(ad));
            // Clearing the bad flag does not trigger the cancellation notice that setting it does.
            setBad(false);
            BigoRewardedAd.this.recordUnit(bean);
        }

        public void cancel() {
            loading = false;
        }

        @Override
        public void onError(@NonNull AdError ad) {
            LogUtils.e(tag + " onError:" + ad);
            loading = false;
            // Load errors are reported with the SDK code mapped through mapErrorCode, along with
            // the raw code and message.
            reportFailWithExtras(bean, BigoAdsHelper.getPlatformNameForError(ad), BigoAdsHelper.mapErrorCode(ad), ad.getMessage(), BigoAdsHelper.buildErrorMapFromError(ad));
            EventBus.getDefault().post(new AdHolders.ExtraHolder(bean, isSplash(), ad.getMessage()));
            setBad(true);
        }
    }

    @Override
    public boolean isBad() {
        return isBad;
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
    public void setBad(boolean bad) {
        // Only a true value triggers notifyLoadCancelled; false just clears the flag.
        this.isBad = bad;
        if (bad) {
            notifyLoadCancelled();
        }
    }

    @Override
    public boolean show(@Nullable Activity activity, String placement_unit, AdRequestInfo info) {
        final RewardVideoAd rewardedAd;
        final AdsInfo.AdListBean.AdSourceBean source;
        final String slot;
        // Ad, source and scene are read together under the slot's lock so they belong to the same
        // cached load.
        synchronized (adCache) {
            rewardedAd = adCache.getAd();
            source = adCache.getSource();
            slot = adCache.getScene();
        }
        if (isAdValid(rewardedAd)) {
            // A valid ad is not shown again while one is already on screen, and show then returns
            // false.
            if (!adShowing) {
                final AdLoadInfo loadInfo = prepare(info, scene, placement_unit);
                reportShow(source, loadInfo);

                jumpToMain(info);
                rewardedAd.setAdInteractionListener(new RewardAdInteractionListener() {
                    // These fields capture the source, slot and priority at show time, so later
                    // callbacks do not depend on the cache.
                    private final String cacheKey = buildCacheKey(source);
                    private final String finalSlot = slot;
                    private final AdsInfo.AdListBean.AdSourceBean bean = source;
                    private RewardVideoAd ad = rewardedAd;
                    private final int priority = info.getPriority();

                    @Override
                    public void onAdImpression() {
                        LogUtils.i(cacheKey + " onAdImpression ");
                        adShowing = true;
                    }

                    @Override
                    public void onAdOpened() {
                        LogUtils.i(cacheKey + " onAdOpened ");
                        adShowing = true;

                        // Releasing here leaves the slot without this ad, so isReady turns false
                        // as soon as the ad opens.
                        releaseFromCache();

                        EventBus.getDefault().post(new AdHolders.PlainHolder(bean, isSplash()));
                        AnalyticsLogger.getInstance().logEvent("Ads_rewarded_show_call_success");
                        reportShowSuccess(bean, BigoAdsHelper.getAdClassName(ad), getLoadInfo());
                    }

                    @Override
                    public void onAdClicked() {
                        LogUtils.i(cacheKey + " onAdClicked ");
                        Bundle bundle = new Bundle();
                        bundle.putString("mainAd", cacheKey);
                        bundle.putString("userId", String.valueOf(UserManager.getInstance().getUserId()));
                        bundle.putString("ip", AppConfigManager.getInstance().getIpInfo().getIp());
                        AnalyticsLogger.getInstance().logEventWithBundle("Ads_click", bundle);
                        AnalyticsLogger.getInstance().logEvent("Ads_click-" + bean.getUnit_id());
                        EventBus.getDefault().post(new AdHolders.LoaderHolder(bean, isSplash(), BigoRewardedAd.this));
                    }

                    @Override
                    public void onAdClosed() {
                        LogUtils.i(cacheKey + "  onAdClosed");
                        // Order matters: the ad is released and destroyed first, then the showing
                        // flag is cleared and the loader is marked bad before the request holder
                        // is posted.
                        releaseAndDestroy();
                        adShowing = false;
                        retryLoad();

                        EventBus.getDefault().post(new AdHolders.RequestHolder(bean, isSplash(), true, info));
                    }

                    private void releaseFromCache() {
                        adCache.release(ad);
                    }

                    private void releaseAndDestroy() {
                        releaseFromCache();

                        BigoAdsHelper.destroyAd(ad);
                        // Callbacks that come after this see a null ad, so getAdClassName then
                        // returns "".
                        ad = null;
                    }

                    @Override
                    public void onAdError(@NonNull AdError error) {
                        LogUtils.e("onAdError:" + error.getMessage());
                        reportShowFailWithCode(bean, BigoAdsHelper.safeGetAdClassName(ad), getLoadInfo(), error.getCode(), error.getMessage());
                        releaseAndDestroy();
                    }

                    private AdLoadInfo getLoadInfo() {
                        return loadInfo;
                    }

                    @Override
                    public void onAdRewarded() {
                        // finalSlot is the identity string made in onAdLoaded, passed on with the
                        // scene, load type and request priority.
                        EventBus.getDefault().post(new AdHolders.AdLoadParams(scene, getLoadInfo().getType(), finalSlot, null, priority));
                        reportClick(bean, BigoAdsHelper.getAdClassName(ad), finalSlot, getLoadInfo());
                    }
                });
                rewardedAd.show();
                // The ad leaves the slot right after show is called, before any callback, so
                // isReady turns false at once.
                adCache.release(rewardedAd);
                AnalyticsLogger.getInstance().logEvent("Ads_rewarded_show_call");
                return true;
            }
        } else {
            LogUtils.w("show ad but not any load....");
        }
        return false;
    }


    @Override
    protected void onShow(AdsInfo.AdListBean.AdSourceBean bean, FrameLayout frameLayout) {
        super.onShow(bean, frameLayout);
    }

    @Override
    public String getDebugInfo() {
        return BigoAdsHelper.getSdkName();
    }

    @Override
    protected void onLoadException(AdsInfo.AdListBean.AdSourceBean adSourceBean, Throwable e) {
        super.onLoadException(adSourceBean, e);
        loading = false;
        reportLoadFailure(adSourceBean, e);
    }

    @Override
    protected void loadInternal(@Nullable Context activity, @NonNull AdsInfo.AdListBean.AdSourceBean bean) throws Throwable {
        // Only one request runs at a time: an active load, an already cached ad or a null context
        // all return without starting anything.
        if (loading) {
            //do nothing...
        } else if (isReady()) {
            // With an unexpired ad cached, no new request is made.
            loading = false;
        } else {
            if (activity == null) {
                //fail loading...
            } else {
                loading = true;
                AdController.getInstance().markPlacementLoaded(scene, bean.getUnit_id());
                reportLoadStart(bean);

                // The SDK gets the application context; when init finishes, requestAd runs with
                // the success flag, code and error.
                BigoAdsHelper.initSdk(activity.getApplicationContext(), (aBoolean, code, error) -> {
                    this.requestAd(bean, aBoolean, code, error);
                });
            }
        }
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean isReady() {
        // Expired ads count as not ready even though they are still in the slot.
        return isAdValid(adCache.getAd());
    }

    @Override
    public boolean isSplash() {
        return "splash".equalsIgnoreCase(scene);
    }

    @Override
    @NonNull
    public String toString() {
        return "BigoRewarded{" +
                "mContext=" + contextRef.get() +
                ", unitPlace='" + scene + '\'' +
                ", mAdSourceBean=" + adSource +
                ", mIsBad=" + isBad +
                '}';
    }

    @Override
    public boolean isShowing() {
        return adShowing;
    }

    @Nullable
    @Override
    protected Context getContext() {
        return contextRef.get();
    }

    private String buildCacheKey(AdsInfo.AdListBean.AdSourceBean bean) {
        // Joins the SDK name "bigo", the tag "rw", the scene and the unit id with underscores.
        return String.format("%s_%s_%s_%s", getDebugInfo(), getTag(), scene, bean.getUnit_id());
    }

    private void cacheAd(RewardVideoAd ad, AdsInfo.AdListBean.AdSourceBean mPreloadTaskModel, final String slot) {
        synchronized (adCache) {
            adCache.setWithScene(ad, mPreloadTaskModel, slot);
        }
    }

    private boolean isAdValid(RewardVideoAd ad) {
        // Null or expired ads are never treated as showable.
        return ad != null && !ad.isExpired();
    }

    private void requestAd(AdsInfo.AdListBean.AdSourceBean bean, boolean aBoolean, String code, String error) {
        final RewardLoadListener listener = new RewardLoadListener(bean);
        // A destroyed loader makes no request; cancel only clears the loading flag, so nothing is
        // reported.
        if (isDestroyed()) {
            listener.cancel();
            return;
        }
        if (aBoolean) {
            try {
                final RewardVideoAdRequest.Builder builder = (RewardVideoAdRequest.Builder) new RewardVideoAdRequest.Builder()
                        .withSlotId(bean.getUnit_id());
                // A bid id is attached only when the bean has a non-empty one.
                if (!TextUtils.isEmpty(bean.getBid_id())) {
                    builder.withBid(bean.getBid_id());
                }
                final RewardVideoAdRequest request = builder.build();
                final RewardVideoAdLoader loader = new RewardVideoAdLoader.Builder()
                        .withAdLoadListener(listener)
                        .build();
                loader.loadAd(request);
            } catch (Throwable t) {
                // Any throwable while building or starting the request goes down the normal error
                // path as code 1006, which is reported as "2003".
                listener.onError(BigoAdsHelper.toAdError(t));
            }
        } else {
            // A failed SDK init goes through onError2 with the init's own code and error.
            listener.onError2(code, error);
        }
    }
}
