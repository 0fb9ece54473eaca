/*
 * Shows the signed-in account. It reads the cached user from UserManager and renders the email,
 * status, renewal or expiry line, renew button and purchase banner. It rebinds when the activity
 * resumes holding a different cached user object, or when a profile or login event arrives. Taps
 * start email verification, password change, purchase history, the purchase route or logout, and
 * the action bar's right button restores purchases through RestoreClickListener. Network calls are
 * tied to the lifecycle with RxLife; the verification and logout calls start a loader that their
 * success and error handlers both stop.
 */
package com.melnovio.svpn.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.OnError;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DateUtils;
import com.tordevio.core.util.DensityUtil;
import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.pay.SubsPayManager;
import com.melnovio.common.user.ProfileRefreshEvent;
import com.melnovio.common.user.UserEvents;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.user.entity.UserInfo;
import com.melnovio.common.user.entity.VerifyEmailInfo;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.common.utils.DialogUtils;
import com.melnovio.common.utils.ImageLoader;
import com.melnovio.common.widget.TikActionBar;
import com.melnovio.svpn.R;
import com.melnovio.svpn.dialog.DialogHelper;
import com.melnovio.svpn.route.PageRouter;
import com.melnovio.svpn.view.SettingItem;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("NonConstantResourceId")
public class AccountActivity extends BaseActivity {
    /**
     * Simple name of the runtime class, package-visible so RestoreClickListener can tag its log
     * line with it.
     */
    final String logTag = getClass().getSimpleName();

    @BindView(R.id.tik_action_bar)
    TikActionBar tikActionBar;

    @BindView(R.id.tv_email)
    TextView tvEmail;
    @BindView(R.id.tv_account_status)
    TextView tvAccountStatus;
    @BindView(R.id.tv_account_tag)
    TextView tvAccountTag;
    @BindView(R.id.tv_renew_member)
    TextView tvRenewMember;
    @BindView(R.id.iv_account_quest)
    View ivAccountTagQuest;

    @BindView(R.id.st_change_pwd)
    SettingItem stChangePwd;
    @BindView(R.id.st_purchase_history)
    SettingItem stPurchaseHistory;
    @BindView(R.id.tv_logout)
    TextView tvLogout;

    @BindView(R.id.iv_head)
    ImageView ivHead;
    @BindView(R.id.ll_account_status)
    LinearLayout llAccountStatus;

    @BindView(R.id.iv_buy)
    ImageView ivBuy;

    /**
     * While this is positive, status taps only show a wait toast and send no verification email.
     */
    private int resendCount;
    /**
     * The last user rendered; onResume compares the cached user against it by reference to decide
     * whether to rebind.
     */
    private UserInfo userInfo;

