/*
 * Drives the splash screen: it preloads a splash ad and runs one-second rounds, each asking
 * whether to keep waiting, then moves on to the main or the privacy screen. onCreate sets state to
 * RUNNING and starts a RoundTask, which onRound reposts until maxRounds is reached or a round ends
 * the loop through finishRounds. The state field (0 init, 1 running, 2 waiting for consent, 3
 * done), changed by the consent callbacks, decides whether a jump is deferred into pendingArgs or
 * taken at once; onDismissed flushes the deferred jump. Delayed work is held in delayedTaskRef and
 * pendingTaskRef and cancelled by disabling each task and removing it from mainHandler.
 */
package com.melnovio.common.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.ad.AdHolders;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.ConsentCallback;
import com.melnovio.common.ad.ConsentResultCallback;
import com.melnovio.common.ad.TextHolder;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.app.AppInitializer;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Provides generic splash/ad orchestration helpers.
 * <p>
 * 多轮次的 Splash 广告流程与 VIP 拦截逻辑，每轮由 RoundTask 驱动并根据
 * <p>
 * {@link #shouldShowAdRound} 的返回值决定是否继续下一轮。
 */
abstract public class BaseSplashActivity extends BaseActivity implements ConsentResultCallback, ConsentCallback {
    /**
     * Weak so that showDialogOrJump can wait while the consent dialog is visible without keeping
     * the dialog alive.
     */
    private volatile WeakReference<Dialog> adDialogRef;
    /**
     * Shared by reference with RoundTask, so setMaxRounds also changes the limit of a loop already
     * running; 6 by default, 4 when the main screen is already open.
     */
    private final AtomicInteger maxRounds = new AtomicInteger(6);
    /**
     * Seconds, counted in rounds, within which a deferred jump is retried later; at 0 the jump is
     * attempted as soon as rounds end.
     */
    private final AtomicInteger retryDelaySec = new AtomicInteger(0);
    /**
     * The current round loop; swapping in a new task cancels the old one.
     */
    private final AtomicReference<RoundTask> delayedTaskRef = new AtomicReference<>(null);
    /**
     * The VerifyTask waiting to retry a deferred jump.
     */
    private final AtomicReference<SplashTask> pendingTaskRef = new AtomicReference<>(null);
    /**
     * Set only when preloadSplashAd succeeds; while it stays false, later loadAd calls try again.
     */
    private final AtomicBoolean adRequested = new AtomicBoolean(false);
    private final AtomicBoolean resumed = new AtomicBoolean(false);

    private volatile int state = 0; // 0=INIT,1=RUNNING,2=WAITING_CONSENT,3=DONE
    /**
     * Round current when the consent form opened, or -1 when there is none.
     */
    private volatile int pendingRound = -1;

    /**
     * Holds pendingToken while a jump is deferred, and is cleared when the jump is taken or
     * dropped.
     */
    private final AtomicReference<Object> pendingArgs = new AtomicReference<>(null);
    /**
     * 标记轮次计时是否已启动
     */
    private boolean forceAdRound = false;

    /**
     * Bundle handed to the main screen through resolveJumpMainBundle; null until setStartMainArgs
     * is called.
     */
    private Bundle startMainArgs;

    /**
     * Reset in onCreate and stored into the main args, so the next screen can read it through
     * getSplashTimeMs.
     */
    private long startTimeMs = SystemClock.elapsedRealtime();
    private static final String SPLASH_TIME_KEY = "keys.internal.splash.time.ms";

    /**
     * Returns -1 when the intent carries no start args or the key is absent.
     */
    public static long getSplashTimeMs(@Nullable Intent intent) {
        BaseBundle args = AppUtils.getStartArgs(intent);
        return args != null ? args.getLong(SPLASH_TIME_KEY, -1L) : -1L;
    }

    @LayoutRes
    protected abstract int getLayoutId();

    /**
     * Layout views when the splash activity is created.
     */
    abstract protected void initViews();

    /**
     * 每轮调用，返回 true 时继续下一轮。
     */
    protected boolean shouldShowAdRound(int nowRound, int maxRound, boolean firstRound, boolean lastRound) {
        // The default defers to tryShowAd; true keeps the rounds going.
        return tryShowAd(nowRound, maxRound, firstRound, lastRound);
    }

    /**
     * 同意流程结束后调用，处理挂起的跳转参数。
     */
    protected void retryPending(Object pendingArgs) {
        resumePending(pendingArgs);
    }

    /**
     * For example, when the main activity is already on the stack the loop runs 4 rounds instead
     * of 6.
     */
    protected void limitRoundsIfMainOpen() {
        if (isMainTaskOpen()) {
            setMaxRounds(4);
        }
    }

    protected void jumpMain(boolean deferFinish) {
        // Clearing first means a later resumePending cannot jump a second time.
        clearPending();

        // A failure while cancelling is swallowed so that navigation still proceeds.
        try {
            cancelTask(delayedTaskRef.getAndSet(null));
            cancelDelayedTask();
        } catch (Throwable t) {
        }
        // With region change enabled the main screen is started, either new or brought to the top;
        // otherwise the privacy screen opens.
        if (AppConfigManager.getInstance().isChangeRegionEnabled()) {
            if (!ActivityStack.getInstance().containsActivity(BaseApp.mainActivityClass)) {
                AppUtils.startActivity(this, false, resolveJumpMainBundle());
            } else {
                AppUtils.startActivityInTop(this, false, resolveJumpMainBundle());
            }
        } else {
            startActivity(new Intent(this, PrivacyActivity.class));
        }
        // With deferFinish the splash closes through finishSplash 500 ms later; otherwise it
        // closes immediately.
        if (!deferFinish) {
            dismissAd();
            finish();
        } else {
            mainHandler.postDelayed(this::finishSplash, 500);
        }
    }

    /**
     * Internal jumps all use the deferred finish.
     */
    private void jumpNow() {
        jumpMain(true);
    }

    /**
     * 展示同意表单时调用，默认空实现。
     */
    protected void onAdAwaitFailed() {
    }

    protected void jumpNowFromResume() {
        jumpMain(false);
    }

    /**
     * Stamps the bundle with startTimeMs only when it is non-null and markStartTime is set;
     * passing null clears the args.
     */
    protected void setStartMainArgs(Bundle bundle, boolean markStartTime) {
        if (bundle != null && markStartTime) {
            bundle.putLong(SPLASH_TIME_KEY, startTimeMs);
        }
        this.startMainArgs = bundle;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Timestamp, args and pending jump are reset so that a recreated activity starts a fresh
        // flow.
        startTimeMs = SystemClock.elapsedRealtime();
        startMainArgs = null;
        clearPending();
        setContentView(getLayoutId());
        initViews();
        limitRoundsIfMainOpen();
        pendingRound = -1;
        // RUNNING is set before the consent callbacks are registered; their onResult and
        // onDismissed later move it to 2 and 3.
        setState(1);

        AdController.getInstance().registerCallbacks(this, this);
        // When a subclass skips the ad load, no rounds run and only the ad preload is attempted.
        if (!shouldSkipAdLoad()) {
            startCountdown();
        } else {
            loadAd();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdController.getInstance().release();
    }

    protected void restartRounds() {
        startRounds();
    }

    /**
     * Synchronized reads pair with setState and trySetPending, so the state check and the pending
     * update stay consistent.
     */
    protected final boolean isWaitingForAd() {
        synchronized (this) {
            return state == 2;
        }
    }

    /**
     * end=true means the last round passed still wanting to wait, so a jump is requested; false
     * means a round stopped early, so the app is initialised and loading stops.
     */
    protected void finishRounds(int round, int maxRounds, boolean end) {
        if (end) {
            jumpToMain();
        } else {
            AppInitializer.getInstance().init();
            stopLoading();
        }
        // Example: with retryDelaySec 5 and a stop at round 2, 3 seconds remain and a VerifyTask
        // is posted; VIP users, or no time left, jump now.
        if (isRunning() && pendingArgs.get() != null) {
            int remainingSec = retryDelaySec.get() - round;
            if (remainingSec > 0 && !UserManager.getInstance().isVip()) {
                VerifyTask task = new VerifyTask(false);
                cancelTask(pendingTaskRef.getAndSet(task));
                mainHandler.postDelayed(task, TimeUnit.SECONDS.toMillis(remainingSec));
            } else {
                cancelDelayedTask();
                showDialogOrJump(false);
            }
        }
    }

    protected void handlePending(Object pendingArgs) {
        resumePending(pendingArgs);
    }

    /**
     * Deferral is accepted only while running or waiting for consent; in INIT or DONE the caller
     * must jump immediately.
     */
    protected boolean trySetPending(Object args) {
        synchronized (this) {
            if (state == 1 || state == 2) {
                pendingArgs.set(args);
                return true;
            } else {
                return false;
            }
        }
    }

    protected void setRetryDelay(int delaySec) {
        retryDelaySec.set(delaySec);
    }

    /**
     * Called from onPause: the splash closes when it loses the foreground, except while consent is
     * awaited.
     */
    protected void finishIfPaused() {
        if (!isFinishing() && !isWaitingForAd()) {
            finish();
        }
    }

    protected final void clearPending() {
        pendingArgs.set(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        finishIfPaused();
    }

    protected void setMaxRounds(int maxRounds) {
        this.maxRounds.set(maxRounds);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rounds restart on resume only after a loop has been started and resumed is set.
        if (resumed.get() && forceAdRound) {
            restartRounds();
        }
    }

    private void onRound(Runnable round, int nowRound, int maxRound, boolean firstRound, boolean lastRound) {
        // On true the task reposts itself every second until nowRound reaches maxRound; with 6
        // rounds the sixth tick calls finishRounds with end=true.
        if (shouldShowAdRound(nowRound, maxRound, firstRound, lastRound)) {
            if (nowRound < maxRound) {
                mainHandler.postDelayed(round, 1000);
            } else {
                finishRounds(nowRound, maxRound, true);
            }
        } else {
            finishRounds(nowRound, maxRound, false);
        }
    }

    /**
     * Identity token for pendingArgs; resumePending jumps only when it receives this exact object.
     */
    private final Object pendingToken = new Object();

    protected final boolean isRunning() {
        synchronized (this) {
            return state == 1 || state == 2;
        }
    }

    /**
     * Subclasses return true to skip the round countdown.
     */
    protected boolean shouldSkipAdLoad() {
        return false;
    }

    private boolean isMainTaskOpen() {
        return ActivityStack.getInstance().containsActivity(BaseApp.mainActivityClass);
    }

    private void startRounds() {
        // Marks the loop as started, so that onResume may restart it.
        forceAdRound = true;
        RoundTask task = new RoundTask(this.maxRounds, 0, false);
        // Cancelling the previous loop keeps a single RoundTask alive.
        cancelTask(delayedTaskRef.getAndSet(task));
        mainHandler.postDelayed(task, 1000);
        // The ad load runs in parallel with the first round's one-second wait.
        if (canShowAd()) {
            loadAd();
        }
    }

    private void startCountdown() {
        startRounds();
    }

    private boolean tryShowAd(int round, int maxRound, boolean firstRound, boolean lastRound) {
        // Outside RUNNING or WAITING: with no ad available it jumps if the splash is on top and
        // stops; a successful show stops the rounds, and a failed show reloads and keeps going.
        if (!isRunning()) {
            if (!canShowAd() || !AdController.getInstance().isAdReady()) {
                if (ActivityStack.getInstance().isCurrentActivity(BaseApp.splashActivityClass)) {
                    jumpToMain();
                }
                return false;
            }
            boolean success = AdController.getInstance().showRoundAd(this, firstRound, lastRound);
            boolean shouldContinue = !success;
            if (!success) {
                loadAd();
            }
            return shouldContinue;
        } else {
            // While RUNNING or WAITING, VIP users stop the rounds and move on, and everyone else
            // keeps waiting.
            if (UserManager.getInstance().isVip()) {
                if (isWaitingForAd()) {
                    jumpToMain();
                } else if (ActivityStack.getInstance().isCurrentActivity(BaseApp.splashActivityClass)) {
                    dropPending();
                } else {
                    jumpToMain();
                }
                return false;
            } else {
                return true;
            }
        }
    }

    private void jumpToMain() {
        // The jump is deferred while running or waiting for consent, and taken at once otherwise.
        if (!trySetPending(pendingToken)) {
            jumpNow();
        }
    }

    private void finishSplash() {
        dismissAd();
        finish();
    }

    private void dismissAd() {
        // A displayed ad page is left open; otherwise the ad is dismissed.
        if (!AdController.getInstance().isShowingAdPage()) {
            AdController.getInstance().dismiss();
        }
    }

    private void dropPending() {
        pendingArgs.getAndSet(null);
        jumpNow();
    }

    private void resumePending(Object args) {
        // Nothing happens once the activity is going away.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        // Any other argument, null included, is ignored.
        if (args == pendingToken) {
            jumpNow();
        }
    }

    @Override
    public void onDismissed() {
        // DONE is set first, so that later jumpToMain calls jump at once instead of deferring.
        setState(3);
        cancelDelayedTask();
        adDialogRef = null;
        retryPending(pendingArgs.getAndSet(null));
    }

    @Override
    public void onResult(boolean required) {
        setState(2);
        // If the consent form opened, the current round is remembered, the VerifyTask is cancelled
        // and the hook runs; otherwise consent is treated as finished.
        if (required && AdController.getInstance().requestConsent(this, this)) {
            RoundTask task = delayedTaskRef.get();
            // -1 when no round task is active.
            int cur = (task != null && task.isEnabled()) ? task.nowRound : -1;
            pendingRound = cur;
            cancelDelayedTask();
            onAdAwaitFailed();
        } else {
            onDismissed();
        }
    }

    @Override
    public void onFormReady(@Nullable Object form) {
        if (form == null) {
            return;
        }
        // createDialog returns null by default, in which case no reference is kept and
        // showDialogOrJump does not wait on a dialog.
        Dialog dialog = createDialog(form);
        if (dialog != null) {
            adDialogRef = new WeakReference<>(dialog);
        }
    }

    protected Dialog createDialog(Object form) {
        return null;
    }


    /**
     * 处理广告关闭事件
     *
     * @param event 请求事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdFinish(AdHolders.RequestHolder event) {
        // The activity closes only when the controller claims the event.
        if (AdController.getInstance().handleAdFinish(event)) {
            LogUtils.i("onAdFinish");
            finish();
        }
    }

    private void setState(int state) {
        synchronized (this) {
            this.state = state;
        }
    }

    /**
     * The flag is checked when the task runs, so a callback already queued does nothing once
     * disabled.
     */
    private abstract static class EnabledTask implements SplashTask {
        private volatile boolean enabled = true;

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Reads the maximum from the shared AtomicInteger on every run.
     */
    private class RoundTask extends EnabledTask {
        private final AtomicInteger maxRoundRef;
        private final int initRound;
        private int nowRound;
        private final AtomicBoolean firstFlag = new AtomicBoolean(true);
        private final AtomicBoolean lastFlag = new AtomicBoolean(false);

        private final boolean forceAd;

        public RoundTask(AtomicInteger maxRound, int initRound, boolean forceAd) {
            this.maxRoundRef = maxRound;
            this.initRound = initRound;
            this.nowRound = initRound;
            this.forceAd = forceAd;
        }

        @Override
        public void run() {
            if (!isEnabled()) {
                return;
            }
            // True only on the run that starts from initRound; the CAS reports it once.
            boolean isFirst = nowRound == initRound && firstFlag.compareAndSet(true, false);
            // The increment comes before the comparison: with a maximum of 6, the run moving
            // nowRound from 5 to 6 is reported as last, and only once.
            boolean isLast = ++nowRound >= maxRoundRef.get() && lastFlag.compareAndSet(false, true);

            // Checked again so that a task disabled from another thread during the counting does
            // not start a round.
            if (!isEnabled()) {
                return;
            }
            onRound(this, nowRound, maxRoundRef.get(), isFirst, isLast);
        }
    }

    /**
     * verify=false is the first retry; true means the 5-second wait for consent has already
     * passed.
     */
    private class VerifyTask extends EnabledTask {
        private final boolean verify;

        private VerifyTask(boolean verify) {
            this.verify = verify;
        }

        @Override
        public void run() {
            // Skipped when the splash is not the top activity, is going away, or the task was
            // cancelled.
            if (!ActivityStack.getInstance().isCurrentActivity(BaseApp.splashActivityClass)
                    || isDestroyed()
                    || isFinishing()
                    || !super.isEnabled()) {
                return;
            }
            showDialogOrJump(verify);
        }
    }

    private void showDialogOrJump(boolean verify) {
        // While consent is pending, the first attempt is postponed 5 s with verify=true; the
        // second attempt no longer waits on the state.
        if (isWaitingForAd() && !verify) {
            VerifyTask task = new VerifyTask(true);
            cancelTask(pendingTaskRef.getAndSet(task));
            mainHandler.postDelayed(task, TimeUnit.SECONDS.toMillis(5));
            return;
        }
        // A visible consent dialog holds the jump; onDismissed flushes it later.
        WeakReference<Dialog> ref = adDialogRef;
        if (ref != null) {
            Dialog dialog = ref.get();
            if (dialog != null && dialog.isShowing()) {
                return;
            }
        }
        // Taking and clearing in one step lets the deferred jump fire once.
        handlePending(pendingArgs.getAndSet(null));
    }


    private void cancelDelayedTask() {
        cancelTask(pendingTaskRef.getAndSet(null));
    }

    /**
     * The task is disabled before removal, so a run already dequeued still exits early.
     */
    private void cancelTask(SplashTask task) {
        if (task != null) {
            task.setEnabled(false);
            mainHandler.removeCallbacks(task);
        }
    }

    private void loadAd() {
        if (!canShowAd()) {
            return;
        }
        if (!adRequested.get()) {
            if (AdController.getInstance().preloadSplashAd(this, getAdContainer())) {
                adRequested.set(true);
            }
        }
    }

    protected FrameLayout getAdContainer() {
        return null;
    }

    @Override
    protected boolean canShowAd() {
        // Every condition must hold: not VIP, no ad page showing, not blocked or suspended, a
        // pending ad or main not yet launched, and ad configured; the launch clause reduces to
        // is_launch_show_ad or legacy always-on.
        return !UserManager.getInstance().isVip()
                && !AdController.getInstance().isShowingAdPage()
                && !AdController.getInstance().isAdBlocked()
                && !AdController.getInstance().isSuspended()
                && (AdController.getInstance().hasPendingAd() || !BaseApp.isLaunchedMain())
                && (AppConfigManager.getInstance().getAppInfo().is_launch_show_ad || (!AppConfigManager.getInstance().getAppInfo().is_launch_show_ad && AppConfigManager.getInstance().isLegacyAlwaysOn()))
                && AdController.getInstance().isAdConfigured();
    }

    interface SplashTask extends Runnable {
        boolean isEnabled();

        void setEnabled(boolean enabled);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Home and Back are consumed, so these keys cannot leave the splash.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TextHolder event) {
        // A "splash" text event retries the preload, and adRequested limits it to one successful
        // request.
        if ("splash".equals(event.text)) {
            loadAd();
        }
    }

    @Override
    public Bundle resolveJumpMainBundle() {
        return startMainArgs;
    }
}
