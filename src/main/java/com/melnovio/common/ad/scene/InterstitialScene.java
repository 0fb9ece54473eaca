package com.melnovio.common.ad.scene;

import android.app.Activity;
import android.os.SystemClock;

import androidx.activity.ComponentActivity;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import com.melnovio.common.ad.AdRequest2;
import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.RequestContext;
import com.melnovio.common.api.entity.AppInfo;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.utils.ThreadUtils;
import com.melnovio.common.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 管理时间间隔场景.
 */
public class InterstitialScene {

    /**
     * Volatile because getTicker creates it lazily with double-checked locking.
     */
    private volatile TickTask ticker;

    private long lastShownTime = 0;

    /**
     * Intervals are in milliseconds and are -1 when that ad kind is off. canShowAd needs at least
     * one of them to be positive.
     */
    private long interstitialIntervalMs = -1;

    private long rewardIntervalMs = -1;

    /**
     * Lead time before an ad is due, when the matching scene is told to prepare. updateConfig sets
     * both to 15 s.
     */
    private long interstitialWindowMs = -1;

    private long rewardWindowMs = -1;

    /**
     * Only compared in setState to detect a change.
     */
    private volatile int state = -1;

    // ==========================================================================

    private static class IntervalTimer {

        /**
         * Adds up running time over start/pause spans. startTimes and endTimes always have the
         * same length, one pair per span.
         */
        private static final int STATE_RUNNING = 1;

        private static final int STATE_PAUSED = 2;

        private final List<Long> startTimes;

        private final List<Long> endTimes;

        private int state;

        /**
         * Set once per cycle so prepare() fires only once before each show. reset() clears it.
         */
        public final AtomicBoolean reported = new AtomicBoolean(false);

        public IntervalTimer() {

            startTimes = new ArrayList<>();

            endTimes = new ArrayList<>();

            state = STATE_PAUSED;
        }

        public synchronized long getFirstStartTime() {

            if (startTimes.isEmpty()) {

                // -1 when the timer has not started since creation or the last reset.
                return -1;
            } else {

                return startTimes.get(0);
            }
        }

        public synchronized long getElapsed() {

            long curTime = SystemClock.elapsedRealtime();

            if (STATE_RUNNING == state) {

                int position = startTimes.size() - 1;

                // While running, the open span's end is moved to now, so the total includes the
                // live span. For example, spans 0–4000 and 10000–now at now=13000 give 7000.
                endTimes.set(position, curTime);
            }

            int count = startTimes.size();

            long total = 0L;

            for (int i = 0; i < count; ++i) {

                total += (endTimes.get(i) - startTimes.get(i));
            }

            return total;
        }

        public synchronized boolean isRunning() {

            return (STATE_RUNNING == state);
        }

        /**
         * Closes the open span. Returns false and changes nothing when already paused.
         */
        public synchronized boolean pause() {

            long curTime = SystemClock.elapsedRealtime();

            if (STATE_RUNNING == state) {

                int position = startTimes.size() - 1;

                endTimes.set(position, curTime);

                state = STATE_PAUSED;

                return true;
            }

            return false;
        }

        public synchronized void start() {

            startAt(SystemClock.elapsedRealtime());
        }

        public synchronized void startAt(long timestamp) {

            // Starting while running closes the current span at the same timestamp, so spans never
            // overlap.
            if (STATE_RUNNING == state) {

                int position = startTimes.size() - 1;

                endTimes.set(position, timestamp);
            }

            state = STATE_RUNNING;

            startTimes.add(timestamp);

            endTimes.add(timestamp);
        }

        /**
         * Drops all spans, which brings elapsed back to 0, and re-arms the prepare notice.
         */
        public synchronized void reset() {

            state = STATE_PAUSED;

            startTimes.clear();

            endTimes.clear();

            reported.set(false);
        }
    }

    /**
     * Runs once a second on the ThreadUtils post2 queue while running. It checks both timers and
     * stops itself once ads can no longer be shown.
     */
    private static class TickTask implements Runnable {

        private final AtomicBoolean running = new AtomicBoolean(false);

        private final AtomicInteger tickCount = new AtomicInteger(0);

        private final IntervalTimer interstitialTimes;

        private final IntervalTimer rewardTimes;

        public TickTask() {

            interstitialTimes = new IntervalTimer();

            rewardTimes = new IntervalTimer();
        }

        public void start() {

            // The CAS makes a second start while running a no-op, with no extra post and no timer
            // restart.
            if (running.compareAndSet(false, true)) {

                tickCount.set(0);

                // The timers are resumed, not reset, so elapsed time carries over from before the
                // last stop.
                rewardTimes.start();

                interstitialTimes.start();

                // Removing before posting keeps at most one pending run.
                ThreadUtils.removeCallbacks2(this);

                ThreadUtils.post2(this);
            }
        }

