/*
 * Shows an email address and lets the user check or re-request its verification: a verify tap
 * loads user info and leaves the screen only if email_verified is true, and a resend tap calls
 * verifyEmail and starts a 60-second lockout. Launch extras supply the address, whether the resend
 * link starts usable, and where goNext leads. resendCountdown is shared by the tap handlers and
 * CountdownTask, which lowers it once a second on mainHandler. Failures reach the private error
 * methods through static bridges.
 */
package com.melnovio.svpn.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovio.common.api.error.ApiError;

import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.user.entity.UserInfo;
import com.melnovio.common.user.entity.VerifyEmailInfo;
import com.melnovio.common.view.UserButton;
import com.melnovio.common.widget.TikActionBar;
import com.melnovio.svpn.R;

public class VerifyEmailActivity extends BaseActivity {

    @BindView(R.id.tv_email)
    TextView tvEmail;
    @BindView(R.id.btn_verify)
    UserButton btnVerify;
    @BindView(R.id.btn_verify_later)
    UserButton btnVerifyLater;
    @BindView(R.id.tv_resend)
    TextView tvResend;
    @BindView(R.id.actionbar)
    TikActionBar actionBar;

    /**
     * Seconds left before a resend is allowed; 0 means allowed. onTvResendClicked returns early
     * while it is above zero, and each CountdownTask run lowers it by one.
     */
    private int resendCountdown = 0;
    private boolean hasSendEmail = false;
    /**
     * Chooses goNext's path: true launches MainActivity without finishing this screen, false only
     * finishes it. Defaults to true when the extra is absent.
     */
    private boolean toMain = true;

    private String email;

    /**
     * The extra keys written here, email, send and toMain, must match the ones onCreate reads, or
     * the defaults apply silently.
     */
    public static Intent createIntent(Context context, String email, boolean sendEmail, boolean toMain) {
        Intent intent = new Intent(context, VerifyEmailActivity.class);
        intent.putExtra("email", email);
        intent.putExtra("send", sendEmail);
        intent.putExtra("toMain", toMain);
        return intent;
    }

    /**
     * Success path of the verify tap; stopLoading runs first so the loading indicator closes in
     * both branches, and only a true email_verified moves on via goNext.
     */
    private void handleUserInfo(UserInfo userInfo) throws Exception {
        stopLoading();
        if (userInfo.email_verified) {
            ToastUtils.showText(this, getResources().getString(R.string.email_vertify));
            goNext();
        } else {
            ToastUtils.showText(this, getResources().getString(R.string.email_not_vertify));
        }
    }

    private void showVerifyError(ApiError error) throws Exception {
        stopLoading();
        ToastUtils.showText(this, error.getMessage());
    }

    /**
     * The lockout is set before the first tick is posted one second later; the response value
     * itself is not read.
     */
    private void onResendSuccess(VerifyEmailInfo verifyEmailInfo) throws Exception {
        resendCountdown = 60;
        stopLoading();
        ToastUtils.showResText(this, R.string.send_success);
        mainHandler.postDelayed(new CountdownTask(), 1000);
    }

    private void showResendError(ApiError error) throws Exception {
        stopLoading();
        ToastUtils.showText(this, error.getMessage());
    }


    public static void start(Context context, String email, boolean sendEmail, boolean toMain) {
        context.startActivity(createIntent(context, email, sendEmail, toMain));
    }

    /**
     * Static entry to the private showVerifyError; anything it throws, checked or not, is rethrown
     * unchanged through sneakyThrow, so this method declares no exceptions.
     */
    public static void callShowVerifyError(VerifyEmailActivity activity, ApiError error) {
        try {
            activity.showVerifyError(error);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public static void callShowResendError(VerifyEmailActivity activity, ApiError error) {
        try {
            activity.showResendError(error);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AnalyticsLogger.getInstance().logEvent("verified_back");
    }

    private void goNext() {
        if (toMain) {
            MainActivity.launch(this);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_email);
        ButterKnife.bind(this);
        email = getIntent().getStringExtra("email");
        // Missing extras fall back to send=false, which starts the countdown below, and
        // toMain=true.
        hasSendEmail = getIntent().getBooleanExtra("send", false);
        toMain = getIntent().getBooleanExtra("toMain", true);
        tvEmail.setText(email);
        // resendCountdown is still 0 here, so this first shows the resend_s text with 0s; the else
        // branch keeps it until the first tick replaces it.
        tvResend.setText(getString(R.string.resend_s, resendCountdown + "s"));
        if (hasSendEmail) {
            tvResend.setText(R.string.resend);
            tvResend.setTextColor(getResources().getColor(R.color.color_29A4C1));
        } else {
            resendCountdown = 60;
            mainHandler.postDelayed(new CountdownTask(), 1000l);
        }
        actionBar.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                AnalyticsLogger.getInstance().logEvent("verified_back");
            }
        });
    }

    /**
     * Inner class, so it reads and writes the activity's resendCountdown and views directly. Trace
     * from 60: the first run makes it 59, shows resend(59s) in grey and reposts; the run that
     * takes it from 1 to 0 restores the plain resend text and colour and stops, so 60 runs span
     * about 60 seconds.
     */
    class CountdownTask implements Runnable {

        @Override
        @SuppressLint("SetTextI18n")
        public void run() {
            resendCountdown--;
            if (resendCountdown == 0) {
                tvResend.setText(R.string.resend);
                tvResend.setTextColor(getResources().getColor(R.color.color_29A4C1));
            } else {
                tvResend.setTextColor(getResources().getColor(R.color.color_b3b3b3));
                // Reposting this same instance, rather than a new one, continues one chain that
                // ends when the count reaches 0.
                mainHandler.postDelayed(this, 1000);
                tvResend.setText(getString(R.string.resend) + "(" + resendCountdown + "s)");
            }
        }
    }

    @OnClick(R.id.btn_verify_later)
    public void onBtnVerifyLaterClicked() {
        AnalyticsLogger.getInstance().logEvent("verified_later_click");
        goNext();
    }

    @OnClick(R.id.btn_verify)
    public void onBtnVerifyClicked() {
        AnalyticsLogger.getInstance().logEvent("verified_click");
        loading(R.string.loading, true);
        VerifyEmailActivity activity = this;
        // RxLife.as(this) ties the subscription to this activity; success goes to handleUserInfo
        // and errors to VerifyEmailConsumer.
        UserManager.getInstance().loadUserInfo()
                .as(RxLife.as(this))
                .subscribe(userInfo -> activity.handleUserInfo(userInfo),
                        new VerifyEmailConsumer(this));
    }

    @OnClick(R.id.tv_resend)
    public void onTvResendClicked() {
        if (resendCountdown > 0) {
            return;
        }
        AnalyticsLogger.getInstance().logEvent("verifyed_resend");
        loading(R.string.loading, true);
        VerifyEmailActivity activity = this;
        ApiClient.getInstance().verifyEmail(email, "verify")
                .as(RxLife.as(this))
                .subscribe(verifyEmailInfo -> activity.onResendSuccess(verifyEmailInfo),
                        new VerifyEmailSendConsumer(this));
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing is checked at run time and the
        // original throwable propagates as is.
        throw (T) thrown;
    }
}
