/*
 * Loads and shows a single Yandex interstitial for one scene through the ExpiringAdLoader hooks.
 * loadInternal filters out duplicate or unneeded loads, marks loading and reports the start, then
 * waits on YandexAdHelper.initialize. On that callback, loadWithConfig builds the request and
 * hands results to an InterstitialLoadListener, which caches the loaded ad in the AdSlot. show
 * takes the cached ad, attaches an InterstitialEventListener and displays it; that listener
 * reports analytics and posts AdHolders events on the EventBus. The loading, showing and bad flags
 * live on the outer instance and are flipped by both inner listeners.
 */
package com.melnovio.common.ad.yandex;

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
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;

public class YandexInterstitialAd extends ExpiringAdLoader {
    /**
     * True from the start of loadInternal until a load listener clears it; while set, further load
     * requests return at once.
     */
    private boolean loading;
    /**
     * Set by the shown and impression events, cleared on dismiss and on a fresh load; show refuses
     * to run while it is true.
     */
    private boolean showing;
    private boolean bad;
    /**
     * Held weakly so this loader does not keep the context alive, which means getContext and
     * toString may see null.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Holds at most the one loaded ad and its source; cacheAd and show lock on this object while
     * writing or reading the pair.
     */
    private final AdSlot<InterstitialAd> adCache = new AdSlot<>();

    public YandexInterstitialAd(@Nullable Context context, String unitPlace, BaseAdLoader2 parent) {
        super(parent, unitPlace);
        contextRef = new WeakReference<>(context);
    }

    private void markBad() {
        setBad(true);
    }

    private void resetLoading() {
        loading = false;
    }

    private boolean hasAd(InterstitialAd ad) {
        return ad != null;
    }

    private void cacheAd(InterstitialAd ad, AdsInfo.AdListBean.AdSourceBean res) {
        synchronized (adCache) {
            adCache.set(ad, res);
        }
    }

    /**
     * With getDebugInfo giving yandex and getTag giving inter, scene home and unit id u1 produce
     * yandex_inter_home_u1; this key labels logs and click events.
     */
    private String buildAdKey(@NonNull AdsInfo.AdListBean.AdSourceBean res) {
        return String.format("%s_%s_%s_%s", getDebugInfo(), getTag(), scene, res.getUnit_id());
    }

    @Override
    protected String getStartEvent() {
        return loadEventName();
    }

    @Override
    protected String getSuccessEvent() {
        return loadSuccessEventName();
    }

    /**
     * Supplies the load-failure event name as the prefix the base class uses.
     */
    @Override
    protected String getEventPrefix() {
        return loadFailEventName();
    }

    @Override
    protected void loadInternal(@Nullable Context context, @NonNull AdsInfo.AdListBean.AdSourceBean res) throws Throwable {
        if (loading) {
            return;
        }
        // An ad is already cached, so no request is needed.
        if (isReady()) {
            resetLoading();
            return;
        }
        // With no context, the method returns before loading is set, so a later call can still
        // try.
        if (context == null) {
            return;
        }
        // Set before the asynchronous init so that a second call arriving meanwhile stops at the
        // first check.
        loading = true;
        AdController.getInstance().markPlacementLoaded(scene, res.getUnit_id());
        reportLoadStart(res);

        // Init gets the application context, while the loader later built in loadWithConfig uses
        // the context passed in here.
        YandexAdHelper.initialize(context.getApplicationContext(),
                (success, code, msg) -> loadWithConfig(res, context, success, code, msg));
    }

    private void loadWithConfig(AdsInfo.AdListBean.AdSourceBean res, @NonNull Context context, boolean success,
                                String code, String msg) {
        // If this loader was destroyed while init was pending, only the loading flag is cleared:
        // no request is made and no failure is reported.
        if (isDestroyed()) {
            new InterstitialLoadListener(res).markNotLoading();
            return;
        }
        // Init failure goes to onError2, which reports it and marks this loader bad.
        if (!success) {
            new InterstitialLoadListener(res).onError2(code, msg);
            return;
        }

        InterstitialLoadListener listener = null;
        try {
            AdRequestConfiguration.Builder builder = new AdRequestConfiguration.Builder(res.getUnit_id());
            // Bidding data is attached only when a bid id is present.
            if (!TextUtils.isEmpty(res.getBid_id())) {
                builder.setBiddingData(res.getBid_id());
            }
            AdRequestConfiguration configuration = builder.build();
            InterstitialAdLoader loader = new InterstitialAdLoader(context);
            listener = new InterstitialLoadListener(res);
            loader.setAdLoadListener(listener);
            loader.loadAd(configuration);
        } catch (Throwable e) {
            (listener == null ? new InterstitialLoadListener(res) : listener).onAdFailedToLoad(YandexAdHelper.toRequestError(e));
        }
    }

