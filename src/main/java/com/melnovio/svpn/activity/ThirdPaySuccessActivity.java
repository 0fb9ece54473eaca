/*
 * Post-payment screen that shows the purchase email and lets the user sign in with a password,
 * resend the password email, or contact support. Static factories put the email, the payment id, a
 * numeric source and optionally a back-home flag and a campaign plan into the intent. onCreate
 * reads these into fields that later drive the analytics calls, the resend request and the exit
 * route. Sign-in and resend run asynchronously behind a non-cancelable loading indicator that
 * doFinally removes. A successful sign-in and the close button both go through navigateNext, which
 * picks the next screen and then finishes this one.
 */
package com.melnovio.svpn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.rxjava.rxlife.RxLife;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.app.ShareStateManager;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.overwrite.RxSchedulers;
import com.melnovio.common.pay.PurchasePlan;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.user.entity.UserInfo;
import com.melnovio.common.utils.AppUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.svpn.R;
import com.melnovio.svpn.route.PageRouter;

import com.melnovio.common.api.error.ErrorInfo;

public class ThirdPaySuccessActivity extends BaseActivity {

    /**
     * Intent extra keys shared by the factories and readExtras; when absent, EXTRA_SOURCE reads as
     * -1 and EXTRA_BACK_HOME as false.
     */
    private static final String EXTRA_EMAIL = "key_email";
    private static final String EXTRA_PAYMENT = "key_payment";
    private static final String EXTRA_SOURCE = "key_source";
    private static final String EXTRA_BACK_HOME = "key_back_home";
    private static final String EXTRA_CAMPAIGN = "key_campaign";

    /**
     * Starts as the current plan and is then overwritten from the campaign bundle in readExtras;
     * navigateNext builds its forward intent from it.
     */
    private final PurchasePlan plan = PurchasePlan.ofCurrentPlan();
    private EditText passwordEdit;
    private TextView signInView;
    private TextView resendEmailView;
    private TextView supportView;
    private TextView emailView;
    private CheckedTextView togglePasswordView;
    /**
     * Page type sent with every analytics event here; nothing in this class changes it from 1.
     */
    private int pageType = 1;
    private int source;
    private String email;
    private String paymentId;

