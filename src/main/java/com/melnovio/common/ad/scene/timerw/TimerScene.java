/*
 * Chooses which rewarded-ad waterfall serves a show request and keeps both waterfalls reloading.
 * Most show entry points first configure the caller's AdRequestInfo listener: auto-load is on only
 * when the request is resumed and the app is not leaving, and silent mode follows VIP status. They
 * then try this scene's fallbackAds, the reward scene's waterfall held by AdController, or both in
 * that order. startTimers and the two refresh methods share two AtomicLong timestamps, one per
 * waterfall, and skip reloading under low memory or for VIP users. An AdShowLimiter is exposed for
 * pacing and cleared by cancelTimer.
 */
package com.melnovio.common.ad.scene.timerw;

import android.app.Activity;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;

import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.RequestContext;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.operator.RewardInterstitialOperator;
import com.melnovio.common.ad.operator.RewardVideoOperator;
import com.melnovio.common.ad.patch.AdTimeoutScheduler;
import com.melnovio.common.ad.patch.AdWaterfallImpl;
import com.melnovio.common.ad.scene.AdEventListener;
import com.melnovio.common.ad.scene.AdScene;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.AppExitInfoUtils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds two waterfalls: primaryAds loads through RewardVideoOperator and fallbackAds
 * through RewardInterstitialOperator. A timestamp of 0 means that waterfall has never been started.
 */
public class TimerScene implements AdScene {
    public static final int SCENE_ID = 0x1234;
    /**
     * Paired with refreshFallback. Both startTimers and refreshFallback write it, so it holds the
     * last fallback refresh attempt, not the last successful load.
     */
    private final AtomicLong lastRewardLoadTime = new AtomicLong(0);
    /**
     * Paired with refreshPrimary in the same way.
     */
    private final AtomicLong lastInterstitialLoadTime = new AtomicLong(0);
    /**
     * Pacing state shared with callers through getTimer. cancelTimer clears its history and
     * getElapsedTime reads its remaining wait.
     */
    private final AdShowLimiter timer = new AdShowLimiter();
    private final AdWaterfallImpl primaryAds;
    private final AdWaterfallImpl fallbackAds;

    /**
     * Both waterfalls share one timeout scheduler. The operator factory given to each decides what
     * kind of ad it loads.
     */
    public TimerScene(AdTimeoutScheduler dispatcher) {
        primaryAds = new AdWaterfallImpl(dispatcher, RewardVideoOperator::new);
        fallbackAds = new AdWaterfallImpl(dispatcher, RewardInterstitialOperator::new);
    }

    /**
     * Runs before a show attempt. Auto-load is on only when every link holds: a context, its
     * lifecycle, a state of RESUMED or later, and the app not leaving. A null context or lifecycle
     * therefore turns it off. Silent mode follows VIP status, and the listener is then marked
     * consumed.
     */
    private void reportRequestState(RequestContext requestContext, AdRequestInfo listener) {
        boolean isResumed = requestContext != null
                && requestContext.getRequestLifecycle() != null
                && requestContext.getRequestLifecycle()
                .getCurrentState()
                .isAtLeast(Lifecycle.State.RESUMED)
                && AppConfigManager.getInstance().isNotLeaving();
        listener.getListener()
                .setAutoLoad(isResumed)
                .setSilent(UserManager.getInstance().isVip())
                .markConsumed();
    }

    /**
     * A null-safe show on whichever waterfall is passed. The parameter shadows the field of the
     * same name, so callers pass primaryAds here too.
     */
    private boolean tryShow(AdWaterfallImpl fallbackAds, Activity activity, String placement, @NonNull AdRequestInfo listener) {
        return fallbackAds != null && fallbackAds.show(activity, placement, listener);
    }

    /**
     * Short-circuit order: this scene's fallbackAds first, then the shared reward-scene waterfall
     * only if the first returned false.
     */
    private boolean showWithFallback(RequestContext requestContext, String placement, AdRequestInfo listener) {
        return showFallbackPrimary(requestContext, placement, listener) || showFallbackAd(requestContext, placement, listener);
    }

    /**
     * Shows through the reward scene's waterfall held by AdController, not through either of this
     * scene's waterfalls. It logs a placement-specific event only on success; other placements log
     * nothing.
     */
    private boolean showFallbackAd(RequestContext requestContext, String placement, AdRequestInfo listener) {
        boolean isShow = AdController.getInstance()
                .getSceneManager()
                .getRewardScene()
                .getWaterfall()
                .show(requestContext.getRequestActivity(), placement, listener);
        if (isShow) {
            if ("reward_ads_main".equals(placement)) {
                AnalyticsLogger.getInstance().logEvent("Ads_rewarded_fallback_show");
            } else if ("reward_Interstitial_main".equals(placement)) {
                AnalyticsLogger.getInstance().logEvent("Ads_rewarded_inter_fallback_show");
            }
        }
        return isShow;
    }

