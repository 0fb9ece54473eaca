/*
 * Loads and shows one SDK interstitial for a placement, kept in an AdSlot with its source bean and
 * load callback. Each SDK ad gets one ListenerDispatcher as its listener, which forwards load
 * events to a LoadCallback and show events to a ShowCallback. This lets a new show replace the
 * show listener without touching the load one. loadInternal decides whether to keep waiting,
 * reuse, replace or create the ad and then starts a load; show attaches a ShowCallback and calls
 * the SDK. The flags isLoadingFlag, isBad and isShowing are shared between the loader methods and
 * both callbacks, but a callback whose ad is no longer in the slot releases it instead of changing
 * them.
 */
package com.melnovio.common.ad.topon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.log.LogUtils;
import com.brilano.sdk.core.api.ATAdInfo;
import com.brilano.sdk.core.api.ATAdStatusInfo;
import com.brilano.sdk.core.api.AdError;
import com.brilano.sdk.interstitial.api.ATInterstitial;
import com.brilano.sdk.interstitial.api.ATInterstitialListener;
import com.brilano.sdk.rewardvideo.api.Helper;
import com.melnovio.common.ad.AdHolders;
import com.melnovio.common.ad.AdLoadInfo;
import com.melnovio.common.ad.AdController;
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Relies on the base class for scene, adSource, requestParams and the report helpers.
 */
public class TopOnInterstitialAd extends ExpiringAdLoader {
    /**
     * Held weakly, so the loader does not keep the context alive; getContext returns null once the
     * context is collected.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Holds the single current ad. Callbacks compare against its identity to detect that they are
     * stale. Its monitor guards the paired reads in show and the paired writes in bindListeners.
     */
    private final AdSlot<ATInterstitial> interstitialHolder = new AdSlot<>();
    /**
     * Set when loadInternal commits to a load. Cleared on load success, failure, exception,
     * readiness, or a timed-out takeover.
     */
    private boolean isLoadingFlag;
    private boolean isBad;
    /**
     * True between the SDK's show and close callbacks; show refuses to show again while it is set.
     */
    private boolean isShowing;