    /**
     * The status text is set first. An unverified email gets the unverified label. A verified,
     * purchased user gets premium if not expired and the trail label if expired. A verified user
     * without a purchase gets the trial label. Only premium gets the VIP style. The second block
     * then sets the tag line and overrides the visibilities from the first block, so its choice
     * wins.
     */
    @SuppressLint({"StringFormatInvalid", "SetTextI18n"})
    private void bindUserInfo(@NonNull UserInfo userInfo) {
        tvEmail.setText(userInfo.email);
        if (!userInfo.email_verified) {
            tvAccountStatus.setText(getString(R.string.unverifyed));
            applyStatusStyle(false);
        } else {
            if (userInfo.purchased) {
                if (!userInfo.expired) {
                    tvAccountStatus.setText(getString(R.string.premium_account));
                    applyStatusStyle(true);
                } else {
                    tvAccountStatus.setText(getString(R.string.trail_account));
                    applyStatusStyle(false);
                }
                tvRenewMember.setText(R.string.renew);
                tvRenewMember.setVisibility(View.VISIBLE);
                llAccountStatus.setVisibility(View.VISIBLE);
            } else {
                if (!userInfo.expired) {
                    llAccountStatus.setVisibility(View.VISIBLE);
                    tvAccountStatus.setText(getString(R.string.trial_account));
                    applyStatusStyle(false);
                } else {
                    tvAccountStatus.setText(getString(R.string.trial_account));
                    applyStatusStyle(false);
                }
            }
        }

        // Reset before deciding, so rebinding from a renewing purchase to any other state does not
        // leave the help icon or its listener behind.
        ivAccountTagQuest.setVisibility(View.GONE);
        ivAccountTagQuest.setOnClickListener(null);
        if (userInfo.purchased) {
            long renewAtTime = userInfo.renew_at_time;
            // A positive renewal time shows the renew-at date with a tappable help icon. Zero or a
            // negative value falls back to the expiry date, or to the expired text when expired.
            if (renewAtTime > 0) {
                String timeName = DateUtils.formatMillis(renewAtTime, "MM/dd/yyyy HH:mm:ss");
                tvAccountTag.setText(getResources().getString(R.string.renew_at) + " " + timeName);
                ivAccountTagQuest.setVisibility(View.VISIBLE);
                ivAccountTagQuest.setOnClickListener(this::showRenewHelp);
            } else {
                if (!userInfo.expired) {
                    String perpetualTimeName = DateUtils.formatMillis(userInfo.expire_at_time, "MM/dd/yyyy HH:mm:ss");
                    tvAccountTag.setText(getResources().getString(R.string.will_expire) + " " + perpetualTimeName);
                } else {
                    tvAccountTag.setText(getString(R.string.account_has_expired));
                }
            }
            tvRenewMember.setText(R.string.renew);
            tvRenewMember.setVisibility(View.VISIBLE);
            llAccountStatus.setVisibility(View.VISIBLE);
        } else {
            if (!userInfo.expired) {
                String perpetualTimeName = DateUtils.formatMillis(userInfo.expire_at_time, "MM/dd/yyyy HH:mm:ss");
                tvAccountTag.setText(getResources().getString(R.string.will_expire) + " " + perpetualTimeName);
                tvRenewMember.setText(R.string.renew);
                tvRenewMember.setVisibility(View.VISIBLE);
            } else {
                tvRenewMember.setVisibility(View.GONE);
                // INVISIBLE rather than GONE hides the status row but keeps its space in the
                // layout.
                llAccountStatus.setVisibility(View.INVISIBLE);
            }
        }

        // The banner appears only when a purchase is required. It loads the configured URL with a
        // dark placeholder, but it stays visible even when no URL is set.
        if (!UserManager.getInstance().isPurchaseRequired()) {
            ivBuy.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(AppConfigManager.getInstance().getAppInfo().profile_banner_url)) {
                ivBuy.setLayoutParams(AppUtils.computeImageLayoutParams(this, ivBuy, 1105, 252, 20));
                ImageLoader.loadImage(ivBuy, AppConfigManager.getInstance().getAppInfo().profile_banner_url, R.drawable.pic_bg_banner_dark);
            }
            ivBuy.setVisibility(View.VISIBLE);
        }
    }


    private void applyStatusStyle(boolean isVip) {
        if (isVip) {
            Drawable tag_icon = getResources().getDrawable(R.drawable.tag_icon_vip);
            // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are
            // set to its minimum size first.
            tag_icon.setBounds(0, 0, tag_icon.getMinimumWidth(), tag_icon.getMinimumHeight());
            tvAccountStatus.setCompoundDrawables(tag_icon, null, null, null);
            tvAccountStatus.setCompoundDrawablePadding(DensityUtil.dipToPx(this, 2.0F));
            tvAccountStatus.setTextColor(getResources().getColor(R.color.color_account_status_vip));
        } else {
            // Clearing the drawable matters on rebind, when a premium user becomes non-premium.
            tvAccountStatus.setCompoundDrawables(null, null, null, null);
            tvAccountStatus.setTextColor(getResources().getColor(R.color.color_account_status));
        }
    }

    private void showTipPopup(View view, CharSequence title, CharSequence msg) {

        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_toast_like_tips, null, false);

        TextView tvTitle = contentView.findViewById(R.id.dialog_title);
        TextView tvMsg = contentView.findViewById(R.id.dialog_message);
        View cancelAction = contentView.findViewById(R.id.dialog_action_cancel);

        tvTitle.setText(title);
        tvMsg.setText(msg);

        // DialogHelper shows the inflated content anchored to the given view; the cancel control
        // inside it is the only dismissal wired here.
        PopupWindow popupWindow = DialogHelper.showPopupWindow(this, view, contentView);

        cancelAction.setOnClickListener(v -> {
            popupWindow.dismiss();
        });
    }

    private void showRenewHelp(View v) {
        showTipPopup(tvAccountTag, getResources().getString(R.string.title_tips), getResources().getString(R.string.renew_at_help));
    }

    /**
     * Runs after logout. Success and error both stop the loader and finish, so the screen closes
     * whatever the refetch returns.
     */
    @SuppressLint("CheckResult")
    private void checkRegister() {
        UserManager.getInstance().fetchUserInfo()
                .as(RxLife.as(this))
                .subscribe(
                        this::onCheckRegisterSuccess,
                        (OnError) this::onCheckRegisterError
                );
    }

    @OnClick(R.id.tv_account_status)
    public void onAccountStatusClicked() {
        // Only an unverified email reacts; for a verified user the tap does nothing.
        if (!this.userInfo.email_verified) {
            if (this.resendCount > 0) {
                ToastUtils.showText(this, getResources().getString(R.string.wait_to_resend));
                return;
            }
            // The loader is stopped by onVerifyEmailSent on success or by showLoadError on
            // failure.
            loading(R.string.loading, true);
            ApiClient.getInstance()
                    .verifyEmail(this.userInfo.email, "verify")
                    .as(RxLife.as(this))
                    .subscribe(
                            this::onVerifyEmailSent,
                            (OnError) this::showLoadError
                    );
        }
    }

    private void initViews() {
        // The restore text in the action bar is shown only when the pay service reports support;
        // its listener is attached either way.
        boolean purchaseAvailable = SubsPayManager.getPayService().isSupported();
        tikActionBar.setRightTextVisible(purchaseAvailable);
        userInfo = UserManager.getInstance().getUserInfoOrEmpty();
        // Finishes before binding, because bindUserInfo requires a non-null user.
        if (userInfo == null) {
            ToastUtils.showText(this, getString(R.string.get_userinfo_error));
            finish();
            return;
        }
        bindUserInfo(userInfo);
        tikActionBar.setRightClickListener(new RestoreClickListener(this));
        subscribeUserInfo();
    }

    private void subscribeUserInfo() {
        // Requests a fresh user load. Errors only show a toast, since no loader was started for
        // this call.
        UserManager.getInstance().loadUserInfo()
                .as(RxLife.as(this))
                .subscribe(
                        AccountActivity::onUserInfoLoaded,
                        (OnError) this::showToastError
                );
    }

    private void loadUserInfo() {
        // Re-reads the cache rather than taking a value, so callers only signal that the user may
        // have changed.
        userInfo = UserManager.getInstance().getUserInfoOrEmpty();
        if (userInfo != null) {
            bindUserInfo(userInfo);
        }
    }

    private static void onUserInfoLoaded(UserInfo userInfo) throws Exception {

    }

    @OnClick(R.id.st_change_pwd)
    public void onStChangePwdClicked() {
        startActivity(new Intent(this, EditPwdActivity.class));
    }

    @OnClick(R.id.st_purchase_history)
    public void onStPurchaseHistoryClicked() {
        // Connecting the pay service with this activity is the whole purchase-history action here.
        SubsPayManager.getPayService().connect(this);
    }

    @OnClick(R.id.tv_logout)
    public void onTvLogoutClicked() {
        // The positive button leads to logout; the negative one only dismisses.
        DialogUtils.showConfirmDialog(this,
                getResources().getString(R.string.confirm),
                getResources().getString(R.string.log_out_tips),
                getResources().getString(R.string.log_out),
                getResources().getString(R.string.no),
                this::onLogoutConfirmed,
                AccountActivity::dismissDialog
        );
    }

    private static void dismissDialog(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
    }

    private void onLogoutConfirmed(MaterialDialog dialog, DialogAction which) {
        requestLogout();
    }

    private void requestLogout() {
        loading(R.string.loading, false);
        ApiClient.getInstance()
                .logout()
                .as(RxLife.as(this))
                .subscribe(
                        this::onLogoutSuccess,
                        (OnError) this::showLoadError
                );
    }

    private void onLogoutSuccess(BaseResponse response) throws Exception {
        LogUtils.i("reqLogout success !!!!");
        // The local logout happens only after the server confirms it. If the request fails,
        // showLoadError leaves the user signed in and the screen open.
        UserManager.getInstance().logout();
        checkRegister();
    }

    private void onCheckRegisterSuccess(UserInfo userInfo) throws Exception {
        LogUtils.e("checkRegister = > success");
        stopLoading();
        finish();
    }

    void onCheckRegisterError(ApiError throwable) throws Exception {
        stopLoading();
        finish();
        LogUtils.e("checkRegister = > " + throwable.toString());
    }

    @OnClick(R.id.tv_renew_member)
    public void onViewClicked() {
        AnalyticsLogger.getInstance().logEvent("account_renew_click");
        // Same route and arguments as onBuyClicked; the two differ only in the analytics event
        // logged.
        PageRouter.launchContainerFromFragment(this, "standard", 9);
    }

    @OnClick(R.id.iv_buy)
    public void onBuyClicked() {
        AnalyticsLogger.getInstance().logEvent("goods_form_account");
        PageRouter.launchContainerFromFragment(this, "standard", 9);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        ButterKnife.bind(AccountActivity.this);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged-out users are sent away; the finishing and destroyed checks avoid calling finish
        // on an activity that is already closing.
        if (!UserManager.getInstance().isAccountLogin() && !isFinishing() && !isDestroyed()) {
            finish();
        } else {
            UserInfo userInfo = UserManager.getInstance().getUserInfoOrEmpty();
            // This is a reference comparison, so a user object changed in place is not rebound
            // here; loadUserInfo then re-reads the cache and binds it.
            if (userInfo != this.userInfo) {
                this.userInfo = userInfo;
                loadUserInfo();
            }
        }
    }

    /**
     * EventBus delivers this on the main thread, so views can be touched. If the login is gone, it
     * shows a toast and finishes instead of binding.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserUpdate(ProfileRefreshEvent event) {
        boolean bindSuccess = UserManager.getInstance().isAccountLogin();
        if (!bindSuccess) {
            ToastUtils.showText(this, getResources().getString(R.string.is_login));
            finish();
            return;
        }

        userInfo = UserManager.getInstance().getUserInfoOrEmpty();
        // A null user leaves the previous binding on screen.
        if (userInfo == null) {
            return;
        }

        bindUserInfo(userInfo);
    }

    private void onVerifyEmailSent(VerifyEmailInfo verifyEmailInfo) throws Exception {
        stopLoading();
        // Uses the email of the user held when the response arrives, not when the request was
        // sent.
        VerifyEmailActivity.start(this, userInfo.email, false, true);
    }

    /**
     * For calls that started a loader; showToastError is for those that did not.
     */
    void showLoadError(ApiError throwable) throws Exception {
        stopLoading();
        ToastUtils.showText(this, throwable.getMessage());
    }

    void showToastError(ApiError throwable) throws Exception {
        ToastUtils.showText(this, throwable.getMessage());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserUpdate(UserEvents.LoginSuccessEvent event) {
        loadUserInfo();
    }
}
