/*
 * Manages one AdMob rewarded interstitial ad for the shared loader, in the same steps as the
 * rewarded variant. loadInternal initialises the SDK and then loadAd sends the request, and
 * RewardedInterstitialLoadCallback sets up show callbacks and server-side verification before
 * storing the ad in adHolder. show takes the ad, source and scene out of adHolder under its lock,
 * checks the activity, starts the SDK show and registers an earned-reward listener. The callbacks
 * share the loading, showing and ready flags, and results are reported through the base class,
 * analytics and EventBus.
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
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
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

/**
 * Rewarded interstitial ad.
 */
public class RewardedInterstitialAdapter extends AdmobAd {

    /**
     * Slot for the loaded ad with its source and scene, also used as the lock when show reads and
     * onAdLoaded writes.
     */
    private final AdSlot<RewardedInterstitialAd> adHolder = new AdSlot<>();
    /**
     * A WeakReference, so holding the adapter does not keep the context reachable; getContext may
     * yield null.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Guards loadInternal against starting a second request; every load outcome resets it.
     */
    private boolean loading;
    /**
     * Only the show callbacks change it: true once the ad is displayed, false after dismissal.
     */
    private boolean showing = false;
    /**
     * Stores the value exposed by isBad and setBad: true after init errors or load error code 3,
     * false after a successful load.
     */
    private boolean ready;

    public RewardedInterstitialAdapter(@Nullable Context context, String scene, BaseAdLoader2 loader) {
        super(loader, scene);
        contextRef = new WeakReference<>(context);
    }

    /**
     * A non-null ad is treated as loaded.
     */
    private boolean isAdLoaded(RewardedInterstitialAd ad) {
        return ad != null;
    }

    @Override
    protected void doLoad() throws Throwable {
        // Removes the ad from the slot and clears its callbacks through AdmobAdHelper.
        RewardedInterstitialAd ad = adHolder.take();
        AdmobAdHelper.clearRewardedInterstitialCallback(ad);
    }

    @Override
    public boolean isBad() {
        // Gives back the setBad flag, not the slot state.
        return ready;
    }

    @Override
    public void prepare() {

    }

    @Override
    protected void releaseResources() throws Throwable {
        // Does the same as doLoad, dropping the held ad and its callbacks.
        doLoad();
    }

    @Override
    public void close() {

    }

    @Override
    public String getTag() {
        return "rwi";
    }

    @Override
    public void setBad(boolean bad) {
        // Only true triggers the base-class cancel notice.
        ready = bad;
        if (bad) notifyLoadCancelled();
    }

    @Override
    public boolean show(@Nullable Activity activity, String placement, AdRequestInfo adRequest) {
        RewardedInterstitialAd ad;
        AdsInfo.AdListBean.AdSourceBean source;
        String scene;
        // The lock keeps the ad, source and scene from mixing values of different loads.
        synchronized (adHolder) {
            ad = adHolder.getAd();
            source = adHolder.getSource();
            scene = adHolder.getScene();
        }
        if (!isAdLoaded(ad)) {
            LogUtils.w("show ad but not any load....");
            return false;
        }

        // Refused while an ad is on screen; the flag is only raised when the SDK reports the ad
        // shown.
        if (showing) {
            return false;
        }

        // resolveActivity can return an activity other than the argument; without one the call
        // fails.
        Activity currentActivity = resolveActivity(activity);

        if (currentActivity == null) return false;

        // Don't show ad if the activity is finishing or has been destroyed
        if (currentActivity.isFinishing() || currentActivity.isDestroyed()) {
            return false;
        }
        // The prepared info combines the request, the adapter's scene and the placement, and is
        // used by both reportShow and the reward listener.
        AdLoadInfo request = prepare(adRequest, this.scene, placement);

        reportShow(source, request);

        String adId = AdmobAdHelper.getRewardedInterstitialAdapterName(ad);

        // Captures what the reward report needs later: ad key, prepared info, slot scene, request
        // priority, source and adapter name.
        RewardedInterstitialEarnedListener earnedListener = new RewardedInterstitialEarnedListener(buildAdKey(source), request, scene, adRequest.getPriority(), source, adId);
        ad.show(currentActivity, earnedListener);
        // removeFromHolder releases the ad again once the SDK reports it shown, dismissed or
        // failed.
        adHolder.release(ad);

        AnalyticsLogger.getInstance().logEvent("Ads_rewarded_inter_show_call");

        return true;
    }