    public TopOnInterstitialAd(@Nullable Context context, String placement, BaseAdLoader2 manager) {
        super(manager, placement);
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    @Nullable
    protected Context getContext() {
        return contextRef.get();
    }

    @Override
    public String getTag() {
        return "inter";
    }

    @Override
    public String getDebugInfo() {
        return TopOnAdHelper.getPlatformName();
    }

    @Override
    public boolean isReady() {
        return isInterstitialReady(interstitialHolder.getAd());
    }

    @Override
    public boolean isSplash() {
        return "splash".equalsIgnoreCase(scene);
    }

    @Override
    public void reset() {
        // Clears the flag only if the ad is ready or there is no ad; an ad still loading keeps the
        // flag.
        if (isLoadingFlag && (isReady() || interstitialHolder.getAd() == null)) {
            resetLoading();
        }
    }

    @Override
    public void close() {
        AdController.getInstance()
                .flush();
    }

    @Override
    public void refreshIfExpired(long expireDuration) {
        // Queries the SDK status of the held ad before the base class runs its expiry handling.
        ATInterstitial interstitialAd = interstitialHolder.getAd();
        if (interstitialAd != null) {
            interstitialAd.checkAdStatus();
        }
        super.refreshIfExpired(expireDuration);
    }

    @Override
    protected void doLoad() throws Throwable {
        // Takes the held ad from the slot and hands it to releaseSlot. That releases it and clears
        // its dispatcher's load listener, so later load events from that ad are dropped.
        // releaseResources uses the same path.
        AtomicReference<Object> listenerRef = new AtomicReference<>();
        ATInterstitial interstitialAd = interstitialHolder.takeWithExtra(listenerRef);
        ListenerDispatcher.releaseSlot(interstitialHolder, interstitialAd);
    }

    @Override
    public boolean isLoading() {
        return isLoadingFlag;
    }

    @Override
    public boolean isBad() {
        return isBad;
    }

    @Override
    public boolean isShowing() {
        return isShowing;
    }

    @Override
    public void setBad(boolean isBad) {
        this.isBad = isBad;
        // Marking the ad bad also notifies load cancellation; clearing the mark does not.
        if (isBad) {
            notifyLoadCancelled();
        }
    }

    @Override
    public void prepare() {

    }

    @Override
    protected void releaseResources() throws Throwable {
        doLoad();
    }

    @Override
    protected void loadInternal(@Nullable Context context, @NonNull AdsInfo.AdListBean.AdSourceBean sourceBean) throws Throwable {
        // The local strategy is applied before any early return, even when no load follows.
        TopOnAdHelper.applyLocalStrategy(context);
        // A load is already marked in progress. It is left alone when an ad is held and its
        // callback is missing or has not passed the 15-second timeout. Otherwise, including when
        // no ad is held, the old ad is released and the flag cleared so a new load can start.
        if (isLoadingFlag) {
            ATInterstitial oldInterstitial = interstitialHolder.getAd();
            if (oldInterstitial != null) {
                LoadCallback oldLoadListener = ListenerDispatcher.getCallback(oldInterstitial);
                if (oldLoadListener == null || !oldLoadListener.isTimedOut()) {
                    return;
                }
            }
            ListenerDispatcher.releaseSlot(interstitialHolder, oldInterstitial);
            resetLoading();
        }
        // A ready ad ends the call without loading.
        if (isReady()) {
            resetLoading();
            return;
        }
        if (context == null) {
            return;
        }
        // The flag is set before the unit checks. Every path below either clears it or leaves an
        // SDK load running.
        isLoadingFlag = true;
        AdController.getInstance()
                .markPlacementLoaded(scene, sourceBean.getUnit_id());
        ATInterstitial interstitialAd = interstitialHolder.getAd();
        // getCallback installs a dispatcher on the ad if it has none, so this lookup can replace
        // the ad's listener.
        LoadCallback loadCallback = ListenerDispatcher.getCallback(interstitialAd);
        // The held ad belongs to another unit, for example a callback for unit "a" while
        // sourceBean names "b". It is released and a fresh ad is built below.
        if (loadCallback != null && !TextUtils.equals(sourceBean.getUnit_id(), loadCallback.sourceBean.getUnit_id())) {
            ListenerDispatcher.releaseSlot(interstitialHolder, interstitialAd);
            loadCallback = null;
            interstitialAd = null;
        }
        // An ad whose dispatcher has no load listener cannot report results, so it is dropped too.
        if (interstitialAd != null && loadCallback == null) {
            ListenerDispatcher.releaseSlot(interstitialHolder, interstitialAd);
            interstitialAd = null;
        }
        // For a new ad, the load callback goes into the dispatcher and the slot extra, and the ad
        // and bean go into the slot under its lock.
        if (interstitialAd == null) {
            interstitialAd = new ATInterstitial(context, sourceBean.getUnit_id());
            loadCallback = new LoadCallback(sourceBean, interstitialAd);
            ListenerDispatcher.setLoadListener(interstitialAd, loadCallback);
            bindListeners(interstitialAd, sourceBean, loadCallback);
        } else {
            // For a reused ad only the bean is swapped; the callback's adKey keeps the value built
            // from the first bean.
            loadCallback = ListenerDispatcher.getCallback(interstitialAd);
            loadCallback.updateBean(sourceBean);
        }
        if (interstitialAd.isAdReady()) {
            resetLoading();
            return;
        }
        // SDK status overrides the flag. If the SDK is already loading, isLoadingFlag stays true
        // and the LoadCallback timeout later allows a takeover. If the ad is ready, the flag
        // clears.
        ATAdStatusInfo atAdStatus = interstitialAd.checkAdStatus();
        if (atAdStatus != null) {
            boolean isReady = atAdStatus.isReady();
            boolean isLoading = atAdStatus.isLoading();
            if (isLoading) {
                return;
            }
            if (isReady) {
                resetLoading();
                return;
            }
        }
        // The start time is set right before load, so isTimedOut measures this load only.
        loadCallback.markLoadStart();
        reportLoadStart(sourceBean);
        interstitialAd.load();
    }

    @Override
    public boolean show(@Nullable Activity activity, String placement, AdRequestInfo requestInfo) {
        ATInterstitial interstitialAd;
        AdsInfo.AdListBean.AdSourceBean adSourceBean;
        // Ad and bean are read together under the slot lock, so they match the pair written by
        // bindListeners.
        synchronized (interstitialHolder) {
            interstitialAd = interstitialHolder.getAd();
            adSourceBean = interstitialHolder.getSource();
        }
        if (isInterstitialReady(interstitialAd)) {
            // While an ad is on screen the call falls through to return false.
            if (isShowing) {
            } else {
                Activity targetActivity;
                targetActivity = resolveActivity(activity);
                if (targetActivity == null) {
                    return false;
                }
                // A finishing or destroyed activity is refused.
                if (targetActivity.isFinishing() || targetActivity.isDestroyed()) {
                    return false;
                }
                AdLoadInfo trackingInfo = prepare(requestInfo, scene, placement);
                // Each show installs a new ShowCallback as the dispatcher's show listener; the
                // load listener is untouched.
                ListenerDispatcher.setShowListener(interstitialAd, new ShowCallback(interstitialAd, adSourceBean, trackingInfo));
                reportShow(adSourceBean, trackingInfo);
                jumpToMain(requestInfo);
                interstitialAd.show(targetActivity);
                AnalyticsLogger.getInstance()
                        .logEvent("Ads_show_call");
                return true;
            }
        } else {
            LogUtils.w("show ad but not any load....");
        }
        return false;
    }

    private boolean isInterstitialReady(ATInterstitial interstitialAd) {
        return interstitialAd != null && interstitialAd.isAdReady();
    }

    /**
     * Extra, ad and bean are written in one locked block, so readers holding the same lock see all
     * three together.
     */
    private void bindListeners(ATInterstitial interstitialAd, AdsInfo.AdListBean.AdSourceBean sourceBean, LoadCallback loadCallback) {
        synchronized (interstitialHolder) {
            interstitialHolder.setExtra(loadCallback);
            interstitialHolder.set(interstitialAd, sourceBean);
        }
    }

    private void resetLoading() {
        isLoadingFlag = false;
    }

    /**
     * Only marks the ad bad; setBad(true) also notifies load cancellation.
     */
    private void markBadAndRefresh() {
        setBad(true);
    }

    @NonNull
    @Override
    public String toString() {
        return "TopOnInterstitial{" + "mContext=" + contextRef.get() + ", unitPlace="
                + '\'' + scene + '\'' + ", mAdSourceBean=" + adSource + ", mIsBad=" + isBad + '}';
    }

    /**
     * Example: scene "home" and unit id "u1" give "<platform>_inter_home_u1", where the platform
     * part comes from getDebugInfo().
     */
    private String buildAdKey(AdsInfo.AdListBean.AdSourceBean sourceBean) {
        return String.format("%s_%s_%s_%s", getDebugInfo(), getTag(), scene, sourceBean.getUnit_id());
    }

    @Override
    protected String getStartEvent() {
        return loadEventName();
    }

    /**
     * The failure prefix reuses the base load-fail event name.
     */
    @Override
    protected String getEventPrefix() {
        return loadFailEventName();
    }

    @Override
    protected String getSuccessEvent() {
        return loadSuccessEventName();
    }

    /**
     * After base handling the flag is cleared, so the next loadInternal can start a new load, and
     * the failure is reported.
     */
    @Override
    protected void onLoadException(AdsInfo.AdListBean.AdSourceBean sourceBean, Throwable throwable) {
        super.onLoadException(sourceBean, throwable);
        resetLoading();
        reportLoadFailure(sourceBean, throwable);
    }


    @Override
    protected void onShow(AdsInfo.AdListBean.AdSourceBean sourceBean, FrameLayout view) {
        super.onShow(sourceBean, view);
    }

    /**
     * Installed as the SDK ad's only listener, it splits events so load and show listeners can be
     * replaced independently. The fields are volatile, so a listener set on one thread is seen by
     * callbacks running on another.
     */
    private static class ListenerDispatcher implements ATInterstitialListener {
        private volatile ATInterstitialListener loadListener;
        private volatile ATInterstitialListener showListener;

        /**
         * Releases the ad from the holder first. For a non-null ad it then detaches only the load
         * listener, without creating a dispatcher; the show listener stays, so an open ad can
         * still report its close.
         */
        public static void releaseSlot(AdSlot<ATInterstitial> holder, ATInterstitial interstitialAd) {
            if (holder != null) {
                holder.release(interstitialAd);
            }
            if (interstitialAd == null) {
                return;
            }
            ListenerDispatcher helper = findDispatcher(interstitialAd);
            if (helper != null) {
                helper.loadListener = null;
            }
        }

        /**
         * Uses a class-wide lock so two callers cannot install two dispatchers on one ad; an
         * existing dispatcher is reused.
         */
        public static ListenerDispatcher getOrCreate(@NonNull ATInterstitial interstitialAd) {
            synchronized (ListenerDispatcher.class) {
                ATInterstitialListener listener = Helper.getListener(interstitialAd);
                if (listener instanceof ListenerDispatcher) {
                    return (ListenerDispatcher) listener;
                }
                ListenerDispatcher helper = new ListenerDispatcher();
                interstitialAd.setAdListener(helper);
                return helper;
            }
        }

        /**
         * Returns null for a null ad and may otherwise install a dispatcher. The cast is
         * unchecked, so a caller that assigns the result to a type other than the stored
         * listener's gets a ClassCastException.
         */
        public static <T extends ATInterstitialListener> T getCallback(@Nullable ATInterstitial interstitialAd) {
            if (interstitialAd == null) {
                return null;
            }
            ListenerDispatcher listenerWrapper = getOrCreate(interstitialAd);
            return (T) listenerWrapper.loadListener;
        }

        /**
         * Lookup only: returns null when the ad's listener is not a dispatcher.
         */
        public static ListenerDispatcher findDispatcher(ATInterstitial interstitialAd) {
            ATInterstitialListener listener = Helper.getListener(interstitialAd);
            if (listener instanceof ListenerDispatcher) {
                return (ListenerDispatcher) listener;
            } else {
                return null;
            }
        }

        public static void setLoadListener(@NonNull ATInterstitial interstitialAd, ATInterstitialListener listener) {
            ListenerDispatcher listenerWrapper = getOrCreate(interstitialAd);
            listenerWrapper.loadListener = listener;
        }

        public static void setShowListener(@NonNull ATInterstitial interstitialAd, ATInterstitialListener listener) {
            ListenerDispatcher listenerWrapper = getOrCreate(interstitialAd);
            listenerWrapper.showListener = listener;
        }


        @Override
        public void onInterstitialAdClicked(ATAdInfo adInfo) {
            ATInterstitialListener listener = showListener;
            if (listener != null) {
                listener.onInterstitialAdClicked(adInfo);
            }
        }

        @Override
        public void onInterstitialAdShow(ATAdInfo adInfo) {
            ATInterstitialListener listener = showListener;
            if (listener != null) {
                listener.onInterstitialAdShow(adInfo);
            }
        }

        /**
         * The show listener is cleared before forwarding, so a close reaches one ShowCallback once
         * and the next show must set a new one.
         */
        @Override
        public void onInterstitialAdClose(ATAdInfo adInfo) {
            ATInterstitialListener listener = showListener;
            showListener = null;
            if (listener != null) {
                listener.onInterstitialAdClose(adInfo);
            }
        }

        /**
         * Only the two load events use loadListener, so a released ad's load events are dropped.
         */
        @Override
        public void onInterstitialAdLoadFail(AdError adError) {
            ATInterstitialListener listener = loadListener;
            if (listener != null) {
                listener.onInterstitialAdLoadFail(adError);
            }
        }

        @Override
        public void onInterstitialAdLoaded() {
            ATInterstitialListener listener = loadListener;
            if (listener != null) {
                listener.onInterstitialAdLoaded();
            }
        }

        @Override
        public void onInterstitialAdVideoStart(ATAdInfo adInfo) {
            ATInterstitialListener listener = showListener;
            if (listener != null) {
                listener.onInterstitialAdVideoStart(adInfo);
            }
        }

        @Override
        public void onInterstitialAdVideoEnd(ATAdInfo adInfo) {
            ATInterstitialListener listener = showListener;
            if (listener != null) {
                listener.onInterstitialAdVideoEnd(adInfo);
            }
        }

        @Override
        public void onInterstitialAdVideoError(AdError adError) {
            ATInterstitialListener listener = showListener;
            if (listener != null) {
                listener.onInterstitialAdVideoError(adError);
            }
        }
    }

    /**
     * Receives load events for one SDK ad. Its show methods are empty because the dispatcher
     * routes those events to the show listener.
     */
    private class LoadCallback implements ATInterstitialListener {
        private final String adKey;
        private AdsInfo.AdListBean.AdSourceBean sourceBean;
        /**
         * A value of 0 means no load is being timed; markLoadStart sets it and each load result
         * resets it.
         */
        private long loadStartTime;
        private ATInterstitial interstitial;

        public LoadCallback(AdsInfo.AdListBean.AdSourceBean sourceBean, ATInterstitial interstitial) {
            this.adKey = buildAdKey(sourceBean);
            this.sourceBean = sourceBean;
            this.interstitial = interstitial;
        }

        /**
         * Stale check: the slot now holds a different ad, or this callback has already released
         * its own. Then the ad is released and the event ignored, so it cannot change the loader's
         * flags.
         */
        private boolean handleExpired() {
            if (interstitial == null || interstitialHolder.isDifferent(interstitial)) {
                LogUtils.i(adKey + " callback expired");
                ListenerDispatcher.releaseSlot(interstitialHolder, interstitial);
                interstitial = null;
                return true;
            }
            return false;
        }

        public boolean isTimedOut() {
            // Example on the monotonic clock: a start at 100,000 ms and a current time of 116,000
            // ms give 16,000 > 15,000, so the load has timed out. A start of 0 never times out.
            return loadStartTime > 0 && SystemClock.elapsedRealtime() - loadStartTime > TimeUnit.SECONDS.toMillis(15);
        }

        public void markLoadStart() {
            loadStartTime = SystemClock.elapsedRealtime();
        }

        public void updateBean(@NonNull AdsInfo.AdListBean.AdSourceBean sourceBean) {
            this.sourceBean = sourceBean;
        }

        @Override
        public void onInterstitialAdLoaded() {
            LogUtils.i(adKey + " onAdLoaded ");
            // Cleared first, so a finished load can no longer count as timed out, even for a stale
            // callback.
            loadStartTime = 0;
            if (handleExpired()) {
                return;
            }
            isShowing = false;
            resetLoading();
            reportLoadSuccess(sourceBean, TopOnAdHelper.interstitialNetworkName(interstitial));
            // Unlike the failure path, setBad(false) sends no cancellation notice.
            setBad(false);
            recordUnit(sourceBean);
        }

        @Override
        public void onInterstitialAdLoadFail(AdError adError) {
            LogUtils.e("onInterstitialAdLoadFail:" + adError.getFullErrorInfo());

            LogUtils.i(adKey + " onAdFailedToLoad error => " + adError);
            loadStartTime = 0;
            if (handleExpired()) {
                return;
            }
            resetLoading();
            reportFailWithExtras(sourceBean, TopOnAdHelper.parseNetworkFromError(adError), TopOnAdHelper.mapErrorCode(adError), adError.getDesc(), TopOnAdHelper.errorDetails(adError));
            // setBad(true) here also triggers notifyLoadCancelled.
            EventBus.getDefault().post(new AdHolders.ExtraHolder(sourceBean, isSplash(), adError.getDesc()));
            setBad(true);
        }

        @Override
        public void onInterstitialAdShow(ATAdInfo adInfo) {
        }

        @Override
        public void onInterstitialAdClicked(ATAdInfo adInfo) {

        }

        @Override
        public void onInterstitialAdClose(ATAdInfo adInfo) {
        }

        @Override
        public void onInterstitialAdVideoStart(ATAdInfo adInfo) {

        }

        @Override
        public void onInterstitialAdVideoEnd(ATAdInfo adInfo) {

        }

        @Override
        public void onInterstitialAdVideoError(AdError adError) {

        }
    }

    /**
     * A per-show callback bound to that show's ad, bean and tracking info; its load methods are
     * empty.
     */
    private class ShowCallback implements ATInterstitialListener {
        private final String adKey;
        private final AdsInfo.AdListBean.AdSourceBean sourceBean;
        private ATInterstitial interstitial;
        private final AdLoadInfo trackingInfo;

        public ShowCallback(ATInterstitial interstitial, AdsInfo.AdListBean.AdSourceBean sourceBean, AdLoadInfo trackingInfo) {
            this.adKey = buildAdKey(sourceBean);
            this.sourceBean = sourceBean;
            this.interstitial = interstitial;
            this.trackingInfo = trackingInfo;
        }

        /**
         * Releases the ad only if the slot has moved on to another one. If this ad is still held
         * it stays, and isReady decides whether it can be shown again.
         */
        private void releaseInterstitial() {
            if (interstitial != null && interstitialHolder.isDifferent(interstitial)) {
                ListenerDispatcher.releaseSlot(interstitialHolder, interstitial);
                interstitial = null;
            }
        }

        private AdLoadInfo getTrackingInfo() {
            return trackingInfo;
        }

        @Override
        public void onInterstitialAdShow(ATAdInfo adInfo) {
            LogUtils.i(adKey + " onAdOpened ");
            // Set only when the SDK reports the ad opened; close and load success clear it.
            isShowing = true;
            EventBus.getDefault().post(new AdHolders.PlainHolder(sourceBean, isSplash()));
            AnalyticsLogger.getInstance()
                    .logEvent("Ads_show_call_success");
            String networkName = TopOnAdHelper.networkName(adInfo);
            reportShowSuccess(sourceBean, networkName, getTrackingInfo());
        }

        @Override
        public void onInterstitialAdClicked(ATAdInfo adInfo) {

            LogUtils.i(adKey + " onAdClicked ");
            // Click analytics: one event with the ad key, user id and the IP from app config, and
            // one event named after the ad source id.
            Bundle params = new Bundle();
            params.putString("mainAd", adKey);
            params.putString("userId", String.valueOf(UserManager.getInstance()
                    .getUserIdText()));
            params.putString("ip", AppConfigManager.getInstance()
                    .getIpInfo()
                    .getIp());
            AnalyticsLogger.getInstance()
                    .logEventWithBundle("Ads_click", params);
            AnalyticsLogger.getInstance()
                    .logEvent("Ads_click-" + adInfo.getAdsourceId());
            EventBus.getDefault().post(new AdHolders.LoaderHolder(sourceBean, isSplash(), TopOnInterstitialAd.this));
        }

        @Override
        public void onInterstitialAdClose(ATAdInfo adInfo) {
            LogUtils.i(adKey + "  onAdClosed");
            // Close resets isShowing, releases the ad if it was replaced, marks the loader bad and
            // posts a request event carrying the base requestParams.
            isShowing = false;
            releaseInterstitial();
            markBadAndRefresh();
            EventBus.getDefault().post(new AdHolders.RequestHolder(sourceBean, isSplash(), requestParams));
        }

        @Override
        public void onInterstitialAdLoaded() {

        }

        @Override
        public void onInterstitialAdLoadFail(AdError adError) {

        }

        @Override
        public void onInterstitialAdVideoStart(ATAdInfo adInfo) {

        }

        @Override
        public void onInterstitialAdVideoEnd(ATAdInfo adInfo) {

        }

        @Override
        public void onInterstitialAdVideoError(AdError adError) {
            LogUtils.e("onInterstitialAdVideoError:" + adError.getFullErrorInfo());
            // A playback error reports a show failure but leaves isShowing unchanged.
            reportShowFail(sourceBean, TopOnAdHelper.interstitialNetworkName(interstitial), getTrackingInfo(), adError.getCode(), adError.getDesc());
            releaseInterstitial();
        }
    }
}
