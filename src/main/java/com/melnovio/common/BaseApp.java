/*
 * Serves as the abstract Application base. onCreate stores the singleton, sets up API constants,
 * storage and crash reporting, lets the subclass build the reward-ad module and its own modules,
 * and only in the main process runs SDK setup, receivers and EventBus registration. Subclasses
 * supply flavor, channel, URLs, purchase intents and the icon through abstract methods, and may
 * override the empty hooks. Lifecycle callbacks count started activities to detect foreground and
 * background switches. Those switches drive ad, line-test, connection and DNS behaviour, and can
 * send the user to the splash activity to show a pending ad.
 */
package com.melnovio.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import com.tordevio.core.FobApp;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogHelper;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ActivityUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.storage.StorageManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.analytics.AllAppLinks;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.analytics.InstallAttribution;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.ApiConstants;
import com.melnovio.common.api.BestUrlManager;
import com.melnovio.common.api.DnsManager;
import com.melnovio.common.api.HttpClientManager;
import com.melnovio.common.api.host.HostPlaceholder;
import com.melnovio.common.api.host.HttpsDnsResolver;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.app.ReservedTypes;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.component.BaseFcmService;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.vpn.KeyValueStoreProvider;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.overwrite.RxSchedulers;
import com.melnovio.common.pay.PurchasePlan;
import com.melnovio.common.pay.SubsPayManager;
import com.melnovio.common.pay.entity.GoodsInfo;
import com.melnovio.common.user.UserInfoEvent;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.AppExitInfoUtils;
import com.melnovio.common.utils.AppListCache;
import com.melnovio.common.utils.RxErrorUtils;
import com.melnovio.common.utils.ServerDateUtils;
import com.melnovio.common.view.BlackBgImageView;
import com.squareup.picasso.Picasso;

