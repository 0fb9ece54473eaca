/*
 * Side navigation panel that inflates its menu layout, binds its rows with ButterKnife and sends
 * each row click to an activity, dialog, share sheet or external link, closing the enclosing
 * DrawerLayout after most of them. Construction runs initView, which picks the share and Telegram
 * rows from app config. It then registers a billing listener that fires one automatic plan-status
 * query and fills the sign-in and premium rows from the current user. While attached to a window,
 * it listens on EventBus for login, logout and config events to refresh those rows. Gift-code
 * redemption and purchase restore both keep their progress dialog in loadingDialog, and the redeem
 * input dialog is kept in pendingDialog so it can be closed.
 */
package com.melnovio.svpn.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LifecycleOwner;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ExceptionHelper;
import com.melnovio.common.api.error.OnError;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceIdUtils;
import com.tordevio.core.util.DialogUtil;
import com.tordevio.core.util.ResourceUtils;
import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxConverter;
import com.melnovio.common.activity.ProtocolActivity;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.app.ReservedTypes;
import com.melnovio.common.app.EventIntentUtil;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.pay.DelegatingPayListener;
import com.melnovio.common.pay.PurchasePlan;
import com.melnovio.common.pay.SubsPayManager;
import com.melnovio.common.pay.entity.LinkInfo;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.UserEvents;
import com.melnovio.common.user.entity.UserInfo;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.common.utils.RxErrorUtils;
import com.melnovio.common.web.WebViewActivity;
import com.melnovio.svpn.R;
import com.melnovio.svpn.activity.AccountActivity;
import com.melnovio.svpn.activity.InviteFriendActivity;
import com.melnovio.svpn.activity.KillSwitchActivity;
import com.melnovio.svpn.activity.LoginActivity;
import com.melnovio.svpn.activity.MainActivity;
import com.melnovio.svpn.activity.OtherDecvicesActivity;
import com.melnovio.svpn.activity.SettingActivity;
import com.melnovio.svpn.activity.SupportChatActivity;
import com.melnovio.svpn.activity.TikAppProxyActivity;
import com.melnovio.svpn.activity.TokUseGuideActivity;
import com.melnovio.svpn.dialog.DialogHelper;
import com.melnovio.svpn.helper.RegisterPageTracker;
import com.melnovio.svpn.helper.ShareUtils;
import com.melnovio.svpn.route.PageRouter;

import io.reactivex.Observable;

import java.util.concurrent.atomic.AtomicBoolean;

import rxhttp.wrapper.entity.OkResponse;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("NonConstantResourceId")

public class MainNav extends FrameLayout {

    @BindView(R.id.iv_nav_user)
    ImageView mIvNavUser;
    @BindView(R.id.tv_nav_name)
    TextView mTvNavName;
    @BindView(R.id.ll_nav_premium)
    LinearLayout llNavPremium;
    @BindView(R.id.ll_upgrade_premium)
    LinearLayout llUpgradePremium;
    @BindView(R.id.ll_kill_switch)
    LinearLayout llKillSwitch;
    @BindView(R.id.ll_nav_help)
    LinearLayout mLlNavHelp;
    @BindView(R.id.ll_nav_protocol)
    LinearLayout llNavProtocol;
    @BindView(R.id.view_premium)
    View viewPremium;
    @BindView(R.id.ll_nav_restore)
    LinearLayout llNavRestore;
    @BindView(R.id.view_nav_restore)
    View viewNavRestore;
    @BindView(R.id.ll_nav_tiktok)
    LinearLayout llNavTiktok;
    @BindView(R.id.ll_nav_devcies)
    LinearLayout llNavDevcies;
    @BindView(R.id.ll_nav_about)
    LinearLayout mLlNavAbout;
    @BindView(R.id.ll_nav_tg)
    ViewGroup generalNavTg;
    @BindView(R.id.ll_nav_tg_line)
    View generalNavTgLine;
    @BindView(R.id.ll_nav_share)
    ViewGroup generalNavShare;

    /**
     * Alternative share group that replaces generalNavShare, generalNavTg and generalNavTgLine
     * when the config enables the new navigation.
     */
    @BindView(R.id.group_new_share_nav)
    ViewGroup newShareNav;
    private final String mainActivityName = MainActivity.class.getSimpleName();