    @Override
    protected void onLoadException(AdsInfo.AdListBean.AdSourceBean res, Throwable throwable) {
        // Clears loading so a later load can start, then reports the throwable against the source.
        resetLoading();
        reportLoadFailure(res, throwable);
    }

    @Override
    protected void onShow(AdsInfo.AdListBean.AdSourceBean res, FrameLayout container) {
        super.onShow(res, container);
    }

    @Override
    public boolean show(@Nullable Activity context, String type, AdRequestInfo data) {
        InterstitialAd ad;
        AdsInfo.AdListBean.AdSourceBean res;
        // Reads the ad and its source as one pair under the lock, so they always match.
        synchronized (adCache) {
            ad = adCache.getAd();
            res = adCache.getSource();
        }

        // The checks run in order: no cached ad, already showing, then no resolvable activity.
        // Each returns false without reporting a show.
        if (!hasAd(ad)) {
            LogUtils.w("show ad but not any load....");
            return false;
        }
        if (showing) {
            return false;
        }

        Activity resolvedActivity = resolveActivity(context);
        if (resolvedActivity == null) {
            return false;
        }
        AdLoadInfo info = prepare(data, scene, type);
        reportShow(res, info);
        jumpToMain(data);
        // The event listener is attached before show so that no display event is missed.
        ad.setAdEventListener(new InterstitialEventListener(buildAdKey(res), res, data, ad, info));
        ad.show(resolvedActivity);
        // Releases the ad from the slot right after show; the event listener releases it again on
        // shown, failed and dismissed.
        adCache.release(ad);
        AnalyticsLogger.getInstance().logEvent("Ads_show_call");
        // True only means show was called; success or failure arrives later through the event
        // listener.
        return true;
    }

    @Override
    public void prepare() {
    }

    @Override
    protected void doLoad() throws Throwable {
        // Takes the ad out of the slot and detaches its listener; releaseResources reuses this
        // same step.
        YandexAdHelper.destroyInterstitial(adCache.take());
    }

    @Override
    public void close() {
        AdController.getInstance().flush();
    }

    @Override
    public boolean isReady() {
        return hasAd(adCache.getAd());
    }

    @Override
    protected void releaseResources() throws Throwable {
        doLoad();
    }

    @Override
    public String getTag() {
        return "inter";
    }

    @Override
    public boolean isShowing() {
        return showing;
    }

    @Override
    public String getDebugInfo() {
        return YandexAdHelper.getSdkName();
    }

    @Override
    public boolean isBad() {
        return bad;
    }

