/*
 * Wraps one AdMob interstitial for a scene. loadInternal marks the placement and initialises the
 * SDK through AdmobAdHelper, then loadAd either requests an InterstitialAd or reports the init
 * error. LoadCallback puts a loaded ad and its source into the AdSlot, sets or clears the bad flag
 * and reports load results. show() reads the slot under its lock, reports the show and hands the
 * ad to the SDK with a live Activity. FullScreenCallback then tracks the showing flag, empties the
 * slot and posts EventBus holders on click, open and dismiss.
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
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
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

public class AdmobInterstitial extends AdmobAd {
    /**
     * Set when a request starts and cleared by each outcome handled here: loaded, failed, init
     * error, destroyed or exception. While it is set, loadInternal starts nothing new.
     */
    private boolean loading;
    private final AdSlot<InterstitialAd> adCache = new AdSlot<>();

    /**
     * Only a weak reference to the context is kept, so getContext() may later return null.
     * loadInternal gets its context as an argument instead.
     */
    public AdmobInterstitial(@Nullable Context context, String scene,BaseAdLoader2 listener) {
        super(listener, scene);
        this.contextRef = new WeakReference<>(context);
    }

    private final WeakReference<Context> contextRef;

    
    private boolean showing;
    private boolean bad;
    
    private boolean isAdLoaded(InterstitialAd interstitialAd) {
        return interstitialAd != null;
    }

    /**
     * Called once SDK init completes. A destroyed loader only clears loading. A successful init
     * requests the ad with LoadCallback as the receiver. A failed init goes to onError2, so it is
     * reported as a load failure and marks the unit bad. If the request call throws, the error is
     * turned into a LoadAdError and takes the normal failure path.
     */
    private void loadAd(AdsInfo.AdListBean.AdSourceBean adSourceBean, Context context, boolean isInit, String errorCode, String errorMsg) {

        final var callback = new LoadCallback(adSourceBean);
        if (isDestroyed()) {
            callback.resetLoading();
        } else if (isInit) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                InterstitialAd.load(context, adSourceBean.getUnit_id(), adRequest, callback);
            } catch (Throwable t) {
                callback.onAdFailedToLoad(AdmobAdHelper.fromThrowable(t));
            }
        } else {
            callback.onError2(errorCode, errorMsg);
        }
    }

    @Override
    protected void doLoad() throws Throwable {
        // Takes any cached ad out of the slot and detaches its callbacks; releaseResources() delegates here.
        AdmobAdHelper.clearInterstitialCallback(adCache.take());
    }

    @Override
    public boolean isBad() {

        return bad;
    }

    @Override
    public void prepare() {

    }

    @Override
    protected void releaseResources() throws Throwable {
        doLoad();
    }

    @Override
    public void close() {
        AdController.getInstance().flush();
    }

    @Override
    public String getTag() {
        return "inter";
    }

    /**
     * Marking the unit bad also notifies load cancellation; clearing the flag does nothing more.
     * Bad is set on init errors and on load error code 3, and it is cleared after each successful
     * load.
     */
    @Override
    public void setBad(boolean bad) {

        this.bad = bad;
        if (bad) {
            notifyLoadCancelled();
        }
    }

    /**
     * Returns true only when an ad is cached, no ad is currently showing, and the resolved
     * Activity is neither finishing nor destroyed. The ad and its source are read together under
     * the slot lock, so they match. Example: an ad is cached but the previous one is still open,
     * so showing is true and the call returns false without touching the slot.
     */
    @Override
    public boolean show(@Nullable Activity activity, String unit_place, AdRequestInfo requestInfo) {
        final InterstitialAd currentAd;
        final AdsInfo.AdListBean.AdSourceBean sourceBean;
        synchronized (adCache) {
            currentAd = adCache.getAd();
            sourceBean = adCache.getSource();
        }
        if (isAdLoaded(currentAd)) {
            if(showing){
                return false;
            }
            Activity realActivity = resolveActivity(activity);
            if(realActivity==null) return false;
            if(realActivity.isFinishing()|| realActivity.isDestroyed())return false;

           // The show is reported before jumpToMain and the SDK call. The ad is released from the
           // slot right after it is handed to the SDK.
           var data =  prepare(requestInfo,scene,unit_place);
            reportShow(sourceBean,data);

            jumpToMain(requestInfo);
            currentAd.show(realActivity);
            adCache.release(currentAd);
            AnalyticsLogger.getInstance().logEvent("Ads_show_call");
            return true;
        } else {

            LogUtils.w("show ad but not any load....");
        }
        return false;
    }

    /**
     * The base loader's start, prefix and success events map to the load start, load fail and load
     * success event names.
     */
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

    @Override
    protected void onShow(AdsInfo.AdListBean.AdSourceBean adSourceBean, FrameLayout frameLayout) {
        //do nothing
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

    /**
     * Decided by the scene string alone, ignoring case. Every posted holder carries this flag.
     */
    @Override
    public boolean isSplash() {
        return "splash".equalsIgnoreCase(scene);
    }

    @Override
    public boolean isReady() {
        return isAdLoaded(adCache.getAd());
    }

    /**
     * Does nothing while a load is running, when an ad is already cached, or when no context is
     * given. Otherwise it reports the start, sets loading and marks the placement with the unit
     * id. It then waits for SDK init with the application context before loadAd makes the request
     * with the given context.
     */
    @Override
    protected void loadInternal(@Nullable Context context, @NonNull AdsInfo.AdListBean.AdSourceBean adSourceBean) throws Throwable {
        if (loading || isReady()) {
            return;
        }
        if (context == null) return;
        reportLoadStart(adSourceBean);
        loading = true;
        AdController.getInstance().markPlacementLoaded(scene ,adSourceBean.getUnit_id());
        AdmobAdHelper.initAd(context.getApplicationContext(), (isInit, errorCode, errorMsg) -> {
            loadAd(adSourceBean, context, isInit, errorCode, errorMsg);
        });
    }

    @NonNull
    @Override
    public String toString() {
        return "AdMobFullScreen{" +
                "mContext=" + contextRef.get() +
                ", unitPlace='" + scene + '\'' +
                ", mAdSourceBean=" + adSource +
                ", mIsBad=" + bad +
                '}';
    }

    /**
     * Clears loading after the base handling so that a later load is not blocked, then reports the
     * failure.
     */
    @Override
    protected void onLoadException(AdsInfo.AdListBean.AdSourceBean adSourceBean, Throwable throwable) {
        super.onLoadException(adSourceBean, throwable);
        loading = false;
        reportLoadFailure(adSourceBean, throwable);
    }

    /**
     * Handles both the init result and the load result for one source. Its key, built once at
     * construction, tags every log line.
     */
    private class LoadCallback extends InterstitialAdLoadCallback implements AdInitializer.DetailedInitListener {
        private final String adKey;
        private final AdsInfo.AdListBean.AdSourceBean adSource;

        public LoadCallback(AdsInfo.AdListBean.AdSourceBean adSourceBean) {
            this.adKey = buildAdKey(adSourceBean);
            this.adSource = adSourceBean;
        }

        @Override
        public void onFinished(boolean isInit, String errorCode, String errorMsg) {
            AdInitHelper.dispatchError(this, isInit, errorCode, errorMsg);
        }

        /**
         * Init failure: detaches and drops any cached ad, clears loading, reports a load failure
         * with an adjusted code and an error map, and posts ExtraHolder. It then marks the unit
         * bad.
         */
        @Override
        public void onError2(String errorCode, String errorMsg) {
            LogUtils.e(adKey + " onInitializeError => " + errorMsg);
            final InterstitialAd oldAd = adCache.take();
            AdmobAdHelper.clearInterstitialCallback(oldAd);
            loading = false;

            reportFailWithExtras(adSource, AdmobAdHelper.getPlatformName(), 
                AdmobAdHelper.fixedErrorCode(errorCode, errorMsg), 
                errorMsg, AdmobAdHelper.buildErrorMap(errorCode, errorMsg));
            EventBus.getDefault().post(new AdHolders.ExtraHolder(adSource, isSplash(), errorMsg));
            setBad(true);
        }

        public void resetLoading() {
            loading = false;
        }

        /**
         * Load failure: clears and reports the same way as onError2, but only code 3 marks the
         * unit bad. Other codes leave the flag as it was.
         */
        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError error) {
            LogUtils.i(adKey + " onAdFailedToLoad error => " + error);
            InterstitialAd oldAd = adCache.take();
            AdmobAdHelper.clearInterstitialCallback(oldAd);
            loading = false;
            
            reportFailWithExtras(adSource, AdmobAdHelper.getPlatformName(), 
                AdmobAdHelper.mapErrorCode(error), error.getMessage(), 
                AdmobAdHelper.buildLoadErrorMap(error));
            if (error.getCode() == 3) {
                setBad(true);
            }
            EventBus.getDefault().post(new AdHolders.ExtraHolder(adSource, isSplash(), error.getMessage()));
        }

        /**
         * The ad is stored before loading is cleared, so a loadInternal check made in between
         * still sees the unit as either loading or ready. The full-screen callback is attached
         * before success is reported; then bad is cleared and the unit is recorded.
         */
        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
            LogUtils.i(adKey + " onAdLoaded ");
            synchronized (adCache) {
                adCache.set(interstitialAd, adSource);
            }
            loading = false;
            
            final String responseId = AdmobAdHelper.getInterstitialAdapterName(interstitialAd);
            interstitialAd.setFullScreenContentCallback(new FullScreenCallback(adKey, responseId, adSource, interstitialAd));
            reportLoadSuccess(adSource, responseId);

            setBad(false);
            
            recordUnit(adSource);
        }
    }

    /**
     * Tracks one shown ad and keeps its own reference to it, so release() can empty the slot for
     * that ad and detach its callbacks.
     */
    class FullScreenCallback extends FullScreenContentCallback {
        private final String adKey;
        private final String responseId;
        private final AdsInfo.AdListBean.AdSourceBean adSource;
        private InterstitialAd interstitialAd; // not final so the reference can be cleared

        public FullScreenCallback(String adKey, String responseId, AdsInfo.AdListBean.AdSourceBean adSource, InterstitialAd interstitialAd) {
            this.adKey = adKey;
            this.responseId = responseId;
            this.adSource = adSource;
            this.interstitialAd = interstitialAd;
        }

        private void release() {
            removeFromCache();
            AdmobAdHelper.clearInterstitialCallback(interstitialAd);
            interstitialAd = null;
        }

        private void removeFromCache() {

            adCache.release(interstitialAd);
        }

        private AdLoadInfo getListener() {
            return reportInfo;
        }

        /**
         * Logs a click bundle with the ad key, user id and IP, logs a click event suffixed with
         * the adapter name, and posts a LoaderHolder naming this loader.
         */
        @Override
        public void onAdClicked() {
            LogUtils.i(adKey + " onAdClicked ");
            final Bundle bundle = new Bundle();
            bundle.putString("mainAd", adKey);
            bundle.putString("userId", String.valueOf(UserManager.getInstance().getUserId()));
            bundle.putString("ip", AppConfigManager.getInstance().getIpInfo().getIp());
            AnalyticsLogger.getInstance().logEventWithBundle("Ads_click", bundle);
            AnalyticsLogger.getInstance().logEvent("Ads_click-" + responseId);
            EventBus.getDefault().post(new AdHolders.LoaderHolder(adSource, isSplash(), AdmobInterstitial.this));
        }

        /**
         * Releases the ad, clears showing and posts a RequestHolder with the request params.
         * CustomAdActivity finishes when it receives that event type.
         */
        @Override
        public void onAdDismissedFullScreenContent() {
            LogUtils.i(adKey + "  onAdClosed");
            release();
            showing = false;
            EventBus.getDefault().post(new AdHolders.RequestHolder(adSource, isSplash(), requestParams));


        }

        /**
         * Releases the ad but leaves showing unchanged, since only the open callback sets it. The
         * failure is reported with the SDK error code and message.
         */
        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            LogUtils.i(adKey + "The ad failed to show." + adError.getMessage());
            release();

            reportShowFailWithCode(adSource, responseId, getListener(), adError.getCode(), adError.getMessage());
        }

        @Override
        public void onAdImpression() {
            LogUtils.i(adKey + " onAdImpression ");

        }

        /**
         * Sets showing, which makes show() refuse until the ad is dismissed. It then empties the
         * slot for this ad, posts a PlainHolder and reports show success with reportInfo.
         */
        @Override
        public void onAdShowedFullScreenContent() {
            LogUtils.i(adKey + " onAdOpened ");
            showing = true;
            removeFromCache();
            EventBus.getDefault().post(new AdHolders.PlainHolder(adSource, isSplash()));

            AnalyticsLogger.getInstance().logEvent("Ads_show_call_success");
            reportShowSuccess(adSource, responseId, getListener());
        }
    }
}