    /**
     * 跟据条件更新导航菜单显示逻辑
     */
    private void updateNavVisibility() {
        // Exactly one of the two share layouts is visible after this runs. It is called once from
        // initView and again whenever the config event arrives in onAppInfoEvent.
        final boolean showNewShareNav = AppConfigManager.getInstance().isShowNewNav();
        if (showNewShareNav) {
            newShareNav.setVisibility(VISIBLE);
            generalNavShare.setVisibility(GONE);
            generalNavTg.setVisibility(GONE);
            generalNavTgLine.setVisibility(GONE);
        } else {
            newShareNav.setVisibility(GONE);
            generalNavShare.setVisibility(VISIBLE);
            generalNavTg.setVisibility(VISIBLE);
            generalNavTgLine.setVisibility(VISIBLE);
        }
    }


    public MainNav(@NonNull Context context) {
        super(context);
    }

    public MainNav(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The attribute-set constructors are the ones that call initView, so inflation, binding
        // and billing setup happen here.
        initView(context);
    }

    public MainNav(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Inflating with this as root attaches the menu rows directly into this FrameLayout.
        // ButterKnife.bind must follow, because updateNavVisibility and setLoginView touch the
        // bound fields and would hit null views otherwise.
        LayoutInflater.from(context).inflate(R.layout.main_nav, this);
        ButterKnife.bind(this);
        updateNavVisibility();
        setupBilling();
    }


    private void setupBilling() {
        // The flag is captured by the listener. compareAndSet(false, true) succeeds only on the
        // first callback: the first call flips false to true and queries, and every later call
        // finds true and returns early.
        AtomicBoolean onetime = new AtomicBoolean(false);
        // The hosting context is cast to ComponentActivity here and to BaseActivity elsewhere, so
        // this view must live inside an activity of both kinds or the cast throws.
        SubsPayManager.getPayService().registerListener((ComponentActivity) getContext(), new DelegatingPayListener() {
            @Override
            public void onDisconnected() {
                LogUtils.i("setup success and auto restore");
                // 只在第一次的时候自动恢复购买
                if (!onetime.compareAndSet(false, true)) return;
                SubsPayManager.getPayService().queryPlanStatus((BaseActivity) getContext(), 2, PurchasePlan.ofCurrentPlan()).as(RxErrorUtils.noopSingleTransformer());
            }
        });
        // Fills the user row and premium rows so they match whoever is signed in when the panel is
        // created.
        setLoginView();

    }


    public static final int REQUEST_CODE = 1024;

    public void showRedeemDialog(LifecycleOwner lifecycle, String code) {
        // Closes any earlier redeem dialog first, so pendingDialog only ever tracks the newest
        // one.
        dismissDialog();
        // Without a logged-in user, user info is fetched first and the dialog is shown only after
        // that succeeds. A failure shows the error message as a toast and no dialog.
        if (!UserManager.getInstance().isLoggedIn()) {
            LogUtils.i("click connect and not register, call register first");
            Observable<UserInfo> single = UserManager.getInstance().fetchUserInfo();
            // A null lifecycle binds the fetch to this view instead, as onLlRedeemClicked does by
            // passing null.
            RxConverter<UserInfo> converter = lifecycle == null
                    ? com.rxjava.rxlife.RxLife.as(this)
                    : com.rxjava.rxlife.RxLife.as(lifecycle);
            single.as(converter).subscribe(userInfo -> showGiftDialogAfterLogin(code, userInfo), (OnError) error -> ToastUtils.showAppMessage(error.getErrorMessage()));
        } else {
            // The returned dialog is kept so onRedeemResult can close it through dismissDialog
            // after a successful redemption.
            pendingDialog = DialogHelper.getInstance().showRedeemDialog((BaseActivity) getContext(), code,giftCode -> {
                redeemGiftCode(giftCode);
            });
        }

    }

    private void showGiftDialogAfterLogin(String code, UserInfo userInfo) throws Exception {
        pendingDialog = DialogHelper.getInstance().showRedeemDialog((BaseActivity) getContext(), code,giftCode -> {
            redeemGiftCode(giftCode);
        });
    }



