/*
 * Wraps one AdMob rewarded ad for the shared loader. loadInternal starts SDK init, and its
 * callback runs loadAd, which requests an ad through a fresh RewardedLoadCallback; that callback
 * attaches show callbacks and server-side verification data, then stores the ad in adHolder. show
 * reads the ad, source and scene from adHolder together, checks the activity and hands the ad to
 * the SDK with a RewardedEarnedListener. The loading, showing and ready flags are shared with the
 * callbacks, which set and clear them as load and show progress. Results go out through base-class
 * reports, analytics events and EventBus posts.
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

public class RewardedAdapter extends AdmobAd {

    /**
     * Holds the loaded ad with its source and scene; show and onAdLoaded lock on this object so
     * the three are read and written as one set.
     */
    private final AdSlot<RewardedAd> adHolder = new AdSlot<>();
    /**
     * Weak, so the adapter does not keep the context alive; getContext can therefore return null.
     */
    private final WeakReference<Context> contextRef;

    /**
     * True from loadInternal until a load callback, cancelLoad or onLoadException clears it; while
     * true, loadInternal returns at once.
     */
    private boolean loading;
    /**
     * Changed only by the show callbacks: true once the ad is on screen, false after it is
     * dismissed.
     */
    private boolean showing = false;
    /**
     * Backing value for isBad and setBad; set true on init errors and on load error code 3, and
     * false after a successful load.
     */
    private boolean ready;

    public RewardedAdapter(@Nullable Context context, String scene, BaseAdLoader2 loader) {
        super(loader, scene);
        contextRef = new WeakReference<>(context);
    }

    /**
     * Any non-null instance counts as loaded.
     */
    private boolean isAdLoaded(RewardedAd ad) {
        return ad != null;
    }

    @Override
    protected void doLoad() throws Throwable {
        // Takes the ad out of the slot and clears its callbacks through AdmobAdHelper.
        RewardedAd ad = adHolder.take();
        AdmobAdHelper.clearRewardedCallback(ad);
    }

    @Override
    public boolean isBad() {
        // Returns the flag written by setBad, not a check of the held ad.
        return ready;
    }

    @Override
    public void prepare() {

    }

    @Override
    protected void releaseResources() throws Throwable {
        // Releasing resources means the same as doLoad: the held ad is taken out and its callbacks
        // cleared.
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
    public void setBad(boolean bad) {
        // Passing true also tells the base class that the load was cancelled; passing false only
        // stores the flag.
        ready = bad;
        if (bad) notifyLoadCancelled();
    }

    @Override
    public boolean show(@Nullable Activity activity, String placement, AdRequestInfo adRequest) {
        RewardedAd ad;
        AdsInfo.AdListBean.AdSourceBean source;
        String scene;
        // Read under one lock so the ad, source and scene come from the same onAdLoaded call.
        synchronized (adHolder) {
            ad = adHolder.getAd();
            source = adHolder.getSource();
            scene = adHolder.getScene();
        }
        if (!isAdLoaded(ad)) {
            LogUtils.w("show ad but not any load....");
            return false;
        }

        // A second show is refused while an ad is on screen; the flag is set later, in
        // onAdShowedFullScreenContent, not here.
        if (showing) {
            return false;
        }

        // resolveActivity may supply an activity other than the argument; null leaves nowhere to
        // show the ad.
        Activity currentActivity = resolveActivity(activity);

        if (currentActivity == null) return false;

        // Don't show ad if the activity is finishing or has been destroyed
        if (currentActivity.isFinishing() || currentActivity.isDestroyed()) {
            return false;
        }
        // Builds the load info from the request, the adapter's own scene and the placement; it
        // feeds both reportShow and the reward listener.
        AdLoadInfo request = prepare(adRequest, this.scene, placement);

        reportShow(source, request);

        String adId = AdmobAdHelper.getRewardedAdapterName(ad);

        // The listener keeps the ad key, the prepared info, the slot's scene, the request
        // priority, the source and the adapter name so it can report the reward later.
        RewardedEarnedListener earnedListener = new RewardedEarnedListener(buildAdKey(source), request, scene, adRequest.getPriority(), source, adId);
        ad.show(currentActivity, earnedListener);
        // The show callbacks release the ad again through removeFromHolder once the SDK reports it
        // shown, closed or failed.
        adHolder.release(ad);

        AnalyticsLogger.getInstance().logEvent("Ads_rewarded_show_call");

        return true;
    }

    @Override
    protected String getStartEvent() {
        return "Ads_rewarded_load";
    }

    @Override
    protected String getEventPrefix() {
        return "Ads_rewarded_load_fail";
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    protected String getSuccessEvent() {
        return "Ads_rewarded_load_success";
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
        // Case-insensitive, so "Splash" and "SPLASH" both count.
        return "splash".equalsIgnoreCase(scene);
    }

    @Override
    public boolean isReady() {
        // Reads the slot without the lock that show uses.
        return isAdLoaded(adHolder.getAd()) ;
    }

    @Override
    protected void loadInternal(@Nullable Context context, @NonNull AdsInfo.AdListBean.AdSourceBean source) throws Throwable {

        // Skips the request when one is already running or an ad is already held, so repeated
        // calls do not start another load.
        if (loading || isReady()) {
            return;
        }
        // A null context returns before anything is reported or the loading flag is set.
        if (context == null) {
            return;
        }

        reportLoadStart(source);

        // Set before the asynchronous init, so a call that arrives during initialisation returns
        // early.
        loading = true;

        // SDK init gets the application context; its callback passes the init result to loadAd,
        // which uses the original context for the ad request.
        AdmobAdHelper.initAd(context.getApplicationContext(), (isSuccess, error, message) -> loadAd(source, context, isSuccess, error, message));
    }

    @Override
    protected void onLoadException(AdsInfo.AdListBean.AdSourceBean source, Throwable e) {
        super.onLoadException(source, e);
        // Clearing the flag lets a later loadInternal try again after an exception.
        loading = false;
        reportLoadFailure(source, e);
    }

    @Override
    protected void onShow(AdsInfo.AdListBean.AdSourceBean source, FrameLayout layout) {
        super.onShow(source, layout);

    }

    /**
     * Runs once SDK init finishes. Each call makes a new callback bound to this source, so its
     * logs and reports carry that source's ad key.
     */
    private void loadAd(AdsInfo.AdListBean.AdSourceBean source, Context context, boolean isSuccess, String error, String msg) {
        RewardedLoadCallback callback = new RewardedLoadCallback(source);
        // If the adapter was destroyed during init, only the loading flag is reset and nothing is
        // reported.
        if (isDestroyed()) {
            callback.cancelLoad();
            return;
        }

        if (isSuccess) {
            try {
                RewardedAd.load(context, source.getUnit_id(), new AdRequest.Builder().build(), callback);
            } catch (Throwable e){
                // A synchronous throw is turned into a load error so it takes the same reporting
                // path as an SDK failure.
                callback.onAdFailedToLoad(AdmobAdHelper.fromThrowable(e));
            }
        } else {
            // An init failure goes to onError2 instead of the ad request.
            callback.onError2(error, msg);
        }
    }

    /**
     * Serves as both the init listener and the SDK load callback for one source; each of its
     * outcome methods clears the loading flag.
     */
    private class RewardedLoadCallback extends RewardedAdLoadCallback implements AdInitializer.DetailedInitListener {

        private final String tag;
        private final AdsInfo.AdListBean.AdSourceBean source;

        public RewardedLoadCallback(AdsInfo.AdListBean.AdSourceBean source) {
            this.tag = buildAdKey(source);
            this.source = source;
        }

        @Override
        public void onFinished(boolean isSuccess, String error, String message) {
            // Passes the init result to AdInitHelper.dispatchError with this callback as the
            // target.
            AdInitHelper.dispatchError(this, isSuccess, error, message);
        }

        @Override
        public void onError2(String errorCode, String errorMsg) {
            LogUtils.e(tag + " onInitializeError => " + errorMsg);
            // Any ad still in the slot is taken out and its callbacks cleared before the failure
            // is reported.
            AdmobAdHelper.clearRewardedCallback(adHolder.take());
            loading = false;
            reportFailWithExtras(source, AdmobAdHelper.getPlatformName(), AdmobAdHelper.fixedErrorCode(errorCode, errorMsg), errorMsg, AdmobAdHelper.buildErrorMap(errorCode, errorMsg));
            AdHolders.ExtraHolder extraHolder = new AdHolders.ExtraHolder(source, isSplash(), errorMsg);
            EventBus.getDefault().post(extraHolder);
            // Marks the adapter bad, which also sends the base-class cancel notice.
            setBad(true);
        }

        public void cancelLoad() {
            // Resets only the flag; nothing is reported for a destroyed adapter.
            loading = false;
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            LogUtils.i(tag + " onAdFailedToLoad error => " + loadAdError);
            loading = false;
            reportFailWithExtras(source, AdmobAdHelper.getPlatformName(), AdmobAdHelper.mapErrorCode(loadAdError), loadAdError.getMessage(), AdmobAdHelper.buildLoadErrorMap(loadAdError));
            // Only code 3 marks the adapter bad; other codes are reported and posted but leave the
            // flag as it was.
            if (loadAdError.getCode() == 3) {
                setBad(true);
            }
            AdHolders.ExtraHolder extraHolder = new AdHolders.ExtraHolder(source, isSplash(), loadAdError.getMessage());
            EventBus.getDefault().post(extraHolder);
        }

        @Override
        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
            LogUtils.i(tag + " onAdLoaded ");
            // Built from the user id, the current time in milliseconds and a random value from 100
            // to 999; the bracketed expression is evaluated before it becomes a string. Example: a
            // Math.random() of 0.5 gives 450 plus 100, so 550.
            String mCustomData = "" + (UserManager.getInstance().getUserId() + System.currentTimeMillis() + ((int) (Math.random() * 900.0) + 100));
            String adId = AdmobAdHelper.getRewardedAdapterName(rewardedAd);

            // Attached before the ad is stored, so every show event for this ad reaches the
            // callback.
            rewardedAd.setFullScreenContentCallback(new RewardedContentCallback(tag, adId, source, rewardedAd));

            ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder()
                    .setCustomData(mCustomData)
                    .setUserId("" + UserManager.getInstance().getUserId())
                    .build();
            // Sends the custom data and the user id for server-side reward verification; the same
            // custom data also goes to setWithScene.
            rewardedAd.setServerSideVerificationOptions(options);
            LogUtils.i("mCustomData", mCustomData);

            synchronized (adHolder) {
                // Written under the lock that show reads under, so show gets the ad, source and
                // scene from this same call.
                adHolder.setWithScene(rewardedAd, source, mCustomData);
            }

            loading = false;
            reportLoadSuccess(source, AdmobAdHelper.getRewardedAdapterName(rewardedAd));
            // Clears the bad flag without a cancel notice.
            setBad(false);
            recordUnit(source);

}
    }

    /**
     * Tracks one loaded ad through its show. Dismissal and show failure release it, clear its
     * callbacks and drop the reference, while the shown callback only releases it from the slot.
     */
    class RewardedContentCallback extends FullScreenContentCallback {
        private final String adTag;
        private final AdsInfo.AdListBean.AdSourceBean source;
        private final String adId;
        private RewardedAd ad;

        RewardedContentCallback(String tag, String id, AdsInfo.AdListBean.AdSourceBean source, RewardedAd ad) {
            this.adTag = tag;
            this.adId = id;
            this.source = source;
            this.ad = ad;
        }

        private void destroyCurrent(){
            removeFromHolder();
            AdmobAdHelper.clearRewardedCallback(ad);
            // After nulling, any later release from this callback passes null.
            ad = null;
        }

        private void removeFromHolder(){
            adHolder.release(ad);
        }

        private AdLoadInfo getRequestInfo() {
            // Returns the base-class reportInfo as it stands when the callback fires.
            return reportInfo;
        }


        @Override
        public void onAdClicked() {
            LogUtils.i(adTag + " onAdClicked ");
            Bundle bundle = new Bundle();
            // The click event carries the ad key, the user id and the IP address from
            // AppConfigManager.
            bundle.putString("mainAd", adTag);
            bundle.putString("userId", String.valueOf(UserManager.getInstance().getUserId()));
            bundle.putString("ip", AppConfigManager.getInstance().getIpInfo().getIp());
            AnalyticsLogger.getInstance().logEventWithBundle("Ads_click", bundle);

            // Posts this adapter with its source so subscribers can act on the loader that was
            // clicked.
            EventBus.getDefault().post(new AdHolders.LoaderHolder(source, isSplash(), RewardedAdapter.this));
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            LogUtils.i(adTag + "  onAdClosed");
            // The ad is released and cleared before showing returns to false.
            destroyCurrent();

            showing = false;

            // The posted request carries the source, the splash status, true and the base-class
            // requestParams.
            AdHolders.RequestHolder holder = new AdHolders.RequestHolder(source, isSplash(), true, requestParams);
            EventBus.getDefault().post(holder);
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            LogUtils.i(adTag + " onAdFailedToShowFullScreenContent" + adError.getMessage());
            // Leaves showing unchanged; the ad is released and cleared, then the failure is
            // reported with the SDK code and message.
            destroyCurrent();
            reportShowFailWithCode(source, adId, getRequestInfo(), adError.getCode(), adError.getMessage());
        }

        @Override
        public void onAdShowedFullScreenContent() {
            LogUtils.i(adTag + " onAdOpened ");
            showing = true;
            // Only releases the ad from the slot; its callbacks stay until dismissal or failure
            // calls destroyCurrent.
            removeFromHolder();

            AdHolders.PlainHolder initHolder = new AdHolders.PlainHolder(source, isSplash());
            EventBus.getDefault().post(initHolder);
            AnalyticsLogger.getInstance().logEvent("Ads_rewarded_show_call_success");

            reportShowSuccess(source, adId, getRequestInfo());
        }
    }

    /**
     * Keeps data captured in show, so the reward can be posted and reported when the user earns
     * it.
     */
    class RewardedEarnedListener implements OnUserEarnedRewardListener {
        private final AdLoadInfo adRequest;
        /**
         * Holds the request priority given to the constructor.
         */
        private final int rewardAmount;
        private final AdsInfo.AdListBean.AdSourceBean adSource;
        private final String adUnitId;
        private final String placement;
        private final String sceneName;


        public RewardedEarnedListener(String placement, AdLoadInfo adRequest, String sceneName, int priority, AdsInfo.AdListBean.AdSourceBean adSource, String adUnitId) {
            this.placement = placement;
            this.adRequest = adRequest;
            this.sceneName = sceneName;
            this.rewardAmount = priority;
            this.adSource = adSource;
            this.adUnitId = adUnitId;
        }

        @Override
        public void onUserEarnedReward(@NonNull RewardItem reward) {
            // The post carries the adapter's own scene, the request type, the slot's scene, the
            // SDK reward item and the stored priority.
            AdHolders.AdLoadParams loadParams = new AdHolders.AdLoadParams(scene, adRequest.getType(), sceneName, reward, rewardAmount);
            EventBus.getDefault().post(loadParams);
            // Reports the earned reward through reportClick with the source, adapter name, scene
            // and request info.
            reportClick(adSource, adUnitId, sceneName, adRequest);

        }
    }
}