    @Override
    protected String getStartEvent() {
        return "Ads_rewarded_interstitial_load";
    }

    @Override
    protected String getEventPrefix() {
        return "Ads_rewarded_interstitial_load_fail";
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    protected String getSuccessEvent() {
        return "Ads_rewarded_interstitial_load_success";
    }

    @Override
    @Nullable
    protected Context getContext() {
        return contextRef.get();
    }

    @Override
    public boolean isShowing() {
        return showing;
    }

    @Override
    public boolean isSplash() {
        // Matches "splash" ignoring case.
        return "splash".equalsIgnoreCase(scene);
    }

    @Override
    public boolean isReady() {
        // Unlike show, reads the slot without locking.
        return isAdLoaded(adHolder.getAd());
    }

    @Override
    protected void loadInternal(@Nullable Context context, @NonNull AdsInfo.AdListBean.AdSourceBean source) throws Throwable {

        // No new request while one is running or an ad is already held.
        if (loading || isReady()) {
            return;
        }
        // Without a context nothing is reported and loading stays false.
        if (context == null) {
            return;
        }

        reportLoadStart(source);

        // Raised before init starts, so a repeated call during init returns early.
        loading = true;

        // Init uses the application context; loadAd later requests the ad with the context passed
        // here.
        AdmobAdHelper.initAd(context.getApplicationContext(), (isSuccess, error, message) -> loadAd(source, context, isSuccess, error, message));
    }

    @Override
    protected void onLoadException(AdsInfo.AdListBean.AdSourceBean source, Throwable e) {
        super.onLoadException(source, e);
        // Resetting the flag allows a fresh load after the exception.
        loading = false;
        reportLoadFailure(source, e);
    }

    @Override
    protected void onShow(AdsInfo.AdListBean.AdSourceBean source, FrameLayout layout) {
        super.onShow(source, layout);

    }

    /**
     * Init completion handler. A new callback per call ties logs and reports to this source's ad
     * key.
     */
    private void loadAd(AdsInfo.AdListBean.AdSourceBean source, Context context, boolean isSuccess, String error, String msg) {
        RewardedInterstitialLoadCallback callback = new RewardedInterstitialLoadCallback(source);
        // A destroyed adapter only clears the loading flag; no failure is reported.
        if (isDestroyed()) {
            callback.cancelLoad();
            return;
        }

        if (isSuccess) {
            try {
                RewardedInterstitialAd.load(context, source.getUnit_id(), new AdRequest.Builder().build(), callback);
            } catch (Throwable e) {
                // Converts a synchronous throw into a load error so it is reported like any SDK
                // failure.
                callback.onAdFailedToLoad(AdmobAdHelper.fromThrowable(e));
            }
        } else {
            // When init fails, no request is sent and the error goes to onError2.
            callback.onError2(error, msg);
        }
    }

    /**
     * Listens for both the init result and the ad load of one source, and each outcome clears the
     * loading flag.
     */
    private class RewardedInterstitialLoadCallback extends RewardedInterstitialAdLoadCallback implements AdInitializer.DetailedInitListener {

        private final String tag;
        private final AdsInfo.AdListBean.AdSourceBean source;

        public RewardedInterstitialLoadCallback(AdsInfo.AdListBean.AdSourceBean source) {
            this.tag = buildAdKey(source);
            this.source = source;
        }

        @Override
        public void onFinished(boolean isSuccess, String error, String message) {
            // Hands the init outcome to AdInitHelper.dispatchError with this object as target.
            AdInitHelper.dispatchError(this, isSuccess, error, message);
        }

        @Override
        public void onError2(String errorCode, String errorMsg) {
            LogUtils.e(tag + " onInitializeError => " + errorMsg);
            // Any ad left in the slot is removed and its callbacks cleared first.
            AdmobAdHelper.clearRewardedInterstitialCallback(adHolder.take());
            loading = false;
            reportFailWithExtras(source, AdmobAdHelper.getPlatformName(), AdmobAdHelper.fixedErrorCode(errorCode, errorMsg), errorMsg, AdmobAdHelper.buildErrorMap(errorCode, errorMsg));
            AdHolders.ExtraHolder extraHolder = new AdHolders.ExtraHolder(source, isSplash(), errorMsg);
            // Subscribers get the source, the splash status and the error message.
            EventBus.getDefault().post(extraHolder);
            // Marking the adapter bad also notifies the base class that loading was cancelled.
            setBad(true);
        }

        public void cancelLoad() {
            // Just clears the flag; a destroyed adapter reports nothing.
            loading = false;
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            LogUtils.i(tag + " onAdFailedToLoad error => " + loadAdError);
            loading = false;
            reportFailWithExtras(source, AdmobAdHelper.getPlatformName(), AdmobAdHelper.mapErrorCode(loadAdError), loadAdError.getMessage(), AdmobAdHelper.buildLoadErrorMap(loadAdError));
            // Error code 3 alone sets the bad flag; any other code only reports and posts.
            if (loadAdError.getCode() == 3) {
                setBad(true);
            }
            AdHolders.ExtraHolder extraHolder = new AdHolders.ExtraHolder(source, isSplash(), loadAdError.getMessage());
            EventBus.getDefault().post(extraHolder);

        }

        @Override
        public void onAdLoaded(@NonNull RewardedInterstitialAd interstitialAd) {
            LogUtils.i(tag + " onAdLoaded ");
            // Concatenates into a string the value of user id plus current time in milliseconds
            // plus a random 100 to 999, computed inside the brackets first. For Math.random() of
            // 0.25 the random part is 225 plus 100, so 325.
            String mCustomData = "" + (UserManager.getInstance().getUserId() + System.currentTimeMillis() + ((int) (Math.random() * 900.0) + 100));
            String adId = AdmobAdHelper.getRewardedInterstitialAdapterName(interstitialAd);

            // The content callback is set before storing so no show event for this ad is missed.
            interstitialAd.setFullScreenContentCallback(new RewardedInterstitialContentCallback(tag, adId, source, interstitialAd));

            ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder()
                    .setCustomData(mCustomData)
                    .setUserId("" + UserManager.getInstance().getUserId())
                    .build();
            // Custom data and user id go to the server-side verification options; the custom data
            // is also handed to setWithScene.
            interstitialAd.setServerSideVerificationOptions(options);
            LogUtils.i("mCustomData", mCustomData);

            synchronized (adHolder) {
                // Paired with the lock in show so the stored ad, source and scene stay consistent.
                adHolder.setWithScene(interstitialAd, source, mCustomData);
            }

            loading = false;
            reportLoadSuccess(source, adId);
            // Clears the bad flag; false sends no cancel notice.
            setBad(false);
            recordUnit(source);

        }
    }

    /**
     * Follows one ad through its show. On dismissal or show failure it releases the ad, clears its
     * callbacks and forgets it, while on display it only releases it from the slot.
     */
    class RewardedInterstitialContentCallback extends FullScreenContentCallback {
        private final String adTag;
        private final AdsInfo.AdListBean.AdSourceBean source;
        private final String adId;
        private RewardedInterstitialAd ad;

        RewardedInterstitialContentCallback(String tag, String id, AdsInfo.AdListBean.AdSourceBean source, RewardedInterstitialAd ad) {
            this.adTag = tag;
            this.adId = id;
            this.source = source;
            this.ad = ad;
        }

        private void destroyCurrent(){
            removeFromHolder();
            AdmobAdHelper.clearRewardedInterstitialCallback(ad);
            // With the field null, later releases from this callback pass null.
            ad = null;
        }

        private void removeFromHolder(){
            adHolder.release(ad);
        }

        private AdLoadInfo getRequestInfo() {
            // Returns whatever the base-class reportInfo holds when the callback fires.
            return reportInfo;
        }


        @Override
        public void onAdClicked() {
            LogUtils.i(adTag + " onAdClicked ");
            Bundle bundle = new Bundle();
            // The analytics bundle carries the ad key, the user id and the IP address held by
            // AppConfigManager.
            bundle.putString("mainAd", adTag);
            bundle.putString("userId", String.valueOf(UserManager.getInstance().getUserId()));
            bundle.putString("ip", AppConfigManager.getInstance().getIpInfo().getIp());
            AnalyticsLogger.getInstance().logEventWithBundle("Ads_click", bundle);

            // Subscribers receive this adapter with its source and splash status.
            EventBus.getDefault().post(new AdHolders.LoaderHolder(source, isSplash(), RewardedInterstitialAdapter.this));
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            LogUtils.i(adTag + "  onAdClosed");
            // Release and cleanup come before showing is reset.
            destroyCurrent();

            showing = false;

            // The posted request holds the source, the splash status, true and the base-class
            // requestParams.
            AdHolders.RequestHolder holder = new AdHolders.RequestHolder(source, isSplash(), true, requestParams);
            EventBus.getDefault().post(holder);
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            LogUtils.i(adTag + " onAdFailedToShowFullScreenContent" + adError.getMessage());
            // showing is not changed here; after cleanup the SDK error code and message are
            // reported.
            destroyCurrent();
            reportShowFailWithCode(source, adId, getRequestInfo(), adError.getCode(), adError.getMessage());
        }

        @Override
        public void onAdShowedFullScreenContent() {
            LogUtils.i(adTag + " onAdOpened ");
            showing = true;
            // Callbacks stay attached after this release, so destroyCurrent can clear them on
            // dismissal or failure.
            removeFromHolder();

            AdHolders.PlainHolder initHolder = new AdHolders.PlainHolder(source, isSplash());
            EventBus.getDefault().post(initHolder);
            AnalyticsLogger.getInstance().logEvent("Ads_rewarded_inter_show_call_success");

            reportShowSuccess(source, adId, getRequestInfo());
        }
    }

    /**
     * Keeps values taken in show so the earned reward can be posted and reported.
     */
    class RewardedInterstitialEarnedListener implements OnUserEarnedRewardListener {
        private final AdLoadInfo adRequest;
        /**
         * The request priority supplied to the constructor.
         */
        private final int rewardAmount;
        private final AdsInfo.AdListBean.AdSourceBean adSource;
        private final String adUnitId;
        private final String placement;
        private final String sceneName;


        public RewardedInterstitialEarnedListener(String placement, AdLoadInfo adRequest, String sceneName, int priority, AdsInfo.AdListBean.AdSourceBean adSource, String adUnitId) {
            this.placement = placement;
            this.adRequest = adRequest;
            this.sceneName = sceneName;
            this.rewardAmount = priority;
            this.adSource = adSource;
            this.adUnitId = adUnitId;
        }

        @Override
        public void onUserEarnedReward(@NonNull RewardItem reward) {
            // The post combines the adapter's own scene, the request type, the slot's scene, the
            // SDK reward item and the stored priority.
            AdHolders.AdLoadParams loadParams = new AdHolders.AdLoadParams(scene, adRequest.getType(), sceneName, reward, rewardAmount);
            EventBus.getDefault().post(loadParams);
            // The earned reward is reported through reportClick with the source, adapter name,
            // scene and request info.
            reportClick(adSource, adUnitId, sceneName, adRequest);

        }
    }
}
