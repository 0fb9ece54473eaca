/*
 * Loads, caches and shows one Pangle interstitial ad per loader, reporting each stage to analytics
 * and posting EventBus events. loadInternal initialises the SDK, and the init callback calls
 * loadAdInternal, which requests the ad with an InterstitialLoadCallback that stores a loaded ad
 * in adCache. show() reads the cached ad and its source under the adCache lock, attaches an
 * InterstitialShowCallback and displays the ad on an Activity. Both inner callbacks share the
 * outer loading, isShowing and isBad flags. Each load outcome handled here sets loading back to
 * false, so the next loadInternal call is not refused.
 */
package com.melnovio.common.ad.pangle;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionCallback;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadCallback;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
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

public class PangleInterstitial extends ExpiringAdLoader {

    /**
     * Held weakly so the loader does not keep the Context alive; getContext() and toString() can
     * therefore see null.
     */
    private final WeakReference<Context> contextRef;
    private boolean isBad;
    /**
     * Set in loadInternal before the SDK is initialised and cleared by onAdLoaded, onError,
     * onError2, resetLoading and onLoadException; if it stayed true, every later loadInternal call
     * would return early.
     */
    private boolean loading;
    /**
     * True from onAdShowed until onAdDismissed or onAdShowFailed, and onAdLoaded also clears it;
     * while it is set, show() refuses a second display.
     */
    private boolean isShowing;
    /**
     * Holds the loaded ad and its source; cacheAd and the read pair in show() lock on this object
     * so the ad and source are written and read together.
     */
    private final AdSlot<PAGInterstitialAd> adCache = new AdSlot<>();