import app.executor.TaskPoster;
import reward.RewardAdController;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseApp extends FobApp {
    public static String BOOT_EXTRA_KEY = "boot.internal";
    /**
     * Compared by class identity in the lifecycle callbacks, so it must be assigned before those
     * activities start; splashActivityClass is also the launch target in startSplashActivity.
     */
    public static Class<?> mainActivityClass;
    public static Class<?> splashActivityClass;
    public static volatile boolean startupEnabled = true;

    static {
        LogHelper.setLogEnable(false);
        RxSchedulers.setupRxJava();
    }

    @SuppressLint("StaticFieldLeak")
    private static BaseApp instance;
    /**
     * Holds the extras bundle from the latest intent passed to saveFcmExtras; each call replaces
     * the previous bundle.
     */
    public static final AtomicReference<Bundle> pendingNotificationExtras = new AtomicReference<>(null);
    private static RewardAdController appModule;

    /**
     * Counts activities between onActivityStarted and onActivityStopped: going from 0 to 1 means
     * the app came to the foreground, and going from 1 to 0 means it went to the background.
     */
    private int startedActivityCount = 0;
    private boolean hasLaunchedMain = false;
    /**
     * The elapsedRealtime at which the app last went to the background; it is 0 while in the
     * foreground and before the first background switch.
     */
    private volatile long leaveTime = 0;
    /**
     * Set in onCreate and again on every foreground or background switch, so getStartTime reports
     * the latest such moment, not the process start.
     */
    private static volatile long startElapsedTime = 0;
    /**
     * Activities that currently carry the black overlay from addBgView; removeBgView acts only on
     * activities listed here.
     */
    private final List<Activity> bgActivities = new LinkedList<>();

    private final AppListCache appListCache = new AppListCache();

    public void markMainLaunched() {
        hasLaunchedMain = true;
    }

    // -----------------------------------------------------------------------
    // Abstract — must implement in subclass
    // -----------------------------------------------------------------------
    protected abstract String getFlavor();
    protected abstract String getChannelId();
    protected abstract String getApiBaseUrl();
    protected abstract void initModules(Application app, boolean isMainProcess);
    protected abstract void initEarlyModules();
    protected abstract String resolveChannelName(Context ctx);
    protected abstract InputStream openChannelStreamFromContext(Context ctx) throws IOException;
    protected abstract String readChannelNameFromContext(Context ctx) throws IOException;
    public abstract Intent buildIntent(Context fromContext, int pageKey, int vipDaysKey, String googlePrice, String localPrice, String googlePriceId, String payType);
    public abstract void startPurchase(Context context, GoodsInfo goodsInfo, Bundle extras);
    @androidx.annotation.DrawableRes
    public abstract int getAppIconRes();
    public abstract Intent buildPurchaseIntent(Context context, GoodsInfo goodsInfo, int from, int pageKey,
                                               int vipDaysKey, PurchasePlan planType, Bundle extras);
    protected abstract String getPlatformName();
    protected abstract String getProductId();

    // -----------------------------------------------------------------------
    // Hooks — extension points
    // -----------------------------------------------------------------------
    protected void onAppReady() {}
    protected void onAppCreated(Application app) {}
    protected void onSessionExpired() {}

    /** Override to supply the RewardAdController; the default returns null. */
    protected RewardAdController createAppModule() { return null; }

    // -----------------------------------------------------------------------
    // Singleton access
    // -----------------------------------------------------------------------
    public static BaseApp getInstance() { return instance; }
    /**
     * These static helpers read instance, so they work only after onCreate has assigned it; before
     * that they return null or throw NullPointerException.
     */
    public static Context getAppContext2() { return instance; }
    public static boolean isLaunchedMain() { return getInstance().hasLaunchedMain; }

    public static long getStartTime() { return startElapsedTime; }
    public static AppListCache getAppListCache() { return instance.appListCache; }
    public static String getChannelName() { return instance.resolveChannelName(instance); }
    public static InputStream openChannelStream() throws IOException {
        return instance.openChannelStreamFromContext(instance);
    }

    public static String readChannelName() throws IOException {
        return instance.readChannelNameFromContext(instance);
    }
    /**
     * Refreshes host data, then starts the asynchronous device-name lookup; initSdks posts it
     * through TaskPoster instead of running it inline.
     */
    private static void initDeviceInfo() {
        BestUrlManager.refreshHostManager();
        DeviceInfo.getInstance().init(getAppContext2());
    }

    public static void saveFcmExtras(Intent intent) {
        pendingNotificationExtras.set(BaseFcmService.getFcmBundle(intent));
    }


    @NonNull
    public static RewardAdController getAppModule() {
        return appModule;
    }

    public LiveData<Long> getAvailableTime() {
        return appModule.getAvailableTimeData();
    }

    // -----------------------------------------------------------------------
    // Process helpers
    // -----------------------------------------------------------------------
    private String getCurrentProcessName() {
        return AppUtils.getProcessName(android.os.Process.myPid());
    }

    /**
     * The main process name equals the package name; other processes carry a suffix, such as the
     * ":background" that initCrashReporting checks for.
     */
    private boolean isMainProcess(String process) {
        return process.equals(instance.getPackageName());
    }

    /**
     * Does work only for non-main processes. It makes sure a FirebaseApp exists there, using
     * options read from resources or initializeApp(this) when none are found, and turns on
     * Crashlytics collection for the ":background" process. A failed initialization is reported
     * and ends the method before Crashlytics is touched.
     */
    private void initCrashReporting(String process, boolean mainProcess) {
        if (mainProcess) return;
        // getInstance throws when no default app exists in this process, and that is what triggers
        // the initialization in the catch block.
        try { FirebaseApp.getInstance(); }
        catch (Throwable e) {
            try {
                FirebaseOptions opts = FirebaseOptions.fromResource(instance);
                if (opts == null) FirebaseApp.initializeApp(this);
                else FirebaseApp.initializeApp(this, opts);
            } catch (Throwable t2) { RxErrorUtils.reportError(t2); return; }
        }
        if (process != null && process.endsWith(":background")) {
            try { FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true); }
            catch (Throwable e) { RxErrorUtils.reportError(e); }
        }
    }
    /**
     * Receives true when the last started activity stops and false when the first one starts.
     * Going to the background records leaveTime and stops ads, line tests and connection info.
     * Coming back resyncs server time and measures how long the app was away.
     */
    private void onForegroundChanged(boolean background) {
        startElapsedTime = SystemClock.elapsedRealtime();
        long now = SystemClock.elapsedRealtime();
        AppConfigManager.getInstance().setLeaveApp(background);
        if (background) {
            leaveTime = now;
            EventBus.getDefault().post(new ReservedTypes.ReservedTypeD());
            AdController.getInstance().onLeaveApp();
            LineManager.getInstance().stopTests();
            ConnectManager.getInstance().resetConnectionInfo();
        } else {
            // leaveTime is read and cleared before use, so a later foreground switch cannot
            // measure its time away from this stale timestamp.
            long lastLeave = leaveTime;
            leaveTime = 0;
            ServerDateUtils.syncTime();
            EventBus.getDefault().post(new ReservedTypes.ReservedTypeB());
            boolean longBg = false;
            // lastLeave is 0 on the first foreground after launch, so no time away is measured
            // then. Example: 15 minutes away calls onSessionExpired only, while 45 minutes away
            // also sets longBg.
            if (lastLeave > 0) {
                long awayMs = now - lastLeave;
                if (awayMs > TimeUnit.MINUTES.toMillis(10)) onSessionExpired();
                if (awayMs > TimeUnit.MINUTES.toMillis(30)) longBg = true;
            }
            // The resolver is touched only once the main activity has been created or after a long
            // absence, and auto-retry is set to true only for the long absence; otherwise it is
            // set to false.
            if (hasLaunchedMain || longBg) HttpsDnsResolver.INSTANCE.setAutoRetry(longBg);
        }
    }

    // -----------------------------------------------------------------------
    // Activity lifecycle
    // -----------------------------------------------------------------------
    protected void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                // The identity comparison means a subclass of mainActivityClass does not count as
                // the main activity.
                if (!hasLaunchedMain && mainActivityClass == activity.getClass()) {
                    markMainLaunched();
                }
                ActivityUtils.recordCreated(activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                // Checked before the increment, so this runs only for the first activity started
                // after none were visible; the splash check runs before the foreground handling.
                if (startedActivityCount == 0) {
                    showSplashAdIfNeeded(activity);
                    onForegroundChanged(false);
                }
                startedActivityCount++;
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {}

            @Override
            public void onActivityPaused(@NonNull Activity activity) {}

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                // Clears any overlay that addBgView put on this activity before the count is
                // lowered.
                removeBgView(activity);
                startedActivityCount--;
                if (startedActivityCount == 0) {
                    onForegroundChanged(true);
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {}

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {}
        });
    }

    /**
     * Sends the user to the splash activity only when the main activity is in the stack, splash
     * ads are enabled, the starting activity is not the splash itself and an ad is pending. With
     * no pending ad it only logs the controller status, and only while the controller has not
     * timed out.
     */
    private void showSplashAdIfNeeded(@NonNull Activity activity) {
        if (!ActivityStack.getInstance().containsActivity(mainActivityClass)) return;
        if (!AdController.getInstance().isSplashEnabled()) return;
        // Keeps the splash activity from relaunching itself when it is the one starting.
        if (activity.getClass() == splashActivityClass) return;
        if (!AdController.getInstance().hasPendingAd()) {
            if (!AdController.getInstance().isTimeout()) {
                LogUtils.i("in 10s , show splash ad is  => " + AdController.getInstance().getStatus());
            }
            return;
        }
        // The overlay goes on the current activity first, covering its content while the splash
        // activity opens on top.
        addBgView(activity);
        LogUtils.i("start splash to show ad");
        startSplashActivity(activity);
    }

    private void startSplashActivity(Activity activity) {
        Intent intent = new Intent(activity, splashActivityClass);
        // Tags this launch with BOOT_EXTRA_KEY = true so the splash activity can tell it apart
        // from other launches.
        intent.putExtra(BOOT_EXTRA_KEY, true);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.scale_in, R.anim.alpha_out);
    }

    private void addBgView(@NonNull Activity activity) {
        // Only BaseActivity instances get an overlay, so only they are ever recorded in
        // bgActivities.
        if (!(activity instanceof BaseActivity)) return;
        LogUtils.i("add bg view");
        View bgView = new BlackBgImageView(activity);
        bgView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bgView.setBackgroundResource(R.drawable.alpha_black_bg);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Added as the last child of the decor view at full size, so it is drawn above the
        // existing content.
        decor.addView(bgView);
        bgActivities.add(activity);
    }

    private void removeBgView(@NonNull Activity activity) {
        if (bgActivities == null || !bgActivities.contains(activity)) return;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int count = decor.getChildCount();
        LogUtils.i("remove bg view size = " + count);
        // With at most one child, only the decor's own content is present, so no overlay is
        // searched for and the activity stays in bgActivities.
        if (count <= 1) return;
        for (int i = 0; i < count; i++) {
            View child = decor.getChildAt(i);
            if (child instanceof BlackBgImageView) {
                LogUtils.i("remove bg!!! ");
                decor.removeView(child);
                bgActivities.remove(activity);
            }
        }
    }

    // -----------------------------------------------------------------------
    // SDK initialization
    // -----------------------------------------------------------------------
    protected void initSdks() {
        BestUrlManager.init(this);
        registerLifecycleCallbacks();
        HttpClientManager.getInstance(this);
        onAppReady();
        HttpsDnsResolver.INSTANCE.startTests();
        com.melnovio.common.api.ApiConfigManager.getInstance().init(this);
        DnsManager.getInstance().refreshDns();

        io.reactivex.disposables.CompositeDisposable cd = new io.reactivex.disposables.CompositeDisposable();
        AppConfigManager.getInstance().subscribeRefresh(cd);

        TaskPoster.postRunnable(BaseApp::initDeviceInfo);
        try { FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true); }
        catch (Throwable e) { LogUtils.w("setCrashlyticsCollectionEnabled Exception => " + e); }
        // If Picasso.get throws IllegalStateException, a singleton built from this Application is
        // installed, so the call after the catch finds an instance either way.
        try { Picasso.get(); }
        catch (IllegalStateException var2) {
            Picasso.setSingletonInstance(new Picasso.Builder(this)
                    .build());
        }
        Picasso.get().setIndicatorsEnabled(false);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Stores the unwrapped base context, then attaches a context whose configuration carries
        // LocaleManager's chosen locale, so resources read through this Application use that
        // locale.
        FobApp.application = base;
        super.attachBaseContext(LocaleManager.wrapContext(base));
    }

    @Override
    public void onCreate() {
        // Assigned first because isMainProcess, initCrashReporting and the static getters read
        // instance during the rest of onCreate.
        instance = this;
        startElapsedTime = SystemClock.elapsedRealtime();
        AppExitInfoUtils.loadExitInfo(this);
        super.onCreate();

        // The base URL comes from the subclass, and the language passed here is fixed to "en".
        ApiConstants.init(getApiBaseUrl(), "en");
        StorageManager.init(this);

        // Everything up to initModules runs in every process; the block further down runs only in
        // the main process.
        String processName = getCurrentProcessName();
        boolean isMainProcess = isMainProcess(processName);
        initCrashReporting(processName, isMainProcess);
        initEarlyModules();

        // createAppModule must return non-null here, because init is called on the result at once
        // and getAppModule and getAvailableTime hand it out afterwards.
        appModule = createAppModule();
        appModule.init(this, processName, isMainProcess);

        initModules(this, isMainProcess);

        // From Android P, processes may not share a WebView data directory, so each non-main
        // process gets a suffix named after itself; failures are reported rather than thrown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String webViewDir = Application.getProcessName();
            if (!getPackageName().equals(webViewDir)) {
                try { WebView.setDataDirectorySuffix(webViewDir); }
                catch (Throwable e) { RxErrorUtils.reportError(e); }
            }
        }

        if (isMainProcess) {
            ApiClient.initProject(getProductId(), getChannelId(), getFlavor());
            AllAppLinks.loadFirstLink(this);
            AnalyticsLogger.getInstance().setCrashUuid(this);

            IntentFilter filter = new IntentFilter();
            filter.addAction("tik.internal.actions.process.error");
            // On API 33 and later a runtime receiver must declare whether it is exported; this one
            // is not, so only broadcasts from this app reach it.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(processErrorReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(processErrorReceiver, filter);
            RxSchedulers.initRxJava();
            initSdks();
            appListCache.register(this);

            try {
                // The isRegistered check avoids a second registration, which EventBus rejects with
                // an exception.
                if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
            } catch (Throwable e) { RxErrorUtils.reportError(e); }

            BaseFcmService.updateTopicSubscription();
            onAppCreated(this);

            InstallAttribution.initialize(this, getPlatformName());
        }
    }

    /**
     * Records error reports sent by other processes. The intent names an error id and two keys in
     * the shared store, and the report is accepted only when the value stored under the first key
     * equals that id. The content under the second key is then read, both keys are deleted so the
     * report is not recorded again, and non-empty content is logged as an exception.
     */
    private final BroadcastReceiver processErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            if (!"tik.internal.actions.process.error".equals(intent.getAction())) return;
            String errorType = intent.getStringExtra("extra.err.id");
            String keyA = intent.getStringExtra("extra.err.id.key");
            String keyB = intent.getStringExtra("extra.err.content.key");
            if (TextUtils.isEmpty(errorType) || TextUtils.isEmpty(keyA) || TextUtils.isEmpty(keyB)) return;
            if (!TextUtils.equals(errorType, KeyValueStoreProvider.getInstance().getString(keyA, ""))) return;
            String errorContent = KeyValueStoreProvider.getInstance().getString(keyB, "");
            KeyValueStoreProvider.getInstance().remove(keyA);
            KeyValueStoreProvider.getInstance().remove(keyB);
            if (!TextUtils.isEmpty(errorContent)) {
                AnalyticsLogger.getInstance().recordException2(new Throwable(errorContent));
            }
        }
    };

    /**
     * Recomputes FCM topic subscriptions on the main thread whenever a UserInfoEvent is posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UserInfoEvent event) {
        BaseFcmService.updateTopicSubscription();
    }

    /**
     * On a HostPlaceholder event, refreshes user data and app config and resets the ad controller,
     * all on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(HostPlaceholder event) {
        UserManager.getInstance().refreshUserIfNeeded();
        AppConfigManager.getInstance().refreshConfig();
        AdController.getInstance().reset();
    }
}