    /**
     * Shows through this scene's fallbackAds. For the same placements it logs different event
     * names from showFallbackAd.
     */
    private boolean showFallbackPrimary(RequestContext requestContext, String placement, AdRequestInfo listener) {
        boolean isShow = tryShow(getFallbackAds(), requestContext.getRequestActivity(), placement, listener);
        if (isShow) {
            if ("reward_ads_main".equals(placement)) {
                AnalyticsLogger.getInstance().logEvent("Ads_rewarded_fallback_show_rw_inter");
            } else if ("reward_Interstitial_main".equals(placement)) {
                AnalyticsLogger.getInstance().logEvent("Ads_rewarded_inter_fallback_show_self");
            }
        }
        return isShow;
    }

    /**
     * Cancels timers on the global AdController, not anything held by this scene.
     */
    public void release() {
        AdController.getInstance().cancelTimers();
    }

    // The first call only records the start time; later calls trigger a reload.
    public void startTimers() {
        // compareAndSet succeeds only while the value is 0. A first call at time T stores T and
        // skips the reload. Any later call fails the swap and runs refreshFallback, which stores
        // the new time itself.
        if (!lastRewardLoadTime.compareAndSet(0L, System.currentTimeMillis())) {
            refreshFallback();
        }
        // Same pattern for the primary timestamp and refreshPrimary.
        if (!lastInterstitialLoadTime.compareAndSet(0L, System.currentTimeMillis())) {
            refreshPrimary();
        }
    }

    public void cancelTimer() {
        getTimer().clearHistory();
    }

    public AdEventListener createScheduler(RequestContext requestContext, String placement, Handler handler) {
        return new AdScheduler(requestContext, placement, this, handler);
    }

    public AdShowLimiter getTimer() {
        return timer;
    }

    public AdWaterfallImpl getFallbackAds() {
        return fallbackAds;
    }

    public AdWaterfallImpl getPrimaryAds() {
        return primaryAds;
    }

    /**
     * Returns the limiter's remaining wait in milliseconds.
     */
    public long getElapsedTime() {
        return timer.remainingWaitMillis();
    }

    public void refreshFallback() {
        // The time is stored before the guard, so a skipped reload still counts as a refresh.
        lastRewardLoadTime.set(System.currentTimeMillis());
        // No reload under low memory or for VIP users.
        if (AppExitInfoUtils.isLowMemory() || UserManager.getInstance().isVip()) {
            return;
        }
        getFallbackAds().requestReload();
    }

    public void refreshPrimary() {
        lastInterstitialLoadTime.set(System.currentTimeMillis());
        if (AppExitInfoUtils.isLowMemory() || UserManager.getInstance().isVip()) {
            return;
        }
        getPrimaryAds().requestReload();
    }

    /**
     * Tries the reward-scene waterfall only.
     */
    public boolean showRewarded(RequestContext requestContext, String placement, AdRequestInfo listener) {
        reportRequestState(requestContext, listener);
        return showFallbackAd(requestContext, placement, listener);
    }


    /**
     * Tries both sources through showWithFallback after configuring the listener.
     */
    public boolean showWithAll(RequestContext requestContext, String placement, AdRequestInfo listener) {
        reportRequestState(requestContext, listener);
        return showWithFallback(requestContext, placement, listener);
    }

    /**
     * Unlike the other show methods, this skips reportRequestState. It tries fallbackAds, then
     * primaryAds, and never consults the reward-scene waterfall.
     */
    public boolean showFromAny(RequestContext requestContext, String placement, AdRequestInfo listener) {
        boolean shown = tryShow(getFallbackAds(), requestContext.getRequestActivity(), placement, listener);
        if (!shown) {
            shown = tryShow(getPrimaryAds(), requestContext.getRequestActivity(), placement, listener);
        }
        return shown;
    }


    /**
     * Tries this scene's fallbackAds only.
     */
    public boolean showRewardFallback(RequestContext requestContext, String placement, AdRequestInfo listener) {
        reportRequestState(requestContext, listener);
        return showFallbackPrimary(requestContext, placement, listener);
    }

}