    public PangleInterstitial(@Nullable Context context, String unitPlace, BaseAdLoader2 requestListener) {
        super(requestListener, unitPlace);
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Requests nothing itself; it only marks the loader bad, which through setBad also calls
     * notifyLoadCancelled.
     */
    private void retryLoad() {
        setBad(true);
    }

    /**
     * Used as a log prefix and as "mainAd" in the click bundle, for example scene "home" and unit
     * id "123" give "<platform name>_inter_home_123".
     */
    private String buildCacheKey(AdsInfo.AdListBean.AdSourceBean source) {
        return String.format("%s_%s_%s_%s", getDebugInfo(), getTag(), scene, source.getUnit_id());
    }

    private boolean hasAd(PAGInterstitialAd interstitialAd) {
        return interstitialAd != null;
    }

    /**
     * Runs as the SDK init callback. A destroyed loader only clears loading, and a failed init
     * goes to onError2. Otherwise the ad is requested with this same callback object. A
     * synchronous throw from the SDK is turned into a PAGErrorModel and routed to onError, so
     * loading and the bad flag are still updated.
     */
    private void loadAdInternal(AdsInfo.AdListBean.AdSourceBean bean, boolean ok, String errorCode, String errorMessage) {
        InterstitialLoadCallback callback = new InterstitialLoadCallback(bean);
        if (isDestroyed()) {
            callback.resetLoading();
            return;
        }
        if (!ok) {
            callback.onError2(errorCode, errorMessage);
            return;
        }
        try {
            PAGInterstitialRequest request = new PAGInterstitialRequest();
            // the bid id, when present, is passed to the request
            if (!TextUtils.isEmpty(bean.getBid_id())) {
                request.setAdString(bean.getBid_id());
            }
            PAGInterstitialAd.loadAd(bean.getUnit_id(), request, callback);
        } catch (Throwable throwable) {
            callback.onError(PangleSdkHelper.toErrorModel(throwable));
        }
    }

    private void cacheAd(PAGInterstitialAd interstitialAd, AdsInfo.AdListBean.AdSourceBean source) {
        synchronized (adCache) {
            adCache.set(interstitialAd, source);
        }
    }

    @Override
    public void prepare() {
    }

    @Override
    protected void releaseResources() throws Throwable {
        // Delegates to doLoad, so releasing resources here amounts to emptying the ad slot.
        doLoad();
    }

    @Override
    protected void doLoad() throws Throwable {
        // Takes any cached ad out of the slot and clears its callbacks. releaseResources() delegates here,
        // and no new request is made.
        PangleSdkHelper.clearInterstitialCallbacks(adCache.take());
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
        return "inter";
    }

    @Override
    public void setBad(boolean bad) {
        // Setting the flag to true also tells the base loader the load is cancelled; setting it to
        // false notifies nothing.
        isBad = bad;
        if (bad) {
            notifyLoadCancelled();
        }
    }

    @Override
    public boolean show(@Nullable Activity activity, String tag, AdRequestInfo listener) {
        PAGInterstitialAd interstitialAd;
        AdsInfo.AdListBean.AdSourceBean source;
        synchronized (adCache) {
            interstitialAd = adCache.getAd();
            source = adCache.getSource();
        }
        if (!hasAd(interstitialAd)) {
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
        // Calls the inherited three-argument prepare, not the empty no-argument override; the
        // AdLoadInfo it returns goes to reportShow and is kept by the show callback for the later
        // success or failure report.
        AdLoadInfo callback = prepare(listener, scene, tag);
        reportShow(source, callback);
        jumpToMain(listener);
        // The listener is attached before show() so that onAdShowed and the later events reach
        // this loader.
        interstitialAd.setAdInteractionListener(new InterstitialShowCallback(buildCacheKey(source), source, listener, interstitialAd, callback));
        interstitialAd.show(targetActivity);
        adCache.release(interstitialAd);
        AnalyticsLogger.getInstance().logEvent("Ads_show_call");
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
        // The comparison ignores case, so "Splash" counts, and a null scene gives false.
        return "splash".equalsIgnoreCase(scene);
    }

    @Override
    public boolean isReady() {
        // Reads the slot without the adCache lock and is true only while a loaded ad is held.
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
        return "PangleInterstitial{" +
                "mContext=" + contextRef.get() +
                ", unitPlace='" + scene + '\'' +
                ", mAdSourceBean=" + adSource +
                ", mIsBad=" + isBad +
                '}';
    }

    @Override
    protected void onLoadException(AdsInfo.AdListBean.AdSourceBean ad, Throwable throwable) {
        // The base handling runs first, then loading is cleared so a later loadInternal is not
        // blocked, then the failure is reported.
        super.onLoadException(ad, throwable);
        loading = false;
        reportLoadFailure(ad, throwable);
    }

    @Override
    protected void onShow(AdsInfo.AdListBean.AdSourceBean ad, FrameLayout view) {
        super.onShow(ad, view);
    }

    /**
     * Handles display events for one shown ad. It keeps its own reference to the ad until
     * release(), so it can clear the ad's callbacks and read its class name for reports.
     */
    private class InterstitialShowCallback extends PAGInterstitialAdInteractionCallback {
        private final String adKey;
        private final AdsInfo.AdListBean.AdSourceBean adSource;
        private final AdRequestInfo listener;
        private PAGInterstitialAd ad;
        private final AdLoadInfo callback;

        public InterstitialShowCallback(String adKey, AdsInfo.AdListBean.AdSourceBean adSource, AdRequestInfo listener, PAGInterstitialAd interstitialAd, AdLoadInfo callback) {
            this.adKey = adKey;
            this.adSource = adSource;
            this.listener = listener;
            this.ad = interstitialAd;
            this.callback = callback;
        }

        /**
         * The slot is released and the callbacks cleared while ad is still set, and only then is
         * the field nulled.
         */
        private void release() {
            removeFromCache();
            PangleSdkHelper.clearInterstitialCallbacks(ad);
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
            EventBus.getDefault().post(new AdHolders.LoaderHolder(adSource, isSplash(), PangleInterstitial.this));
        }

        @Override
        public void onAdDismissed() {
            LogUtils.i(adKey + " onAdDismissed");
            release();
            isShowing = false;
            retryLoad();
            EventBus.getDefault().post(new AdHolders.RequestHolder(adSource, isSplash(), listener));
        }

        @Override
        public void onAdShowFailed(@NonNull PAGErrorModel error) {
            LogUtils.e("onAdError:" + error.getErrorMessage());
            // The class name is read before release() sets ad to null.
            String adClassName = PangleSdkHelper.safeInterstitialClassName(ad);
            release();
            isShowing = false;
            reportShowFailWithCode(adSource, adClassName, getCallback(), error.getErrorCode(), error.getErrorMessage());
        }

        @Override
        public void onAdShowed() {
            LogUtils.i(adKey + " onAdShowed ");
            removeFromCache();
            isShowing = true;
            EventBus.getDefault().post(new AdHolders.PlainHolder(adSource, isSplash()));
            AnalyticsLogger.getInstance().logEvent("Ads_show_call_success");
            reportShowSuccess(adSource, PangleSdkHelper.getInterstitialAdClassName(ad), getCallback());
        }
    }

    /**
     * Serves as both the SDK init listener and the ad load callback for one source. Every path
     * clears loading; success clears the bad flag and each failure sets it.
     */
    private class InterstitialLoadCallback implements PAGInterstitialAdLoadCallback, AdInitializer.DetailedInitListener {
        private final String key;
        private final AdsInfo.AdListBean.AdSourceBean adSource;

        public InterstitialLoadCallback(AdsInfo.AdListBean.AdSourceBean adSource) {
            // The key is built once, from the scene at the time of the load.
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
        public void onAdLoaded(PAGInterstitialAd ad) {
            LogUtils.i(key + " onAdLoaded ");
            cacheAd(ad, adSource);
            isShowing = false;
            loading = false;
            reportLoadSuccess(adSource, PangleSdkHelper.safeInterstitialClassName(ad));
            setBad(false);
            recordUnit(adSource);
        }

        public void resetLoading() {
            // Used when the loader was destroyed before the request, so no report or event is
            // made.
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