    private void redeemGiftCode(String giftCode) {
        // The loading dialog goes into the shared loadingDialog field. onRedeemResult or
        // onRedeemError is expected to dismiss it.
        loadingDialog = DialogUtil.showLoading((BaseActivity) getContext(), ResourceUtils.getString(R.string.loading), true);
        // RxLife.as(this) ties the request to this view, so it is disposed when the view detaches
        // and the handlers below do not run.
        ApiClient.getInstance().redeemGiftCode(giftCode)
                .as(com.rxjava.rxlife.RxLife.as(this))
                .subscribe(this::onRedeemResult, (OnError) this::onRedeemError);
    }

    private void onRedeemResult(OkResponse result) throws Exception {
        // The progress dialog is closed first, on both the success and failure branches.
        DialogUtil.dismiss(loadingDialog);
        // Success needs all three checks: an HTTP success, a non-null body, and that body, cast to
        // BaseResponse, reporting success. Only then is the user info refreshed and the redeem
        // dialog closed.
        if (result.isSuccessful() && result.body() != null && ((BaseResponse) result.body()).isSuccess()) {
            ToastUtils.showAppResource(R.string.redeem_success);
            UserManager.getInstance().refreshUserInfoAsync();
            dismissDialog();
        } else {
            // On failure the redeem dialog stays open, and a toast appears only when a non-empty
            // message can be derived from the response.
            String message = ExceptionHelper.getApiOrHttpErrorUserMessage(result);
            if (!TextUtils.isEmpty(message)) {
                ToastUtils.showAppMessage(message);
            }
        }
    }

    private void onRedeemError(ApiError error) throws Exception {
        // prefer the message parsed from the server error, fall back to the plain one
        String message = ExceptionHelper.getApiOrHttpErrorUserMessage(error.getError());
        if (TextUtils.isEmpty(message)) {
            message = error.getErrorMessage();
        }
        if (!TextUtils.isEmpty(message)) {
            ToastUtils.showAppMessage(message);
        }
        // Only the progress dialog is closed here; the redeem input dialog in pendingDialog stays
        // open.
        DialogUtil.dismiss(loadingDialog);
    }



    /**
     * Redeem dialog currently shown, or null when none is tracked.
     */
    private DialogInterface pendingDialog = null;

    /**
     * Delegates to the no-argument overload, which uses this view's own context rather than the
     * passed activity.
     */
    public void openLiveChat(Activity activity) {
        openLiveChat();
    }

    /**
     * Closes the start-side drawer without animation. Callers must first check that the parent is
     * a DrawerLayout, as closeSideBar does.
     */
    private static void closeDrawerNow(ViewParent parent) {
        ((DrawerLayout) parent).closeDrawer(GravityCompat.START, false);
    }

    /**
     * Static so any context can use it. It first tries the Telegram URL from the link config. If
     * there is none, or opening it fails, it falls back to the fixed invite key. It returns false
     * and shows a toast only when that fallback also fails.
     */
    public static boolean joinTelegramGroup(Context context) {
        AppConfigManager.getInstance().getAppInfo();
        LinkInfo linkInfo = AppConfigManager.getInstance().getLinkInfo();
        if (linkInfo != null && !TextUtils.isEmpty(linkInfo.getTelegram_url())) {
            boolean success = AppUtils.openUri(context, "", linkInfo.getTelegram_url());
            if (success) {
                return true;
            }
        }
        String key = "enBXp17_gJExMmI8";
        boolean success = AppUtils.openUri(context
                , String.format("tg://join?invite=%s", key)
                , String.format("https://t.me/+%s", key));
        if (!success) {
            ToastUtils.showAppMessage("Start failed.");
            return false;
        }
        return true;
    }

    public void openLiveChat() {
        AppUtils.openLiveChat(getContext());
        // Passing false schedules a non-animated close 500 ms later, as closeSideBar describes.
        closeSideBar(false);
    }

    /**
     * Does nothing unless the direct parent is a DrawerLayout. With true, the drawer closes with
     * animation right away. With false, a non-animated close is posted to run after 500 ms. For
     * example, onLlNavProtocolClicked passes false, so the drawer snaps shut half a second after
     * ProtocolActivity is started.
     */
    private void closeSideBar(boolean delayedAnim) {
        ViewParent parent = getParent();
        if (parent instanceof DrawerLayout) {
            if (delayedAnim) {
                ((DrawerLayout) parent).closeDrawer(GravityCompat.START, true);
            } else {
                postDelayed(() -> closeDrawerNow(parent), 500);
            }
        }
    }