    /**
     * Static entry points that run the private error handlers from outside the class; a checked
     * exception thrown by a handler is rethrown through sneakyThrow, so callers need not declare
     * or wrap it.
     */
    public static void handleSignInError(ThirdPaySuccessActivity activity, ErrorInfo errorInfo) {
        try {
            activity.onSignInError(errorInfo);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void handleResendError(ThirdPaySuccessActivity activity, ErrorInfo errorInfo) {
        try {
            activity.onResendError(errorInfo);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Plain launch with no source extra, so readExtras falls back to a source of -1 and no
     * back-home routing.
     */
    public static void start(Context context, String email, String paymentId) {
        context.startActivity(createBaseIntent(context, email, paymentId));
    }

    /**
     * Tagged with source 6 and no back-home flag, so the activity result is RESULT_OK.
     */
    public static Intent createIntent(Context context, String email, String payId) {
        return createBaseIntent(context, email, payId).putExtra(EXTRA_SOURCE, 6);
    }

    /**
     * Source 4 plus the back-home flag and the campaign plan; with back-home set, readExtras
     * reports result 0, and closing may open MainActivity.
     */
    public static Intent createHomeCampaignIntent(Context context, String email, String payId,
                                                  PurchasePlan planLike) {
        return createBaseIntent(context, email, payId)
                .putExtra(EXTRA_SOURCE, 4)
                .putExtra(EXTRA_BACK_HOME, true)
                .putExtra(EXTRA_CAMPAIGN, planLike.toBundle());
    }

    /**
     * Differs from the home-campaign intent only in its source value of 5.
     */
    public static Intent createPromoIntent(Context context, String email, String payId,
                                           PurchasePlan planLike) {
        return createBaseIntent(context, email, payId)
                .putExtra(EXTRA_SOURCE, 5)
                .putExtra(EXTRA_BACK_HOME, true)
                .putExtra(EXTRA_CAMPAIGN, planLike.toBundle());
    }

    private static Intent createBaseIntent(Context context, String email, String payId) {
        return new Intent(context, ThirdPaySuccessActivity.class)
                .putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_PAYMENT, payId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_pay_success);
        // Without an intent there is no email or payment id to work with, so the screen closes
        // right after inflating.
        if (getIntent() == null) {
            finish();
            return;
        }
        // Order matters: views must be bound before readExtras writes the email into emailView,
        // and source must be read before the page-show event below reports it.
        bindViews();
        readExtras();
        initListener();
        ReportManager.getInstance().getRegisterPageListener().onRegisterPageShow(this.source, this.pageType);
    }

    private void bindViews() {
        this.passwordEdit = findViewById(R.id.h5p_et_password);
        this.signInView = findViewById(R.id.h5p_tv_signin);
        this.resendEmailView = findViewById(R.id.h5p_tv_resend_email);
        this.supportView = findViewById(R.id.h5p_tv_support);
        this.emailView = findViewById(R.id.h5p_tv_email);
        this.togglePasswordView = findViewById(R.id.ctv_toggle_psw);
        this.togglePasswordView.setChecked(false);
    }

    private void readExtras() {
        this.email = getIntent().getStringExtra(EXTRA_EMAIL);
        this.paymentId = getIntent().getStringExtra(EXTRA_PAYMENT);
        this.source = getIntent().getIntExtra(EXTRA_SOURCE, -1);
        this.plan.readBundle(getIntent().getBundleExtra(EXTRA_CAMPAIGN));
        this.emailView.setText(this.email);
        // 0 is RESULT_CANCELED and RESULT_OK is -1, so a back-home launch reports cancellation
        // even after a successful sign-in; the result is never changed later in this class.
        setResult(isBackHomeRequested() ? 0 : RESULT_OK);
    }

    private void initListener() {
        View navBackView = findViewById(R.id.iv_close);
        if (navBackView != null) {
            navBackView.setOnClickListener(this::onCloseClicked);
        }
        this.togglePasswordView.setOnClickListener(this::onToggleClicked);
        this.resendEmailView.setOnClickListener(this::onResendClicked);
        this.supportView.setOnClickListener(this::onSupportClicked);
        this.signInView.setOnClickListener(this::onSignInClicked);
    }

    private void onCloseClicked(View v) {
        navigateNext();
    }

    private void onToggleClicked(View v) {
        // The checked state flips first and then drives visibility, so checked means the password
        // is shown as plain text.
        this.togglePasswordView.setChecked(!this.togglePasswordView.isChecked());
        setPasswordVisible(this.togglePasswordView.isChecked());
    }

    private void onResendClicked(View v) {
        doResend();
    }

    private void onSupportClicked(View v) {
        contactSupport();
    }

    private void onSignInClicked(View v) {
        doSignIn();
    }

    private void contactSupport() {
        ReportManager.getInstance().getRegisterPageListener().onThirdPayStatusPageClickSupport(
                this.source, this.pageType);
        AppUtils.openLiveChat(this);
    }

    private void navigateNext() {
        // A forward intent from the plan wins over the back-home route; when neither applies, the
        // screen simply finishes and returns to whatever launched it.
        Intent turboIntent = PageRouter.buildTurboLinkIntent(this.plan);
        if (turboIntent == null && isBackHomeRequested()) {
            MainActivity.launchWithTask(this, true);
        } else if (turboIntent != null) {
            startActivity(turboIntent);
        }
        finish();
    }

    private boolean isBackHomeRequested() {
        Intent intent = getIntent();
        return intent != null && intent.getBooleanExtra(EXTRA_BACK_HOME, false);
    }

    private void setPasswordVisible(boolean visible) {
        // Swapping the transformation method can move the cursor, so the selection is saved and
        // restored; a null method shows plain text.
        int start = this.passwordEdit.getSelectionStart();
        int end = this.passwordEdit.getSelectionEnd();
        this.passwordEdit.setTransformationMethod(visible
                ? null
                : new PasswordTransformationMethod());
        this.passwordEdit.setSelection(start, end);
    }

    private void doResend() {
        ReportManager.getInstance().getRegisterPageListener().onThirdPayStatusPageClickResendEmail(
                this.source, this.pageType);
        String targetEmail = this.email;
        loading(R.string.loading, false);
        // Asks for the password email again using the address and payment id from the intent;
        // RxLife.as(this) binds the subscription to this activity.
        ApiClient.getInstance().resetPassword(targetEmail, this.paymentId)
                .compose(RxSchedulers.ioToMain())
                .doFinally(this::stopLoading)
                .as(RxLife.as(this))
                .subscribe(this::onResendResult, new ThirdPayResultCallback(this));
    }

    private void onResendResult(BaseResponse response) throws Exception {
        if (response.isSuccess()) {
            ToastUtils.showText(this, getString(R.string.h5p_tips_email_resent_ok));
            return;
        }
        String message = response.getError();
        // A failed response with no error text is shown by its code, for example ERR:500 for code
        // 500.
        ToastUtils.showText(this, TextUtils.isEmpty(message) ? "ERR:" + response.getCode() : message);
    }

    private void onResendError(ErrorInfo errorInfo) throws Exception {
        stopLoading();
        ToastUtils.showText(this, errorInfo.getErrorMsg());
    }

    private void doSignIn() {
        ReportManager.getInstance().getRegisterPageListener().onRegisterPageClickPrimaryButton(
                source, pageType);
        String targetEmail = this.email;
        String password = this.passwordEdit.getText().toString();
        loading(R.string.loading, false);
        // Sends the password exactly as typed, even when empty; loading is cleared by doFinally as
        // well as in the result and error handlers.
        UserManager.getInstance().loginWithPassword(targetEmail, password)
                .compose(RxSchedulers.ioToMain())
                .doFinally(this::stopLoading)
                .as(RxLife.as(this))
                .subscribe(this::onSignInResult, new ThirdPaySuccessCallback(this));
    }

    private void onSignInResult(UserInfo userInfo) throws Exception {
        stopLoading();
        // An unsuccessful UserInfo is dropped silently and the user stays here; only success
        // reloads the shared state and moves on.
        if (!userInfo.isSuccess()) {
            return;
        }
        ShareStateManager.getInstance().loadState();
        navigateNext();
    }

    private void onSignInError(ErrorInfo errorInfo) throws Exception {
        stopLoading();
        ToastUtils.showText(this, errorInfo.getErrorMsg());
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call sites T is inferred as RuntimeException, and with erasure the cast does
        // nothing, so the original throwable propagates unchanged; the declared return value is
        // never produced and only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

}