    @Override
    public boolean isSplash() {
        // Case-insensitive, so a scene of Splash or SPLASH also counts.
        return "splash".equalsIgnoreCase(scene);
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setBad(boolean bad) {
        // Marking bad also notifies the base class that loading is cancelled; clearing it only
        // resets the flag.
        this.bad = bad;
        if (bad) {
            notifyLoadCancelled();
        }
    }

    @Override
    @NonNull
    public String toString() {
        return "YandexInterstitial{" +
                "mContext=" + contextRef.get() +
                ", unitPlace='" + scene + '\'' +
                ", mAdSourceBean=" + adSource +
                ", mIsBad=" + bad +
                '}';
    }

    @Override
    @Nullable
    protected Context getContext() {
        return contextRef.get();
    }

    /**
     * Receives display events for the one ad passed to show. It keeps its own ad reference so it
     * can release and detach that ad even after the slot has moved on.
     */
    private class InterstitialEventListener implements InterstitialAdEventListener {
        private final String mainAdId;
        private final AdRequestInfo callback;
        private final AdsInfo.AdListBean.AdSourceBean adSource;
        private final AdLoadInfo info;
        private InterstitialAd ad;

        public InterstitialEventListener(String adId, AdsInfo.AdListBean.AdSourceBean adInfo,
                                         AdRequestInfo adStatusListener, InterstitialAd ad, AdLoadInfo info) {
            mainAdId = adId;
            adSource = adInfo;
            callback = adStatusListener;
            this.ad = ad;
            this.info = info;
        }

        private void removeAd() {
            adCache.release(ad);
        }

        private void release() {
            removeAd();
            YandexAdHelper.destroyInterstitial(ad);
            // Cleared so later callbacks no longer point at the destroyed ad.
            ad = null;
        }

        private AdLoadInfo getAdInfo() {
            return info;
        }

        @Override
        public void onAdShown() {
            removeAd();
            showing = true;
            EventBus.getDefault().post(new AdHolders.PlainHolder(adSource, isSplash()));
            AnalyticsLogger.getInstance().logEvent("Ads_show_call_success");
            reportShowSuccess(adSource, YandexAdHelper.getInterstitialClassName(ad), getAdInfo());
        }

        @Override
        public void onAdFailedToShow(@androidx.annotation.NonNull AdError adError) {
            reportShowFailWithCode(adSource, YandexAdHelper.safeInterstitialClassName(ad),
                    getAdInfo(), 0, adError.getDescription());
            release();
        }

        @Override
        public void onAdImpression(@Nullable ImpressionData impressionData) {
            showing = true;
        }

        @Override
        public void onAdClicked() {
            Bundle bundle = new Bundle();
            bundle.putString("mainAd", mainAdId);
            // The click bundle carries the ad key, the user id text and the current IP, and a
            // second event is logged per unit id.
            bundle.putString("userId", String.valueOf(UserManager.getInstance().getUserIdText()));
            bundle.putString("ip", AppConfigManager.getInstance().getIpInfo().getIp());
            AnalyticsLogger.getInstance().logEventWithBundle("Ads_click", bundle);
            AnalyticsLogger.getInstance().logEvent("Ads_click-" + adSource.getUnit_id());
            EventBus.getDefault().post(new AdHolders.LoaderHolder(adSource, isSplash(), YandexInterstitialAd.this));
        }

        @Override
        public void onAdDismissed() {
            // Dismissal frees the ad, allows the next show and marks this loader bad, which also
            // signals load cancellation, before posting the request callback.
            release();
            showing = false;
            markBad();
            EventBus.getDefault().post(new AdHolders.RequestHolder(adSource, isSplash(), callback));
        }
    }

    /**
     * Serves as both the SDK load listener and the init listener. It routes every outcome into one
     * of three paths that clear loading and report: init error, load error or loaded.
     */
    private class InterstitialLoadListener implements InterstitialAdLoadListener, AdInitializer.DetailedInitListener {
        private final AdsInfo.AdListBean.AdSourceBean adSource;
        private final String adKey;

        public InterstitialLoadListener(AdsInfo.AdListBean.AdSourceBean adInfo) {
            adKey = buildAdKey(adInfo);
            adSource = adInfo;
        }

        @Override
        public void onFinished(boolean success, String errorCode, String errorMsg) {
            // The init outcome is handed to AdInitHelper together with this listener, which
            // supplies onError2 for failures.
            AdInitHelper.dispatchError(this, success, errorCode, errorMsg);
        }

        @Override
        public void onError2(String errorCode, String errorMsg) {
            LogUtils.e(adKey + " onInitializeError => " + errorMsg);
            resetLoading();
            // Init failures are reported under the platform name with code 2003, plus the raw code
            // and message map.
            reportFailWithExtras(adSource, YandexAdHelper.getPlatform(),
                    YandexAdHelper.toErrorCodeRaw(errorCode, errorMsg),
                    errorMsg, YandexAdHelper.toErrorMapRaw(errorCode, errorMsg));
            EventBus.getDefault().post(new AdHolders.ExtraHolder(adSource, isSplash(), errorMsg));
            setBad(true);
        }

        public void markNotLoading() {
            loading = false;
        }

        @Override
        public void onAdFailedToLoad(@androidx.annotation.NonNull AdRequestError adRequestError) {
            LogUtils.e(adKey + " onAdFailedToLoad error => " + adRequestError);
            resetLoading();
            // For example, an SDK error with code 4 is reported as yandex, code 2000, with its
            // description and raw_error_code 4.
            reportFailWithExtras(adSource, YandexAdHelper.mapErrorCode(adRequestError),
                    YandexAdHelper.toErrorCode(adRequestError), adRequestError.getDescription(),
                    YandexAdHelper.toErrorMap(adRequestError));
            EventBus.getDefault().post(new AdHolders.ExtraHolder(adSource, isSplash(), adRequestError.getDescription()));
            // Marking bad after a failed load also notifies load cancellation through setBad.
            setBad(true);
        }

        @Override
        public void onAdLoaded(@androidx.annotation.NonNull InterstitialAd interstitialAd) {
            LogUtils.i(adKey + " onAdLoaded ");
            // The ad is stored before the flags are reset, so isReady is already true when loading
            // turns false.
            cacheAd(interstitialAd, adSource);
            showing = false;
            resetLoading();
            reportLoadSuccess(adSource, YandexAdHelper.safeInterstitialClassName(interstitialAd));
            // A successful load clears any bad mark left by an earlier failure or dismissal.
            setBad(false);
            recordUnit(adSource);
        }
    }
}