    private void dismissDialog() {
        // The field is cleared before dismiss runs, so any nested call made while dismissing sees
        // null and cannot close the same dialog twice.
        final DialogInterface pending = pendingDialog;
        pendingDialog = null;
        if (pending != null) {
            pending.dismiss();
        }
    }

    @OnClick(R.id.ll_nav_protocol)
    public void onLlNavProtocolClicked() {
        // Each row reports its click through the home-page listener before navigating.
        ReportManager.getInstance().getHomePageListener().onClickSideBarProtocols();
        Intent intent = new Intent(getContext(), ProtocolActivity.class);
        getContext().startActivity(intent);
        closeSideBar(false);
    }

    @OnClick(R.id.ll_kill_switch)
    public void onLlKillSwitchClicked() {
        ReportManager.getInstance().getHomePageListener().onClickSideBarKillSwitch();
        Intent intent = new Intent(getContext(), KillSwitchActivity.class);
        getContext().startActivity(intent);
        closeSideBar(false);
    }


    @OnClick(R.id.ll_nav_restore)
    public void onLlNavRestoreClicked() {
        ReportManager.getInstance().getHomePageListener().onClickSideBarRestore();
        // The confirm dialog gets empty strings for everything except the tips text. Only
        // confirming starts restorePurchases; cancelling does nothing further.
        DialogHelper.getInstance().showConfirmDialog((BaseActivity) getContext(), true
                , ""
                , getResources().getString(R.string.restore_purchase_tips)
                , ""
                , ""
                , new DialogHelper.ConfirmCallback() {
                    @SuppressLint("CheckResult")
                    @Override
                    public void onConfirm() {
                        restorePurchases();
                    }
                });

    }

    @OnClick(2131362684)
    public void onLlRedeemClicked() {
        ReportManager.getInstance().getHomePageListener().onClickSideBarRedeem();
        // Passes a null lifecycle, so any user-info fetch is bound to this view, and an empty
        // code, so the dialog opens without a preset code.
        showRedeemDialog(null, "");
    }


    @OnClick(R.id.ll_nav_share)
    public void onMLlNavShareClicked() {
        AnalyticsLogger.getInstance().logEvent("share_click");
        ReportManager.getInstance().getHomePageListener().onClickSideBarShare();
        // The context is cast to Activity for the share helper. This row closes the drawer with
        // animation right away.
        ShareUtils.share((Activity) getContext());
        closeSideBar(true);
    }

    @OnClick(R.id.ll_nav_tiktok)
    public void onMLlNavTiktokClicked() {
        AnalyticsLogger.getInstance().logEvent("tiktok_use_guide");
        TokUseGuideActivity.start(getContext());
        closeSideBar(false);
    }

    @SuppressLint("CheckResult")
    public void restorePurchases() {
        // Stores the progress dialog in the shared field. Both onRestoreResult and showRedeemError
        // dismiss whatever that field holds when they run.
        loadingDialog = DialogUtil.showLoading((BaseActivity) getContext(), ResourceUtils.getString(R.string.loading), true);
        PurchasePlan plan = PurchasePlan.ofCurrentPlan();
        ReportManager report = ReportManager.getInstance();
        // The purchase event is reported with the current plan before the eligibility query
        // starts.
        report.getPurchaseEventSink().onPlanEvent(2, plan);
        // The query emits a Boolean that onRestoreResult turns into a message. Errors go to
        // showRedeemError, and both handlers stop if the view detaches because of RxLife.
        SubsPayManager.getPayService().queryPlanEligibility((Activity) getContext(), 2, plan)
                .as(com.rxjava.rxlife.RxLife.as(this))
                .subscribe(this::onRestoreResult, (OnError) this::showRedeemError);
    }

    private void onRestoreResult(Boolean success) throws Exception {
        // true selects restore_success and false selects nothing_restore; the progress dialog is
        // closed afterwards in both cases.
        final int msgResId = success
                ? R.string.restore_success
                : R.string.nothing_restore;
        ToastUtils.showResText(getContext(), msgResId);
        DialogUtil.dismiss(loadingDialog);
    }

    private void showRedeemError(ApiError error) throws Exception {
        // Error path for restorePurchases: shows the raw error message, then closes the shared
        // progress dialog.
        ToastUtils.showText(getContext(), error.getErrorMessage());
        DialogUtil.dismiss(loadingDialog);
    }

