/*
 * Loads, caches and shows one AdMob app open ad, reporting each stage through the base loader,
 * AnalyticsLogger and EventBus. loadInternal sets the loading flag, records the placement with
 * AdController and initializes the SDK, whose result reaches loadAd and starts AppOpenAd.load. On
 * success AppOpenLoadCallback stores the ad in the slot and attaches an AppOpenFullScreenCallback.
 * show then presents the ad if it is under four hours old and the activity is alive. The slot and
 * the loading, showing and bad flags are shared by the outer class and both callbacks.
 */
package com.melnovio.common.ad.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.log.LogUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.AdHolders;
import com.melnovio.common.ad.AdInitHelper;
import com.melnovio.common.ad.AdInitializer;
import com.melnovio.common.ad.AdLoadInfo;
import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.AdSlot;
import com.melnovio.common.ad.BaseAdLoader2;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.user.UserManager;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.Date;

public class AdMobOpen extends AdmobAd {
    /**
     * Holds the ad with its source and load time; show and onAdLoaded lock on it, and both
     * callbacks take or release the ad.
     */
    private final AdSlot<AppOpenAd> cache = new AdSlot<>();
    /**
     * Within this class it is set true by an init failure or a load error with code 3, and false
     * by a successful load.
     */
    private boolean bad;
    /**
     * Weak, so getContext returns null once the context has been collected.
     */
    private final WeakReference<Context> contextRef;

    /**
     * True from loadInternal until a load outcome or onLoadException; while it is set,
     * loadInternal returns early.
     */
    private boolean loading;
    /**
     * Set when the ad opens and cleared on dismissal; show returns false while it is set.
     */
    private boolean showing;

    public AdMobOpen(@Nullable Context context, String str, BaseAdLoader2 baseAdLoader) {
        super(baseAdLoader, str);
        this.contextRef = new WeakReference<>(context);
    }

    // An app open ad is only shown within four hours of loading.
    private boolean isAdValid(AppOpenAd appOpenAd, long j) {
        // Example: an ad loaded at time T stays valid until T + 14,400,000 ms.
        return appOpenAd != null && isWithinHours(j, 4);
    }

