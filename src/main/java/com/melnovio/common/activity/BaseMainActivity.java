/*
 * Abstract main screen of a VPN client that runs the connect flow, reacts to connection events and
 * shows result ads. A connect request enters through connectFromUser or connectWithoutApi and goes
 * to connect(), which checks state and region, records the request and starts a report. It then
 * reaches connectInternal and connectToRegion, either directly or after a server-availability
 * check or a region fetch. Each asynchronous step carries a CancellationSignal and gives up once a
 * newer signal replaces it. EventBus handlers such as onConnected, onDisConnected and onError set
 * the connected, pendingConnect and connectFailed flags that tryShowPendingResult reads to pick an
 * ad scene. Reconnects work by recording a reason with setReconnect, stopping the cores, and
 * calling connectByType again once the disconnect event arrives.
 */
package com.melnovio.common.activity;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.core.util.Pair;
import androidx.lifecycle.Lifecycle;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ExceptionHelper;
import butterknife.ButterKnife;
import d6.ConnectData;
import events.ModeEvents.ModeChangeEvent;
import events.ModeEvents.ReconnectEvent;
import events.ModeEvents.SwitchEvent;
import listeners.RegionSelectListener;

import com.tordevio.core.log.LogHelper;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.ResourceIds.StringRes;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.AdHolders;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.analytics.InstallAttribution;
import com.melnovio.common.api.ApiConfigManager;
import com.melnovio.common.api.HttpClientManager;
import com.melnovio.common.api.error.TikCommonException;
import com.melnovio.common.api.error.TikServerException;
import com.melnovio.common.api.host.HttpsDnsResolver;
import com.melnovio.common.api.host.TestReason;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.app.AppInitializer;
import com.melnovio.common.app.ReservedTypes.ReservedTypeB;
import com.melnovio.common.app.ReservedTypes.ReservedTypeC;
import com.melnovio.common.app.ReservedTypes.ReservedTypeD;
import com.melnovio.common.app.ShareStateManager;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.ConnectNotifier;
import com.melnovio.common.connect.ConnectStatusService;
import com.melnovio.common.connect.vpn.ConnectAttempt;
import com.melnovio.common.connect.vpn.VpnManager;
import com.melnovio.common.connect.vpn.VpnMessages.BoostStatus;
import com.melnovio.common.connect.vpn.VpnMessages.ConnectResult;
import com.melnovio.common.connect.vpn.VpnMessages.EmptyEvent;
import com.melnovio.common.connect.vpn.VpnMessages.MessageEvent;
import com.melnovio.common.connect.vpn.VpnMessages.ProgressState;
import com.melnovio.common.connect.vpn.VpnMessages.ServiceTarget;
import com.melnovio.common.connect.vpn.VpnMessages.StatusFlags;
import com.melnovio.common.connect.vpn.VpnMessages.VpnStatusEvent;
import com.melnovio.common.connect.vpn.VpnPreparer;
import com.melnovio.common.connect.vpn.VpnState;
import com.melnovio.common.dialog.CommonAlertDialog;
import com.melnovio.common.dialog.DialogUtils;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.overwrite.RxSchedulers;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.ProfileRefreshEvent;
import com.melnovio.common.user.UserEvents.LoginSuccessEvent;
import com.melnovio.common.user.UserEvents.LogoutEvent;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.PermissionUtils;
import com.melnovio.common.utils.RxErrorUtils;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseMainActivity extends BaseActivity implements RegionSelectListener {

    /**
     * UI states stored in uiState through setUiState; only STATE_CONNECTING is tested, by
     * isConnecting, which blocks new connects, region changes and mode switches.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_CONNECTING = 2;

    /**
     * Set to true in onConnected and to false in onDisConnected; switchMode does nothing while
     * this is false.
     */
    protected boolean connected = false;
    /**
     * Set by connect paths and by setReconnect, read by onConnected to decide on success logging
     * and by tryShowPendingResult to decide on an ad; in this class only skipUpgradeAndShowAd
     * clears it.
     */
    protected boolean pendingConnect = false;
    /**
     * reconnectPending and reconnectType are set together by setReconnect and reset together by
     * resetReconnectState; -1 means no reason was recorded.
     */
    private boolean reconnectPending = false;
    private int reconnectType = -1;
    /**
     * Copy of reconnectPending taken at the last disconnect, so the next onConnected still logs
     * success after a reconnect-driven stop.
     */
    private boolean lastConnected = false;
    private int lastDisconnectType = -1;
    protected int uiState = STATE_IDLE;
    /**
     * Extras handed to connectByType when a pending reconnect completes in onDisConnected; cleared
     * on each disconnect and on each allowed connect.
     */
    private Bundle savedState;
    /**
     * Set in onPause; onResume forwards the resume to AdController only once this flag is set.
     */
    private boolean paused = false;
    /**
     * Set by onError; cleared by showAdAndReset and skipUpgradeAndShowAd after the failure has
     * been reported.
     */
    private boolean connectFailed = false;
    /**
     * When set, the back press goes to the OnBackPressedDispatcher instead of sending the task to
     * the background.
     */
    private boolean backPressHandled = false;
    private CommonAlertDialog waitDialog;
    /**
     * lastRequest is updated at each connect step; currentRequest receives a copy of it only when
     * tryShowPendingResult handles a failure.
     */
    private ConnectAttempt lastRequest;
    private ConnectAttempt currentRequest;
    /**
     * Failure details captured by onError and consumed exactly once by tryShowPendingResult, which
     * resets them to null and 0.
     */
    private ConnectData failData = null;
    private volatile int failRepeatCount = 0;
    /**
     * Token of the active connect attempt; swapCancelSignal replaces it under the lock on this and
     * cancels the previous token.
     */
    private CancellationSignal cancelSignal = null;
    /**
     * Seconds to wait for a reward ad; initAdsAndStats replaces this default with the configured
     * value, or 6 when the configured value is 0.
     */
    protected int adLoadTimeout = 8;
    private ConnectNotifier vpnService;
    /**
     * Parallel lists capped at 20 entries by rememberRequest: requestIds holds each request id and
     * serverIds holds the reason of that request.
     */
    private final List<Integer> serverIds = new ArrayList<>(20);
    private final List<Integer> requestIds = new ArrayList<>(20);

    private boolean serviceBound = false;
    /**
     * Binds the status service: the binder is wrapped through the AIDL Stub.asInterface and handed
     * to ConnectManager, then cleared again when the service disconnects; serviceBound gates the
     * bind in onStart and the unbind in onDestroy.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceBound = true;
            vpnService = ConnectNotifier.Stub.asInterface(service);
            if (vpnService != null) {
                ConnectManager.getInstance().bindNotifyBinder(vpnService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            vpnService = null;
            ConnectManager.getInstance().bindNotifyBinder(null);
        }
    };

    protected abstract void onModeEvent(ReconnectEvent event);

    @LayoutRes
    protected abstract int getLayoutResId();

    protected abstract void initViews();

    protected abstract void refreshRegionUi();

    protected abstract void onNeedNewRequest();

    /**
     * Implemented by subclasses; the reconnect dialog in onVpnProcess calls it with the progress
     * value and 4.
     */
    protected abstract void reconnectWithType(int reason, int delay);

    protected abstract void onConnectFailedRetry(@Nullable RegionList.Region retryRegion, boolean isPaidUserReconnect);

    /**
     * Implemented by subclasses; called with delayed=false from onDisConnected and
     * switchRegionAndConnect, and with delayed=true from switchMode.
     */
    protected abstract void connectByType(int reason, @Nullable Bundle extras, boolean delayed);

    /**
     * A reconnect event of type 1 becomes a mode switch with reason 4; every other type goes to
     * the subclass hook.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ReconnectEvent event) {
        if (event.type == 1) {
            switchMode(4);
        } else {
            onModeEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BoostStatus event) {
        onVpnStatusChangedHook();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ReservedTypeC event) {
        onVpnStatusChangedHook();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SwitchEvent event) {
        switchMode(3);
    }

    /**
     * When the home banner fails to load, its container is emptied; the container comes from
     * getHomeBannerView, which subclasses override.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdLoadFail(AdHolders.ExtraHolder eventArgs) {
        if ("home_banner".equalsIgnoreCase(eventArgs.scene)) {
            LogUtils.e("HomeBanner remove");
            getHomeBannerView().removeAllViews();
            onBannerLoadFailed();
        }
    }

    /**
     * The subclass is told only when the banner is for the home scene and AdController still has
     * the home banner enabled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdLoadSuccess(AdHolders.SceneHolder eventArgs) {
        if ("home_banner".equalsIgnoreCase(eventArgs.scene) && AdController.getInstance().isHomeBannerEnabled()) {
            onBannerLoaded();
        }
    }

    /**
     * Back is handled by the dispatcher only when the flag is set and an enabled callback exists;
     * otherwise the task moves to the background, so the activity and its connection state stay
     * alive.
     */
    @Override
    public void onBackPressed() {
        if (backPressHandled && getOnBackPressedDispatcher().hasEnabledCallbacks()) {
            getOnBackPressedDispatcher().onBackPressed();
            return;
        }
        LogUtils.i("moveTaskToBack");
        moveTaskToBack(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackToApp(ReservedTypeB reservedTypeB) {
        UserManager.getInstance().refreshUserInfoAsync();
    }

    /**
     * Runs when the VPN reports it is up; event.isAllowed() gates clearing the reconnect state,
     * logging success and saving the connect time, while the UI is moved to STATE_ACTIVE in every
     * case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnected(ServiceTarget event) {
        HttpsDnsResolver.INSTANCE.stopTests();
        VpnState.resetRetry();
        connected = true;
        ConnectManager.getInstance().needReport = true;
        // Success is logged only for a connect this screen started or a reconnect in progress:
        // with pendingConnect false, lastConnected true and the event allowed, the result is true.
        boolean shouldLogSuccess = (pendingConnect || lastConnected) && event.isAllowed();
        if (event.isAllowed()) {
            clearSavedState();
            resetReconnectState();
        }
        if (shouldLogSuccess) {
            LogUtils.i("onConnected ==> duration : " + ReportManager.getInstance().getConnectBuilder().connectOn().duration);
            ShareStateManager.getInstance().recordConnectResult(true);
            clearServerIds();
            onConnectedExtra();
            VpnManager.getInstance().checkNetAfterConnected();
        }
        // With an auto region and smart routing enabled, the pending flag is set, so later region
        // or mode changes go through stop-and-reconnect.
        if (LineManager.getInstance().resolveSelectedRegion().isAuto() && AppConfigManager.getInstance().getAppInfo().enable_smartun) {
            VpnManager.getInstance().pending = true;
        }
        refreshRegionUi();
        onVpnStatusChangedHook();
        // Passing true shows a success toast, but only when the user was looking at the wait
        // dialog.
        dismissWaitDialog(true);
        stopLoading();
        setUiState(STATE_ACTIVE);
        if (event.isAllowed()) {
            PrefsUtils.putLong("KEY_CONNECT_TIME", System.currentTimeMillis());
        }
    }

    /**
     * The layout must be set and bound before initViews, and views must exist before
     * initAdsAndStats so the banner and leave-app containers can be supplied.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdController.getInstance().setMuted(false);
        VpnManager.getInstance().setActivity(this);

        setContentView(getLayoutResId());
        ButterKnife.bind(this);
        initViews();
        initAdsAndStats();
        PermissionUtils.requestNotificationPermission(this);
        AdController.getInstance().requestAd(this, null);
    }

    /**
     * Unbinding is guarded by serviceBound and its failures are only logged; swapping in a null
     * signal cancels any in-flight attempt, so its pending callbacks fail isCurrentSignal.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serviceBound) {
            try {
                unbindService(serviceConnection);
            } catch (Throwable e) {
                AnalyticsLogger.getInstance().recordException2(e);
            }
        }

        try {
            swapCancelSignal(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        VpnManager.getInstance().resetConnection();
        AdController.getInstance().destroyHomeBanner();
        AdController.getInstance().destroyNativeAd();
        LogHelper.startXlog();
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        AdController.getInstance().release();
    }

    /**
     * Copies the reconnect fields and saved extras before clearing them, because the reconnect
     * decision below needs their earlier values.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDisConnected(StatusFlags event) {
        boolean wasConnected = connected;
        int reconnectType = this.reconnectType;
        Bundle extras = savedState;
        clearSavedState();
        boolean reconnecting = reconnectPending;
        lastConnected = reconnecting;
        lastDisconnectType = reconnectType;
        connected = false;
        // The subclass disconnect hook fires only for a real disconnect from a connected state,
        // not for a stop that is part of a reconnect.
        if (wasConnected && !reconnecting) {
            onDisconnectedHook();
        }
        LogUtils.i("onDisConnected => ");
        stopLoading();
        setUiState(STATE_IDLE);
        // Example: switchMode(3) with pending set calls setReconnect(3) and stopAllCores(4); this
        // event then arrives with reconnectPending true and type 3, so connectByType(3, extras,
        // false) runs; a type of -1 falls back to 1.
        if (VpnManager.getInstance().pending && reconnectPending) {
            resetReconnectState();
            VpnManager.getInstance().pending = false;
            int delay = reconnectType == -1 ? 1 : reconnectType;
            connectByType(delay, extras, false);
        }
    }

    /**
     * Reports the failure with the request source and the user-facing message, records a failed
     * result and returns the UI to idle.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onError(ConnectResult event) {
        String failMessage = ExceptionHelper.extractUserTips(event.throwable, event.message);

        Pair<String, String> requestMode = ConnectManager.getInstance().getConnectSource(event.data);
        String reqMode1 = requestMode.first;
        String reqMode2 = requestMode.second;

        ReportManager.getInstance().getConnectBuilder().connectError().setRequestMode(reqMode1, reqMode2).error(event.getMessage(), event.data, failMessage).collectSystemProps().build().send();
        ReportManager.getInstance().getConnectListener().connectFailed(reqMode2, failMessage);
        ShareStateManager.getInstance().recordConnectResult(false);
        stopLoading();
        setUiState(STATE_IDLE);
        // The retry counter grows only when the failing data completes here and is independent.
        if (event.data != null && event.data.tryComplete() && event.data.isIndependent()) {
            VpnState.incrementRetry();
        }
        // These values are kept until tryShowPendingResult reads them and shows the failure.
        failData = event.data;
        failRepeatCount = event.progress;
        connectFailed = true;
        // Only fatal (status 2) failures with a throwable are recorded.
        if (event.status == 2 && event.throwable != null) {
            AnalyticsLogger.getInstance().recordException2(event.throwable);
        }
    }

    protected void onDisconnectedHook() {
 }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is the Android back key; it is swallowed while an ad is visible so the ad
        // cannot be dismissed with back.
        if (AdController.getInstance().isVisible() && keyCode == 4) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLeaveApp(ReservedTypeD openAdEvent) {
        // When the leave-app event arrives while an ad is visible, the leave-app container is
        // emptied, if a subclass supplies one.
        if (AdController.getInstance().isVisible() && getLeaveAppContainer() != null) {
            getLeaveAppContainer().removeAllViews();
        }
    }

    /**
     * Logout and login both refresh the region list and stop all cores, passing different reason
     * codes, 3 and 2.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginOut(LogoutEvent event) {
        LogUtils.i("onLoginOut");
        refreshRegionUi();
        VpnManager.getInstance().stopAllCores(3);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginSuccess(LoginSuccessEvent event) {
        LogUtils.i("onLoginSuccess");
        refreshRegionUi();
        VpnManager.getInstance().stopAllCores(2);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onModeChange(ModeChangeEvent event) {
        // The subclass hook runs before the mode switch; the switch itself does nothing unless the
        // VPN is connected.
        onModeChangeHook();
        switchMode(2);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProcess(MessageEvent event) {
        LogUtils.i("onProcess ==>  " + event.message);
        stopLoading();
        // Any progress message moves the UI to STATE_CONNECTING, which makes isConnecting true for
        // the guards in connect, changeRegion and switchMode.
        setUiState(STATE_CONNECTING);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestCancel(EmptyEvent event) {
        setUiState(STATE_IDLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged-out users have all cores stopped on every resume.
        if (!UserManager.getInstance().isLoggedIn()) {
            VpnManager.getInstance().stopAllCores(1);
        }
        ApiConfigManager.getInstance().refreshIfNeeded();
        // Refresh the user and the config at most every 30 minutes
        if (System.currentTimeMillis() - UserManager.getInstance().getCheckTime() > 1800000L) {
            UserManager.getInstance().setCheckTime(System.currentTimeMillis());
            UserManager.getInstance().refreshUserInfoAsync();
            AppConfigManager.getInstance().fetchAll();
        }
        // Ads are told about the resume only after the activity has been paused at least once.
        if (paused) {
            AdController.getInstance().onAppResumed(getLifecycle());
        }
        AppConfigManager.getInstance().checkUpdate(this, true);
        RegionList.Region selectedRegion = LineManager.getInstance().resolveSelectedRegion();
        // Example: an offline region chosen 3 or more times is replaced by the free region, which
        // is saved, shown and announced in a toast; at 2 selections nothing changes.
        if (selectedRegion.isOffline && LineManager.getInstance().getSelectionCount(selectedRegion) >= 3) {
            selectedRegion = LineManager.getInstance().getFreeRegion();
            LineManager.getInstance().setSelectedRegionAndSave(selectedRegion);
            refreshRegionUi();
            ToastUtils.showAppMessage(getString(StringRes.tips_offline_switch_auto, selectedRegion.getRegionDisplayName()));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        VpnManager.getInstance().bindService();
        // Binds only when no connection is recorded; serviceBound becomes true later, inside
        // onServiceConnected.
        if (!serviceBound) {
            Intent intent = new Intent(this, ConnectStatusService.class);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserUpdate(ProfileRefreshEvent event) {
        LogUtils.i("onUserUpdate");
        refreshRegionUi();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVpnProcess(ProgressState event) {
        int state = event.progress;
        LogUtils.i("onVpnProcess ==>  " + state);
        // In the stopping state a dialog offers a reconnect and a local port is added first; in
        // the stopped state only a toast is shown.
        if (state == VpnState.stopping) {
            LogUtils.i("show system error dialog  ");
            AppConfigManager.getInstance().addLocalPort();
            CommonAlertDialog alertDialog = new CommonAlertDialog.Builder(this).setTitleRes(StringRes.app_name).setContentRes(StringRes.error_reconnect_tips).setLeftButton(StringRes.cancel, BaseMainActivity::dismissDialogStatic).setRightButton(StringRes.reconnect, (dialog, which) -> onReconnectClick(event, dialog, which)).create();
            alertDialog.show();
        } else if (state == VpnState.stopped) {
            ToastUtils.showAppMessage("vpn timeout, please reconnect ");
        }
    }

    private static void dismissDialogStatic(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Only the stopping branch creates this dialog, so event.progress here is VpnState.stopping; 4
     * is passed as the delay.
     */
    private void onReconnectClick(ProgressState event, DialogInterface dialog, int which) {
        LogUtils.i("click reconnect");
        reconnectWithType(event.progress, 4);
        dialog.dismiss();
    }

    /**
     * Saves the fallback region and then passes the selected region, read again after the save, to
     * the callback.
     */
    private void onSelectRegionClick(RegionList.Region fallbackRegion, Consumer<RegionList.Region> onAccept, DialogInterface dialog, int which) {
        dialog.dismiss();
        LineManager.getInstance().setSelectedRegionAndSave(fallbackRegion);
        refreshRegionUi();
        onAccept.accept(LineManager.getInstance().resolveSelectedRegion());
    }

    /**
     * Keeps the region the user had and continues with it.
     */
    private static void onAcceptRegionClick(Consumer<RegionList.Region> onAccept, RegionList.Region currentRegion, DialogInterface dialog, int which) {
        dialog.dismiss();
        onAccept.accept(currentRegion);
    }

    /**
     * Cancelling the region dialog stops the attempt with reason 6; stopConnect acts only while
     * connecting.
     */
    private void onRegionDialogCancel(DialogInterface dialog) {
        dialog.dismiss();
        stopConnect(6);
    }

    /**
     * The atomic flag lets only the first subscriber handle a given event; a subclass may consume
     * the result, a throw counts as not handled, and otherwise the result is re-posted so onError
     * receives it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VpnStatusEvent event) {
        if (!event.handled.compareAndSet(false, true)) {
            return;
        }
        ConnectResult connectResult = ConnectResult.success("Auth", event.message);
        boolean handled;
        try {
            handled = onUnhandledError(event.success, connectResult);
        } catch (Throwable ignored) {
            handled = false;
        }
        if (!handled) {
            EventBus.getDefault().post(connectResult);
        }
    }

    private static void dismissWaitClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Cancel from the wait dialog: posting EmptyEvent returns the UI to idle, the VPN is
     * disconnected with reason 7, and a fresh signal invalidates pending steps of the old attempt.
     */
    private void onCancelConnectClick(DialogInterface dialog, int which) {
        EventBus.getDefault().post(new EmptyEvent());
        VpnManager.getInstance().disconnect(7);
        newCancelSignal();
        LogUtils.i("startConnect and show cancelConnect");
        dialog.dismiss();
    }

    @Override
    public void onRegionSelected(RegionList.Region region) {
        changeRegion(region);
    }

    public void setBackPressHandled(boolean b) {
        backPressHandled = b;
    }

    protected FrameLayout getHomeBannerView() {
        return null;
    }

    protected ConnectAttempt getCurrentRequest() {
        return currentRequest;
    }

    /**
     * Default consumes nothing, so every VpnStatusEvent is re-posted as a ConnectResult.
     */
    protected boolean onUnhandledError(boolean hasRequest, ConnectResult event) {
        return false;
    }

    protected void onConnectFlowFinished() {
 }

    /**
     * Entry point for user connects; the server-availability check runs before regions are
     * fetched.
     */
    protected void connectFromUser(ConnectAttempt request) {
        connect(request, true);
    }

    protected void onModeChangeHook() {
 }

    protected void setSavedState(@Nullable Bundle bundle) {
        savedState = bundle;
    }

    /**
     * Marks the next disconnect as part of a reconnect; onDisConnected then calls connectByType
     * with this reason.
     */
    protected void setReconnect(int reason) {
        pendingConnect = true;
        reconnectPending = true;
        reconnectType = reason;
    }

    protected FrameLayout getLeaveAppContainer() {
        return null;
    }

    /**
     * Subclasses that override this must call super, or isConnecting stops matching the UI.
     */
    @androidx.annotation.CallSuper
    protected void setUiState(int state) {
        uiState = state;
    }

    /**
     * Acts only while connected and not connecting; with the pending flag set, it stops the cores
     * and lets onDisConnected reconnect, and otherwise it calls connectByType with delayed=true.
     */
    protected void switchMode(int reason) {
        if (connected) {
            if (isConnecting()) {
                ToastUtils.showCentered(this, getResources().getText(StringRes.connect_tip));
                return;
            }
            ReportManager.getInstance().getConnectBuilder().start().changeMode();
            if (VpnManager.getInstance().pending) {
                setReconnect(reason);
                VpnManager.getInstance().stopAllCores(4);
            } else {
                connectByType(reason, null, true);
            }
        }
    }

    protected void onBannerLoadFailed() {
 }

    protected boolean canRetryConnect() {
        return true;
    }

    protected void onConnectedExtra() {
 }

    protected void onVpnStatusChangedHook() {
 }

    /**
     * Only the two app exception types are consumed: they go to VpnManager and the failure hook
     * with the current retry count, and true is returned; anything else returns false to the
     * caller.
     */
    protected boolean handleConnectException(@Nullable ConnectAttempt request, Throwable throwable) {
        if (throwable instanceof TikCommonException || throwable instanceof TikServerException) {
            VpnManager.getInstance().handleConnectError(throwable, request);
            onConnectFailedHook(request, VpnState.getRetryCount(), 0);
            return true;
        }
        return false;
    }

    /**
     * Ad containers come from the overridable getters; a configured reward ad time of 0 counts as
     * unset and gives 6.
     */
    protected void initAdsAndStats() {
        AdController.getInstance().initLeaveAppAd(this, getLeaveAppContainer());
        AdController.getInstance().initHomeBanner(this, getHomeBannerView());
        AdController.getInstance().prepareAds(this, null);
        AppConfigManager.getInstance().checkNotifications(this);
        AppInitializer.getInstance().init();
        AppConfigManager.getInstance().setLaunchShowAd(true);
        InstallAttribution.getInstance().attachContext(getApplicationContext());
        AdController.getInstance().preload(getApplicationContext());
        if (AppConfigManager.getInstance().getAppInfo().reward_ad_load_time != 0) {
            adLoadTimeout = AppConfigManager.getInstance().getAppInfo().reward_ad_load_time;
        } else {
            adLoadTimeout = 6;
        }
    }

    protected void onBannerLoaded() {
 }

    protected boolean isConnecting() {
        return uiState == STATE_CONNECTING;
    }

    /**
     * The wait dialog is built once, on first use, and reused afterwards; "wait" only dismisses
     * it, and "disconnect" cancels the attempt.
     */
    protected void showWaitDialog() {
        LogUtils.i("showWaitDialog");
        if (waitDialog == null) {
            waitDialog = new CommonAlertDialog.Builder(this).setTitle(getResources().getString(StringRes.app_name)).setContentRes(StringRes.waiting_tips).setRightButton(StringRes.wait_text, BaseMainActivity::dismissWaitClick).setLeftButton(StringRes.wait_disconnect, this::onCancelConnectClick).create();
        }
        waitDialog.show();
    }

    protected boolean isReconnectPending() {
        return reconnectPending;
    }

    /**
     * Checks the signal before and again after the UI refresh, so an attempt cancelled in between
     * does not go on to connect.
     */
    private void onRegionsFetched(CancellationSignal signal, ConnectAttempt request, List<?> unused) throws Exception {
        if (isCurrentSignal(signal)) {
            try {
                refreshRegionUi();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (isCurrentSignal(signal)) {
                ReportManager.getInstance().getConnectBuilder().getLines();
                pendingConnect = true;
                connectInternal(request, signal);
            }
        }
    }

    /**
     * Static entry point that forwards a region-fetch error to the private failure handler of the
     * given activity.
     */
    public static void handleRegionsResponseStatic(BaseMainActivity activity, CancellationSignal signal, ConnectAttempt request, ApiError error) throws Exception {
        activity.onRegionsFetchFailed(signal, request, error);
    }

    /**
     * Stale attempts are ignored; otherwise the DNS failure is recorded, the request is told, and
     * a GetRegions error is posted so onError runs the usual failure path; a null message becomes
     * "fail to get servers".
     */
    private void onRegionsFetchFailed(CancellationSignal signal, ConnectAttempt request, ApiError error) throws Exception {
        if (!isCurrentSignal(signal)) {
            return;
        }
        HttpsDnsResolver.INSTANCE.recordFailure(TestReason.Failure, error.getThrowable());
        String message = error.getErrorMessage();
        if (message == null) {
            message = "fail to get servers";
        }
        ReportManager.getInstance().getConnectBuilder().error("GetRegions", request, message).collectSystemProps();
        request.onError(error.getThrowable());
        EventBus.getDefault().post(ConnectResult.error("GetRegions", message, null, request));
        ToastUtils.showAppMessage(message);
    }

    protected void onConnectFailedHook(@Nullable ConnectData connectData, int retries, int type) {
 }

    /**
     * Example: attempt A holds sA; a new connect installs sB and cancels sA, so A's later
     * callbacks see sA != sB and stop. Cancellation alone also fails the check.
     */
    private boolean isCurrentSignal(CancellationSignal signal) {
        return signal == cancelSignal && !signal.isCanceled();
    }

    /**
     * Like connectFromUser, but a connect that finds no regions fetches them directly, without the
     * availability check.
     */
    protected void connectWithoutApi(ConnectAttempt request) {
        connect(request, false);
    }

    /**
     * The subscription ends with the activity's lifecycle; errors go to ActivityCancelListener
     * along with the signal and request.
     */
    private void fetchRegionsAndConnect(ConnectAttempt request, CancellationSignal signal) {
        ReportManager.getInstance().getConnectBuilder().recaptureHost();
        LineManager.getInstance().fetchCountries().as(RxLife.as(this)).subscribe(regionList -> onRegionsFetched(signal, request, regionList), new ActivityCancelListener(this, signal, request));
    }

    /**
     * Skips the guards in connect(), so there is no isConnecting check, no availability check and
     * no report start.
     */
    protected void connectWithSavedRequest(ConnectAttempt attempt) {
        rememberRequest(attempt);
        CancellationSignal signal = newCancelSignal();
        connectInternal(attempt, signal);
    }

    protected boolean showServerDownDialog(@Nullable RegionList.Region region, final Consumer<RegionList.Region> onAccept) {
        if (region == null) {
            return false;
        }
        try {
            RegionList.Region fallbackRegion = LineManager.getInstance().getDefaultRegion();
            String message = getString(StringRes.server_down_tips_format, region.getRegionDisplayName(), fallbackRegion.getRegionDisplayName());
            String yesText = getString(StringRes.action_yes_and_format, fallbackRegion.getRegionDisplayName());
            String noText = getString(StringRes.action_no_and_format, region.getRegionDisplayName());
            DialogUtils.showChoiceDialog(this, message, yesText, (dialog, which) -> onSelectRegionClick(fallbackRegion, onAccept, dialog, which), noText, (dialog, which) -> onAcceptRegionClick(onAccept, region, dialog, which), dialog -> onRegionDialogCancel(dialog));
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * lastRequest is updated even when the signal is stale; only a current signal goes on to
     * region checks.
     */
    private void connectInternal(ConnectAttempt request, final CancellationSignal signal) {
        lastRequest = request;
        if (isCurrentSignal(signal)) {
            RegionList.Region selectedRegion = LineManager.getInstance().resolveSelectedRegion();
            // Free auto regions skip the availability and offline checks; an unavailable region
            // notifies the subclass and stops the attempt with reason 8.
            if (selectedRegion != null && !selectedRegion.isFreeAuto()) {
                if (!LineManager.getInstance().isRegionAvailable(selectedRegion)) {
                    onRegionUnavailable(selectedRegion);
                    stopConnect(8);
                    return;
                }
                // When the offline dialog is shown, the connect resumes from its callback; if the
                // dialog cannot be shown, the flow falls through and connects to the offline
                // region.
                if (selectedRegion.isOffline && showServerDownDialog(selectedRegion, onAccept -> connectAfterServerSwitch(request, signal, onAccept))) {
                    return;
                }
            }
            // With no selection, the default region is saved and shown before the connect.
            if (selectedRegion == null) {
                selectedRegion = LineManager.getInstance().getDefaultRegion();
                LineManager.getInstance().setSelectedRegionAndSave(selectedRegion);
                refreshRegionUi();
            }
            connectToRegion(request, signal, selectedRegion);
        }
    }

    private void connectAfterServerSwitch(ConnectAttempt request, CancellationSignal signal, RegionList.Region onAccept) {
        connectToRegion(request, signal, onAccept);
    }

    protected void applyRegion(@NonNull RegionList.Region region) {
        LineManager.getInstance().setSelectedRegionAndSave(region);
        refreshRegionUi();
    }

    /**
     * Records a reconnect of type 1 before saving the region, so the following disconnect is
     * treated as part of the switch.
     */
    protected void switchRegionAndConnect(@NonNull RegionList.Region region) {
        setReconnect(1);
        applyRegion(region);
        connectByType(1, null, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode -1 is Activity.RESULT_OK; codes 10 and 8194 go first to the subclass hook and
        // then to VpnPreparer.
        switch (requestCode) {
            case 2: {
                LogUtils.i("onActivityResult ==> SS_REQUEST_CODE_CHANGE_LOCATION resultCode = " + resultCode);
                if (resultCode == -1) {
                    RegionList.Region region = LineManager.getInstance().takePendingRegion();
                    if (region != null) {
                        changeRegion(region);
                    }
                }
                break;
            }
            case 3: {
                // An extra_retry_type of 7 marks an automatic retry; the pending region is taken
                // even when the result is not OK, so it is consumed either way.
                boolean autoRetry = data != null && data.getIntExtra("extra_retry_type", -1) == 7;
                LogUtils.i("onActivityResult ==> SS_REQUEST_CODE_CONNECT_FAILED resultCode = " + resultCode);
                RegionList.Region pendingRegion = LineManager.getInstance().takePendingRegion();
                if (resultCode == -1) {
                    onConnectFailedRetry(pendingRegion, autoRetry);
                }
                break;
            }
            case 10:
            case 8194: {
                onActivityResultHook(requestCode, resultCode);
                VpnPreparer.onActivityResult(requestCode, resultCode, data);
                break;
            }
            default:
                break;
        }
    }

    protected void onActivityResultHook(int requestCode, int resultCode) {
 }

    /**
     * While connecting, a new request only shows the wait dialog; an unavailable selected region
     * stops the request before anything is recorded.
     */
    private void connect(ConnectAttempt request, boolean checkApi) {
        if (isConnecting()) {
            showWaitDialog();
            LogUtils.w("is Connecting and show waitDialog");
            return;
        }
        RegionList.Region selectedRegion = LineManager.getInstance().resolveSelectedRegion();
        if (selectedRegion != null && !LineManager.getInstance().isRegionAvailable(selectedRegion)) {
            onRegionUnavailable(selectedRegion);
            return;
        }
        rememberRequest(request);
        lastRequest = request;
        onProcess(new MessageEvent(getString(StringRes.traning)));
        // Reconnect reasons 9 to 12 continue a report that is already running; any other reason,
        // or no running report, starts a new one.
        if (!isErrorReconnectable(request.reason) || !ReportManager.getInstance().getConnectBuilder().isStart()) {
            ReportManager.getInstance().getConnectBuilder().start();
        }
        ReportManager.getInstance().getConnectBuilder().setReason(request.reason);
        CancellationSignal signal = newCancelSignal();
        // With regions cached or a system region, the flow connects after an optional wait;
        // otherwise it checks availability and then fetches regions, or fetches them directly.
        if (LineManager.getInstance().hasRegions() || (selectedRegion != null && selectedRegion.isSystem())) {
            LogUtils.i("goToConnect");
            pendingConnect = true;
            connectWithDelay(request, signal, checkApi);
        } else if (checkApi) {
            // doFinally runs on success or error, so the region fetch follows the availability
            // check either way if the signal is still current.
            subscribeIo(fetchServerAvailability().doFinally(() -> retryConnectIfValid(signal, request)));
        } else {
            fetchRegionsAndConnect(request, signal);
        }
    }

    protected void onRegionUnavailable(@Nullable RegionList.Region region) {
 }

    /**
     * Restores the saved connection info and recaptures the host before VpnManager starts the
     * connection for the chosen region.
     */
    private void connectToRegion(ConnectAttempt request, CancellationSignal signal, RegionList.Region region) {
        if (isCurrentSignal(signal)) {
            lastRequest = request;
            ConnectManager.getInstance().restoreConnectionInfo();
            ReportManager.getInstance().getConnectBuilder().recaptureHost();
            VpnManager.getInstance().connect(region, this, request, signal);
        }
    }

    protected void onPrepareConnect() {
 }

    /**
     * Each new attempt gets a fresh signal, and installing it cancels the previous one.
     */
    private CancellationSignal newCancelSignal() {
        CancellationSignal signal = new CancellationSignal();
        swapCancelSignal(signal);
        return signal;
    }

    // When checkApi is set, connecting waits (bounded) for the availability check to finish
    private void connectWithDelay(ConnectAttempt request, CancellationSignal signal, boolean checkApi) {
        // Ad path: waits 4000 ms on the main handler, then up to 6000 ms for the latch; without an
        // ad it waits up to 10000 ms, so both paths are bounded by about 10 s.
        CountDownLatch latch = null;
        if (checkApi) {
            latch = new CountDownLatch(1);
            subscribeIo(fetchServerAvailability().doFinally(latch::countDown));
        }
        final CountDownLatch waitLatch = latch;
        if (shouldShowAdBeforeConnect()) {
            mainHandler.postDelayed(() -> delayedConnect(request, signal, waitLatch), 4000L);
        } else {
            connectWhenReady(request, signal, waitLatch, 10000L);
        }
    }

    private void clearSavedState() {
        savedState = null;
    }

    /**
     * Subscribes on the io scheduler for the activity's lifetime; errors go to the shared
     * missing-error consumer.
     */
    private void subscribeWithLifecycle(Observable<?> observable) {
        observable.subscribeOn(Schedulers.io()).as(RxLife.as(this)).subscribe(RxErrorUtils.createObserver(RxErrorUtils.missingErrorConsumer()));
    }

    /**
     * Unavailable regions and busy states are rejected; a running VPN with the pending flag set is
     * stopped and reconnects with type 1 from onDisConnected, and otherwise the new region is
     * connected directly.
     */
    private void changeRegion(@NonNull RegionList.Region region) {
        if (!LineManager.getInstance().isRegionAvailable(region)) {
            onRegionUnavailable(region);
            return;
        }
        if (isConnecting()) {
            ToastUtils.showCentered(this, getResources().getText(StringRes.connect_tip));
            return;
        }
        ReportManager.getInstance().getConnectBuilder().start().changeLine();
        if (ConnectManager.getInstance().isVpnRunning() && VpnManager.getInstance().pending) {
            setReconnect(ReconnectType.TYPE_1);
            applyRegion(region);
            VpnManager.getInstance().stopAllCores(4);
        } else {
            connectNewRegion(region);
        }
    }

    private void subscribeIo(Single<?> observable) {
        observable.subscribeOn(Schedulers.io()).as(RxLife.as(this)).subscribe(RxErrorUtils.missingErrorConsumer(), RxErrorUtils.MISSING_ERROR_CONSUMER);
    }

    // Shows the result ad for the last connect attempt, if any
    private boolean tryShowPendingResult() {
        // Returns false while connecting, when the app is leaving, or when the activity is not
        // resumed.
        if (isConnecting()) {
            return false;
        }
        if (!AppConfigManager.getInstance().isNotLeaving() || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            return false;
        }
        String scene = null;
        boolean showAd = false;
        int connectType = 0;
        // Picks a scene: conn_ok on success, conn_fail after an error, dis_conn otherwise; VIP
        // users get no scene, so this returns false for them.
        if (pendingConnect) {
            if (connected) {
                VpnState.resetRetry();
                AnalyticsLogger.getInstance().logEvent("connect_success");
                if (!UserManager.getInstance().isVip()) {
                    onNeedNewRequest();
                    scene = "conn_ok";
                    showAd = shouldReconnect();
                    connectType = 1;
                }
            } else if (connectFailed) {
                // Failure data is taken and reset before the hook runs, even for VIP users, so
                // each failure is reported once.
                ConnectData failData = this.failData;
                int repeatCount = this.failRepeatCount;
                this.failData = null;
                this.failRepeatCount = 0;
                currentRequest = lastRequest;
                AnalyticsLogger.getInstance().logEvent("connect_fail");
                onConnectFailedHook(failData, VpnState.getRetryCount(), repeatCount);
                if (!UserManager.getInstance().isVip()) {
                    scene = "conn_fail";
                    showAd = canRetryConnect();
                }
            } else if (!UserManager.getInstance().isVip()) {
                scene = "dis_conn";
                onDisconnectHook();
                showAd = true;
            }

            // True only when AdController accepts the scene; onConnectFlowFinished runs only for
            // the success scene, the one case that sets connectType.
            if (showAd && AdController.getInstance().canShowAd(this, scene)) {
                if (connectType != 0) {
                    onConnectFlowFinished();
                }
                return true;
            }
        }
        return false;
    }

    protected void onDisconnectHook() {
 }

    /**
     * Called from doFinally after the availability check; a stale signal drops the retry.
     */
    private void retryConnectIfValid(CancellationSignal signal, ConnectAttempt request) throws Exception {
        if (isCurrentSignal(signal)) {
            fetchRegionsAndConnect(request, signal);
        }
    }

    private void resetReconnectState() {
        reconnectPending = false;
        reconnectType = -1;
    }

    private void delayedConnect(ConnectAttempt request, CancellationSignal signal, CountDownLatch latch) {
        connectWhenReady(request, signal, latch, 6000L);
    }

    protected void connectNewRegion(@NonNull RegionList.Region region) {
        switchRegionAndConnect(region);
    }

    /**
     * With no latch, or one already counted down, this connects at once; otherwise it waits up to
     * timeoutMs on io, maps errors to false, and connects on the main thread whether the wait
     * ended or timed out.
     */
    private void connectWhenReady(ConnectAttempt request, CancellationSignal signal, CountDownLatch latch, long timeoutMs) {
        if (!isCurrentSignal(signal)) {
            return;
        }
        if (latch == null || latch.getCount() <= 0) {
            connectInternal(request, signal);
        } else {
            subscribeWithLifecycle(RxErrorUtils.awaitLatchAsObservable(latch, timeoutMs, TimeUnit.MILLISECONDS).onErrorReturnItem(false).compose(RxSchedulers.ioToMainAlt()).doFinally(() -> retryConnect(request, signal)));
        }
    }

    /**
     * connectInternal checks the signal again, so a cancel during the wait still stops the
     * connect.
     */
    private void retryConnect(ConnectAttempt request, CancellationSignal signal) throws Exception {
        connectInternal(request, signal);
    }

    /**
     * The swap happens under the lock, and the old signal is cancelled after the lock is released,
     * so cancel callbacks do not run while the monitor is held.
     */
    private void swapCancelSignal(CancellationSignal signal) {
        CancellationSignal previous;
        synchronized (this) {
            previous = cancelSignal;
            cancelSignal = signal;
        }
        if (previous != null) {
            previous.cancel();
        }
    }

    /**
     * Reasons 9 to 12 are the codes returned by toErrorCode.
     */
    private boolean isErrorReconnectable(int reason) {
        return reason == 9 || reason == 11 || reason == 12 || reason == 10;
    }

    // Keeps the ids and reasons of at most the last 20 requests
    protected void rememberRequest(ConnectAttempt request) {
        synchronized (this) {
            if (!requestIds.contains(request.requestId)) {
                while (requestIds.size() >= 20) {
                    requestIds.remove(0);
                }
                while (serverIds.size() >= 20) {
                    serverIds.remove(0);
                }
                requestIds.add(request.requestId);
                serverIds.add(request.reason);
            }
        }
    }

    protected void clearServerIds() {
        synchronized (this) {
            serverIds.clear();
        }
    }

    /**
     * Returns a snapshot taken under the lock, so callers can iterate it while the lists change.
     */
    protected List<Integer> getServerIdsCopy() {
        synchronized (this) {
            return new ArrayList<>(serverIds);
        }
    }

    /**
     * Clears connectFailed whether or not an ad is shown, but keeps pendingConnect.
     */
    protected boolean showAdAndReset() {
        boolean shown = tryShowPendingResult();
        connectFailed = false;
        return shown;
    }

    /**
     * True only when the base ad check passes and a connect ad is already loaded.
     */
    protected boolean shouldShowAdBeforeConnect() {
        return canShowAd() && AdController.getInstance().isConnectAdReady();
    }

    protected boolean shouldReconnect() {
        return true;
    }

    /**
     * The toast shows only when the wait dialog was on screen, that is, when the user had tried to
     * connect again while waiting.
     */
    protected void dismissWaitDialog(boolean showSuccessToast) {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
            if (showSuccessToast) {
                ToastUtils.showAppMessage(getString(StringRes.wait_but_success));
            }
        }
    }

    /**
     * Acts only while connecting: it posts EmptyEvent, disconnects with the given reason and
     * invalidates the current signal.
     */
    protected void stopConnect(int stopType) {
        if (isConnecting()) {
            EventBus.getDefault().post(new EmptyEvent());
            VpnManager.getInstance().disconnect(stopType);
            newCancelSignal();
        }
    }

    /**
     * Unlike showAdAndReset, this also clears pendingConnect, so the same result is not shown
     * again.
     */
    protected void skipUpgradeAndShowAd() {
        LogUtils.i("checkShowUpgrade false showAd ");
        tryShowPendingResult();
        pendingConnect = false;
        connectFailed = false;
    }

    protected Single<Boolean> fetchServerAvailability() {
        return HttpClientManager.getInstance(this).observeRefresh();
    }

    protected void disconnectVpn() throws Exception {
        VpnManager.getInstance().checkRegionAllowed();
    }

    /**
     * Example: TYPE_3 gives 11, TYPE_4 gives 12, TYPE_1 gives 9, and TYPE_2 or any other value
     * gives 10.
     */
    protected static int toErrorCode(int type) {
        switch (type) {
            case ReconnectType.TYPE_3:
                return 11;
            case ReconnectType.TYPE_4:
                return 12;
            case ReconnectType.TYPE_1:
                return 9;
            default:
                return 10;
        }
    }

    /**
     * Source-only constants for reconnect reasons, used by changeRegion and toErrorCode.
     */
    @Retention(RetentionPolicy.SOURCE)
    protected @interface ReconnectType {
        int TYPE_1 = 1;
        int TYPE_2 = 2;
        int TYPE_3 = 3;
        int TYPE_4 = 4;
    }

    /**
     * Source-only constants for connect error types; values 3 to 13.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectErrorType {
        int TYPE_3 = 3;
        int TYPE_4 = 4;
        int TYPE_5 = 5;
        int TYPE_6 = 6;
        int TYPE_7 = 7;
        int TYPE_8 = 8;
        int TYPE_9 = 9;
        int TYPE_10 = 10;
        int TYPE_11 = 11;
        int TYPE_12 = 12;
        int TYPE_13 = 13;
    }
}