    @OnClick(R.id.ll_nav_premium)
    public void onMLlNavPremiumClicked() {
        AnalyticsLogger.getInstance().logEvent("gain_free_premium");
        ReportManager.getInstance().getHomePageListener().onClickSideBarInvite();
        InviteFriendActivity.start(getContext());
        closeSideBar(false);
    }

    @OnClick(2131362683)
    public void onAppProxyClicked() {
        ReportManager.getInstance().getHomePageListener().onClickSideBarProxy();
        // Unlike most rows, this one starts its screen without closing the drawer.
        Intent intent = new Intent(getContext(), TikAppProxyActivity.class);
        getContext().startActivity(intent);
    }

    @OnClick(R.id.ll_nav_devcies)
    public void onLlNavDevciesClicked() {
        ReportManager.getInstance().getHomePageListener().onClickSideBarDevices();
        // Also leaves the drawer open after starting the devices screen.
        OtherDecvicesActivity.start((BaseActivity) getContext());
    }

    @OnClick(R.id.ll_nav_help)
    public void onMLlNavHelpClicked() {
        AnalyticsLogger.getInstance().logEvent("help_center_click");
        // The help page URL is read from the app info held by AppConfigManager at click time.
        WebViewActivity.start(getContext(), AppConfigManager.getInstance().getAppInfo().help_center_url);
        closeSideBar(false);
    }

    @OnClick(R.id.ll_upgrade_premium)
    public void onLlUpgradePremiumClicked() {
        AnalyticsLogger.getInstance().logEvent("menu_goods_click");
        ReportManager.getInstance().getHomePageListener().onClickSideBarPremium();
        // Opens the purchase container and leaves the drawer open.
        PageRouter.launchContainer(getContext(), "standard", 2);
    }

    private static void showErrorToast(ApiError error) throws Exception {
        ToastUtils.showAppMessage(error.getErrorMessage());
    }

    @OnClick(R.id.ll_nav_tg)
    public void onJoinTgClick() {
        // The drawer closes only when a link actually opened. On failure, joinTelegramGroup has
        // already shown a toast and the drawer stays open.
        if (joinTelegramGroup(getContext())) {
            closeSideBar(true);
        }
    }

    @OnClick(R.id.ll_nav_tg_v2)
    public void onJsonTgV2Click() {
        // The second Telegram row behaves exactly like the first.
        onJoinTgClick();
    }

    @OnClick(R.id.ll_nav_find_us)
    public void onFindUsClick() {
        String officialDownloadUrl = AppConfigManager.getInstance().getAppInfo().official_download_url;
        // Without a configured download URL the click is ignored, and the drawer closes only if
        // the browser actually opened.
        if (TextUtils.isEmpty(officialDownloadUrl)) {
            return;
        }
        if (AppUtils.openUrlInBrowser(getContext(), officialDownloadUrl)) {
            closeSideBar(true);
        }
    }