        public void stop() {

            if (running.compareAndSet(true, false)) {

                rewardTimes.pause();

                interstitialTimes.pause();
            }

            // Pending runs are removed even if the task was already stopped.
            ThreadUtils.removeCallbacks2(this);
        }

        @Override
        public void run() {

            // Clears any other queued copy so only the one reposted below remains.
            ThreadUtils.removeCallbacks2(this);

            if (!running.get()) {

                return;
            }

            // This is a static nested class, so it reaches the live scene through the AdController
            // singleton.
            if (!AdController.getInstance().getSceneManager().getInterstitialScene().canShowAd()) {

                running.compareAndSet(true, false);
            }

            if (running.get()) {

                AdController.getInstance().getSceneManager().getInterstitialScene()
                        .checkIntervals(interstitialTimes, rewardTimes);
            }

            if (running.get()) {

                // Reposted only while still running; this gives the one-second cadence.
                ThreadUtils.postDelayed2(this, 1000L);
            }
        }
    }

    // ==========================================================================

    private void checkIntervals(IntervalTimer timesForInterstitial,
                                IntervalTimer timesForReward) {

        // Reward is checked first. If a reward ad fires, the method returns and the interstitial
        // check waits for the next tick.
        if (canShowAd()) {

            long rewardExecutionTime = timesForReward.getElapsed();

            // With an interval of 60000 and a window of 15000, prepare is triggered once elapsed
            // reaches 45000. The reported flag keeps it to once per cycle.
            if (rewardIntervalMs > 0 && rewardWindowMs > 0
                    && (rewardIntervalMs - rewardExecutionTime) <= rewardWindowMs) {
                /*
                 * 广告将要展示.
                 *
                 * 通知Scene开始准备.
                 */
                if (timesForReward.reported.compareAndSet(false, true)) {

                    AdController.getInstance().getSceneManager().getTimerScene().
                            refreshPrimary();
                }
            }

            // 时间到, 展示.
            if (rewardIntervalMs > 0 && rewardExecutionTime >= rewardIntervalMs) {

                // The timer restarts even when no context could be built or the show failed, so a
                // skipped ad waits a full new interval.
                RequestContext context = buildAdRequest();

                if (null != context) {

                    showAd(context, true);
                }

                timesForReward.reset();

                timesForReward.start();

                return;
            }

            long interstitialExecutionTime = timesForInterstitial.getElapsed();

            if (interstitialIntervalMs > 0 && interstitialWindowMs > 0
                    && (interstitialIntervalMs - interstitialExecutionTime) <= interstitialWindowMs) {
                /*
                 * 广告将要展示.
                 *
                 * 通知Scene开始准备.
                 */

                if (timesForInterstitial.reported.compareAndSet(false, true)) {

                    AdController.getInstance().getSceneManager().getMainScene().release();
                }
            }

            // 时间到, 展示.
            if (interstitialIntervalMs > 0 && interstitialExecutionTime >= interstitialIntervalMs) {

                // Same rule as the reward branch: restart the cycle whether or not anything was
                // shown.
                RequestContext context = buildAdRequest();

                if (null != context) {

                    showAd(context, false);
                }

                timesForInterstitial.reset();

                timesForInterstitial.start();
            }
        }
    }

    private void startTicker() {

        if (canShowAd()) {

            getTicker().start();
        }
    }

    /**
     * Lazy, thread-safe creation gives one TickTask per scene.
     */
    private TickTask getTicker() {

        if (null == ticker) {

            synchronized (this) {

                if (null == ticker) {

                    ticker = new TickTask();
                }
            }
        }

        return ticker;
    }

    /**
     * Returns null unless the current activity is a ComponentActivity at least RESUMED, no
     * full-screen ad is showing, home is not hidden and the timer scene's display is not active.
     */
    @Nullable
    private RequestContext buildAdRequest() {

        RequestContext requestContext = null;

        Activity curActivity = AdController.getInstance().findAvailableActivity();

        if (curActivity instanceof ComponentActivity) {

            ComponentActivity activity = (ComponentActivity) curActivity;

            Lifecycle lifecycle = activity.getLifecycle();

            if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                /*
                 * 位于前台.
                 */
                if (!AdController.getInstance().isShowingAdPage()) {

                    if (!AdController.getInstance().isVisible()) {

                        if (!AdController.getInstance().getSceneManager().getTimerScene().getTimer().isInProgress()) {

                            requestContext = new RequestContext.DefaultRequestContext(activity, lifecycle);
                        }
                    }
                }
            }
        }

