/*
 * Presents an email and password sign-up screen that registers and logs in through UserManager,
 * then routes onward based on how it was launched. The static factories put a launch mode in the
 * "referrer" extra, along with an optional prefill email, a state Bundle and a round count.
 * onCreate turns these into at most one of three mode flags, and no flag means the default flow.
 * After success, navigateAfterRegister either hands the state back to the payment service, returns
 * RESULT_OK, or opens email verification, and the sign-in link picks a matching login or exit
 * path. Lifecycle and click points report STATE_ONE to STATE_FOUR to the EventHandler read from
 * the intent.
 */
package com.melnovio.svpn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.app.EventHandler;
import com.melnovio.common.app.EventIntentUtil;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.dialog.CommonAlertDialog;
import com.melnovio.common.pay.SubsPayManager;
import com.melnovio.common.user.entity.UserInfo;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.view.UserButton;
import com.melnovio.svpn.R;
import com.melnovio.svpn.view.UserInputText;

import com.melnovio.common.api.error.ApiError;

public class RegisterActivity extends BaseActivity {

    /**
     * Request code for the verification screen; onActivityResult ignores its result.
     */
    private static final int REQUEST_VERIFY_EMAIL = 100;

    /**
     * Key looked up in the EventHandler to decide whether verification should lead back to the
     * main screen; only the exact text "true" counts as yes.
     */
    public static final String EXTRA_VERIFY_TO_MAIN = "email_verify_to_main";

    public static final String PAGE_NAME = "com.melnovio.svpn.activity.RegisterActivity";

    /**
     * Event states sent through EventIntentUtil: ONE on start, TWO on the sign-in link, THREE on
     * the sign-up button, FOUR on destroy.
     */
    public static final int STATE_ONE = 1;

    public static final int STATE_TWO = 2;

    public static final int STATE_THREE = 3;

    public static final int STATE_FOUR = 4;

    /**
     * Request code for the login started from initiator mode; its result raises rounds and may
     * finish this screen.
     */
    private static final int REQUEST_LOGIN = 99;

    @BindView(R.id.input_email)
    UserInputText inputEmail;
    @BindView(R.id.input_pwd)
    UserInputText inputPwd;
    @BindView(R.id.btn_signup)
    UserButton btnSignIn;
    @BindView(R.id.tv_signin)
    TextView tvSignin;

    private EventHandler pageInfo;

    /**
     * Launch-mode flags, set once in onCreate from the referrer extra; any one referrer sets at
     * most one of them, so the navigation branches can test them in order.
     */
    private boolean devRegMode = false;
    private boolean initiatorMode = false;
    private boolean embeddedMode = false;
    /**
     * Round count passed to LoginActivity in initiator mode. It is raised each time a login
     * started here returns in initiator or embedded mode. onCreate reads the "rounds" extra only
     * for handleResult and does not copy it into this field.
     */
    private int rounds = 1;

    /**
     * Default-flow intent: it carries no referrer, so every mode flag stays false and getRounds
     * reads 0.
     */
    public static Intent createRegisterIntent(Context ctx) {
        return new Intent(ctx, RegisterActivity.class);
    }

    /**
     * Shared builder for the mode intents; rounds is always written, while a null referer, prefill
     * or state is left out so the readers fall back to null.
     */
    private static Intent buildIntent(Context ctx,
                                      @Nullable String referer,
                                      String prefill,
                                      Bundle state,
                                      int round) {
        Intent intent = new Intent(ctx, RegisterActivity.class)
                .putExtra("rounds", round);
        if (referer != null) {
            intent.putExtra("referrer", referer);
        }
        if (prefill != null) {
            intent.putExtra("prefill", prefill);
        }
        if (state != null) {
            intent.putExtra("state", state);
        }

        return intent;
    }

    public static Intent createDevRegIntent(Context ctx) {
        // Dev-registration mode with no prefill or state and round 0.
        return buildIntent(ctx, "devReg", null, null, 0);
    }

    public static Intent asInitiator(Context ctx,
                                     Bundle state,
                                     int rounds) {
        return buildIntent(ctx, "initiator", null, state, rounds);
    }