    @OnClick(R.id.ll_nav_share_v2)
    public void onShareV2Click() {
        AnalyticsLogger.getInstance().logEvent("share_click");
        ReportManager.getInstance().getHomePageListener().onClickSideBarShare();
        // Prefers apk_download_url and falls back to official_download_url, returning silently if
        // both are empty. For example, an empty apk URL and an official URL of X produce share
        // text formatted with X.
        String shareUrl = AppConfigManager.getInstance().getAppInfo().apk_download_url;
        if (TextUtils.isEmpty(shareUrl)) {
            shareUrl = AppConfigManager.getInstance().getAppInfo().official_download_url;
            if (TextUtils.isEmpty(shareUrl)) {
                return;
            }
        }
        final Context context = getContext();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String shareTip = context.getString(R.string.share_text_with_url_format, shareUrl);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareTip);
        // A plain-text ACTION_SEND wrapped in a chooser lets the user pick any app that accepts
        // text.
        sendIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(sendIntent, "Share To"));
        closeSideBar(true);
    }


    @OnClick(R.id.ll_nav_about)
    public void onMLlNavAboutClicked() {
        ReportManager.getInstance().getHomePageListener().onClickSideBarSetting();
        Intent intent = new Intent(getContext(), SettingActivity.class);
        getContext().startActivity(intent);
        closeSideBar(false);
    }

    @OnClick(R.id.ll_nav_feedback)
    public void onMLlNavFeedbackClicked() {
        ReportManager.getInstance().getHomePageListener().onClickSideBarSupport();
        // Signed-in users go to the support chat; everyone else is sent to login first.
        if (UserManager.getInstance().isLoggedIn()) {
            SupportChatActivity.launch(getContext());
        } else {
            LoginActivity.startLogin(getContext());
        }
        closeSideBar(false);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration here is paired with unregistering in onDetachedFromWindow. EventBus rejects
        // a second register of the same object, so the two calls must stay balanced.
        EventBus.getDefault().register(this);
    }

    /**
     * Delivered on the main thread, where view updates have to happen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginSuccess(UserEvents.LoginSuccessEvent event) {
        setLoginView();
        // After a login, the plan status is queried again so the billing state matches the new
        // account.
        SubsPayManager.getPayService().queryPlanStatus((BaseActivity) getContext(), 2, PurchasePlan.ofCurrentPlan()).as(RxErrorUtils.noopSingleTransformer());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginOut(UserEvents.LogoutEvent event) {
        setLoginView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppInfoEvent(ReservedTypes.ReservedTypeA event) {
        updateNavVisibility();
    }



    public void updatePremiumVisibility() {
        // The invite row is shown only when the user has a non-empty invitation_code.
        if (!TextUtils.isEmpty(UserManager.getInstance().getUserInfoOrEmpty().invitation_code)) {
            llNavPremium.setVisibility(VISIBLE);
        } else {
            llNavPremium.setVisibility(GONE);
        }
        // The condition reduces to not purchased, or expired. For example, purchased=true with
        // expired=false hides the upgrade row, while purchased=false shows it whatever the value
        // of expired.
        if ((UserManager.getInstance().getUserInfoOrEmpty().purchased
                && UserManager.getInstance().getUserInfoOrEmpty().expired)
                || !UserManager.getInstance().getUserInfoOrEmpty().purchased) {
            llUpgradePremium.setVisibility(VISIBLE);
        } else {
            llUpgradePremium.setVisibility(GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops event delivery once the view leaves the window, so events cannot update a detached
        // view.
        EventBus.getDefault().unregister(this);

    }



    public void setLoginView() {
        // Uses isAccountLogin rather than isLoggedIn to choose the icon and label. It runs at
        // init, on login and on logout, and it always refreshes the premium rows last.
        if (UserManager.getInstance().isAccountLogin()) {
            mIvNavUser.setImageResource(R.drawable.menu_icon_user_1);
            mTvNavName.setText(R.string.text_my_account);
        } else {
            mIvNavUser.setImageResource(R.drawable.menu_icon_user_2);
            mTvNavName.setText(R.string.text_sign_in);
        }
        updatePremiumVisibility();
    }

    @OnClick(2131362676)
    public void onViewClicked() {
        // Account users open their account page. Others get two report events and a login intent
        // carrying a RegisterPageTracker bundle attached through EventIntentUtil.
        if (UserManager.getInstance().isAccountLogin()) {
            Intent intent = new Intent(getContext(), AccountActivity.class);
            getContext().startActivity(intent);
        } else {
            ReportManager.getInstance().getHomePageListener().onClickSideBarSignIn();
            ReportManager.getInstance().getRegisterPageListener().onRegisterPageShowCallFromThirdPayPageClick(1, 1);
            RegisterPageTracker pageTracker = new RegisterPageTracker(1);
            Bundle bundle = pageTracker.toBundle();
            Intent defaultLogin = LoginActivity.defaultLogin(getContext());
            EventIntentUtil.attachEventHandler(defaultLogin, RegisterPageTracker.class, bundle);
            getContext().startActivity(defaultLogin);
        }
        closeSideBar(false);
    }

    @OnClick(2131362695)
    public void onCopyUserInfo() {
        try {
            Context context = getContext();
            // Builds two lines, the user id after "User id:" and the device id after "Device id:
            // ", joined by the platform line separator.
            String userId = "User id:" + UserManager.getInstance().getUserId()
                    + System.lineSeparator()
                    + "Device id: " + DeviceIdUtils.getDeviceId(context);
            ShareUtils.copyToClipboard(getContext(), userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the newest progress dialog from redeemGiftCode or restorePurchases; each result or
     * error handler dismisses whatever it currently references.
     */
    private Dialog loadingDialog;
}