        return requestContext;
    }

    /**
     * False for VIP users, when ads are disabled, or when both intervals are off.
     */
    private boolean canShowAd() {

        boolean vipState = UserManager.getInstance().isVip();
        if (vipState) {

            return false;
        }

        boolean disabled = !AdController.getInstance().isAdEnabled();
        if (disabled) {

            return false;
        }

        return (interstitialIntervalMs > 0) || (rewardIntervalMs > 0);
    }

    /**
     * Reward requests go to TimerScene; others go to MainScene with the flag false.
     */
    private boolean dispatchAd(RequestContext context,
                               String scene,
                               AdRequestInfo adRequest,
                               boolean reward) {

        if (reward) {

            return AdController.getInstance().getSceneManager().getTimerScene().showWithAll(context, scene, adRequest);
        } else {

            return AdController.getInstance().getSceneManager().getMainScene().loadSceneAdForced(context, scene, adRequest, false);
        }
    }

    // ==========================================================================

    public void start() {

        // Starts the ticker only when canShowAd is true.
        startTicker();
    }

    /**
     * A kind is on only when its is_open flag is exactly 1 and its seconds value is positive. For
     * example, interstitial_second 90 gives 90000 ms. A null adInfo turns both kinds off.
     */
    public void updateConfig(@Nullable AppInfo.AdInfo adInfo) {

        int interstitialSeconds = -1;

        int rewardSeconds = -1;

        if (null != adInfo) {

            if (null != adInfo.interstitial_is_open &&
                    1 == adInfo.interstitial_is_open) {

                if (null != adInfo.interstitial_second) {

                    interstitialSeconds = adInfo.interstitial_second;
                }
            }

            if (null != adInfo.reward_is_open &&
                    1 == adInfo.reward_is_open) {

                if (null != adInfo.reward_second) {

                    rewardSeconds = adInfo.reward_second;
                }
            }
        }

        interstitialIntervalMs = interstitialSeconds > 0 ? TimeUnit.SECONDS.toMillis(interstitialSeconds) : -1;
        rewardIntervalMs = rewardSeconds > 0 ? TimeUnit.SECONDS.toMillis(rewardSeconds) : -1;

        interstitialWindowMs = TimeUnit.SECONDS.toMillis(15);
        rewardWindowMs = TimeUnit.SECONDS.toMillis(15);

        // The ticker is not stopped here. If both kinds end up off, it stops itself on its next
        // run through canShowAd.
        if (AppConfigManager.getInstance().isNotLeaving()) {

            startTicker();
        }
    }

    public void recordShowTime() {

        lastShownTime = SystemClock.elapsedRealtime();
    }

    public void stop() {

        if (null != ticker) {

            ticker.stop();
        }
    }

    /**
     * Setting the same value again does nothing. A new value restarts the ticker only when the app
     * is in the foreground.
     */
    public void setState(int state) {

        if (this.state != state) {

            this.state = state;

            if (AppConfigManager.getInstance().isNotLeaving()) {

                startTicker();
            }
        }
    }

    /**
     * Both kinds are tracked under "main" and differ only in the request's placement string.
     * Requests are marked as not user-triggered.
     */
    protected boolean showAd(@Nullable RequestContext context, boolean isReward) {

        boolean vipState = UserManager.getInstance().isVip();
        if (vipState) {

            return false;
        }

        AdRequest2 adRequest = AdRequest2.create("", "",
                isReward ? "other_reward" : "other_interstitial");

        adRequest.setEnabled(false);

        boolean isForeground = false;

        if (null != context) {

            Lifecycle lifecycle = context.getRequestLifecycle();

            if (null != lifecycle) {

                isForeground = (lifecycle.getCurrentState()
                        .isAtLeast(Lifecycle.State.RESUMED)) &&
                        AppConfigManager.getInstance().isNotLeaving();
            }
        }

        adRequest.getListener().setSilent(UserManager.getInstance().isVip()).
                setAutoLoad(isForeground).
                markConsumed();

        ReportManager.getInstance().getCacheHolder().onAdSceneBegin("main");

        boolean result = dispatchAd(context, "main", adRequest, isReward);

        if (result) {

            ReportManager.getInstance().getCacheHolder().
                    onAdSceneShowOK(adRequest.getListener().adSource, adRequest.getListener().placement, "main", adRequest.getAdScene());
        } else {

            ReportManager.getInstance().getCacheHolder().
                    onAdSceneFailEnd("main", adRequest.getAdScene(), adRequest.getListener());
        }

        return result;
    }
}
