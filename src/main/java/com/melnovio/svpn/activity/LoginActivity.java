/*
 * Login screen that enables sign-in only when the email field is non-empty and the password has at
 * least six characters. A tap on sign-in logs in through UserManager and, on success, finishes
 * with RESULT_OK. The "referrer" extra selects a mode. In initiator and embedded modes, onCreate
 * calls the payment service's handleRestore. Initiator mode also calls handleCallback after
 * success and opens RegisterActivity in embedded form for sign-up. Embedded mode cancels itself on
 * sign-up, and plain mode opens the normal register screen. Registration comes back through
 * onActivityResult, where RESULT_OK counts as a login. Screen events go to an EventHandler read
 * from the intent.
 */
package com.melnovio.svpn.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovio.common.api.error.ApiError;

import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.app.EventHandler;
import com.melnovio.common.app.EventIntentUtil;
import com.melnovio.common.app.ShareStateManager;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.pay.SubsPayManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.view.UserButton;
import com.melnovio.svpn.R;
import com.melnovio.svpn.view.UserInputText;

@Keep
public class LoginActivity extends BaseActivity {
    /**
     * The source string and one of these ids are passed to EventIntentUtil.dispatchEvent: shown
     * from onStart, back or close from onDestroy, and the other three ids from button taps.
     */
    public static final String EVENT_SOURCE = "com.melnovio.svpn.activity.LoginActivity";
    public static final int EVENT_ID_SHOWN = 1;
    public static final int EVENT_ID_CLICK_LOGIN = 2;
    public static final int EVENT_ID_CLICK_REGISTER = 3;
    public static final int EVENT_ID_BACK_OR_CLOSE = 4;
    public static final int EVENT_ID_FORGET_PASSWORD = 5;
    /**
     * Request code for both register paths; onActivityResult only reacts when the returning code
     * equals it.
     */
    public static int REQ_REGISTER_CODE = 99;
    private EventHandler handler;
    /**
     * At most one of these flags becomes true, chosen by the referrer in onCreate; intents from
     * defaultLogin carry no referrer and leave both false.
     */
    private boolean isInitiator = false;
    private boolean isEmbedded  = false;
    /**
     * Starts at 1 and grows by one after each return from registration in initiator or embedded
     * mode, so the third sign-up trip passes 3 to RegisterActivity.asEmbedded.
     */
    private int     registerRound = 1;

    @BindView(R.id.input_email)
    UserInputText inputEmail;
    @BindView(R.id.input_pwd)
    UserInputText inputPwd;
    @BindView(R.id.tv_forget_pwd)
    TextView      tvForgetPwd;
    @BindView(R.id.btn_signIn)
    UserButton    btnSignIn;
    @BindView(R.id.btn_signUp)
    UserButton    btnSignUp;

    /**
     * Any referrer other than "embedded" or "initiator" leaves the screen in plain mode.
     */
    public static Intent intent(Context context, String referrer) {
        return new Intent(context, LoginActivity.class).putExtra("referrer", referrer);
    }

    /**
     * rounds is read back by getRounds and passed to handleRestore.
     */
    public static Intent asInitiator(
            Context context,
            Bundle stateBundle,
            int rounds) {
        // Initiator mode: sign-up opens RegisterActivity in embedded form, and a successful login
        // also calls handleCallback. The state bundle is only added when non-null, so
        // getStateBundle otherwise returns null.
        Intent intent = intent(context, "initiator")
                .putExtra("rounds", rounds);
        if (stateBundle != null) {
            intent.putExtra("state", stateBundle);
        }
        return intent;
    }

    /**
     * prefill is only shown if it matches UserInputText.EMAIL_PATTERN.
     */
    public static Intent asEmbedded(
            Context context,
            String prefill,
            Bundle stateBundle,
            int rounds) {
        Intent intent = intent(context, "embedded")
                .putExtra("prefill", prefill)
                .putExtra("rounds", rounds);
        if (stateBundle != null) {
            intent.putExtra("state", stateBundle);
        }
        return intent;
    }