    /**
     * Runs once SDK init reports: z is its result, and str and str2 are its error code and
     * message. The callback is created first so that every path ends in a handler that clears
     * loading.
     */
    private void loadAd(AdsInfo.AdListBean.AdSourceBean adSourceBean, Context context, boolean z, String str, String str2) {
        AppOpenLoadCallback admobReward1Callback = new AppOpenLoadCallback(adSourceBean);
        if (isDestroyed()) {
            admobReward1Callback.resetLoading();
            return;
        }
        if (z) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AppOpenAd.load(context, adSourceBean.getUnit_id(), adRequest, admobReward1Callback);
            } catch (Throwable th) {
                // A synchronous exception is wrapped as a LoadAdError, so it is logged, reported
                // and clears loading like an SDK failure.
                admobReward1Callback.onAdFailedToLoad(AdmobAdHelper.fromThrowable(th));
            }
        } else {
            admobReward1Callback.onError2(str, str2);
        }
    }

    private boolean isWithinHours(long j, int i) {
        // The cast to long keeps the product in long arithmetic; i = 4 gives 4 * 60 * 60 * 1000 =
        // 14,400,000 ms.
        return (new Date().getTime() - j) < ((long) i) * 60 * 60 * 1000L;
    }

    @Override
    protected void doLoad() throws Throwable {
        // Takes the cached ad from the slot and detaches its full-screen callback;
        // releaseResources reuses this.
        AppOpenAd appOpenAd = cache.take();
        AdmobAdHelper.clearAppOpenCallback(appOpenAd);
    }

    @Override
    protected void releaseResources() throws Throwable {
       doLoad();
    }

    @Override
    public void close() {
        // Only flushes the shared AdController; the cached ad is not touched here.
        AdController.getInstance().flush();
    }

    @Override
    public String getTag() {
        return "open";
    }

    @Override
    protected String getEventPrefix() {
        return loadFailEventName();
    }

    @Override
    protected String getStartEvent() {
        return loadEventName();
    }

    @Override
    protected String getSuccessEvent() {
        return loadSuccessEventName();
    }

    @Override
    @Nullable
    protected Context getContext() {
        return this.contextRef.get();
    }

    @Override
    public boolean isBad() {
        return this.bad;
    }

    @Override
    public boolean isLoading() {
        return this.loading;
    }

    @Override
    public boolean isReady() {
        // Reads the slot without its lock, unlike show.
        return isAdValid(this.cache.getAd(), this.cache.getTimestamp());
    }

    @Override
    public boolean isShowing() {
        return this.showing;
    }

    @Override
    public boolean isSplash() {
        return "splash".equalsIgnoreCase(this.scene);
    }

    @Override
    public void prepare() {
    }

    @Override
    protected void loadInternal(@Nullable Context context, @NonNull final AdsInfo.AdListBean.AdSourceBean adSourceBean) throws Throwable {
        // Returns silently while a load is in flight or a fresh ad is cached, so repeated calls do
        // not stack requests; a null context is also a no-op.
        if (this.loading || isReady()) {
            return;
        }
        if (context == null) {
            return;
        }
        reportLoadStart(adSourceBean);
        // Set before the asynchronous init so that a call arriving meanwhile stops at the guard.
        this.loading = true;
        AdController.getInstance().markPlacementLoaded(this.scene, adSourceBean.getUnit_id());
        // Init gets the application context; the ad is then loaded with the caller's context.
        AdmobAdHelper.initAd(context.getApplicationContext(), (success, errorCode, errorMsg) -> AdMobOpen.this.loadAd(adSourceBean, context, success, errorCode, errorMsg));
    }

    @NonNull
    @Override
    public String toString() {
        return "AdMobOpen{mContext=" + this.contextRef.get() + ", unitPlace='" + this.scene + "', mAdSourceBean=" + this.adSource + ", mIsBad=" + this.bad + '}';
    }

    @Override
    protected void onLoadException(AdsInfo.AdListBean.AdSourceBean adSourceBean, Throwable th) {
        super.onLoadException(adSourceBean, th);
        // Clearing loading lets the next call retry after an exception while starting the load.
        this.loading = false;
        reportLoadFailure(adSourceBean, th);
    }

    @Override
    protected void onShow(AdsInfo.AdListBean.AdSourceBean adSourceBean, FrameLayout frameLayout) {
    }

    @Override
    public void setBad(boolean z) {
        this.bad = z;
        // Only marking the instance bad notifies the loader; clearing the flag is silent.
        if (z) {
            notifyLoadCancelled();
        }
    }

    @Override
    public boolean show(@Nullable Activity activity, String str, AdRequestInfo adRequestInfo) {
        AppOpenAd appOpenAd;
        AdsInfo.AdListBean.AdSourceBean adSourceBean;
        long j;
        // Read together under the lock so that the ad, source and timestamp come from one load.
        synchronized (this.cache) {
            appOpenAd = this.cache.getAd();
            adSourceBean = this.cache.getSource();
            j = this.cache.getTimestamp();
        }
        // A missing or stale ad stays in place, and the call returns false after a warning.
        if (isAdValid(appOpenAd, j)) {
            if (this.showing) {
                return false;
            }
            Activity resolveActivity = resolveActivity(activity);
            if (resolveActivity == null) {
                return false;
            }
            // A finishing or destroyed activity cannot host the ad, so the call returns false and
            // nothing is reported.
            if (!resolveActivity.isFinishing() && !resolveActivity.isDestroyed()) {
                reportShow(adSourceBean, prepare(adRequestInfo, this.scene, str));
                jumpToMain(adRequestInfo);
                appOpenAd.show(resolveActivity);
                // The shown ad is released from the slot at once, before the full-screen callback
                // sets showing.
                cache.release(appOpenAd);
                AnalyticsLogger.getInstance().logEvent("Ads_show_call");
                return true;
            }
            return false;
        }
        LogUtils.w("show ad but not any load....");
        return false;
    }

    /**
     * Acts as both the SDK init listener and the load callback for one request; each outcome
     * handler clears the outer loading flag.
     */
    private class AppOpenLoadCallback extends AppOpenAd.AppOpenAdLoadCallback implements AdInitializer.DetailedInitListener {
        private final String sceneTag;
        private final AdsInfo.AdListBean.AdSourceBean sourceBean;

        public AppOpenLoadCallback(AdsInfo.AdListBean.AdSourceBean adSourceBean) {
            this.sceneTag = AdMobOpen.this.buildAdKey(adSourceBean);
            this.sourceBean = adSourceBean;
        }

        @Override
        public void onFinished(boolean ok, String code, String message) {
            AdInitHelper.dispatchError(this, ok, code, message);
        }

        @Override
        public void onError2(String str, String str2) {
            LogUtils.e(this.sceneTag + " onInitializeError => " + str2);
            AdMobOpen.this.loading = false;
            // The slot's ad is taken and detached, so a failed load leaves no older ad to show.
            AdmobAdHelper.clearAppOpenCallback(cache.take());
            String mappedCode = AdmobAdHelper.fixedErrorCode(str, str2);
            reportFailWithExtras(this.sourceBean, AdmobAdHelper.getPlatformName(), mappedCode, str2, AdmobAdHelper.buildErrorMap(str, str2));
            EventBus.getDefault().post(new AdHolders.ExtraHolder(this.sourceBean, AdMobOpen.this.isSplash(), str2));
            AdMobOpen.this.setBad(true);
        }

        public void resetLoading() {
            AdMobOpen.this.loading = false;
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            LogUtils.i(this.sceneTag + " onAdFailedToLoad error => " + loadAdError);
            AdMobOpen.this.loading = false;
            AdmobAdHelper.clearAppOpenCallback(cache.take());
            String mappedCode = AdmobAdHelper.mapErrorCode(loadAdError);
            String mappedMessage = loadAdError.getMessage();
            reportFailWithExtras(this.sourceBean, AdmobAdHelper.getPlatformName(), mappedCode, mappedMessage, AdmobAdHelper.buildLoadErrorMap(loadAdError));
            // Only code 3 marks the instance bad; other errors leave the flag unchanged.
            if (loadAdError.getCode() == 3) {
                AdMobOpen.this.setBad(true);
            }
            EventBus.getDefault().post(new AdHolders.ExtraHolder(this.sourceBean, AdMobOpen.this.isSplash(), loadAdError.getMessage()));
        }

        @Override
        public void onAdLoaded(@NonNull AppOpenAd appOpenAd) {
            LogUtils.i(this.sceneTag + " onAdLoaded ");
            // Written under the lock that show reads with; isReady and show check the slot's
            // timestamp against four hours.
            synchronized (cache) {
                cache.set(appOpenAd, sourceBean);
            }
            showing = false;
            loading = false;
            String adapter = AdmobAdHelper.getAppOpenAdapterName(appOpenAd);
            // The callback keeps this ad so it can release it from the slot later; place is the
            // adapter name, used in the click and show reports.
            appOpenAd.setFullScreenContentCallback(new AppOpenFullScreenCallback(sceneTag, adapter, sourceBean, appOpenAd));
            reportLoadSuccess(sourceBean, adapter);
            setBad(false);
        }
    }

    /**
     * Follows one ad on screen: it releases the ad from the slot when the ad opens, is dismissed
     * or fails to show, and updates showing on open and on dismissal.
     */
    class AppOpenFullScreenCallback extends FullScreenContentCallback {
        private AppOpenAd ad;
        private final String tag;
        private final String place;
        private final AdsInfo.AdListBean.AdSourceBean sourceBean;

        public AppOpenFullScreenCallback(String str, String place1, AdsInfo.AdListBean.AdSourceBean adSourceBean, AppOpenAd appOpenAd) {
            this.tag = str;
            this.place = place1;
            this.sourceBean = adSourceBean;
            this.ad = appOpenAd;
        }

        /**
         * Releases the ad from the slot, detaches this callback and drops the reference; used on
         * dismissal and on show failure.
         */
        private void releaseAd() {
            removeFromCache();
            AdmobAdHelper.clearAppOpenCallback(ad);
            this.ad = null;
        }

        private void removeFromCache() {
            cache.release(ad);
        }

        private AdLoadInfo getAdListener() {
            return reportInfo;
        }

        @Override
        public void onAdClicked() {
            LogUtils.i(this.tag + " onAdClicked ");
            Bundle bundle = new Bundle();
            bundle.putString("mainAd", this.tag);
            // The click bundle carries the ad key, the user id text and the IP from
            // AppConfigManager.
            bundle.putString("userId", String.valueOf(UserManager.getInstance().getUserIdText()));
            bundle.putString("ip", AppConfigManager.getInstance().getIpInfo().getIp());
            AnalyticsLogger.getInstance().logEventWithBundle("Ads_click", bundle);
            AnalyticsLogger.getInstance().logEvent("Ads_click-" + this.place);
            EventBus.getDefault().post(new AdHolders.LoaderHolder(this.sourceBean, isSplash(), AdMobOpen.this));
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            LogUtils.i(this.tag + "  onAdClosed");
            releaseAd();
            AdMobOpen.this.showing = false;
            EventBus.getDefault().post(new AdHolders.RequestHolder(this.sourceBean, isSplash(), AdMobOpen.this.requestParams));
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            LogUtils.i(this.tag + "The ad failed to show." + adError.getMessage());
            releaseAd();
            reportShowFailWithCode(this.sourceBean, this.place, getAdListener(), adError.getCode(), adError.getMessage());
        }

        @Override
        public void onAdImpression() {
            LogUtils.i(this.tag + " onAdImpression ");
        }

        @Override
        public void onAdShowedFullScreenContent() {
            LogUtils.i(this.tag + " onAdOpened ");
            // Setting showing blocks show until dismissal.
            AdMobOpen.this.showing = true;
            removeFromCache();
            EventBus.getDefault().post(new AdHolders.PlainHolder(this.sourceBean, AdMobOpen.this.isSplash()));
            AnalyticsLogger.getInstance().logEvent("Ads_show_call_success");
            reportShowSuccess(this.sourceBean, this.place, getAdListener());
        }
    }
}
