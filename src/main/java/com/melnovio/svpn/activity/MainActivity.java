/*
 * Runs the home screen of the VPN client: a connect button that toggles by uiState, a
 * 2-hour/15-minute mode choice, traffic and IP readouts, a region selector, a pending third-party
 * payment banner and several prompt dialogs. Connect requests come from clicks, EventBus strings,
 * mode events and reward-ad events. They pass through handleConnectEntry or handleConnectRequest
 * to performConnect, which for non-VIP users picks an immediate connect, the EarnTimeBanner reward
 * flow or ConnectRewardDialog. Connecting itself goes through connectWithRequest and
 * ensureRegisteredThenConnect, which registers the user first when needed. setUiState repaints the
 * ring, button and status text for state 2, state 1 and every other state. paused2 gates dialogs
 * and holds back reward-ad connect events until onResume.
 */
package com.melnovio.svpn.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Supplier;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Lifecycle;

import butterknife.BindView;

import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DensityUtil;
import com.melnovio.svpn.route.LoadingHelper;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.StringUtils;
import com.tordevio.core.util.ToastUtils;
import com.tordevio.core.util.TooltipHelper;
import com.google.android.material.snackbar.Snackbar;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.BaseApp;
import com.melnovio.common.activity.BaseMainActivity;
import com.melnovio.common.activity.BaseSplashActivity;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.analytics.AllAppLinks;
import com.melnovio.common.api.error.ExceptionHelper;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.api.ApiConfigManager;
import com.melnovio.common.api.error.TikServerException;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.app.ReservedTypes;
import com.melnovio.common.app.ShareStateManager;
import com.melnovio.common.component.BaseFcmService;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.vpn.ConnectAttempt;
import com.melnovio.common.connect.vpn.VpnManager;
import com.melnovio.common.connect.vpn.VpnMessages;
import com.melnovio.common.connect.vpn.VpnPreparer;
import com.melnovio.common.connect.vpn.VpnState;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.line.available.ConnectIpEvent;
import com.melnovio.common.overwrite.RxSchedulers;
import com.melnovio.common.pay.PaymentService;
import com.melnovio.common.pay.SubsPayManager;
import com.melnovio.common.pay.entity.ChargeOrderStatus;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.user.entity.UserInfo;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.common.utils.DisposableUtils;
import com.melnovio.common.utils.LifecycleHolder;
import com.melnovio.common.utils.NetWorkSpeedUtils;
import com.melnovio.svpn.ImageLoader;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikFcmService;
import com.melnovio.svpn.dialog.ConnectRewardDialog;
import com.melnovio.svpn.dialog.DialogHelper;
import com.melnovio.svpn.dialog.ActionDialog;
import com.melnovio.svpn.dialog.ReconnectDialog;
import com.melnovio.svpn.dialog.TwoButtonDialog;
import com.melnovio.svpn.dialog.VpnPermissionDialog;
import com.melnovio.svpn.fragment.QuickConnectDialog;
import com.melnovio.svpn.helper.AdaptiveTextWidth;
import com.melnovio.svpn.helper.DeepLinkRouter;
import com.melnovio.svpn.route.PageRouter;
import com.melnovio.svpn.view.EarnTimeBanner;
import com.melnovio.svpn.view.MainNav;

import d6.ConnectData;