    /**
     * No extras, so getStateBundle returns null, getRounds returns 0 and the screen runs in plain
     * mode.
     */
    public static Intent defaultLogin(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    public static void startLogin(Context context) {
        context.startActivity(defaultLogin(context));
    }

    @Nullable
    private static Bundle getStateBundle(Intent intent) {
        return intent == null ? null : intent.getBundleExtra("state");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        Intent intent = getIntent();
        // The handler is read before the mode is parsed, so events are dispatched the same way in
        // every mode.
        handler = EventIntentUtil.readEventHandler(intent);
        String referrer = null;
        String prefill = null;
        if (intent != null) {
            referrer = intent.getStringExtra("referrer");
            prefill = intent.getStringExtra("prefill");
            // The isEmpty check keeps a null referrer out of the switch, because a switch on a
            // null String throws NullPointerException.
            if (!TextUtils.isEmpty(referrer)) {
                switch (referrer) {
                    case "embedded":
                        isEmbedded = true;
                        break;
                    case "initiator":
                        isInitiator = true;
                        break;
                }
            }
        }
        // Disables sign-in before any text is present and installs the listeners that re-enable
        // it.
        initListener();

        // A prefill that fails the pattern, for example "bob", is ignored and the email field
        // keeps its default content.
        if (prefill != null && UserInputText.EMAIL_PATTERN.matcher(prefill).matches()) {
            inputEmail.setText(prefill);
        }

        if (isInitiator || isEmbedded) {
            // getRounds yields 0 when the intent has no "rounds" extra.
            int currentRound = getRounds(intent);
            SubsPayManager.getPaymentService().handleRestore(
                    this,
                    getStateBundle(intent),
                    currentRound);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_REGISTER_CODE) {
            if (isInitiator || isEmbedded) {
                // The round is counted whatever the result, so a cancelled registration still
                // advances it; only RESULT_OK ends the login.
                registerRound += 1;
            }
            if (resultCode == Activity.RESULT_OK) {
                checkFinishOnLoginSuccess();
            }
        }
    }

    private void checkFinishOnLoginSuccess() {
        // The result is set before finish so the caller sees RESULT_OK. Only initiator mode calls
        // handleCallback; embedded mode just returns.
        setResult(Activity.RESULT_OK);
        if (isInitiator) {
            SubsPayManager.getPaymentService()
                    .handleCallback(this, getStateBundle(getIntent()));
        }
        finish();
    }

    private int getRounds(Intent intent) {
        // Missing extra or null intent both give 0.
        return ((intent == null) ? 0 : intent.getIntExtra("rounds", 0));
    }

    private void setSignInStatus(boolean isEnable) {
        btnSignIn.setEnabled(isEnable);
        btnSignIn.setBtnbg(isEnable);
    }

    private void initListener() {
        setSignInStatus(false);
        inputEmail.setOnTextChangedListener(new UserInputText.OnTextChangedListener() {
            @Override
            public void onTextChanged(String text) {
                if (TextUtils.isEmpty(text) || TextUtils.isEmpty(inputPwd.getText()) || inputPwd.getText().length() < 6) {
                    setSignInStatus(false);
                } else {
                    setSignInStatus(true);
                }
            }
        });
        inputPwd.setOnTextChangedListener(new UserInputText.OnTextChangedListener() {
            @Override
            public void onTextChanged(String text) {
                if (!TextUtils.isEmpty(text) && text.length() >= 6 && !TextUtils.isEmpty(inputEmail.getText())) {
                    setSignInStatus(true);
                } else {
                    setSignInStatus(false);
                }
            }
        });
    }

    @OnClick(R.id.btn_signIn)
    public void onBtnSignInClicked() {
        // With &&, checkPassword is skipped when checkEmail fails. The event and analytics lines
        // below run on every tap, even when validation stops the request.
        if (inputEmail.checkEmail() && inputPwd.checkPassword()) {
            reqLogin();

        }

        EventIntentUtil.dispatchEvent(handler, EVENT_SOURCE, EVENT_ID_CLICK_LOGIN);
        AnalyticsLogger.getInstance().logEvent("sign_in_click");
    }

    @OnClick(R.id.btn_signUp)
    public void onBtnSignUpClicked() {
        EventIntentUtil.dispatchEvent(handler, EVENT_SOURCE, EVENT_ID_CLICK_REGISTER);
        if (isInitiator) {
            String email = inputEmail.getText();
            // A null email becomes an empty string before being passed on as prefill.
            if (email == null) {
                email = "";
            }
            // 走到注册页逻辑，注册完成后回到这里处理结果
            Intent intent = RegisterActivity.asEmbedded(
                    this,
                    email,
                    getStateBundle(getIntent()),
                    registerRound);
            // The event handler is copied onto the register intent so that screen reports to the
            // same handler.
            EventIntentUtil.forwardEventHandler(getIntent(), intent);
            startActivityForResult(intent, REQ_REGISTER_CODE);
        } else if (isEmbedded) {
            // In embedded mode this screen hands sign-up back to its caller by returning
            // RESULT_CANCELED.
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            Intent intent = RegisterActivity.createRegisterIntent(this);
            EventIntentUtil.forwardEventHandler(getIntent(), intent);
            startActivityForResult(intent, REQ_REGISTER_CODE);
        }
    }

    private void reqLogin() {
        loading(R.string.loading, false);

        UserManager.getInstance()
                .loginWithPassword(inputEmail.getText().toString(), inputPwd.getText().toString())
                .as(RxLife.as(this))
                .subscribe(userInfo -> {
                    stopLoading();
                    // Shared state is loaded before finishing, so it is requested while this
                    // activity is still alive.
                    ShareStateManager.getInstance().loadState();

                    checkFinishOnLoginSuccess();
                }, new LoginConsumer(this));
    }

    /**
     * Stops the spinner started in reqLogin and shows the API error message as a toast; the
     * activity stays open for another try.
     */
    public static void handleLoginError(LoginActivity activity, ApiError error) {
        activity.stopLoading();
        ToastUtils.showText(activity, error.getErrorMsg());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the screen becomes visible, so the shown event can fire again,
        // for example after returning from registration.
        EventIntentUtil.dispatchEvent(handler, EVENT_SOURCE, EVENT_ID_SHOWN);
    }

    @Override
    protected void onDestroy() {
        // Sent on every destroy, including the finish that follows a successful login.
        EventIntentUtil.dispatchEvent(handler, EVENT_SOURCE, EVENT_ID_BACK_OR_CLOSE);
        super.onDestroy();
    }

    @OnClick(R.id.tv_forget_pwd)
    public void onTvForgetPwdClicked() {
        EventIntentUtil.dispatchEvent(handler, EVENT_SOURCE, EVENT_ID_FORGET_PASSWORD);
        // Opened without forwarding the event handler and not for a result, so its outcome never
        // reaches onActivityResult.
        startActivity(new Intent(this, ForgetPasswordActivity.class));
    }


}
