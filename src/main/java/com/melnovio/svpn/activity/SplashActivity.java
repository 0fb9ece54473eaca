/*
 * Splash screen that decides where a launch goes: on to the main flow through jumpNowFromResume,
 * to a pending deep-link route, or to a first subscription dialog, while the base class's rounds
 * run or are cut short. onCreate records whether this is a cold start (no MainActivity in the
 * stack) and a first open. It passes the intent to DeepLinkRouter and starts install attribution
 * on a cold start, then either defers a launch or enters handleStartupFlow. shouldShowAdRound,
 * proceedAfterLock and the pending hooks pick the next step. Dismissing a dialog either jumps on
 * or restarts the rounds.
 */
package com.melnovio.svpn.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import com.tordevio.core.activity.ActivityStack;
import com.melnovio.common.BaseApp;
import com.melnovio.common.activity.BaseSplashActivity;
import com.melnovio.common.ad.ConsentManager;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.analytics.InstallAttribution;
import com.melnovio.common.api.ApiConfigManager;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.svpn.R;
import com.melnovio.svpn.helper.DeepLinkRouter;
import com.melnovio.svpn.route.PageRouter;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SplashActivity extends BaseSplashActivity
        implements DialogInterface.OnDismissListener {
    private View progressRoot;
    private FrameLayout splashContainer;
    /**
     * True when MainActivity was not in the activity stack when this splash was created; set once
     * in onCreate.
     */
    private
    boolean isStartup;
    /**
     * Read in onCreate before handleStartupFlow increments the open count, so it reflects the
     * count from before this launch.
     */
    private boolean isNewUser;
    /**
     * Random id per splash instance, passed to incrementOpenAppTimes.
     */
    private final String sessionId = UUID.randomUUID().toString();
    /**
     * At most one queued resumePendingLaunch callback. An earlier one is removed from the main
     * handler whenever it is replaced.
     */
    private Runnable pendingRunnable = null;
    /**
     * Set when a launch is deferred. resumePendingLaunch clears it with compareAndSet, so the
     * deferred launch runs once whether onStart or the timer comes first.
     */
    private final AtomicBoolean pendingResume = new AtomicBoolean(false);
    /**
     * Reset to false for each incoming intent. markIntentHandled flips it, so only the first route
     * check per intent passes true.
     */
    private final AtomicBoolean intentHandled = new AtomicBoolean(false);

    /**
     * Only a cold start increments the open count. If the user is not new and attribution is
     * disabled or has no second device id, a due reward posts showSubscriptionOrProceed 200 ms
     * later. Every other branch restarts the rounds at once. A new user on cold start goes through
     * shouldShowAdRound instead.
     */
    private void handleStartupFlow(boolean isStartup, boolean forceTry) {
        if (isStartup || forceTry) {
            if (isStartup) {
                UserManager.getInstance().incrementOpenAppTimes(sessionId);
            }
            if (!(this.isStartup && isNewUser)) {
                if (!InstallAttribution.getInstance().isEnabled() || TextUtils.isEmpty(InstallAttribution.getInstance().getDeviceId2())) {
                    if (UserManager.getInstance().shouldShowReward()) {
                        findViewById(android.R.id.content).postDelayed(this::showSubscriptionOrProceed, 200);
                    } else {
                        restartRounds();
                    }
                } else {
                    restartRounds();
                }
            } else {
                restartRounds();
            }
        } else {
            restartRounds();
        }
    }

    private boolean tryDelayedLaunch(@Nullable Intent intent, boolean isStartup, boolean fromResume) {
        // Because && short-circuits, markIntentHandled is consumed only on a warm launch. On a
        // cold start this method returns false and onCreate falls through to handleStartupFlow.
        if (!isStartup && DeepLinkRouter.INSTANCE.hasPendingRoute(markIntentHandled())) {
            // Called from onCreate, the state is still CREATED, so the launch is deferred. onStart
            // then runs resumePendingLaunch, which wins the compareAndSet and re-enters with
            // fromResume true.
            boolean isStarted = getLifecycle().getCurrentState() == Lifecycle.State.STARTED;
            if (fromResume || isStarted) {
                Runnable r = pendingRunnable;
                pendingRunnable = null;
                // Cancels any queued deferred launch so the jump does not run twice.
                if (r != null) getMainHandler().removeCallbacks(r);
                jumpNowFromResume();
            } else {
                pendingResume.set(true);
                Runnable prev = pendingRunnable;
                pendingRunnable = () -> resumePendingLaunch();
                if (prev != null) getMainHandler().removeCallbacks(prev);
                // Fallback in case onStart does not trigger the launch within 1000 ms.
                getMainHandler().postDelayed(pendingRunnable, 1000);
            }
            return true;
        }
        return false;
    }

    /**
     * Identity tokens passed to trySetPending. The pending hooks compare them by reference to tell
     * a new user's wait (guideLock) from a normal one.
     */
    private final Object normalLock = new Object();
    private final Object guideLock = new Object();

    @Override
    protected boolean shouldSkipAdLoad() {
        return true;
    }

    @Override
    protected void retryPending(Object lock) {
        // The spinner is shown before the checks, even when the lock falls through to the base
        // class.
        progressRoot.setVisibility(View.VISIBLE);
        if (!isDestroyed() && !isFinishing()) {
            if (lock == normalLock || lock == guideLock) {
                // Only guideLock tries the first subscription; normalLock always jumps straight
                // on.
                if (lock != normalLock && showFirstSubscription()) {
                    return;
                }
                jumpNowFromResume();
                return;
            }
        }
        super.retryPending(lock);
    }

    @Override
    protected void handlePending(Object lock) {
        progressRoot.setVisibility(View.VISIBLE);
        if (!isDestroyed() && !isFinishing()) {
            if (lock == normalLock || lock == guideLock) {
                if (lock != normalLock && showFirstSubscription()) {
                    return;
                }
                jumpNowFromResume();
                return;
            }
        }
        super.handlePending(lock);
    }

    private void resumePendingLaunch() {
        // Does nothing unless a deferred launch is waiting.
        if (pendingResume.compareAndSet(true, false)) {
            tryDelayedLaunch(getIntent(), isStartup, true);
        }
    }

    /**
     * Set only by showFirstSubscription. onDismiss reads it to choose between jumping on and
     * restarting the rounds.
     */
    private boolean subscriptionShown = false;

    private void showSubscriptionOrProceed() {
        if (isDestroyed() || isFinishing()) return;
        boolean proceedToSubscription = true;
        // With attribution enabled, a pending route cancels the dialog.
        if (InstallAttribution.getInstance().isEnabled()) {
            if (DeepLinkRouter.INSTANCE.hasPendingRoute(markIntentHandled())) {
                proceedToSubscription = false;
            }
        }
        if (proceedToSubscription && UserManager.getInstance().shouldShowReward()) {
            AnalyticsLogger.getInstance().logEvent("First_sub_show");
            proceedToSubscription = PageRouter.showDialog(this, "frag.tag.subs", "init", 1);
        }
        // Covers both a cancelled dialog and a showDialog that returned false. This path never
        // sets subscriptionShown, so a later onDismiss restarts the rounds.
        if (!proceedToSubscription) {
            restartRounds();
        }
    }

    private void proceedAfterLock(boolean isNewUser) {
        // If trySetPending accepts the lock, the decision waits for retryPending or handlePending.
        if (trySetPending(isNewUser ? guideLock : normalLock)) {
            return;
        }
        if (isNewUser && showFirstSubscription()) {
            return;
        }
        jumpNowFromResume();
    }

    protected boolean markIntentHandled() {
        // Returns true only on the first call after onCreate or onNewIntent resets the flag.
        return intentHandled.compareAndSet(false, true);
    }

    private boolean showFirstSubscription() {
        if (InstallAttribution.getInstance().isEnabled()) {
            // Only an explicit FALSE blocks the dialog; a null value passes this check.
            if (Boolean.FALSE.equals(InstallAttribution.getInstance().getLimitAdTracking())) {
                return false;
            }
            if (!TextUtils.isEmpty(InstallAttribution.getInstance().getDeviceId2())) {
                return false;
            }
        }
        if (!UserManager.getInstance().shouldShowReward()) {
            return false;
        }
        AnalyticsLogger.getInstance().logEvent("First_sub_show");
        clearPending();
        // Set before showDialog, and even if showDialog then returns false.
        subscriptionShown = true;
        return PageRouter.showDialog(this, "frag.tag.subs", "init", 1);
    }

    @Override
    protected void finishIfPaused() {
        // Keeps the splash alive while the subscription dialog is on screen.
        if (PageRouter.isDialogShowing(this, "frag.tag.subs")) return;
        super.finishIfPaused();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    protected FrameLayout getAdContainer() {
        return splashContainer;
    }

    @Override
    protected Dialog createDialog(Object message) {
        return ConsentManager.findConsentDialog(message);
    }

    @Override
    protected void initViews() {
        progressRoot = findViewById(R.id.progressRoot);
        splashContainer = findViewById(R.id.fl_splash);
    }

    @Override
    protected boolean isDarkMode() {
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectFailedActivity.resetCounters();
        // A splash opened while MainActivity is still in the stack counts as a warm launch.
        isStartup = !ActivityStack.getInstance().containsActivity(MainActivity.class);
        isNewUser = UserManager.getInstance().getOpenAppTimes() <= 0;
        if (isStartup) {
            AppConfigManager.getInstance().refreshIfStale(TimeUnit.MINUTES.toMillis(30));
            AnalyticsLogger.getInstance().logEvent("Screen_view_splash_fresh");
        }
        Intent intent = getIntent();
        // Falls back to an explicit intent for this class, so the calls below never receive null.
        if (intent == null) intent = new Intent(this, SplashActivity.class);
        // One reading is shared by the boot bundle and the direct intent, so both carry the same
        // receive time.
        long receivedRealtime = SystemClock.elapsedRealtime();
        super.setStartMainArgs(DeepLinkRouter.wrapBootBundle(intent, receivedRealtime), isStartup);

        BaseApp.saveFcmExtras(intent);
        // Reset before DeepLinkRouter sees the intent, so the next route check counts as the first
        // for this intent.
        intentHandled.set(false);
        DeepLinkRouter.INSTANCE.onCreate(this, DeepLinkRouter.toDirectIntent(intent, receivedRealtime, isStartup));
        if (intent.getData() != null) {
            InstallAttribution.getInstance().handleDeepLink(intent.getData());
        }
        if (isStartup) {
            // The round cap is 6 with attribution enabled. Otherwise it is the attribution timeout
            // but never below 6: a timeout of 10 gives 10, and a timeout of 3 gives 6.
            setMaxRounds(InstallAttribution.getInstance().isEnabled() ? 6
                    : Math.max(6, ApiConfigManager.getInstance().getAttributionTimeout()));
            setRetryDelay(ApiConfigManager.getInstance().getProtocolVersion());
            InstallAttribution.getInstance().start(getApplicationContext());
        }
        // Clears deferred-launch state before tryDelayedLaunch decides.
        pendingRunnable = null;
        pendingResume.set(false);
        boolean delayed = tryDelayedLaunch(intent, isStartup, false);
        if (!delayed) handleStartupFlow(isStartup, false);
    }

    @Override
    protected boolean shouldShowAdRound(int rounds, int maxRounds, boolean isFirst, boolean isLast) {
        // For a new user on cold start with attribution enabled, every call proceeds with
        // guideLock and returns false. Without attribution, with a timeout of 4 and maxRounds of
        // 6, rounds 0 to 3 continue and round 4 proceeds.
        if (isStartup && isNewUser) {
            if (InstallAttribution.getInstance().isEnabled()) {
                boolean hasPendingRoutes = DeepLinkRouter.INSTANCE.hasPendingRoute(markIntentHandled());
                proceedAfterLock(true);
            } else {
                if (rounds >= ApiConfigManager.getInstance().getAttributionTimeout() || rounds >= maxRounds) {
                    proceedAfterLock(true);
                    return false;
                }
                return true;
            }
            return false;
        }
        // Returning users on a cold start without attribution keep going while under both limits.
        // A pending route stops the rounds early, and other cases go to the base class.
        if (isStartup) {
            if (!InstallAttribution.getInstance().isEnabled()) {
                if (rounds < ApiConfigManager.getInstance().getAttributionTimeout() && rounds < maxRounds) {
                    return true;
                }
            } else if (DeepLinkRouter.INSTANCE.hasPendingRoute(markIntentHandled())) {
                proceedAfterLock(false);
                return false;
            }
        } else if (DeepLinkRouter.INSTANCE.hasPendingRoute(markIntentHandled())) {
            proceedAfterLock(false);
            return false;
        }
        return super.shouldShowAdRound(rounds, maxRounds, isFirst, isLast);
    }

    @Override
    protected void onAdAwaitFailed() {
        super.onAdAwaitFailed();
        // The spinner is hidden after the base class has handled the failure.
        progressRoot.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void finishRounds(int rounds, int maxRounds, boolean isLastRound) {
        super.finishRounds(rounds, maxRounds, isLastRound);
        if (!isLastRound) return;
        if (isStartup && isNewUser) {
            return;
        }
        if (isStartup) {
            if (InstallAttribution.getInstance().isEnabled()) {
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (isDestroyed() || isFinishing()) return;
        // After showFirstSubscription the flow jumps on; otherwise the rounds restart.
        if (subscriptionShown) {
            jumpNowFromResume();
        } else {
            restartRounds();
        }
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        long receivedRealtime = SystemClock.elapsedRealtime();
        super.setStartMainArgs(DeepLinkRouter.wrapBootBundle(intent, receivedRealtime), isStartup);
        intentHandled.set(false);
        DeepLinkRouter.INSTANCE.onNewIntent(this, DeepLinkRouter.toDirectIntent(intent, receivedRealtime, isStartup));
    }

    @Override
    protected void onStart() {
        super.onStart();
        DeepLinkRouter.INSTANCE.onStart(this);
        // Runs a launch deferred from onCreate as soon as the activity starts, ahead of the 1000
        // ms timer.
        resumePendingLaunch();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        DeepLinkRouter.INSTANCE.onWindowFocusChanged(this, hasFocus);
    }
}