import app.executor.TaskPoster;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import app.analytics.LoginEventNames;
import events.ModeEvents;
import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.OnError;
import support.SupportManager;
import reward.RewardAdController;
import app.support.TicketManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/** Main activity for the application. Provides VPN connection UI and navigation. */
@SuppressLint({"CheckResult", "NonConstantResourceId"})
public class MainActivity extends BaseMainActivity
    implements View.OnClickListener, AppUtils.IntentCallback {
  public static final String EXTRA_BOOT_DATA = "boot_data";
  // Intent extra read in onCreate to show the quick-connect tooltip; when onCreate reads true, it
  // writes false back to the same intent.
  public static final String EXTRA_SHOW_DRAG_UP = "show_drag_up";
  private static final int REQUEST_CODE_VPN = 36865;

  // Keys of the bundle that buildStateBundle builds and requestConnect reads back: the reason
  // code, and the caller's extras nested as a payload. The UUID key lives inside that payload, and
  // buildVpnRequest reads it only for reason 13.
  private static final String EXTRA_STATE_REASON = "state_reason";
  private static final String EXTRA_STATE_PAYLOAD = "state_payload";
  private static final String EXTRA_STATE_PAYLOAD_UUID = "state_payload_uuid";

  // Handed to DeepLinkRouter so deep-link dialogs appear only while resumed, not connecting and
  // with no loading shown; the method reference calls canShowDialog on each get, so it always
  // reflects current state.
  private final Supplier<Boolean> dialogCondition = MainActivity.this::canShowDialog;

  private TextView locationText;

  @BindView(R.id.tv_download)
  TextView tvDownload;
  @BindView(R.id.tv_upload)
  TextView tvUpload;
  @BindView(R.id.iv_ip)
  ImageView ivIp;
  @BindView(R.id.tv_ip)
  TextView tvIp;
  @BindView(R.id.view_bottom_bg)
  View bottomBg;
  @BindView(R.id.iv_drag_up)
  View dragUp;
  @BindView(R.id.group_ip)
  ViewGroup groupIp;
  private ImageView locationLogo;
  @BindView(R.id.tv_connect_status)
  TextView tvConnectStatus;
  private TextView loadingText;
  private View loadingView;
  private ImageView connectIcon;
  private DrawerLayout drawerLayout;
  @BindView(R.id.feedback) ImageView feedback;
  private ImageView buyButton;
  private EarnTimeBanner earnTimeBanner;
  private Disposable subscription;
  private LoadingHelper loadingHelper = new LoadingHelper();
  private boolean disconnectPending = false;
  // Last connect type stored by requestConnect or connectWithRequest; -1 means none. Values 1 to 4
  // pass isActiveVpnType, and values 1 to 3 make canRetryConnect and shouldReconnect return false.
  private int vpnType = -1;
  // True until the first onResume and again after each onPause. While it is true, canShowDialog is
  // false and requestConnect stores its event in pendingConnectEvent instead of connecting.
  private final AtomicBoolean paused2 = new AtomicBoolean(true);
  @BindView(R.id.main_nav)
  MainNav mMainNav;
  private ViewGroup adSelections;
  private CheckedTextView twoHourButton;
  private CheckedTextView fifteenMinButton;
  // Latest reward-ad connect event that arrived while paused. A newer one overwrites it, onResume
  // replays it, and handleConnectRequest or requestConnect clears it.
  private RewardAdController.AdEvent pendingConnectEvent;
  // VPN-permission dialog kept open while the system prepare flow runs; onActivityResultHook
  // dismisses it. The handle is weak, so a closed dialog is not kept alive by this field.
  private WeakReference<DialogInterface> confirmDialogRef;
  @BindView(R.id.fl_main)
  FrameLayout flMain;
  @BindView(R.id.fl_home_banner)
  FrameLayout mHomeBanner;
  @BindView(R.id.group_3pay_banner)
  View banner3Pay;
  @BindView(R.id.snack_content)
  ViewGroup snackContent;
  // Created lazily by showConnectDialog and dismissed in onDestroy.
  private ConnectRewardDialog connectDialog = null;

  // App start time for which the push dialog was last shown
  private final AtomicLong lastShownTime = new AtomicLong(0);
  // Weak handles to the push dialog and the join-group dialog. showPromoDialog skips while either
  // is showing, onDestroy dismisses both, and either join-group button sets telegramDialogRef to
  // null.
  private WeakReference<Dialog> fcmDialogRef = null;
  private WeakReference<Dialog> telegramDialogRef = null;

  private String pendingState = null;
  // Counts register-retry dialogs shown. showRegisterRetryDialog stops at 3, and onRegisterRetry
  // sets the count to 5, so no further retry dialog appears for this activity instance.
  private AtomicInteger registerRetryCount = new AtomicInteger(0);

  // Forwards taps on the bottom background to dragUp, so both go through onDragUpClick.
  private void onBottomBgClick(View view) {
    dragUp.performClick();
  }

  private void onDragUpClick(View view) {
    ReportManager.getInstance().getHomePageListener().onClickMainPageSpecial();
    showServerList();
  }

  // Disposes the payment service's restore subscription before the popup starts its own status
  // query for the same order.
  private void onThirdPayBannerClick(Disposable disposable, View view) {
    DisposableUtils.dispose(disposable);
    String uuid = SubsPayManager.getPaymentService().getServiceName();
    ReportManager.getInstance().getThirdPayPendingOrderListener().onThirdPayPendingOrderCheckProcess(LoginEventNames.getUserLoginState());
    showThirdPayConfirm(uuid);
  }

  // Read through dialogCondition. It returns false while paused, while a connect is in progress or
  // while a loading view shows.
  private Boolean canShowDialog() {
    return !paused2.get() && !isConnecting() && !hasLoadingShowing();
  }

  private void showBuyHint() {
    TooltipHelper.show(this, buyButton);
  }

  private static void dismissDialog(DialogInterface dialog, int which) {
    dialog.dismiss();
  }

  // setReconnect is applied before handleConnectEntry runs, the same order connectByType uses on
  // its direct path.
  private void onReconnectModeConfirmed(
          int vpnDirection,
          int connectionMode,
          int connectReason,
          Bundle data,
          DialogInterface dialog,
          int which) {
    dialog.dismiss();
    setReconnect(vpnDirection);
    handleConnectEntry(connectionMode, connectReason, data);
  }

  // A positive or 291 press clears retried, so the dismiss listener does not re-post the error.
  // prepareVpn returning null dismisses the dialog; TRUE keeps it open and stores it in
  // confirmDialogRef, after dismissing any earlier one, until onActivityResultHook closes it;
  // FALSE leaves the dialog as it is. Button 292 opens the system VPN settings instead.
  private void onVpnPermissionDialog(AtomicBoolean retried, DialogInterface dialog, int which) {
    if (which == 291 || which == DialogInterface.BUTTON_POSITIVE) {
      retried.set(false);
      Boolean needResult = VpnPreparer.prepareVpn(this);
      if (needResult == null) {
        dialog.dismiss();
      } else if (Boolean.TRUE.equals(needResult)) {
        dismissRef(confirmDialogRef);
        confirmDialogRef = new WeakReference<>(dialog);
      }
    } else if (which == 292) {
      VpnPreparer.openVpnSettings(this);
    }
  }

  // Runs on every dismissal and re-posts the original ConnectResult to EventBus only if no
  // positive press cleared retried, which starts true in onUnhandledError.
  private static void onUnhandledErrorDismiss(
          AtomicBoolean retried, VpnMessages.ConnectResult vpnMessage1, DialogInterface dialog) {
    if (retried.get()) {
      EventBus.getDefault().post(vpnMessage1);
    }
  }

  // setUiState's idle branch posts this with a 2000 ms delay when an animation is running and no
  // reconnect is pending.
  private void hideLoading() {
    loadingView.clearAnimation();
    loadingView.setVisibility(View.GONE);
  }

  // Maps the order status to a code in statusRef and a popup message: 1 for completed, 2 for
  // closed, unpaid or created, and 3 for processing. statusSent marks the final statuses so
  // onThirdPayPopupDismiss hides the banner. An unrecognised status leaves the message id at -2
  // and statusRef unchanged; for example "refunded" shows the about label followed by ":
  // refunded". A failed or empty response shows the retry-later tip.
  private void handleThirdPayStatus(
          TextView textView, AtomicBoolean statusSent, AtomicReference statusRef,
          String uuid, String channel, ChargeOrderStatus chargeOrderStatus)
      throws Exception {
    if (chargeOrderStatus.isSuccess() && chargeOrderStatus.data != null && chargeOrderStatus.data.status != null) {
      ReportManager.getInstance().getThirdPayPendingOrderListener().onThirdPayPendingOrderGotCheckResponse(LoginEventNames.getUserLoginState());
      int status = -2;
      String s = chargeOrderStatus.data.status;
      switch (s) {
        // Final statuses release the pending order in the payment service and mark the banner for
        // hiding; processing keeps both.
        case "closed", "unpaid", "created" -> {
          SubsPayManager.getPaymentService().release();
          statusSent.set(true);
          statusRef.set(2);
          status = R.string.tips_3payment_failed;
        }
        case "processing" -> {
          statusSent.set(false);
          statusRef.set(3);
          status = R.string.tips_3payment_processing;
        }
        case "completed" -> {
          SubsPayManager.getPaymentService().release();
          statusSent.set(true);
          statusRef.set(1);
          status = R.string.tips_3payment_sucessed;
        }
      }

      if ("completed".equals(chargeOrderStatus.data.status)) {
        // Completed payment without a logged-in account opens the success page
        if (!TextUtils.isEmpty(channel) && !UserManager.getInstance().isAccountLogin() && SubsPayManager.getPaymentService().isReady()) {
          // Returns here, so the show-status report and the popup text below are skipped on this
          // path.
          startActivity(ThirdPaySuccessActivity.createIntent(this, channel, uuid));
          return;
        }
      }

      // statusRef is still null after an unrecognised status, so no show-status event is reported
      // for it.
      Integer statusBefore = (Integer) statusRef.get();
      if (statusBefore != null) {
        ReportManager.getInstance().getThirdPayPendingOrderListener().onThirdPayPendingOrderShowStatusNotify(LoginEventNames.getUserLoginState(), statusBefore);
      }

      if (status > 0) {
        textView.setText(getString(status));
      } else {
        textView.setText(getString(R.string.text_about) + ": " + chargeOrderStatus.data.status);
      }
    } else {
      textView.setText(R.string.tips_retry_later);
    }
  }

  // Error path of the order query: the same message goes to a toast and to the popup text.
  static void applyErrorText(TextView statusText, ApiError error)
      throws Exception {
    ToastUtils.showAppMessage(error.getErrorMsg());
    statusText.setText(error.getErrorMsg());
  }

  // Moving the holder to DESTROYED ends the status query bound to it through RxLife, so a response
  // that arrives after the popup closes is not handled. notified makes the close-status report
  // fire at most once per popup, and only when a status was recorded.
  private void onThirdPayPopupDismiss(LifecycleHolder holder, AtomicBoolean dismissed, AtomicReference statusRef, AtomicBoolean notified) {
    holder.setState(Lifecycle.State.DESTROYED);
    if (dismissed.get()) {
      // Hide the banner once the order reached a final status
      banner3Pay.setVisibility(View.GONE);
    }
    Integer status = (Integer) statusRef.get();
    if (status != null) {
      if (notified.compareAndSet(false, true)) {
        ReportManager.getInstance().getThirdPayPendingOrderListener().onThirdPayPendingOrderCloseStatusNotify(LoginEventNames.getUserLoginState(), status);
      }
    }
  }

  private static void dismissPopup(PopupWindow popupWindow, View v) {
    popupWindow.dismiss();
  }

  // Clears the weak handle before opening the group link; this button does not dismiss the dialog
  // itself.
  private void onJoinTelegramConfirm(DialogInterface dialog, int which) {
    telegramDialogRef = null;
    MainNav.joinTelegramGroup(this);
  }

  private void onJoinTelegramCancel(DialogInterface dialog, int which) {
    telegramDialogRef = null;
    dialog.dismiss();
  }

  private static void dismissTooltip(PopupWindow window, View view) {
    window.dismiss();
  }

  // Primary button of the connect dialog. Passing ad=true makes connectWithState use
  // connectByReward for every state, 12 and 13 included.
  private void onReconnectConfirm(
          int connectionMode,
      int connectReason,
          Bundle data,
      DialogInterface dialog,
      int which) {
    dialog.dismiss();
    connectWithState(connectionMode, connectReason, data, true);
  }

  // Secondary button: switches to 15-minute mode and connects at once with type -1, skipping the
  // reward flow.
  private void onReconnectCancel(
          int connectReason,
          Bundle data,
      DialogInterface dialog,
      int which) {
    dialog.dismiss();
    setConnectMode(false);
    connectWithRequest(-1, buildVpnRequest(connectReason, data));
  }

  // Zip combiner that drops the timer tick and keeps the user info.
  private static UserInfo mapUserInfo(Long timer, UserInfo userInfo1) throws Exception {
    return userInfo1;
  }

  // Runs from doFinally, so the loading dialog closes whether the fetch succeeds, fails or is
  // disposed, and retried is freed for another tap. The success event and toast happen only when
  // register info now exists.
  private static void onRegisterDone(AtomicBoolean retried, ActionDialog<?> dialog) throws Exception {
    retried.set(false);
    dialog.hideLoading();
    dialog.dismiss();
    if (UserManager.getInstance().hasRegisterInfo()) {
      AnalyticsLogger.getInstance().logEvent("mw_register_ok");
      ToastUtils.showAppResource(R.string.tips_retry_later);
    }
  }

  // Retry action of the register dialog. compareAndSet lets only one attempt run at a time; a
  // second tap while one is running only shows the checking toast.
  private void onRegisterRetry(
          AtomicBoolean retried, ActionDialog<?> dialog, DialogInterface dialog2, int which) {
    registerRetryCount.set(5);
    if (!retried.compareAndSet(false, true)) {
      ToastUtils.showAppResource(R.string.tips_check_env_checking);
      return;
    }
    try {
      // Called for its side effect only: the returned intent is ignored, and any exception is
      // recorded rather than thrown.
      VpnService.prepare(this);
    } catch (Throwable th) {
      AnalyticsLogger.getInstance().recordException2(th);
    }
    dialog.setActionText(getString(R.string.wait_text));
    dialog.showLoading();
    AnalyticsLogger.getInstance().logEvent("mw_register");
    boolean started = VpnManager.getInstance().startBackgroundConnect(this, "reg");
    Observable<UserInfo> userInfo2 = UserManager.getInstance().fetchUserInfo();
    // When the "reg" background connect starts, zip waits for both a 3-second timer and the user
    // info before emitting, so the dialog's loading lasts at least 3 seconds.
    if (started) {
      userInfo2 =
          Observable.zip(
              Observable.timer(3L, TimeUnit.SECONDS), userInfo2, (l, userInfo1)
                  -> mapUserInfo(l, userInfo1));
    }
    userInfo2
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally(
            () -> onRegisterDone(retried, dialog))
        .as(RxLife.as(this))
        .subscribe();
  }

  // Hands a state bundle to EarnTimeBanner. Without ad confirmation, reasons 12 and 13 request a
  // reward ticket; every other reason, and any call with ad=true, goes to connectByReward.
  // Example: performConnect with reason 6 passes ad=false and state 6, so connectByReward runs.
  private void connectWithState(
      int type, int state, @Nullable Bundle extras, boolean ad) {
    Bundle state1 = buildStateBundle(type, state, extras);
    if (!ad && (state == 12 || state == 13)) {
      earnTimeBanner.requestRewardTicket(state1);
    } else {
      earnTimeBanner.connectByReward(state1);
    }
  }

  // Only reason 13 carries a push request id, read from the payload bundle's UUID key, with ""
  // when the key is absent; onModeEvent fills that key from the event's requestId.
  private ConnectAttempt buildVpnRequest(int code, @Nullable Bundle extras) {
    ConnectAttempt request = ConnectAttempt.create(code);
    if (code == 13 && extras != null) {
      request.setPushRequestId(extras.getString(EXTRA_STATE_PAYLOAD_UUID, ""));
    }
    return request;
  }

  private void refreshNavVisibility() {
    updateNavVisibility(uiState, uiState);
  }

  // adSelections is made visible only for non-VIP users when nextState is not 1 and the earn-time
  // banner is hidden; setVisibility runs only when the value actually changes.
  private void updateNavVisibility(int previousState, int nextState) {
    boolean hide =
        !UserManager.getInstance().isVip() && nextState != 1 && !earnTimeBanner.isBannerVisible();
    int visibility = hide ? View.VISIBLE : View.GONE;
    if (adSelections.getVisibility() != visibility) {
      adSelections.setVisibility(visibility);
    }
  }

  // Toggle used by the connect button and the EventBus strings: when uiState is 1 it disconnects,
  // otherwise it starts a connect. It drops any deferred reward event first, so that event cannot
  // replay later in onResume.
  private void handleConnectRequest(
          int connectionMode,
          int connectReason,
          @Nullable Bundle data) {
    pendingConnectEvent = null;
    if (uiState == 1) {
      disconnectVpn(connectionMode, connectReason, data, true);
    } else {
      startConnect(connectionMode, connectReason, data);
    }
  }

  // Shows the active push dialog at most once per app start
  private void showPromoDialog() {
    ApiConfigManager.PushData pushData = ApiConfigManager.getInstance().getActivePushData();
    if (pushData == null) {
      return;
    }
    // No active push data, a match between lastShownTime and this app start, or a join-group or
    // push dialog on screen each end the call without marking the push as shown.
    long startTime = BaseApp.getStartTime();
    if (lastShownTime.get() == startTime) {
      return;
    }
    Dialog dialog = getDialogFromRef(telegramDialogRef);
    if (dialog != null && dialog.isShowing()) {
      return;
    }
    dialog = getDialogFromRef(fcmDialogRef);
    if (dialog != null && dialog.isShowing()) {
      return;
    }
    // Marked as shown before the URIs are parsed and before tryShowPush, so a bad URI or a refusal
    // from tryShowPush still uses up this app start's chance.
    lastShownTime.set(startTime);
    Uri actionUri;
    try {
      actionUri = !TextUtils.isEmpty(pushData.actionUri) ? Uri.parse(pushData.actionUri) : null;
    } catch (Throwable th) {
      AnalyticsLogger.getInstance().recordException2(th);
      return;
    }
    Uri cancelUri;
    try {
      cancelUri = !TextUtils.isEmpty(pushData.cancelUri) ? Uri.parse(pushData.cancelUri) : null;
    } catch (Throwable th2) {
      AnalyticsLogger.getInstance().recordException2(th2);
      return;
    }
    // tryShowPush decides using the push's id, minimum interval, display limit, extend ids and
    // completion count. Only when it agrees is a dialog built, and the new dialog replaces any
    // earlier push dialog, which is then dismissed.
    if (AppConfigManager.getInstance().tryShowPush(
        pushData.id, pushData.minIntervalMs, pushData.maxDisplay, pushData.extendTimesIds, pushData.completeCount)) {
      Dialog newDialog = TikFcmService.buildTwoButtonDialog(
          this, pushData.title, pushData.body, pushData.bodyHtml,
          pushData.actionText, actionUri, pushData.cancelText, cancelUri);
      Dialog oldDialog = getDialogFromRef(fcmDialogRef);
      fcmDialogRef = new WeakReference<>(newDialog);
      dismissDialogSafely(oldDialog);
    }
  }

  // Every call is logged as connect_click, even when a connect is already running; in that case it
  // only shows the wait dialog. Otherwise it reports the click with the selected protocol and
  // region and the home-page value (2 in 2-hour mode, else 1), then calls performConnect with
  // fromNav=false.
  private void startConnect(int type, int state, @Nullable Bundle data) {
    AnalyticsLogger.getInstance().logEvent("connect_click");
    ReportManager.recordEvent("connect_click");
    if (isConnecting()) {
      showWaitDialog();
      LogUtils.w("is Connecting and show waitDialog");
      return;
    }
    ReportManager.getInstance().getConnectListener().connectClicked(
        type,
        LineManager.getInstance().getProto().getName()
    );

    AnalyticsLogger.getAnalyticsDelegate().trackScreen(LineManager.getInstance().getSelectedDisplayName());

    ReportManager.getInstance().getHomePageListener().onClickMainPageConnect(BaseApp.startupEnabled?2:1);

    performConnect(false, type, state, data);
  }

  // Stores the type that canRetryConnect, onNeedNewRequest and onConnectFailedHook later check,
  // clears the bypass network, then connects, registering first if needed.
  private void connectWithRequest(int type, ConnectAttempt request) {
    vpnType = type;
    VpnManager.clearBypassNetwork();
    ensureRegisteredThenConnect(request);
  }

  // Used by the 2-hour button; does nothing while uiState is 1.
  private void connectIfIdle(int type, int state) {
    if (uiState != 1) {
      startConnect(type, state, null);
    }
  }

  // Shows the review prompt only when this activity is on top, the user is logged in and
  // ShareStateManager allows it; recordReviewShown is called right after show. The bottom button
  // opens live chat, and the top button opens the review page and marks the review done.
  private boolean showReviewDialogIfNeeded() {
    if (ActivityStack.getInstance().isCurrentActivity(MainActivity.class)
        && UserManager.getInstance().isLoggedIn()
        && ShareStateManager.getInstance().shouldShowReview()) {
      MainActivity activity = MainActivity.this;
      new TwoButtonDialog.TwoButtonDialogBuilder(this)
          .setTitle(R.string.review_title)
          .setBottomText(R.string.live_support)
          .setTopText(R.string.to_review)
          .setBottomListener((dialog, which) -> activity.onReviewConfirm(dialog, which))
          .setTopListener((dialog, which) -> activity.onReviewCancel(dialog, which))
          .build()
          .show();
      ShareStateManager.getInstance().recordReviewShown();
      return true;
    }
    return false;
  }

  // Saves data through setSavedState before stopping the cores, then starts the reverse ring
  // animation, whose end clears disconnectPending and calls showAdAndReset. Click events are
  // logged only when postDisconnect is true.
  private void disconnectVpn(
          int connectionMode,
          int connectReason,
          @Nullable Bundle data,
          boolean postDisconnect) {
    LogUtils.i("click connect and has connect, call disconnect");
    setSavedState(data);
    showDisconnectingAnimation();
    VpnManager.getInstance().stopAllCores(5);
    if (postDisconnect) {
      AnalyticsLogger.getInstance().logEvent("disconnect_click");
      ReportManager.recordEvent("disconnect_click");
    }
  }

  // Not logged in: shows loading, starts the connect report if needed, then chains an availability
  // check (errors become false), ensureRegister and retryOnTimeout. Success stops loading and
  // connects through connectWithoutApi; failure stops loading, toasts the message and goes to
  // handleConnectException, which may open the register retry dialog. Logged in: connects through
  // connectFromUser at once. RxLife ties the chain to this activity's lifecycle.
  private void ensureRegisteredThenConnect(ConnectAttempt request) {
    if (!UserManager.getInstance().isLoggedIn()) {
      LogUtils.i("click connect and not register, call register first");
      loading(R.string.loading, false);
      if (!ReportManager.getInstance().getConnectBuilder().isStart()) {
        ReportManager.getInstance().getConnectBuilder().start();
      }
      MainActivity activity = MainActivity.this;
      fetchServerAvailability()
          .onErrorReturnItem(Boolean.FALSE)
          .flatMapObservable(
              flag -> activity.ensureRegister(flag))
          .onErrorResumeNext(
              (Function<Throwable, ObservableSource<UserInfo>>) th -> retryOnTimeout(th))
          .as(RxLife.as(this))
          .subscribe(
              info -> activity.onConnectSucceeded(request, info),
              (OnError) error -> activity.onConnectFailed(request, error));

    } else {
      LogUtils.i("click connect and has register, start connect");
      connectFromUser(request);
    }
  }

  // Entry for mode events and reconnect requests. When not connected it acts like
  // handleConnectRequest and so connects; when connected and idle it runs performConnect with
  // fromNav=true without disconnecting first; when connected and a connect is in progress it does
  // nothing.
  private void handleConnectEntry(
          int connectionMode,
          int connectReason,
          @Nullable Bundle data) {
    if (uiState != 1) {
      handleConnectRequest(connectionMode, connectReason, data);
    } else if (!isConnecting()) {
      performConnect(true, connectionMode, connectReason, data);
    }
  }

  private void dismissRef(WeakReference<DialogInterface> dialogRef) {
    if (dialogRef == null) {
      return;
    }
    DialogInterface dialog = dialogRef.get();
    if (dialog != null) {
      dialog.dismiss();
    }
  }

  private void updateBuyButton() {
    if (UserManager.getInstance().isPurchaseRequired()) {
      buyButton.setVisibility(View.VISIBLE);
    } else {
      buyButton.setVisibility(View.GONE);
    }
  }

  // Loads a new forward rotation on each call; when it ends, skipUpgradeAndShowAd runs. The
  // listener is attached only if the view reports an animation after startAnimation.
  private void startLoadingAnimation() {
    Animation rotate = AnimationUtils.loadAnimation(this, R.anim.anim_round_rotate);
    LinearInterpolator interpolator = new LinearInterpolator();
    rotate.setInterpolator(interpolator);
    loadingView.startAnimation(rotate);
    if (loadingView.getAnimation() != null) {
      loadingView
          .getAnimation()
          .setAnimationListener(
              new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                  skipUpgradeAndShowAd();
                }
              });
    }
  }

  // Disconnected: warning icon and the device IP from AppConfigManager, keeping the old text when
  // that IP is empty. Connected: safe icon and the VPN server IP, or a row of dashes when none is
  // known. onConnectIp may later overwrite this text with the connect IP.
  @SuppressLint("SetTextI18n")
  private void updateIpDisplay() {
    if (!connected) {
      ivIp.setImageResource(R.drawable.homepage_icon_warning);
      if (!TextUtils.isEmpty(AppConfigManager.getInstance().getIpInfo().getIp())) {
        tvIp.setText(AppConfigManager.getInstance().getIpInfo().getIp());
      }
    } else {
      if (TextUtils.isEmpty(VpnManager.getInstance().getServerIp())) {
        tvIp.setText("\u2014\u2014\u2014\u2014");
      } else {
        tvIp.setText(VpnManager.getInstance().getServerIp());
      }
      ivIp.setImageResource(R.drawable.homepage_icon_safe);
    }
  }

  // Wraps the reason and the optional extras under the keys requestConnect reads back; type is not
  // stored in the bundle.
  @NonNull
  private Bundle buildStateBundle(
      int type, int state, @Nullable Bundle extras) {
    Bundle bundle = new Bundle();
    bundle.putInt(EXTRA_STATE_REASON, state);
    if (extras != null) {
      bundle.putBundle(EXTRA_STATE_PAYLOAD, extras);
    }
    return bundle;
  }

  // Falls back to a placeholder logo when no region is selected.
  private void updateLocationDisplay() {
    locationText.setText(LineManager.getInstance().getSelectedRegionName());
    RegionList.Region selected = LineManager.getInstance().getSelectedRegion();
    if (selected == null) {
      ImageLoader.loadPlaceholder(locationLogo);
    } else {
      ImageLoader.loadUrlWithFallback(
          locationLogo, selected.icon, selected.iconRes, selected.isInternalBeta());
    }
  }

  // Uses the right-to-left rotation, unlike startLoadingAnimation's forward one, and its end
  // clears the pending disconnect.
  private void showDisconnectingAnimation() {
    loadingView.setVisibility(View.VISIBLE);
    Animation rotate =
        AnimationUtils.loadAnimation(MainActivity.this, R.anim.anim_round_rotate_rtl);
    LinearInterpolator interpolator = new LinearInterpolator();
    rotate.setInterpolator(interpolator);
    loadingView.startAnimation(rotate);
    if (loadingView.getAnimation() != null) {
      loadingView
          .getAnimation()
          .setAnimationListener(
              new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                  disconnectPending = false;
                  showAdAndReset();
                }
              });
    }
  }

  // Resets the IO scheduler, then picks a path. VIP users connect at once with type -1. For
  // non-VIP users, reasons 7 and 8, or a config without pre_ticket_onetime, reuse the stored
  // vpnType when the app module is available and the type is 1 to 4. Otherwise, in 2-hour mode,
  // reasons 6, 12 and 13 or quick connect go to the reward flow and the rest open the connect
  // dialog; in 15-minute mode it connects with type -1. Example: non-VIP, reason 5,
  // pre_ticket_onetime true, 2-hour mode, quick connect off opens the dialog.
  private void performConnect(
          boolean fromNav,
          int connectionMode,
          int connectReason,
          @Nullable Bundle data) {
    RxSchedulers.resetIoScheduler();
    if (UserManager.getInstance().isVip()) {
      connectWithRequest(-1, buildVpnRequest(connectReason, data));
    } else {
      ReportManager.reportEvent(BaseApp.startupEnabled ? "click_connect_2hours" : "click_connect_15mins");
      if (!fromNav) {
        AnalyticsLogger.getInstance().logEvent(BaseApp.startupEnabled?"Home_conn_2h":"Home_conn_15m");
      }
      if ((connectReason == 7
              || connectReason == 8
              || !AppConfigManager.getInstance().getAppInfo().pre_ticket_onetime)
          && BaseApp.getAppModule().isAvailable()
          && isActiveVpnType(vpnType)) {
        connectWithRequest(vpnType, buildVpnRequest(connectReason, data));
      } else if (BaseApp.startupEnabled) {
        if (connectReason == 6
            || connectReason == 12
            || connectReason == 13
            || AppConfigManager.getInstance().isQconnEnabled()) {
          connectWithState(connectionMode, connectReason, data, false);
        } else {
          showConnectDialog(connectionMode, connectReason, data);
        }
      } else {
        connectWithRequest(-1, buildVpnRequest(connectReason, data));
      }
    }
  }

  // Null-safe and acts only on a showing dialog; an exception from dismiss is printed, not thrown.
  private void dismissDialogSafely(Dialog dialog) {
    if (dialog != null && dialog.isShowing())
      try {
        dialog.dismiss();
      } catch (Throwable th) { th.printStackTrace(); }
  }

  // The popup gets its own lifecycle holder, started here, so the status query lives only as long
  // as the popup. dismissed, status and notified are shared between the status handler and the
  // dismiss listener.
  private void showThirdPayConfirm(String uuid) {
    View rootView = LayoutInflater.from(this).inflate(R.layout.dialog_3pay_confirm, null, false);
    TextView statusText = rootView.findViewById(R.id.dialog_message);
    View btnClose = rootView.findViewById(R.id.dialog_action_cancel);
    statusText.setText(R.string.loading);
    PopupWindow popupWindow = DialogHelper.showPopupWindow(this, banner3Pay, rootView);
    LifecycleHolder holder = new LifecycleHolder();
    holder.setState(Lifecycle.State.STARTED);
    AtomicBoolean dismissed = new AtomicBoolean(false);
    AtomicReference status = new AtomicReference<>(null);
    AtomicBoolean notified = new AtomicBoolean(false);
    popupWindow.setOnDismissListener(() -> onThirdPayPopupDismiss(holder, dismissed, status, notified));
    btnClose.setOnClickListener((v) -> dismissPopup(popupWindow, v));

    // The order's email is read before the query, as a completed status releases it.
    String channel = SubsPayManager.getPaymentService().getPlatformName();
    SubsPayManager.getPaymentService()
        .queryChargeStatus(uuid)
        .as(RxLife.as(holder))
        .subscribe(chargeOrderStatus -> handleThirdPayStatus(statusText, dismissed, status, uuid, channel, chargeOrderStatus),
                (OnError) error -> applyErrorText(statusText, error));
  }

  private void dismissDialogRef(WeakReference<Dialog> dialogRef) {
    if (dialogRef == null) {
      return;
    }
    dismissDialogSafely(dialogRef.get());
  }

  // The site name in the message becomes a link to the configured website only when it is found at
  // an index greater than 0. The new dialog is shown first, and any previous one is dismissed
  // afterwards.
  private void showJoinTelegramDialog() {
    MainActivity activity = MainActivity.this;
    TwoButtonDialog dialog = new TwoButtonDialog.TwoButtonDialogBuilder(this, true)
        .setTitle(R.string.title_attention)
        .setTopText(R.string.drawer_join_tg)
        .setBottomText(R.string.cancel)
        .setTopListener((dialog1, which) -> activity.onJoinTelegramConfirm(dialog1, which))
        .setBottomListener((dialog1, which) -> activity.onJoinTelegramCancel(dialog1, which))
        .build();
    String name = getString(R.string.name_official_website);
    String format = getString(R.string.message_attention_join_telegram_format, name);
    SpannableStringBuilder ssb = new SpannableStringBuilder(format);
    int n1 = format.indexOf(name);
    if (n1 > 0) {
      ssb.setSpan(new ClickableSpan() {
        @Override
        public void onClick(@NonNull View widget) {
          AppUtils.openUrlInBrowser(MainActivity.this, AppConfigManager.getInstance().getAppInfo().offical_website_url);
        }
      }, n1, n1 + name.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }
    dialog.setMessageText(ssb, LinkMovementMethod.getInstance());
    dialog.show();

    Dialog oldDialog = getDialogFromRef(telegramDialogRef);
    telegramDialogRef = new WeakReference<>(dialog);
    dismissDialogSafely(oldDialog);
  }

  // Appends the unit as 12dp text in white with alpha 0x99; for example, value "1.2" and unit
  // "MB/s" style characters 3 to 7.
  private CharSequence formatTrafficText(String value, String unit) {
    SpannableStringBuilder ssb = new SpannableStringBuilder(value);
    int start = ssb.length();
    ssb.append(unit);
    int end = ssb.length();
    ssb.setSpan(new AbsoluteSizeSpan(12, true), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    ssb.setSpan(new ForegroundColorSpan(0x99ffffff), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    return ssb;
  }

  // Returns null for a null handle or for a referent that has been collected.
  private <T> T getDialogFromRef(WeakReference<T> dialogRef) {
    return dialogRef != null ? dialogRef.get() : null;
  }

  // Posted 500 ms after onCreate. It is skipped once the activity is finishing or destroyed, and
  // any failure while showing the popup is printed.
  private void showQuickConnectTip() {
    if (isDestroyed() || isFinishing()) {
      return;
    }
    try {
      showQuickConnectTooltip();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Types 1, 2 and 3; while vpnType is one of them, canRetryConnect and shouldReconnect return
  // false.
  private boolean isConnectType(int type) {
    return (type == 1) || (type == 2) || (type == 3);
  }

  private void showQuickConnectTooltip() {
    View contentView =
        LayoutInflater.from(this).inflate(R.layout.tooltips_quick_connect, null, false);
    PopupWindow window = new PopupWindow(this);
    window.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    window.setContentView(contentView);
    // 测量内容控件的宽高
    window.getContentView().measure(0, 0);
    window.getContentView().setOnClickListener(v -> dismissTooltip(window, v));
    window.setOutsideTouchable(false);
    window.setTouchable(true);

    window.setFocusable(true);
    // 为popWindow添加一个背景
    window.setBackgroundDrawable(new ColorDrawable(0));
    // 为popWindow添加动画
    window.setAnimationStyle(R.style.BubbleEnterAnimation);
    // x moves left by 3.5 × 6dp, which is 42px at density 2. y subtracts the popup's measured
    // height plus dragUp's height, which moves the popup from just below dragUp to just above it.
    int distance = (int) (DensityUtil.dp2px(this, 6.0F) * 3.5);
    int y = -(window.getContentView().getMeasuredHeight() + dragUp.getHeight());
    window.showAsDropDown(dragUp, -distance, y, Gravity.NO_GRAVITY);

    // Dims the screen behind the popup by editing the popup root's window params. This needs the
    // view that showAsDropDown has just attached.
    View container = window.getContentView().getRootView();
    if (container != null) {
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      if (wm != null) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) container.getLayoutParams();
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        wm.updateViewLayout(container, params);
      }
    }
  }

  // Types 1 to 4; callers use it to decide whether vpnType is passed on or replaced by -1.
  private boolean isActiveVpnType(int type) {
    return (type == 1) ||
        (type == 2) ||
        (type == 3) ||
        (type == 4);
  }

  private void onReviewConfirm(DialogInterface dialog, int which) {
    mMainNav.openLiveChat(this);
    dialog.dismiss();
  }

  // The dialog is built once per activity and then reused. Its listeners are set on every call, so
  // they use that call's type, state and data.
  private void showConnectDialog(int type, int state, @Nullable Bundle data) {
    if (connectDialog == null) {
      connectDialog = new ConnectRewardDialog(this);
    }
    connectDialog
        .setPrimaryListener((d, w) -> onReconnectConfirm(type, state, data, d, w))
        .setSecondaryListener((d, w) -> onReconnectCancel(state, data, d, w))
        .show();
  }

  private void onReviewCancel(DialogInterface dialog, int which) {
    SupportManager.openReview(MainActivity.this);
    ShareStateManager.getInstance().markReviewed();
    dialog.dismiss();
  }

  // Shows the short text (s2) as a long toast and the full text (s1) as a snackbar in
  // snackContent, whose duration is overridden to 3000 ms. A snackbar failure is recorded, not
  // thrown.
  private void showErrorSnack(int s1, int s2) {
    ToastUtils.showResTextFor(this, s2, Toast.LENGTH_LONG);
    try {
      snackContent.setVisibility(View.VISIBLE);
      Snackbar.make(snackContent, s1, Snackbar.LENGTH_LONG)
          .setDuration((int) TimeUnit.SECONDS.toMillis(3))
          .setGestureInsetBottomIgnored(true)
          .show();
    } catch (Throwable th2) {
      AnalyticsLogger.getInstance().recordException2(th2);
    }
  }

  // Delay helper: the timer value is ignored and the original error is returned unchanged.
  private static ObservableSource<UserInfo> emitErrorAfterDelay(Throwable err, Long timer)
      throws Exception {
    return Observable.error(err);
  }

  // Shows at most 3 of these dialogs per activity instance, or none once onRegisterRetry has
  // raised the count to 5. Each dialog shares its own retried flag with onRegisterRetry.
  private void showRegisterRetryDialog() {
    if (registerRetryCount.get() >= 3) {
      return;
    }
    registerRetryCount.addAndGet(1);
    ActionDialog<?> dialog = ActionDialog.create(this);
    AtomicBoolean retried = new AtomicBoolean(false);
    MainActivity activity = MainActivity.this;
    dialog.setTitleText(getString(R.string.title_attention))
        .setMessage(getString(R.string.tips_sln_reg_fail))
        .setAction(
            getString(R.string.action_try_again),
            (d, w) -> activity.onRegisterRetry(retried, dialog, d, w))
        .show();
  }

  // With no network, the registration is skipped and the failure is re-emitted as an error after 5
  // seconds; otherwise user info is fetched, registering if needed.
  private ObservableSource<UserInfo> ensureRegister(Boolean result)
      throws Exception {
    try {
      checkNetwork();
    } catch (Throwable err) {
      // Report the failure after a 5 second delay
      return Observable.timer(5L, TimeUnit.SECONDS)
          .flatMap(timer -> emitErrorAfterDelay(err, timer));
    }
    return UserManager.getInstance().fetchUserInfoOrRegister(true);
  }

  // Turns a missing network into an UnknownHostException so it follows the same error path as a
  // failed lookup.
  private void checkNetwork() throws UnknownHostException {
    if (!ExceptionHelper.isNetworkConnected(this, true)) {
      throw new UnknownHostException("no network");
    }
  }

  public static void launch(Context context) {
    launchWithTask(context, false);
  }

  private static ObservableSource<UserInfo> emitErrorWithDelay(Throwable err, Long timer)
      throws Exception {
    return Observable.error(err);
  }

  // Refreshes user info in the background before starting. CLEAR_TOP removes activities above an
  // existing instance, and clearTask also clears the whole task.
  public static void launchWithTask(Context context, boolean clearTask) {
    UserManager.getInstance().refreshUserInfoAsync();
    Intent i = new Intent(context, MainActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    if (clearTask) {
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
    context.startActivity(i);
  }

  // Only a TikServerException with api code -1 is delayed by 5 seconds, and it is still re-emitted
  // as the same error rather than resubscribed. Any other error fails at once.
  private static ObservableSource<UserInfo> retryOnTimeout(Throwable throwable)
      throws Exception {
    if (throwable instanceof TikServerException) {
      if (((TikServerException) throwable).getApiCode() == -1) {
        return Observable.timer(5L, TimeUnit.SECONDS)
            .flatMap(timer -> emitErrorWithDelay(throwable, timer));
      }
    }
    return Observable.error(throwable);
  }

  // Sets the global startup flag and keeps the two checkable buttons in sync; adMode true checks
  // the 2-hour button.
  private void setConnectMode(boolean adMode) {
    BaseApp.startupEnabled = adMode;
    twoHourButton.setChecked(adMode);
    fifteenMinButton.setChecked(!adMode);
  }

  private void onConnectSucceeded(
      ConnectAttempt request, UserInfo userInfo) throws Exception {
    stopLoading();
    connectWithoutApi(request);
  }

  void onConnectFailed(
      ConnectAttempt request, ApiError error)
      throws Exception {
    stopLoading();
    ToastUtils.showAppMessage(error.getErrorMsg());
    handleConnectException(request, error.getThrowable());
  }

  // Called from the speed callback. An update with both values empty is dropped, so the last
  // reading stays on screen.
  private void updateTraffic(String down, String downSuffix, String up, String upSuffix) {
    if (StringUtils.isEmpty(down) && StringUtils.isEmpty(up)) {
      return;
    }
    tvDownload.setText(formatTrafficText(down, downSuffix));
    tvUpload.setText(formatTrafficText(up, upSuffix));
  }

  // During a connect it only shows a wait toast. Otherwise it selects 2-hour mode and, when quick
  // connect is off, connects at once with type 1 and reason 6 unless already connected.
  private void onTwoHourClick(View view) {
    if (isConnecting()) {
      ToastUtils.showAppResource(R.string.wait_text);
    } else {
      setConnectMode(true);
      if (!AppConfigManager.getInstance().isQconnEnabled()) {
        connectIfIdle(1, 6);
      }
      ReportManager.getInstance().getHomePageListener().onClickMainPageAds2HBtn();
    }
  }

  // Only switches the mode; unlike the 2-hour button it never starts a connect.
  private void onFifteenMinClick(View view) {
    if (isConnecting()) {
      ToastUtils.showAppResource(R.string.wait_text);
    } else {
      setConnectMode(false);
      ReportManager.getInstance().getHomePageListener().onClickMainPage15MinBtn();
    }
  }

  // Reports the 15-minute interstitial event only when vpnType is outside 1 to 4.
  @Override
  protected void onConnectFlowFinished() {
    super.onConnectFlowFinished();
    if (!isActiveVpnType(vpnType)) {
      ReportManager.reportEvent("inter_show_connect_15mins");
    }
  }

  @Override
  protected void connectNewRegion(@NonNull RegionList.Region region) {
    super.connectNewRegion(region);
  }

  @Override
  protected void onConnectedExtra() {
    super.onConnectedExtra();
    ConnectFailedActivity.clearCounters();
  }

  // The base class gets the first chance. If it does not handle the error, the register retry
  // dialog is shown when regions are allowed, no register info exists and the "reg" scene is
  // enabled.
  @Override
  protected boolean handleConnectException(
      @Nullable ConnectAttempt request,
      Throwable throwable) {

    if (super.handleConnectException(request, throwable)) {
      return true;
    }

    if (AppConfigManager.getInstance().isAllowRegion()
        && !UserManager.getInstance().hasRegisterInfo()
        && VpnManager.getInstance().isSceneEnabled("reg")) {
      showRegisterRetryDialog();
      return true;
    }

    return false;
  }

  // Only scene 2 is handled: it connects with mode 1 and reason 13, carrying the event's requestId
  // as the push request id.
  @Override
  protected void onModeEvent(ModeEvents.ReconnectEvent modeEvent) {
    if (modeEvent.scene == 2) {
      Bundle extras = new Bundle();
      extras.putString(EXTRA_STATE_PAYLOAD_UUID, String.valueOf(modeEvent.requestId));
      handleConnectEntry(1, 13, extras);
    }
  }

  // Uses connectionMode as the request's reason code and connects through connectWithoutApi;
  // vpnDirection does not change the request.
  @Override
  protected void reconnectWithType(int vpnDirection, int connectionMode) {
    connectWithoutApi(buildVpnRequest(connectionMode, null));
  }

  // When a region is given, it is saved, the retry state is reset and the UI is refreshed first.
  // In every case it reconnects with reason 7 through connectFromUser, skipping performConnect's
  // mode checks.
  @Override
  protected void onConnectFailedRetry(@Nullable RegionList.Region want, boolean option) {
    getCurrentRequest();
    if (want != null) {
      LineManager.getInstance().setSelectedRegionAndSave(want);
      VpnState.resetRetry();
      refreshRegionUi();
    }
    connectFromUser(
        buildVpnRequest(
            7,
            null));
  }

  // Closes the stored permission dialog when the result is OK, or for request code 8194 whatever
  // the result.
  @Override
  protected void onActivityResultHook(int requestCode, int resultCode) {
    super.onActivityResultHook(requestCode, resultCode);
    boolean shouldDismissDialog = false;
    if (resultCode == RESULT_OK || requestCode == 8194) {
      shouldDismissDialog = true;
    }
    if (shouldDismissDialog) {
      dismissRef(confirmDialogRef);
    }
  }

  // Direction 1 maps to mode 2 and any other direction to mode 4. Directions 2 and 3 change the
  // connection mode, so non-VIP users asked to confirm first see a ReconnectDialog naming the
  // protocol change (2) or the bypass change (3). Otherwise setReconnect is applied when
  // confirming and the connect starts at once. Example: direction 3, non-VIP, confirm true shows
  // the bypass message and, on action, connects with mode 4.
  @Override
  protected void connectByType(
      int vpnDirection, @Nullable Bundle statePayload, boolean confirmReconnect) {
    int connectionMode = vpnDirection == 1 ? 2 : 4;
    int connectReason = toErrorCode(vpnDirection);
    boolean needMode = vpnDirection == 3 || vpnDirection == 2;
    if (UserManager.getInstance().isVip() || !confirmReconnect || !needMode) {
      if (confirmReconnect) {
        setReconnect(vpnDirection);
      }
      handleConnectEntry(connectionMode, connectReason, statePayload);
    } else {
      int strResId =
          vpnDirection == 2
              ? R.string.reconnect_mode_change_proto
              : R.string.reconnect_mode_change_bypass;
      String message = getString(strResId);
      try {
        new ReconnectDialog(this)
            .setAdMode(BaseApp.startupEnabled)
            .setReason(message)
            .setDismissListener(MainActivity::dismissDialog)
            .setActionListener(
                (d, w) ->
                    onReconnectModeConfirmed(
                        vpnDirection, connectionMode, connectReason, statePayload, d, w))
            .show();
      } catch (Throwable th) {
        AnalyticsLogger.getInstance().recordException2(th);
      }
    }
  }

  // Null regions are ignored. Otherwise it toasts the premium tip and simulates a buy click, which
  // opens the purchase page through onClick.
  @Override
  protected void onRegionUnavailable(@Nullable RegionList.Region region) {
    if (region == null) {
      return;
    }
    ToastUtils.showAppMessage(
        region.getRegionDisplayName() + ": " + getString(R.string.premuium_server_tip));
    buyButton.performClick();
  }

  // Sends the failure page the active vpnType (or -1), the failure count, the trailing reason-7
  // retries, a bind status and the flow. Bind status is 2 when network errors outnumber server
  // errors, else 1 when any server error exists, else 0. Examples: network 3 and server 1 give 2;
  // network 1 and server 1 give 1; both 0 give 0.
  @Override
  protected void onConnectFailedHook(
      @Nullable ConnectData connectData, int failCount, int flow) {
    super.onConnectFailedHook(connectData, failCount, flow);
    int vpnDirection = isActiveVpnType(vpnType) ? vpnType : -1;
    List<Integer> errorCodes = getServerIdsCopy();
    int bindStatus = 0;
    if (connectData != null) {
      bindStatus =
          connectData.getNetworkErrorCount() > connectData.getServerErrorCount()
              ? 2
              : connectData.getServerErrorCount() > 0 ? 1 : 0;
    }
    // Count the trailing manual retries
    int passwordReset = 0;
    // For example, codes [5, 7, 7] give 2 and [7, 5] give 0; 7 is the reason that
    // onConnectFailedRetry and the connectRetry string use.
    for (int i = errorCodes.size() - 1;
        i >= 0 && errorCodes.get(i) == 7; --i) {
      ++passwordReset;
    }
    ConnectFailedActivity.startForResult(
        this, vpnDirection, failCount, passwordReset, bindStatus, flow, 3);
  }

  // Always reports the error as handled. retried starts true, so closing the dialog without the
  // positive button re-posts the original message through onUnhandledErrorDismiss.
  @Override
  protected boolean onUnhandledError(
      boolean wasCallMain, VpnMessages.ConnectResult vpnMessage) {
    AtomicBoolean retried = new AtomicBoolean(true);
    MainActivity activity = MainActivity.this;
    new VpnPermissionDialog(this)
        .setConfirmListener((dialog, which) -> activity.onVpnPermissionDialog(retried, dialog, which))
        .withDismissListener(dialog -> onUnhandledErrorDismiss(retried, vpnMessage, dialog))
        .show();
    return true;
  }

  @Override
  protected void onVpnStatusChangedHook() {
    super.onVpnStatusChangedHook();
    updateIpDisplay();
  }

  // Refreshes the buy button, region, premium entry, mode selector and support icon; logged-out
  // users get the default feedback icon.
  @Override
  protected void refreshRegionUi() {
    updateBuyButton();
    updateLocationDisplay();
    if (mMainNav != null) {
      mMainNav.updatePremiumVisibility();
    }
    refreshNavVisibility();

    if (UserManager.getInstance().isLoggedIn()) {
      TicketManager.getInstance().loadSupportIcon(feedback);
    } else {
      feedback.setImageResource(R.drawable.nav_icon_feedback);
    }
  }

  protected void initData() {}

  @Override
  protected FrameLayout getHomeBannerView() {
    return mHomeBanner;
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_main;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void dealConnect(String str) {
    // "connect" goes to handleConnectRequest, which picks by uiState. "disconnect" is handled only
    // while connected and also sets disconnectPending, which the reverse animation clears.
    if (str.equals("connect") || (str.equals("disconnect") && uiState == 1)) {
      if (str.equals("disconnect")) {
        disconnectPending = true;
      }
      handleConnectRequest(
          1,
          3,
          null);
    } else if (str.equals("connectRetry")) {
      if (uiState != 1) {
        handleConnectRequest(
            1,
            7,
            null);
      }
    }
  }

  @Override
  protected FrameLayout getLeaveAppContainer() {
    return flMain;
  }

  // updateNavVisibility is called with the current uiState and the new state before the base call.
  // State 2 mutes ads and starts the ring, but returns before updateIpDisplay and super.setUiState
  // when a connect is already running. State 1 starts the speed meter and reports connected; any
  // other state stops the meter, reports disconnected and closes the wait dialog.
  @Override
  protected void setUiState(int state) {
    LogUtils.i("setState:" + state);
    updateNavVisibility(uiState, state);
    AdController.getInstance().setMuted(state == 2);
    if (state == 2) {
      if (isConnecting()) {
        return;
      }
      LogUtils.i("start loading vpnStatus = " + uiState + " | state = " + state);
      loadingView.setVisibility(View.VISIBLE);
      loadingText.setText(R.string.state_connecting);
      tvConnectStatus.setText(R.string.state_connecting);
      tvConnectStatus.setTextColor(getResources().getColor(R.color.white));
      startLoadingAnimation();
    } else if (state == 1) {
      loadingView.clearAnimation();
      loadingView.setVisibility(View.GONE);
      connectIcon.setImageResource(R.drawable.home_btn_circle_connected);
      loadingText.setText(R.string.connected);
      tvConnectStatus.setText(R.string.connected);
      tvConnectStatus.setTextColor(getResources().getColor(R.color.white80));
      NetWorkSpeedUtils.getInstance().start();
      ConnectManager.getInstance().notifyConnectionState(true);
    } else {
      // With an animation running and no reconnect pending, the ring is hidden after 2000 ms; with
      // a reconnect pending, it is cleared at once.
      if (loadingView.getAnimation() != null && !isReconnectPending()) {
        MainActivity activity = MainActivity.this;
        TaskPoster.postToPosterDelayed(
            () -> activity.hideLoading(), 2000L);
      } else if (loadingView.getAnimation() != null && isReconnectPending()) {
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
      } else {
        loadingView.setVisibility(View.GONE);
      }
      NetWorkSpeedUtils.getInstance().stop();
      ConnectManager.getInstance().notifyConnectionState(false);
      dismissWaitDialog(false);
      connectIcon.setImageResource(R.drawable.home_btn_circle_connect);
      loadingText.setText(R.string.connect);
      tvConnectStatus.setText(R.string.not_connected);
      tvConnectStatus.setTextColor(getResources().getColor(R.color.white80));
    }
    updateIpDisplay();
    super.setUiState(state);
  }

  @Override
  public void handleIntent(Intent intent) {
    DeepLinkRouter.INSTANCE.handleIntent(intent);
  }

  @Override
  protected boolean canRetryConnect() {
    return !isConnectType(vpnType);
  }

  // Wires the speed meter to updateTraffic and resets its display after the base ads and stats
  // setup.
  @Override
  protected void initAdsAndStats() {
    super.initAdsAndStats();

    NetWorkSpeedUtils.getInstance().init();
    NetWorkSpeedUtils.getInstance()
        .setCallBack(
            (down, downUnit, up, upUnit) -> updateTraffic(down, downUnit, up, upUnit));
    NetWorkSpeedUtils.getInstance().resetDisplay();
  }

  @Override
  protected boolean shouldReconnect() {
    return !isConnectType(vpnType);
  }

  // Order matters: the 2-hour and 15-minute buttons must be found before setConnectMode, and
  // buyButton, the location views, adSelections and earnTimeBanner must be set before
  // refreshRegionUi, which uses all of them.
  @Override
  protected void initViews() {
    adSelections = findViewById(R.id.ad_selections);
    twoHourButton = findViewById(R.id.ctv_start_2h);
    fifteenMinButton = findViewById(R.id.ctv_start_15m);
    twoHourButton.setOnClickListener(view -> onTwoHourClick(view));
    fifteenMinButton.setOnClickListener(view -> onFifteenMinClick(view));
    setConnectMode(BaseApp.startupEnabled);
    loadingText = findViewById(R.id.loading_inner);
    loadingView = findViewById(R.id.loading_outer);
    connectIcon = findViewById(R.id.iv_connect);
    drawerLayout = findViewById(R.id.drawer_layout);
    buyButton = findViewById(R.id.iv_buy);

    findViewById(R.id.setting).setOnClickListener(this);
    findViewById(R.id.feedback).setOnClickListener(this);
    findViewById(R.id.fl_connect).setOnClickListener(this);
    findViewById(R.id.location_list).setOnClickListener(this);
    buyButton.setOnClickListener(this);
    locationText = findViewById(R.id.location);
    locationLogo = findViewById(R.id.location_logo);
    earnTimeBanner = EarnTimeBanner.createForActivity(this, this, "page_id_main_act");
    refreshRegionUi();
    updateIpDisplay();
    bottomBg.setOnClickListener(view -> onBottomBgClick(view));
    dragUp.setOnClickListener(view -> onDragUpClick(view));
    ReportManager.getInstance().reportMainStartup2();

    // The pending-payment banner shows only while the payment service is restoring; its click
    // disposes that restore before querying the order.
    banner3Pay.setVisibility(View.GONE);
    if (SubsPayManager.getPaymentService().isRestoring()) {
      banner3Pay.setVisibility(View.VISIBLE);
      Disposable disposable = SubsPayManager.getPaymentService().getDisposable();
      banner3Pay.setOnClickListener((v) -> onThirdPayBannerClick(disposable, v));
      ReportManager.getInstance().getThirdPayPendingOrderListener().onThirdPayPendingOrderShowBar();
    }

    // Splash-to-home time in elapsed milliseconds, or -1 when the intent carries no splash time;
    // source is 1 after an ad jump and 2 otherwise.
    long checkpointStart = BaseSplashActivity.getSplashTimeMs(getIntent());
    long time = checkpointStart > 0 ? SystemClock.elapsedRealtime() - checkpointStart : -1;
    int source = AppUtils.isAdJump(getIntent()) ? 1 : 2;
    ReportManager.getInstance().getHomePageListener().onShowHomePage(time, source);

    Bundle bundle = new Bundle();
    bundle.putLong("sp_screen_elapsed", time);
    bundle.putString("screen_refer", ReportManager.getInstance().getHomePageListener().getHomePageName(source));
    AnalyticsLogger.getInstance().logEventWithBundle("Screen_view_main", bundle);
    onEvent(new ReservedTypes.ReservedTypeA());
  }

  // Passes vpnType when it is 1 to 4, else -1.
  @Override
  protected void onNeedNewRequest() {
    ConnectSucceedActivity.start(
        this, isActiveVpnType(vpnType) ? vpnType : -1);
  }

  @Override
  protected void onDisconnectHook() {
    DisconnectActivity.start(this);
  }

  // Logs the open and notifies the ad controller, whose failures are only printed, before opening
  // the quick-connect sheet.
  public void showServerList() {
    AnalyticsLogger.getInstance().logEvent("Home_bottom_server_open");
    ReportManager.reportEvent("sms_entrance_click");
    try {
      AdController.getInstance().onServerListOpen(this);
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }
    QuickConnectDialog.showInActivity(this);
  }

  // Returns false when the nav view is not bound, so callers know the redeem dialog did not open.
  public boolean showPrefillNav(String mInviteCode) {
    if (mMainNav != null) {
      mMainNav.showRedeemDialog(this, mInviteCode);
      return true;
    }
    return false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  // An open drawer is closed first instead of leaving the screen.
  @Override
  public void onBackPressed() {
    if (drawerLayout.isDrawerOpen(8388611)) {
      drawerLayout.closeDrawer(8388611);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      // Opening support resets the feedback icon to the default before choosing chat or login.
      case R.id.feedback:
        if (UserManager.getInstance().isLoggedIn()) {
          feedback.setImageResource(R.drawable.nav_icon_feedback);
          SupportChatActivity.launch(this);
        } else {
          LoginActivity.startLogin(this);
        }
        ReportManager.getInstance().getHomePageListener().onClickMainPageSupport();
        break;
      // The connect button goes through handleConnectRequest with mode 1 and reason 5, so it
      // toggles by uiState.
      case R.id.fl_connect:
        handleConnectRequest(
            1,
            5,
            null);
        break;
      case R.id.iv_buy:
        AnalyticsLogger.getInstance().logEvent("home_ads_click");
        PageRouter.launchContainerFromFragment(this, "standard", 4);
        ReportManager.getInstance().getHomePageListener().onClickMainPagePremium();
        break;
      case R.id.location_list:
        AnalyticsLogger.getInstance().logEvent("line_view_click");
        RegionListActivity.start(this, 2);
        ReportManager.getInstance().getHomePageListener().onClickMainPageServerList();
        break;

      case R.id.setting:
        AnalyticsLogger.getInstance().logEvent("menu_show");
        drawerLayout.openDrawer(8388611);
        ReportManager.getInstance().getHomePageListener().onOpenSideBar();
        break;
      default:
    }
  }

  // Replaces the IP text with the address being connected to and stores it in the connect report;
  // null or empty events are ignored.
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onConnectIp(ConnectIpEvent connectIpEvent) {
    if (connectIpEvent != null
            && !StringUtils.isEmpty(connectIpEvent.connectIp)) {
      tvIp.setText(connectIpEvent.connectIp);
      ConnectManager.getInstance().connectReport.server_ip =
              connectIpEvent.connectIp;
    }
  }

  // Saves the connect time only when a current connection exists and the target is allowed, then
  // refreshes the banner and the mode selector.
  @Override
  public void onConnected(VpnMessages.ServiceTarget bytes) {
    super.onConnected(bytes);
    // Remember when the connection was established
    if (ConnectManager.getInstance().getCurrentConnect() != null) {
      if (bytes.isAllowed()) {
        PrefsUtils.putLong("KEY_CONNECT_TIME_FIX", System.currentTimeMillis());
      }
    }
    earnTimeBanner.forceRefreshVisibility();
    refreshNavVisibility();
  }

  // showDragUp is true when the quick-connect version changed, or else when the launching intent
  // asks for it; in the second case the extra is cleared on that intent, so later reads of
  // getIntent() get false.
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DeepLinkRouter.INSTANCE.onCreate(this, getIntent());
    DeepLinkRouter.INSTANCE.onPause(this, getIntent());
    boolean showDragUp = UserManager.getInstance().isQuickConnectVersionChanged();
    if (!showDragUp && getIntent() != null) {
      Intent intent = getIntent();
      showDragUp = intent.getBooleanExtra(EXTRA_SHOW_DRAG_UP, false);
      if (showDragUp) {
        intent.putExtra(EXTRA_SHOW_DRAG_UP, false);
      }
    }
    if (showDragUp) {
      dragUp.postDelayed(this::showQuickConnectTip, 500);
    }
    // Adaptive text size for IP display
    AdaptiveTextWidth.attach(
        groupIp, tvIp, 16, 0.4F, 0.5F);

    lastShownTime.set(0);

    // The join-group dialog is shown while remaining display times are above zero, and each show
    // uses up one.
    if (AppConfigManager.getInstance().isHuaweiNoticeActive()
            && AppConfigManager.getInstance().getRemainingNavDialogTimes() > 0) {
      showJoinTelegramDialog();
      AppConfigManager.getInstance().incrementNavDialogTimes();
    }

  }

  // Dismisses the connect, push and join-group dialogs before the base teardown, so none outlives
  // the activity's window.
  @Override
  protected void onDestroy() {
    dismissDialogSafely(connectDialog);
    dismissDialogRef(fcmDialogRef);
    dismissDialogRef(telegramDialogRef);

    super.onDestroy();
  }

  // Hides the earn-time banner and re-evaluates the mode selector, which can become visible again
  // once disconnected.
  @Override
  public void onDisConnected(VpnMessages.StatusFlags bytes) {
    super.onDisConnected(bytes);
    earnTimeBanner.hideBanner();
    refreshNavVisibility();
  }

  // Progress codes 100, 101 and 102 each pick a message pair for showErrorSnack; any other code
  // shows nothing extra.
  @Override
  public void onError(VpnMessages.ConnectResult vpnMessage1) {
    super.onError(vpnMessage1);
    earnTimeBanner.hideBanner();
    if (vpnMessage1.progress == 100) {
      showErrorSnack(R.string.tips_sln_restart_phone, R.string.tips_sln_restart_phone_short);
    } else if (vpnMessage1.progress == 101) {
      showErrorSnack(R.string.tips_sln_free_space, R.string.tips_sln_free_space_short);
    } else if (vpnMessage1.progress == 102) {
      showErrorSnack(R.string.tips_sln_establish, R.string.tips_sln_establish_short);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(ReservedTypes.ReservedTypeA entity){
    AppConfigManager.getInstance().getAppInfo();
  }

  // FCM extras are saved and the deep link routed before the base call sees the new intent.
  @Override
  protected void onNewIntent(Intent intent) {
    BaseApp.saveFcmExtras(intent);
    DeepLinkRouter.INSTANCE.onNewIntent(this, intent);
    super.onNewIntent(intent);
  }

  @Override
  protected void onPause() {
    super.onPause();
    paused2.set(true);
  }

  // Request code 1024 reopens live chat after the permission result, whatever was granted.
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 1024) {
      mMainNav.openLiveChat();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // paused2 is cleared before pendingConnectEvent is replayed, because requestConnect would
    // store the event again while paused.
    paused2.set(false);
    try {
      updateIpDisplay();
    } catch (Throwable th) { }
    if (buyButton != null && AppConfigManager.getInstance().isGoToChat()) {
      mainHandler.postDelayed(this::showBuyHint, 100);
      AppConfigManager.getInstance().setGoToChat(false);
    }
    // For account users, the support icon reloads at most once every 300000 ms (five minutes); the
    // time is stamped before loading.
    if (System.currentTimeMillis() - TicketManager.getInstance().getCheckUpdateTime() > 300000L
            && UserManager.getInstance().isAccountLogin()) {
      TicketManager.getInstance().setCheckUpdateTime(System.currentTimeMillis());
      TicketManager.getInstance().loadSupportIcon(feedback);
    }
    if (pendingConnectEvent != null) {
      requestConnect(pendingConnectEvent);
    }
    // Push extras come first from the current intent, or else from the app-wide pending extras,
    // which getAndSet empties so they are handled once.
    Bundle extras = BaseFcmService.consumeFcmBundle(getIntent());
    if (extras == null) {
      extras = BaseApp.pendingNotificationExtras.getAndSet(null);
    }
    TikFcmService.handlePushBundle(this, extras, true);
    UserManager.getInstance().resetDeviceGroup();

    // Only non-VIP users trigger the ad controller's foreground handling.
    if (!UserManager.getInstance().isVip()) {
      AdController.getInstance().onForeground();
    }
    DeepLinkRouter.INSTANCE.handleDeepLink(this, dialogCondition);
    showPromoDialog();
  }

  @Override
  protected void onStart() {
    super.onStart();
    DeepLinkRouter.INSTANCE.onStart(this);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    DeepLinkRouter.INSTANCE.onWindowFocusChanged(this, hasFocus);
  }

  // Reward-ad result. While paused, the event waits in pendingConnectEvent. Otherwise vpnType
  // takes the event's type, and the reason (default 5) and payload are unpacked from the state
  // bundle in the layout buildStateBundle uses. It then connects when not connected, or reuses the
  // saved request when connected.
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void requestConnect(RewardAdController.AdEvent adEvent) {
    if (paused2.get()) {
      pendingConnectEvent = adEvent;
      return;
    }
    pendingConnectEvent = null;
    vpnType = adEvent.type;

    int connectErrorCode = 5;
    Bundle stateData = null;

    if (adEvent.state != null) {
      connectErrorCode =
          adEvent.state.getInt(EXTRA_STATE_REASON, 5);
      stateData = adEvent.state.getBundle(EXTRA_STATE_PAYLOAD);
    }

    ConnectAttempt vpnRequest = buildVpnRequest(connectErrorCode, stateData);

    if (uiState != 1) {
      connectWithRequest(adEvent.type, vpnRequest);
    } else {
      connectWithSavedRequest(vpnRequest);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(ReservedTypes.ReservedTypeE event){
    refreshRegionUi();
  }

  // Hides the pending-payment banner and shows the success toast when a logged-in account's email
  // equals the payment service's platform name.
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(PaymentService.Placeholder event){
    String channel = SubsPayManager.getPaymentService().getPlatformName();
    if (UserManager.getInstance().isAccountLogin() && TextUtils.equals(channel, UserManager.getInstance()
            .getUserInfoOrEmpty().email)) {
      banner3Pay.setVisibility(View.GONE);
      banner3Pay.setOnClickListener(null);
      ToastUtils.showAppResource(R.string.tips_3payment_sucessed);
    }
  }

  // Retries pending deep links, still gated by dialogCondition.
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(AllAppLinks.Empty entity) {
    DeepLinkRouter.INSTANCE.handleDeepLink(this, dialogCondition);
  }
}
