/*
 * Loads and shows one rewarded video ad per loader through the brilano rewarded-video SDK, keeping
 * the current ad, its ad source and a session string in an AdSlot. Each ad gets a single
 * ListenerHolder as its SDK listener, which passes load events to a LoadCallback and playback
 * events to a RewardCallback set just before each show. loadInternal creates or reuses the ad and
 * starts a load, guarded by the loading flag and a 15-second stale-load check; show plays the
 * slot's ad if it is ready and nothing is playing. The loading, playing and bad flags are shared
 * by both callbacks and read through isLoading, isShowing and isBad, and outcomes are reported to
 * the base class, analytics and EventBus.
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
import com.brilano.sdk.core.api.ATShowConfig;
import com.brilano.sdk.core.api.AdError;
import com.brilano.sdk.rewardvideo.api.ATRewardVideoAd;
import com.brilano.sdk.rewardvideo.api.ATRewardVideoListener;
import com.brilano.sdk.rewardvideo.api.Helper;
import com.melnovio.common.ad.AdHolders;
import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.AdSlot;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.ad.ExpiringAdLoader;
import com.melnovio.common.ad.BaseAdLoader2;
import com.melnovio.common.ad.AdLoadInfo;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.user.UserManager;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class TopOnRewardedAd extends ExpiringAdLoader {
    /**
     * True from reportLoadStart until a load callback, an exception or a ready check clears it;
     * while true, loadInternal starts no new load unless the pending one is older than 15 seconds.
     */
    private boolean loading;
    /**
     * Held weakly so the loader doesn't keep the Context alive; getContext returns null once it is
     * collected.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Holds the current ad with its ad source and a session string stored as the slot's scene;
     * putAd and show access it under the slot's own lock.
     */
    private final AdSlot<ATRewardVideoAd> adCache;
    /**
     * Set when playback starts and cleared on close or on a successful load; show refuses to play
     * while it is set.
     */
    private boolean playing;
    /**
     * Outcome of the last load: true after a load failure, false after a success.
     */
    private boolean bad;

    // Installed as the ad's only SDK listener; forwards load events and show events to separate listeners.
    private static class ListenerHolder implements ATRewardVideoListener {

        /**
         * Hands the ad to the slot's release and detaches only the load listener, so a late load
         * event is dropped while a show still playing keeps getting its events. A null ad skips
         * the listener step.
         */
        public static void release(AdSlot<ATRewardVideoAd> slot, ATRewardVideoAd ad) {
            if (slot != null) {
                slot.release(ad);
            }
            if (ad == null) {
                return;
            }
            ListenerHolder holder = find(ad);
            if (holder != null) {
                holder.loadListener = null;
            }
        }

        /**
         * Returns the holder already installed on the ad or installs a new one; the class lock
         * keeps two callers from installing two holders on one ad, which would lose the listeners
         * set on the first.
         */
        public static ListenerHolder getOrCreate(@NonNull ATRewardVideoAd ad) {
            synchronized (ListenerHolder.class) {
                ATRewardVideoListener listener = Helper.getListener(ad);
                if (listener instanceof ListenerHolder) {
                    return (ListenerHolder) listener;
                }
                ListenerHolder holder = new ListenerHolder();
                ad.setAdListener(holder);
                return holder;
            }
        }

        /**
         * Like getOrCreate but never installs a holder; returns null when the ad's listener is
         * something else.
         */
        public static ListenerHolder find(ATRewardVideoAd ad) {
            ATRewardVideoListener listener = Helper.getListener(ad);
            if (listener instanceof ListenerHolder) {
                return (ListenerHolder) listener;
            }
            return null;
        }

        /**
         * Unchecked cast to the caller's type; in this file the load listener is only ever a
         * LoadCallback or null. Calling it installs a holder on the ad if none is present.
         */
        @Nullable
        public static <T extends ATRewardVideoListener> T getLoadListener(@Nullable ATRewardVideoAd ad) {
            if (ad == null) {
                return null;
            }
            return (T) getOrCreate(ad).loadListener;
        }

        public static void setLoadListener(@NonNull ATRewardVideoAd ad, ATRewardVideoListener listener) {
            getOrCreate(ad).loadListener = listener;
        }

        public static void setShowListener(@NonNull ATRewardVideoAd ad, ATRewardVideoListener listener) {
            getOrCreate(ad).showListener = listener;
        }

        /**
         * Each listener is read once into a local before use, so a concurrent clear can't null it
         * between the check and the call.
         */
        private volatile ATRewardVideoListener loadListener;
        private volatile ATRewardVideoListener showListener;

        @Override
        public void onRewardedVideoAdLoaded() {
            ATRewardVideoListener listener = loadListener;
            if (listener != null) {
                listener.onRewardedVideoAdLoaded();
            }
        }

        @Override
        public void onRewardedVideoAdFailed(AdError adError) {
            ATRewardVideoListener listener = loadListener;
            if (listener != null) {
                listener.onRewardedVideoAdFailed(adError);
            }
        }


        @Override
        public void onReward(ATAdInfo adInfo) {
            ATRewardVideoListener listener = showListener;
            if (listener != null) {
                listener.onReward(adInfo);
            }
        }

        @Override
        public void onRewardedVideoAdPlayStart(ATAdInfo atAdInfo) {
            ATRewardVideoListener listener = showListener;
            if (listener != null) {
                listener.onRewardedVideoAdPlayStart(atAdInfo);
            }
        }

        @Override
        public void onRewardedVideoAdPlayEnd(ATAdInfo atAdInfo) {
            ATRewardVideoListener listener = showListener;
            if (listener != null) {
                listener.onRewardedVideoAdPlayEnd(atAdInfo);
            }
        }

        @Override
        public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo atAdInfo) {
            ATRewardVideoListener listener = showListener;
            if (listener != null) {
                listener.onRewardedVideoAdPlayFailed(adError, atAdInfo);
            }
        }

        @Override
        public void onRewardedVideoAdClosed(ATAdInfo atAdInfo) {
            ATRewardVideoListener listener = showListener;
            // Cleared before forwarding so each show listener gets one close, and no later event
            // from this ad reaches it until show installs a new one.
            showListener = null;
            if (listener != null) {
                listener.onRewardedVideoAdClosed(atAdInfo);
            }
        }

        @Override
        public void onRewardedVideoAdPlayClicked(ATAdInfo atAdInfo) {
            ATRewardVideoListener listener = showListener;
            if (listener != null) {
                listener.onRewardedVideoAdPlayClicked(atAdInfo);
            }
        }


    }

    /**
     * Load listener bound to one ad; it ignores results once the slot no longer holds that ad, and
     * its timestamp lets loadInternal detect a load that never answered.
     */
    private class LoadCallback implements ATRewardVideoListener {
        private final String logTag;
        private AdsInfo.AdListBean.AdSourceBean sourceBean;
        private ATRewardVideoAd ad;
        private long loadedAt;

        /**
         * Treats the callback as stale when its ad was dropped or replaced in the slot; it then
         * releases it and nulls the ad so this and any later event are ignored.
         */
        private boolean clearIfExpired() {
            if (ad == null || adCache.isDifferent(ad)) {
                LogUtils.i(logTag + " callback expired");
                ListenerHolder.release(adCache, ad);
                ad = null;
                return true;
            }
            return false;
        }

        private LoadCallback(AdsInfo.AdListBean.AdSourceBean source, ATRewardVideoAd ad) {
            this.logTag = buildPlacementKey(source);
            this.sourceBean = source;
            this.ad = ad;
        }

        public void markLoadTime() {
            this.loadedAt = SystemClock.elapsedRealtime();
        }

        public void setSourceBean(@NonNull AdsInfo.AdListBean.AdSourceBean source) {
            this.sourceBean = source;
        }

        /**
         * True only while a load has been pending for more than 15 seconds, since load callbacks
         * reset loadedAt to 0. Example: marked at 100000 ms and checked at 116000 ms gives 16000 >
         * 15000, so expired.
         */
        public boolean isExpired() {
            return loadedAt > 0 &&
                    SystemClock.elapsedRealtime() - loadedAt > TimeUnit.SECONDS.toMillis(15);
        }

        @Override
        public void onRewardedVideoAdFailed(AdError error) {
            LogUtils.e("onRewardedVideoAdFailed:" + error.getFullErrorInfo());
            LogUtils.i(logTag + " onAdFailedToLoad error => " + error);
            // Zeroed before the stale check so isExpired stays false whichever path follows.
            loadedAt = 0;
            if (clearIfExpired()) return;
            resetLoading();
            // setBad(true) also notifies the base class that the load was cancelled.
            setBad(true);
            reportFailWithExtras(
                    sourceBean,
                    TopOnAdHelper.parseNetworkFromError(error),
                    TopOnAdHelper.mapErrorCode(error),
                    error.getDesc(),
                    TopOnAdHelper.errorDetails(error));
            EventBus.getDefault().post(new AdHolders.ExtraHolder(sourceBean, isSplash(), error.getDesc()));
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            LogUtils.i(logTag + " onAdLoaded ");
            loadedAt = 0;
            if (clearIfExpired()) return;
            // Cleared here so show isn't blocked by a playing flag that no close event reset.
            playing = false;
            resetLoading();
            reportLoadSuccess(sourceBean, TopOnAdHelper.rewardVideoNetworkName(ad));
            setBad(false);
            recordUnit(sourceBean);
        }

        @Override
        public void onReward(ATAdInfo adInfo) {

        }

        @Override
        public void onRewardedVideoAdPlayStart(ATAdInfo atAdInfo) {

        }

        @Override
        public void onRewardedVideoAdPlayEnd(ATAdInfo atAdInfo) {

        }

        @Override
        public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo atAdInfo) {

        }

        @Override
        public void onRewardedVideoAdClosed(ATAdInfo atAdInfo) {

        }

        @Override
        public void onRewardedVideoAdPlayClicked(ATAdInfo atAdInfo) {

        }

    }

    public TopOnRewardedAd(@Nullable Context context, String unitPlace, BaseAdLoader2 info) {
        super(info, unitPlace);
        this.contextRef = new WeakReference<>(context);
        this.adCache = new AdSlot<>();
    }

    @Override
    protected void loadInternal(@Nullable Context context, @NonNull AdsInfo.AdListBean.AdSourceBean source) throws Throwable {
        TopOnAdHelper.applyLocalStrategy(context);
        // A load is already pending: keep waiting unless its callback is older than 15 seconds. An
        // ad with no load callback also counts as still pending.
        if (loading) {
            ATRewardVideoAd ad = adCache.getAd();
            if (ad != null) {
                LoadCallback callback = ListenerHolder.getLoadListener(ad);
                if (callback == null || !callback.isExpired()) {
                    return;
                }
            }
            // Stale or ad-less pending load: drop the ad and clear the flag but start nothing this
            // call; the next call loads afresh.
            ListenerHolder.release(adCache, ad);
            loading = false;
            return;
        }
        // A ready ad needs no load; clearing the flag keeps later calls from waiting on it.
        if (isReady()) {
            resetLoading();
            return;
        }
        if (context == null) return;
        reportLoadStart(source);
        loading = true;
        AdController.getInstance().markPlacementLoaded(scene, source.getUnit_id());
        ATRewardVideoAd ad = adCache.getAd();
        LoadCallback callback = ListenerHolder.getLoadListener(ad);
        // A cached ad for another unit id can't serve this source, so it is released and rebuilt.
        if (callback != null && !TextUtils.equals(source.getUnit_id(), callback.sourceBean.getUnit_id())) {
            ListenerHolder.release(adCache, ad);
            callback = null;
            ad = null;
        }
        // An ad with no load callback couldn't report its result, so it is rebuilt too.
        if (ad != null && callback == null) {
            ListenerHolder.release(adCache, ad);
            ad = null;
        }
        String userData;
        // New ad: a fresh session string is stored with it in the slot and later sent to the SDK
        // as user custom data and as the show's custom ext.
        if (ad == null) {
            userData = createSessionId();
            ad = new ATRewardVideoAd(context, source.getUnit_id());
            callback = new LoadCallback(source, ad);
            ListenerHolder.setLoadListener(ad, callback);
            putAd(ad, source, userData);
        } else {
            userData = adCache.getScene();
            callback = ListenerHolder.getLoadListener(ad);
            callback.setSourceBean(source);
        }
        if (ad.isAdReady()) {
            resetLoading();
            return;
        }
        // If the SDK says a load is in flight, return with loading still true so later calls wait
        // in the first branch.
        ATAdStatusInfo status = ad.checkAdStatus();
        if (status != null) {
            if (status.isLoading()) {
                return;
            }
            if (status.isReady()) {
                resetLoading();
                return;
            }
        }
        // The SDK local extras carry the user id and session string; the load time is marked just
        // before load so the 15-second check measures from the request.
        setUserExtra(ad, userData != null ? userData : createSessionId());
        callback.markLoadTime();
        ad.load();
    }


    private void resetLoading() {
        loading = false;
    }

    /**
     * User id, current millis and a random number from 100 to 999 joined with no separator: user
     * 42, time 1234 and random 0.5 give 0.5 * 900 = 450, plus 100 = 550, so "421234550".
     */
    private String createSessionId() {
        return String.valueOf(UserManager.getInstance().getUserId()) + System.currentTimeMillis() + ((int) (Math.random() * 900) + 100);
    }

    /**
     * Gives "<platform>_rw_<scene>_<unitId>", used as the log prefix in both callbacks.
     */
    private String buildPlacementKey(AdsInfo.AdListBean.AdSourceBean source) {
        return String.format("%s_%s_%s_%s", getDebugInfo(), getTag(), scene, source.getUnit_id());
    }

    @Override
    public boolean isReady() {
        return isAdReady(adCache.getAd());
    }

    @Override
    public void prepare() {
    }

    @Override
    public boolean show(@Nullable Activity lifecycleOwner, String scene, AdRequestInfo info) {
        final ATRewardVideoAd ad;
        final AdsInfo.AdListBean.AdSourceBean source;
        final String userData;
        // Read under the slot lock so ad, source and session string come from the same putAd.
        synchronized (adCache) {
            ad = adCache.getAd();
            source = adCache.getSource();
            userData = adCache.getScene();
        }
        if (isAdReady(ad)) {
            // A second show during playback is refused; playing clears only on close or a later
            // successful load.
            if (playing) return false;
            Activity activity = resolveActivity(lifecycleOwner);
            if (activity == null) return false;
            if (activity.isFinishing() || activity.isDestroyed()) return false;
            // The tracker is built from the request info and both scene names, the loader's and
            // the caller's.
            AdLoadInfo tracker = prepare(info, this.scene, scene);
            final String sessionId;
            // Reuse the session string from the load so the show's custom ext matches the user
            // data sent with it; only a missing one is generated and pushed as local extras.
            if (userData != null) {
                sessionId = userData;
            } else {
                sessionId = createSessionId();
                setUserExtra(ad, sessionId);
            }
            // The show listener is installed before show so play-start and reward events from this
            // show reach the RewardCallback.
            ListenerHolder.setShowListener(ad, new RewardCallback(ad, source, info, tracker, sessionId));
            reportShow(source, tracker);
            jumpToMain(info);
            ad.show(activity, new ATShowConfig.Builder().showCustomExt(sessionId).build());
            AnalyticsLogger.getInstance().logEvent("Ads_rewarded_show_call");
            return true;
        } else {
            LogUtils.w("show ad but not any load....");
        }
        return false;
    }

    @Override
    public void refreshIfExpired(long currentTime) {
        // Queries the held ad's SDK status, discarding the result, then lets the base class apply
        // its own expiry check.
        ATRewardVideoAd ad = adCache.getAd();
        if (ad != null) {
            ad.checkAdStatus();
        }
        super.refreshIfExpired(currentTime);
    }

    @Override
    protected void doLoad() throws Throwable {
        // Takes the ad out of the slot, its extra going into a throwaway reference, and detaches
        // its load listener; releaseResources runs the same steps.
        AtomicReference<Object> ref = new AtomicReference<>();
        ATRewardVideoAd ad = adCache.takeWithExtra(ref);
        ListenerHolder.release(adCache, ad);
    }

    @Override
    protected void releaseResources() throws Throwable {
        doLoad();
    }

    @Override
    public void setBad(boolean isBad) {
        bad = isBad;
        if (isBad) {
            notifyLoadCancelled();
        }
    }

    @Override
    public boolean isBad() {
        return bad;
    }

    @Override
    public void close() {
        // Only flushes the AdController; the cached ad stays in the slot.
        AdController.getInstance().flush();
    }

    @Override
    public String getTag() {
        return "rw";
    }

    @Override
    public String getDebugInfo() {
        return TopOnAdHelper.getPlatformName();
    }

    @Override
    public boolean isShowing() {
        return playing;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean isSplash() {
        return "splash".equalsIgnoreCase(scene);
    }

    @Override
    @Nullable
    protected Context getContext() {
        return contextRef.get();
    }

    @NonNull
    @Override
    public String toString() {
        return "TopOnRewarded{" +
                "mContext=" + contextRef.get() +
                ", unitPlace='" + scene + '\'' +
                ", mAdSourceBean=" + adSource +
                ", mIsBad=" + bad +
                '}';
    }

    /**
     * Show listener for one call to show: reports reward, play start, clicks, failures and close
     * for the ad and source captured at show time.
     */
    private class RewardCallback implements ATRewardVideoListener {
        /**
         * Log prefix from buildPlacementKey, also sent as mainAd with click analytics.
         */
        private final String clearAd;
        private final AdsInfo.AdListBean.AdSourceBean sourceBean;
        private final ATRewardVideoAd ad;
        private final AdLoadInfo tracker;
        private final int placementIndex;
        /**
         * Guards show-success reporting so it fires once per show even if play start arrives more
         * than once.
         */
        private final AtomicBoolean rewardedOnce = new AtomicBoolean(false);
        public final String sessionId;

        private RewardCallback(
                ATRewardVideoAd ad,
                AdsInfo.AdListBean.AdSourceBean source,
                AdRequestInfo info,
                AdLoadInfo tracker, String sessionId) {
            this.clearAd = buildPlacementKey(source);
            this.ad = ad;
            this.sourceBean = source;
            this.tracker = tracker;
            this.placementIndex = info.getPriority();
            this.sessionId = sessionId;
        }

        /**
         * Releases the ad only if the slot has moved on to a different one; an ad that is still
         * the slot's is left in place.
         */
        private void releaseAd() {
            if (ad != null && adCache.isDifferent(ad)) {
                ListenerHolder.release(adCache, ad);
            }
        }

        private AdLoadInfo getTracker() {
            return tracker;
        }

        @Override
        public void onReward(ATAdInfo info) {
            String impId = info.getShowId();
            String impressionKey;
            // Prefers the SDK show id; otherwise falls back to the network placement id with its
            // own timestamp.
            if (!TextUtils.isEmpty(impId)) {
                impressionKey = "showId_" + impId;
            } else {
                String netId = info.getNetworkPlacementId();
                impressionKey = TextUtils.isEmpty(netId) ? netId : ("netId_" + netId + "_" + System.currentTimeMillis());
            }
            String customExt = info.getShowCustomExt();
            String safeCustom = TextUtils.isEmpty(customExt) ? sessionId : customExt;
            // Token is the impression key, current millis and the show's custom ext, falling back
            // to the session string when the SDK gives none. Example: show id "a1" at 5000 ms with
            // custom ext "s9" gives "showId_a1_5000_s9".
            String token = impressionKey + "_" + System.currentTimeMillis();
            String stableToken = token + "_" + safeCustom;
            // The reward is posted on EventBus with scene, tracker type, token and placement
            // priority, then passed to reportClick with the network name.
            EventBus.getDefault().post(new AdHolders.AdLoadParams(scene, getTracker().getType(), stableToken, info, placementIndex));
            reportClick(sourceBean, TopOnAdHelper.networkName(info), stableToken, getTracker());
        }

        @Override
        public void onRewardedVideoAdPlayStart(ATAdInfo info) {
            LogUtils.i(clearAd + " onAdOpened ");
            // playing is set on every start, but the success event and report go out once.
            playing = true;
            if (rewardedOnce.compareAndSet(false, true)) {
                EventBus.getDefault().post(new AdHolders.PlainHolder(sourceBean, isSplash()));
                AnalyticsLogger.getInstance().logEvent("Ads_rewarded_show_call_success");
                reportShowSuccess(sourceBean, TopOnAdHelper.networkName(info), getTracker());
            }
        }

        @Override
        public void onRewardedVideoAdPlayClicked(ATAdInfo info) {
            LogUtils.i(clearAd + " onAdClicked ");
            // Click analytics carry the placement key, user id and IP, plus a per-source event;
            // the loader itself is then posted on EventBus.
            Bundle bundle = new Bundle();
            bundle.putString("mainAd", clearAd);
            bundle.putString("userId", String.valueOf(UserManager.getInstance().getUserId()));
            bundle.putString("ip", AppConfigManager.getInstance().getIpInfo().getIp());
            AnalyticsLogger.getInstance().logEventWithBundle("Ads_click", bundle);
            AnalyticsLogger.getInstance().logEvent("Ads_click-" + info.getAdsourceId());
            EventBus.getDefault().post(new AdHolders.LoaderHolder(sourceBean, isSplash(), TopOnRewardedAd.this));
        }

        @Override
        public void onRewardedVideoAdPlayEnd(ATAdInfo info) {

        }

        @Override
        public void onRewardedVideoAdPlayFailed(AdError error, ATAdInfo info) {
            reportShowFail(sourceBean, TopOnAdHelper.rewardVideoNetworkName(ad), getTracker(), error.getCode(), error.getDesc());
        }

        @Override
        public void onRewardedVideoAdClosed(ATAdInfo info) {
            LogUtils.i(clearAd + "  onAdClosed");
            // Clears playing so the next show can proceed, posts a request event with
            // requestParams, then releases the ad if the slot has moved on.
            playing = false;
            EventBus.getDefault().post(new AdHolders.RequestHolder(sourceBean, isSplash(), true, requestParams));
            releaseAd();
        }

        @Override
        public void onRewardedVideoAdLoaded() {

        }

        @Override
        public void onRewardedVideoAdFailed(AdError error) {
        }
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
    protected String getSuccessEvent() {
        return "Ads_rewarded_load_success";
    }

    @Override
    protected void onLoadException(AdsInfo.AdListBean.AdSourceBean source, Throwable error) {
        // Clears loading so an exception in loadInternal doesn't block the next load, then reports
        // the failure.
        super.onLoadException(source, error);
        resetLoading();
        reportLoadFailure(source, error);
    }

    private static boolean isAdReady(ATRewardVideoAd ad) {
        return ad != null && ad.isAdReady();
    }

    private void putAd(ATRewardVideoAd ad, AdsInfo.AdListBean.AdSourceBean source, String value) {
        // Stores ad, source and session string under the slot lock so show, which reads under the
        // same lock, never sees a half-written entry.
        synchronized (adCache) {
            adCache.setWithScene(ad, source, value);
        }
    }

    /**
     * Replaces the ad's local extras with the user id and the given custom data; called before
     * load and when show has to generate a session.
     */
    private void setUserExtra(ATRewardVideoAd ad, String customData) {
        Map<String, Object> extra = new HashMap<>();
        extra.put("user_id", String.valueOf(UserManager.getInstance().getUserId()));
        extra.put("user_custom_data", customData);
        ad.setLocalExtra(extra);
    }

    @Override
    protected void onShow(AdsInfo.AdListBean.AdSourceBean source, FrameLayout adLayout) {
        super.onShow(source, adLayout);
    }
}
