/*
 * Loads, caches and shows one AdMob rewarded ad, reporting each stage through the base loader,
 * AnalyticsLogger and EventBus. loadInternal sets the loading flag and initializes the SDK, whose
 * result reaches loadAd and starts RewardedAd.load with a RewardLoadCallback. On success the
 * callback builds server-side verification custom data. It stores the ad, its source and that data
 * in the slot and attaches a RewardFullScreenCallback. show presents any cached ad on a live
 * activity, with no age limit, and hands the custom data to RewardEarnedListener, which opens
 * RewardResultActivity when the reward is earned.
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
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.melnovio.common.activity.RewardResultActivity;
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

public class AdMobReward extends AdmobAd {
    /**
     * Holds the ad, its source and the custom data stored as its scene; show and onAdLoaded lock
     * on it, and the callbacks take or release the ad.
     */
    private final AdSlot<RewardedAd> cache = new AdSlot<>();
    /**
     * Within this class it is set true by an init failure or a load error with code 3, and false
     * by a successful load.
     */
    private boolean bad;
    private final WeakReference<Context> contextRef;
    /**
     * True from loadInternal until a load outcome or onLoadException; while it is set,
     * loadInternal returns early.
     */
    private boolean loading;
    /**
     * Set when the ad opens and cleared on dismissal; show returns false while it is set.
     */
    private boolean showing = false;

    public AdMobReward(@Nullable Context context, String str, BaseAdLoader2 baseAdLoader) {
        super(baseAdLoader, str);
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Readiness needs only a cached ad; there is no age check.
     */
    private boolean isAdAvailable(RewardedAd rewardedAd) {
        return rewardedAd != null;
    }

    /**
     * Runs once SDK init reports: z is its result, and str and str2 are its error code and
     * message. The callback exists before any branch so that each path ends in a handler that
     * clears loading.
     */
    private void loadAd(AdsInfo.AdListBean.AdSourceBean adSourceBean, Context context, boolean z, String str, String str2) {
        RewardLoadCallback admobReward1Callback = new RewardLoadCallback(adSourceBean);
        if (isDestroyed()) {
            admobReward1Callback.resetLoading();
            return;
        }
        if (z) {
            try {
                RewardedAd.load(context, adSourceBean.getUnit_id(), new AdRequest.Builder().build(), admobReward1Callback);
            } catch (Throwable th) {
                // A synchronous exception is wrapped as a LoadAdError and handled like an SDK
                // failure.
                admobReward1Callback.onAdFailedToLoad(AdmobAdHelper.fromThrowable(th));
            }
        } else {
            admobReward1Callback.onError2(str, str2);
        }
    }


    @Override
    protected void doLoad() throws Throwable {
        // Takes the cached ad from the slot and detaches its full-screen callback;
        // releaseResources reuses this.
        RewardedAd rewardedAd = this.cache.take();
        AdmobAdHelper.clearRewardedCallback(rewardedAd);
    }

    @Override
    protected void releaseResources() throws Throwable {
        doLoad();
    }


    @Override
    public void close() {
    }

    @Override
    public String getTag() {
        return "rw";
    }

    @Override
    protected String getEventPrefix() {
        return "Ads_rewarded_load_fail";
    }

    @Override
    protected String getStartEvent() {
        return "Ads_rewarded_load";
    }

    @Override
    protected String getSuccessEvent() {
        return "Ads_rewarded_load_success";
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
        return isAdAvailable(this.cache.getAd());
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
        // Returns silently while a load is in flight or an ad is cached; a null context is also a
        // no-op.
        if (this.loading || isReady()) {
            return;
        }
        if (context == null) {
            return;
        }
        reportLoadStart(adSourceBean);
        // Set before the asynchronous init so that a call arriving meanwhile stops at the guard.
        this.loading = true;
        // Init gets the application context; the ad is loaded with the caller's context.
        AdmobAdHelper.initAd(context.getApplicationContext(), (success, errorCode, errorMsg) -> loadAd(adSourceBean, context, success, errorCode, errorMsg));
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
        super.onShow(adSourceBean, frameLayout);
    }

    @Override
    public void setBad(boolean z) {
        this.bad = z;
        if (z) {
            notifyLoadCancelled();
        }
    }

    @Override
    public boolean show(Activity activity, String str, AdRequestInfo adRequestInfo) {
        RewardedAd rewardedAd;
        AdsInfo.AdListBean.AdSourceBean adSourceBean;
        String customData;
        // The ad, source and custom data are read together under the lock so that they come from
        // one load.
        synchronized (this.cache) {
            rewardedAd = this.cache.getAd();
            adSourceBean = this.cache.getSource();
            customData = cache.getScene();
        }
        if (isAdAvailable(rewardedAd)) {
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
                // The listener keeps the resolved activity and this load's custom data, so it can
                // open the result screen when the reward is earned.
                rewardedAd.show(resolveActivity, new RewardEarnedListener(buildAdKey(adSourceBean), resolveActivity, customData));
                // The shown ad is released from the slot at once, before the full-screen callback
                // sets showing.
                cache.release(rewardedAd);
                AnalyticsLogger.getInstance().logEvent("Ads_rewarded_show_call");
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
    private class RewardLoadCallback extends RewardedAdLoadCallback implements AdInitializer.DetailedInitListener {
        private final String sceneTag;
        private final AdsInfo.AdListBean.AdSourceBean sourceBean;

        public RewardLoadCallback(AdsInfo.AdListBean.AdSourceBean adSourceBean) {
            this.sceneTag = AdMobReward.this.buildAdKey(adSourceBean);
            this.sourceBean = adSourceBean;
        }

        @Override
        public void onFinished(boolean ok, String code, String message) {
            AdInitHelper.dispatchError(this, ok, code, message);
        }

        @Override
        public void onError2(String str, String str2) {
            LogUtils.e(this.sceneTag + " onInitializeError => " + str2);
            // The slot is left untouched here and in onAdFailedToLoad, so an earlier cached ad
            // stays showable.
            AdMobReward.this.loading = false;
            String mappedCode = AdmobAdHelper.fixedErrorCode(str, str2);
            reportFailWithExtras(this.sourceBean, AdmobAdHelper.getPlatformName(), mappedCode, str2, AdmobAdHelper.buildErrorMap(str, str2));
            EventBus.getDefault().post(new AdHolders.ExtraHolder(this.sourceBean, AdMobReward.this.isSplash(), str2));
            AdMobReward.this.setBad(true);
        }

        public void resetLoading() {
            AdMobReward.this.loading = false;
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            LogUtils.i(this.sceneTag + " onAdFailedToLoad error => " + loadAdError);
            AdMobReward.this.loading = false;
            String mappedCode = AdmobAdHelper.mapErrorCode(loadAdError);
            String mappedMessage = loadAdError.getMessage();
            reportFailWithExtras(this.sourceBean, AdmobAdHelper.getPlatformName(), mappedCode, mappedMessage, AdmobAdHelper.buildLoadErrorMap(loadAdError));
            // Only code 3 marks the instance bad; other errors leave the flag unchanged.
            if (loadAdError.getCode() == 3) {
                AdMobReward.this.setBad(true);
            }
            EventBus.getDefault().post(new AdHolders.ExtraHolder(this.sourceBean, AdMobReward.this.isSplash(), loadAdError.getMessage()));
        }

        @Override
        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
            LogUtils.i(this.sceneTag + " onAdLoaded ");
            // The parenthesized expression is evaluated first and then turned into a string. Its
            // last term is an int from 100 to 999: Math.random() * 900 lies in [0, 900), the cast
            // truncates and 100 is added, so 0.5 gives 450 + 100 = 550.
            String mCustomData = "" + (UserManager.getInstance().getUserId() + System.currentTimeMillis() + ((int) (Math.random() * 900.0) + 100));
            String adapter = AdmobAdHelper.getRewardedAdapterName(rewardedAd);
            rewardedAd.setFullScreenContentCallback(new RewardFullScreenCallback(this.sceneTag, adapter, this.sourceBean, rewardedAd));
            // Server-side verification gets the user id and the same custom data that is stored in
            // the slot and later given to RewardEarnedListener.
            rewardedAd.setServerSideVerificationOptions(new ServerSideVerificationOptions.Builder().setCustomData(mCustomData).setUserId("" + UserManager.getInstance().getUserId()).build());
            LogUtils.i("mCustomData", mCustomData);
            synchronized (AdMobReward.this.cache) {
                AdMobReward.this.cache.setWithScene(rewardedAd, sourceBean, mCustomData);
            }
            AdMobReward.this.loading = false;
            reportLoadSuccess(this.sourceBean, adapter);
            AdMobReward.this.setBad(false);
            recordUnit(this.sourceBean);
        }
    }

    /**
     * Static, so it holds no reference to the outer loader; on reward it starts
     * RewardResultActivity with the context and custom data captured at show time.
     */
    static class RewardEarnedListener implements OnUserEarnedRewardListener {
        private final String adTag;
        private final Context context;
        private final String scene;

        public RewardEarnedListener(String str, Context context, String str2) {
            this.adTag = str;
            this.context = context;
            this.scene = str2;
        }

        @Override
        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
            RewardResultActivity.start(context, scene);
        }
    }

    /**
     * Follows one ad on screen: it releases the ad from the slot when the ad opens, is dismissed
     * or fails to show, and updates showing on open and on dismissal.
     */
    class RewardFullScreenCallback extends FullScreenContentCallback {
        private RewardedAd ad;
        private final String tag;
        private final String place;
        private final AdsInfo.AdListBean.AdSourceBean sourceBean;

        RewardFullScreenCallback(String str, String place, AdsInfo.AdListBean.AdSourceBean adSourceBean, RewardedAd rewardedAd) {
            this.tag = str;
            this.place = place;
            this.sourceBean = adSourceBean;
            this.ad = rewardedAd;
        }

        /**
         * Releases the ad from the slot, detaches this callback and drops the reference; used on
         * dismissal and on show failure.
         */
        private void releaseAd() {
            removeFromCache();
            AdmobAdHelper.clearRewardedCallback(ad);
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
            // The click bundle carries the ad key, the user id and the IP from AppConfigManager;
            // no per-adapter click event is logged here.
            bundle.putString("userId", String.valueOf(UserManager.getInstance().getUserId()));
            bundle.putString("ip", AppConfigManager.getInstance().getIpInfo().getIp());
            AnalyticsLogger.getInstance().logEventWithBundle("Ads_click", bundle);
            EventBus.getDefault().post(new AdHolders.LoaderHolder(this.sourceBean, isSplash(), AdMobReward.this));
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            LogUtils.i(this.tag + "  onAdClosed");
            releaseAd();
            AdMobReward.this.showing = false;
            // This RequestHolder carries an extra true argument before the request params.
            EventBus.getDefault().post(new AdHolders.RequestHolder(this.sourceBean, isSplash(), true, AdMobReward.this.requestParams));
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            LogUtils.i(this.tag + " onAdFailedToShowFullScreenContent" + adError.getMessage());
            releaseAd();
            reportShowFailWithCode(this.sourceBean, this.place, getAdListener(), adError.getCode(), adError.getMessage());
        }

        @Override
        public void onAdShowedFullScreenContent() {
            LogUtils.i(this.tag + " onAdOpened ");
            removeFromCache();
            // Setting showing blocks show until dismissal.
            AdMobReward.this.showing = true;
            EventBus.getDefault().post(new AdHolders.PlainHolder(this.sourceBean, isSplash()));
            AnalyticsLogger.getInstance().logEvent("Ads_rewarded_show_call_success");
            reportShowSuccess(this.sourceBean, this.place, getAdListener());
        }
    }

}