    /**
     * Embedded mode also passes an email, which onCreate prefills only if it matches
     * UserInputText.EMAIL_PATTERN.
     */
    public static Intent asEmbedded(Context ctx,
                                    String email,
                                    Bundle state,
                                    int rounds) {
        return buildIntent(ctx, "embedded", email, state, rounds);
    }

    @Nullable
    private static Bundle getStateBundle(Intent intent) {
        return intent != null ? intent.getBundleExtra("state") : null;
    }

    /**
     * Returns 0 both for a null intent and when the extra is absent, as with createRegisterIntent.
     */
    private int getRounds(Intent intent) {
        return intent != null
                ? intent.getIntExtra("rounds", 0)
                : 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ButterKnife.bind(this);
        Intent intent = this.getIntent();

        // Read first so onStart and onDestroy can dispatch events; it may be null, which
        // navigateAfterRegister checks for.
        this.pageInfo = EventIntentUtil.readEventHandler(intent);

        String email = null;

        if (intent != null) {
            String referrerValue = null;
            referrerValue = intent.getStringExtra("referrer");

            email = intent.getStringExtra("prefill");

            // An unknown or empty referrer matches no case and leaves the default flow in place.
            if (!TextUtils.isEmpty(referrerValue)) {
                switch (referrerValue) {
                    case "devReg":
                        devRegMode = true;
                        break;
                    case "initiator":
                        initiatorMode = true;
                        break;
                    case "embedded":
                        embeddedMode = true;
                        break;

                }
            }
        }

        // The sign-up button starts disabled before any prefill is applied.
        initListener();
        if (!TextUtils.isEmpty(email)) {
            // A malformed prefill is dropped rather than shown; for example "abc" leaves the field
            // empty.
            if (UserInputText.EMAIL_PATTERN.matcher(email).matches()) {
                this.inputEmail.setText(email);
            }
        }

        // Both external modes pass their state Bundle and the intent's round count to the payment
        // service each time this screen is created.
        if (initiatorMode || embeddedMode) {
            int round = getRounds(intent);
            SubsPayManager.getPaymentService().handleResult(
                    this,
                    getStateBundle(intent),
                    round
            );
        }
    }

    private void initListener() {
        setSignInStatus(false);
        this.inputEmail.setOnTextChangedListener(new UserInputText.OnTextChangedListener() {
            @Override
            public void onTextChanged(String s2) {
                if (!TextUtils.isEmpty(s2) && !TextUtils.isEmpty(inputPwd.getText()) && inputPwd.getText().length() >= 6) {

                    setSignInStatus(true);
                } else {
                    setSignInStatus(false);
                }
            }
        });

        this.inputPwd.setOnTextChangedListener(new UserInputText.OnTextChangedListener() {
            @Override
            public void onTextChanged(String s2) {
                if (!TextUtils.isEmpty(s2) && s2.length() >= 6 && !TextUtils.isEmpty(inputEmail.getText())) {
                    setSignInStatus(true);
                } else {
                    setSignInStatus(false);
                }

            }
        });
    }

    private void setSignInStatus(boolean enable) {
        this.btnSignIn.setEnabled(enable);
        // Keeps the button background in step with its enabled state.
        this.btnSignIn.setBtnbg(enable);
    }

    @Override
    protected void onDestroy() {
        EventIntentUtil.dispatchEvent(pageInfo, PAGE_NAME, STATE_FOUR);
        super.onDestroy();
    }

    @OnClick(R.id.btn_signup)
    public void onBtnSignInClicked() {
        final String email = inputEmail.getText();
        final String password = inputPwd.getText();
        // The field checks run again on click, and registration starts only when both pass; the
        // analytics event and STATE_THREE below are sent either way.
        if (inputEmail.checkEmail() && inputPwd.checkPassword()) {

            // The loading view stays up until stopLoading runs in the success or failure handler.
            loading(R.string.loading, false);
            UserManager.getInstance()
                    .registerAndLogin(email, password)
                    .as(RxLife.as(this))
                    .subscribe(
                             info -> this.onRegisterSuccess(email, info),
                            new RegisterConsumer(this) //onRegisterFailed
                    );
        }

        AnalyticsLogger.getInstance().logEvent("sign_up_click");
        EventIntentUtil.dispatchEvent(pageInfo, PAGE_NAME, STATE_THREE);
    }


