/*
 * Loads and shows a single Bigo SDK interstitial for one placement, on top of ExpiringAdLoader.
 * loadInternal guards against double loads, reports the start and waits for BigoAdsHelper.initSdk,
 * whose callback enters requestAd. AdLoadHandler then either stores the loaded ad in the adHolder
 * slot or reports the failure and marks the loader bad. show displays the cached ad if it is
 * unexpired and not yet impressed, attaching an AdInteractionHandler that reports clicks, opens
 * and errors and, on close, destroys the ad and marks the loader bad. The loadingAd, adImpressed
 * and isBad flags are shared between these handlers and the outer methods.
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
import com.melnovio.common.ad.AdHolders;
import com.melnovio.common.ad.AdInitHelper;
import com.melnovio.common.ad.AdInitializer;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.AdSlot;
import com.melnovio.common.ad.AdLoadInfo;
import com.melnovio.common.ad.BaseAdLoader2;
import com.melnovio.common.ad.ExpiringAdLoader;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.user.UserManager;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

import sg.bigo.ads.api.AdError;
import sg.bigo.ads.api.AdInteractionListener;
import sg.bigo.ads.api.AdLoadListener;
import sg.bigo.ads.api.InterstitialAd;
import sg.bigo.ads.api.InterstitialAdLoader;
import sg.bigo.ads.api.InterstitialAdRequest;
import sg.bigo.ads.controller.loader.AbstractAdLoader;

public class BigoInterstitialAd extends ExpiringAdLoader {

    /**
     * Slot for the loaded ad and the ad source it came from; cacheAd and show read and write it
     * under its own lock.
     */
    private final AdSlot<InterstitialAd> adHolder = new AdSlot<>();
    /**
     * Held weakly so the loader does not keep a context alive, which means getContext can return
     * null once the context is collected.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Set on impression or open and cleared on load and close; while it is true, show refuses to
     * display and isShowing reports true.
     */
    private boolean adImpressed;
    /**
     * Set when a request starts and cleared by each load callback and by onLoadException, so
     * loadInternal does not start a second request while one is pending.
     */
    private boolean loadingAd;
    /**
     * Read through isBad(); setting it to true through setBad also calls notifyLoadCancelled.
     */
    private boolean isBad;

    public BigoInterstitialAd(@Nullable Context context, String placement, BaseAdLoader2 adLoader2) {
        super(adLoader2, placement);
        contextRef = new WeakReference<>(context);
    }

    /**
     * Marks the loader bad after a close, which triggers notifyLoadCancelled through setBad.
     */
    private void resumeLoading() {
        setBad(true);
    }

    /**
     * Key for log lines and the mainAd analytics value: the SDK name, "inter", the scene and the
     * unit id, joined by underscores.
     */
    private String buildAdKey(AdsInfo.AdListBean.AdSourceBean info) {
        return String.format(
                "%s_%s_%s_%s",
                getDebugInfo(),
                getAdType(),
                scene,
                info.getUnit_id()
        );
    }

    private boolean isAdValid(InterstitialAd ad) {
        return ad != null && !ad.isExpired();
    }

    /**
     * A new handler is created for each show call, holding that call's ad, request listener and
     * report info so its callbacks report against that display.
     */
    private class AdInteractionHandler implements AdInteractionListener {

        private final String adKey;
        private final AdsInfo.AdListBean.AdSourceBean adSourceBean;
        public final AdLoadInfo trackInfo;
        private final AdRequestInfo listener;
        private InterstitialAd ad;

        public AdInteractionHandler(String adKey, AdsInfo.AdListBean.AdSourceBean adSourceBean, AdRequestInfo iAdLoadInfoListener, InterstitialAd ad, AdLoadInfo trackInfo) {
            this.adKey = adKey;
            this.adSourceBean = adSourceBean;
            this.listener = iAdLoadInfoListener;
            this.ad = ad;
            this.trackInfo = trackInfo;
        }

        /**
         * Drops the ad from the slot, destroys it through the SDK helper and nulls the field, so
         * any later callback on this handler sees a null ad.
         */
        private void releaseAd() {
            removeFromCache();
            BigoAdsHelper.destroyAd(ad);
            ad = null;
        }

        private void removeFromCache() {
            adHolder.release(ad);
        }

        private AdLoadInfo getTrackInfo() {
            return trackInfo;
        }

        @Override
        public void onAdClicked() {
            LogUtils.i(adKey + " onAdClicked ");
            // A click sends one bundled event with the ad key, user id and IP, then a second event
            // named after the unit id, then posts a LoaderHolder on the EventBus.
            Bundle valueBundle = new Bundle();
            valueBundle.putString("mainAd", adKey);
            valueBundle.putString("userId", String.valueOf(UserManager.getInstance().getUserIdText()));
            valueBundle.putString("ip", AppConfigManager.getInstance().getIpInfo().getIp());
            AnalyticsLogger.getInstance().logEventWithBundle("Ads_click", valueBundle);
            AnalyticsLogger.getInstance().logEvent("Ads_click-" + adSourceBean.getUnit_id());
            EventBus.getDefault().post(new AdHolders.LoaderHolder(adSourceBean, isSplash(), BigoInterstitialAd.this));
        }

        @Override
        public void onAdClosed() {
            LogUtils.i(adKey + "  onAdClosed");
            // After a close, the ad is destroyed and adImpressed is cleared so show can run again,
            // and the loader is marked bad before the RequestHolder carries the caller's request
            // listener.
            releaseAd();
            adImpressed = false;
            resumeLoading();
            EventBus.getDefault().post(new AdHolders.RequestHolder(adSourceBean, isSplash(), listener));
        }

        @Override
        public void onAdError(@NonNull AdError error) {
            LogUtils.e("onInterstitialAdVideoError:" + error.getMessage());
            String adClassName = BigoAdsHelper.safeGetAdClassName(ad);
            releaseAd();
            // The class name is read before releaseAd nulls ad.
            BigoInterstitialAd.this.reportShowFailWithCode(adSourceBean, adClassName, getTrackInfo(), error.getCode(), error.getMessage());
        }

        @Override
        public void onAdImpression() {
            LogUtils.i(adKey + " onAdImpression ");
            // Impression and open both set adImpressed, so whichever the SDK reports first blocks
            // another show.
            adImpressed = true;
        }

        @Override
        public void onAdOpened() {
            LogUtils.i(adKey + " onAdOpened ");
            adImpressed = true;
            // The ad leaves the slot as soon as it opens, so isReady turns false while it is on
            // screen; this handler still holds the ad and destroys it on close.
            removeFromCache();
            EventBus.getDefault().post(new AdHolders.PlainHolder(adSourceBean, isSplash()));
            AnalyticsLogger.getInstance().logEvent("Ads_show_call_success");
            reportShowSuccess(adSourceBean, BigoAdsHelper.getAdClassName(ad), getTrackInfo());
        }
    }

    /**
     * One handler per load attempt; it receives both the SDK-initialization outcome and the
     * ad-load outcome for a single ad source.
     */
    private class AdLoadHandler implements AdLoadListener<InterstitialAd>, AdInitializer.DetailedInitListener {

        private final String adKey;
        private final AdsInfo.AdListBean.AdSourceBean adSourceBean;

        public AdLoadHandler(AdsInfo.AdListBean.AdSourceBean adSourceBean) {
            this.adKey = buildAdKey(adSourceBean);
            this.adSourceBean = adSourceBean;
        }

        @Override
        public void onFinished(boolean success, String code, String message) {
            AdInitHelper.dispatchError(this, success, code, message);
        }

        @Override
        public void onError2(String code, String message) {
            LogUtils.e(adKey + " onInitializeEnd:" + message);
            loadingAd = false;
            // An SDK-init failure is reported with the Bigo platform name and a code mapped from
            // the init code and message, then the loader is marked bad, as on a load error.
            reportFailWithExtras(adSourceBean, BigoAdsHelper.getPlatformName(), BigoAdsHelper.mapSuccessCode(code, message), message, BigoAdsHelper.buildErrorMap(code, message));
            EventBus.getDefault().post(new AdHolders.ExtraHolder(adSourceBean, isSplash(), message));
            setBad(true);
        }

        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
            LogUtils.i(adKey + " onAdLoaded ");
            // The ad is cached before loadingAd clears, so a later loadInternal call finds a ready
            // ad and returns without a new request.
            cacheAd(interstitialAd, adSourceBean);
            adImpressed = false;
            loadingAd = false;
            reportLoadSuccess(adSourceBean, BigoAdsHelper.safeGetAdClassName(interstitialAd));
            // A successful load clears any bad flag left by an earlier failure or close.
            setBad(false);
            recordUnit(adSourceBean);
        }

        public void markNotLoading() {
            loadingAd = false;
        }

        @Override
        public void onError(@NonNull AdError adError) {
            LogUtils.e(adKey + " onError:" + adError);
            loadingAd = false;
            // Load errors take the platform name, the mapped code and the error map from the
            // AdError itself, unlike onError2, which works from a code and message pair.
            reportFailWithExtras(adSourceBean, BigoAdsHelper.getPlatformNameForError(adError), BigoAdsHelper.mapErrorCode(adError), adError.getMessage(), BigoAdsHelper.buildErrorMapFromError(adError));
            EventBus.getDefault().post(new AdHolders.ExtraHolder(adSourceBean, isSplash(), adError.getMessage()));
            setBad(true);
        }
    }

    /**
     * Called from the initSdk callback; the success flag chooses between building an SDK request
     * and reporting the init failure through onError2.
     */
    private void requestAd(AdsInfo.AdListBean.AdSourceBean adSourceBean, boolean successs, String code, String message) {
        AdLoadHandler adLoadHandler = new AdLoadHandler(adSourceBean);
        // If the loader was destroyed while the SDK was starting, only the loading flag is cleared
        // and nothing is reported.
        if (isDestroyed()) {
            adLoadHandler.markNotLoading();
            return;
        }
        if (successs) {
            try {
                // The builder methods return base builder types, hence the casts back to the
                // interstitial builder and request.
                AbstractAdLoader adLoader = new InterstitialAdLoader.Builder()
                        .withAdLoadListener(adLoadHandler)
                        .build();

                InterstitialAdRequest.Builder builder =
                        (InterstitialAdRequest.Builder) new InterstitialAdRequest.Builder()
                                .withSlotId(adSourceBean.getUnit_id());

                // The bid id is added only when it is non-empty; a null or empty bid id sends a
                // plain slot request.
                if (!TextUtils.isEmpty(adSourceBean.getBid_id())) {
                    builder = (InterstitialAdRequest.Builder) builder.withBid(adSourceBean.getBid_id());
                }

                InterstitialAdRequest request = (InterstitialAdRequest) builder.build();
                adLoader.loadAd(request);
            } catch (Throwable t) {
                // A throw while building or starting the request becomes an AdError and takes the
                // normal onError path, so loadingAd still clears and the failure is reported.
                adLoadHandler.onError(BigoAdsHelper.toAdError(t));
            }
        } else {
            adLoadHandler.onError2(code, message);
        }
    }

    private void cacheAd(InterstitialAd ad, AdsInfo.AdListBean.AdSourceBean adSourceBean) {
        // Locks the slot, as show does, so the ad and its source are written and read as a pair.
        synchronized (adHolder) {
            adHolder.set(ad, adSourceBean);
        }
    }

    @Override
    protected void doLoad() throws Throwable {
        // Takes the cached ad out of the slot and destroys it; releaseResources reuses this for
        // cleanup.
        InterstitialAd ad = adHolder.take();
        BigoAdsHelper.destroyAd(ad);
    }

    @Override
    public boolean isBad() {
        return isBad;
    }

    @Override
    protected void releaseResources() throws Throwable {
        doLoad();
    }

    @Override
    protected boolean shouldForceRefresh() {
        // A refresh is forced whenever no unexpired ad is cached.
        return !isReady();
    }

    @Override
    public void prepare() {
    }

    @Override
    public void close() {
        // Only flushes the AdController and leaves this loader's ad untouched.
        AdController.getInstance().flush();
    }

    @Override
    public String getAdType() {
        return "inter";
    }

    @Override
    public void setBad(boolean bad) {
        isBad = bad;
        // Only a change to bad sends a notification; setBad(false) after a load just changes the
        // flag.
        if (isBad) {
            notifyLoadCancelled();
        }
    }

    @Override
    public boolean show(@Nullable Activity activity, String scene, AdRequestInfo adLoadInfoListener) {
        AdsInfo.AdListBean.AdSourceBean bean;
        InterstitialAd ad;
        // The ad and its source are read together under the slot lock.
        synchronized (adHolder) {
            ad = adHolder.getAd();
            bean = adHolder.getSource();
        }
        if (isAdValid(ad)) {
            // An ad that has already been impressed is not shown again, and false tells the caller
            // nothing was displayed.
            if (adImpressed) {
                return false;
            }
            // prepare gets both the loader's own scene field and the caller's scene argument, and
            // the two can differ.
            AdLoadInfo reportInfo = prepare(adLoadInfoListener, this.scene, scene);
            reportShow(bean, reportInfo);
            jumpToMain(adLoadInfoListener);
            AdInteractionHandler handler = new AdInteractionHandler(buildAdKey(bean), bean, adLoadInfoListener, ad, reportInfo);
            ad.setAdInteractionListener(handler);
            // The listener is attached before show so the open and impression callbacks reach the
            // new handler, and the ad is released from the slot straight after show is called.
            ad.show();
            this.adHolder.release(ad);
            AnalyticsLogger.getInstance().logEvent("Ads_show_call");
            return true;
        } else {
            // This branch covers both an empty slot and an expired ad.
            LogUtils.w("show ad but not any load....");
            return false;
        }
    }

    @Override
    public String getDebugInfo() {
        return BigoAdsHelper.getSdkName();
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
        return loadingAd;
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
        return adImpressed;
    }

    @Override
    public boolean isSplash() {
        // The comparison ignores case, so a scene of "Splash" also counts.
        return "splash".equalsIgnoreCase(scene);
    }

    @Override
    public boolean isReady() {
        return isAdValid(adHolder.getAd());
    }

    @Override
    protected void loadInternal(@Nullable Context context, @NonNull AdsInfo.AdListBean.AdSourceBean adSourceBean) throws Throwable {
        // A pending load, a ready ad or a missing context each return without reporting a start;
        // loadingAd is set only once all three checks pass.
        if (loadingAd) {
            return;
        }
        if (isReady()) {
            loadingAd = false;
            return;
        }
        if (context == null) {
            return;
        }
        loadingAd = true;
        // The placement is marked and the start reported before the SDK initializes, so a later
        // init failure is reported against a load that was already started.
        AdController.getInstance().markPlacementLoaded(scene, adSourceBean.getUnit_id());
        reportLoadStart(adSourceBean);
        // initSdk receives the application context rather than the context passed in.
        BigoAdsHelper.initSdk(context.getApplicationContext(), (success, code, message) ->
                requestAd(adSourceBean, success, code, message));
    }

    @Override
    public @NonNull String toString() {
        // Prints the weakly held context, which shows as null once it has been collected.
        return "BigoInterstitial{" +
                "mContext=" + contextRef.get() +
                ", unitPlace='" + scene + '\'' +
                ", mAdSourceBean=" + adSource +
                ", mIsBad=" + isBad +
                '}';
    }

    @Override
    protected void onLoadException(AdsInfo.AdListBean.AdSourceBean adSourceBean, Throwable e) {
        super.onLoadException(adSourceBean, e);
        // Clears the loading flag so that a load which threw does not block later loadInternal
        // calls.
        loadingAd = false;
        reportLoadFailure(adSourceBean, e);
    }

    @Override
    protected void onShow(AdsInfo.AdListBean.AdSourceBean bean, FrameLayout frameLayout) {
        super.onShow(bean, frameLayout);
    }
}