    /**
     * Shows a success toast and hands off to navigateAfterRegister, which finishes this screen;
     * info is not used here.
     */
    private void onRegisterSuccess(String email, UserInfo info) throws Exception {
        stopLoading();
        ToastUtils.showResText(this, R.string.operator_success);
        this.navigateAfterRegister(email);
    }

    private void onRegisterFailed(ApiError error) throws Exception {
        stopLoading();

        // Only code 40005 gets a dialog; every other error falls through to a toast of
        // error.getMsg().
        if (error.getCode() == 40005) {
            // 邮箱已经注册过
            new CommonAlertDialog.Builder(this)
                    .setTitleRes(R.string.email_has_register_tiotle)
                    .setContentRes(R.string.email_has_register_content)
                    .setSingle()
                    .create()
                    .show();
        } else {
            // 统一走错误消息通道通知注册失败
            ToastUtils.showText(this, error.getMsg());
        }
    }

    // Error callback entry; checked exceptions are rethrown unchecked.
    public static void handleRegisterError(RegisterActivity activity, ApiError error) {
        // This static entry lets an outside error consumer reach the private handler, and anything
        // it throws leaves unchanged, checked or not.
        try {
            activity.onRegisterFailed(error);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private void navigateAfterRegister(String email) {
        // Initiator mode hands the state Bundle back to the payment service, embedded mode just
        // returns RESULT_OK, and the default flow returns RESULT_OK and opens email verification.
        if (initiatorMode) {
            returnLoginResult();
        } else if (embeddedMode) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_OK);
            boolean backToMain = true;
            if (pageInfo != null) {
                // Without an EventHandler the verification screen defaults to going back to main;
                // with one, a missing or non-"true" value turns that off.
                String flag = pageInfo.resolve(EXTRA_VERIFY_TO_MAIN);
                backToMain = Boolean.TRUE.toString().equals(flag);
            }
            startActivityForResult(
                    VerifyEmailActivity.createIntent(this, email, false, backToMain),
                    REQUEST_VERIFY_EMAIL
            );
        }

        // Every branch ends this screen, including right after starting verification.
        finish();
    }

    private void returnLoginResult() {
        // This guard makes the call a no-op in embedded mode, where onActivityResult also calls
        // it.
        if (initiatorMode) {
            SubsPayManager.getPaymentService().handleCallback(
                    this,
                    getStateBundle(getIntent())
            );
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventIntentUtil.dispatchEvent(pageInfo, PAGE_NAME, STATE_ONE);
    }

    @OnClick(R.id.tv_signin)
    public void onTvSigninClicked() {
        EventIntentUtil.dispatchEvent(pageInfo, PAGE_NAME, STATE_TWO);

        // Dev mode opens a plain login and stays open. Initiator mode opens login for a result,
        // passing the typed email (an empty string when blank), the same state and the current
        // rounds. Embedded mode returns RESULT_CANCELED to its caller, and the default flow just
        // closes.
        if (devRegMode) {
            Intent intent = LoginActivity.defaultLogin(this);
            // Passes the event handler on so the login screen reports to the same handler.
            EventIntentUtil.forwardEventHandler(getIntent(), intent);
            startActivity(intent);
        } else if (initiatorMode) {
            final String stashedEmail = inputEmail.getText();
            Intent intent = LoginActivity.asEmbedded(
                    this,
                    TextUtils.isEmpty(stashedEmail) ? "" : stashedEmail,
                    getStateBundle(getIntent()),
                    rounds);
            EventIntentUtil.forwardEventHandler(getIntent(), intent);
            startActivityForResult(intent, REQUEST_LOGIN);
        } else if (embeddedMode) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_VERIFY_EMAIL:
                break;
            case REQUEST_LOGIN:
                // In these modes rounds grows on every login result, whatever the result code, so
                // a later login started from here sends a higher count.
                if (initiatorMode || embeddedMode) {
                    rounds++;
                }

                // A successful login also completes this screen: RESULT_OK goes back to the caller
                // and, in initiator mode, the state goes to the payment service.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    returnLoginResult();
                    finish();
                }
                break;
        }
    }
}
