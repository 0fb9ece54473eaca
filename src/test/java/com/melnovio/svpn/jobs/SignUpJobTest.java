/*
 * Signs up a new account on the register screen. An email already on the server is refused with an
 * alert while the screen stays open, and a new email logs the user in. Before any screen runs, the
 * test creates the used account with a direct POST to the server, so the first sign-up collides
 * with it. Navigation goes from home to login to register, with AccountJobsTest's follow, type and
 * post helpers. After logging out, the test checks that the device account has no email and that
 * the new account still logs in on the server.
 */
package com.melnovio.svpn.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnovio.common.dialog.CommonAlertDialog;
import com.melnovio.common.user.UserManager;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.AccountActivity;
import com.melnovio.svpn.activity.LoginActivity;
import com.melnovio.svpn.activity.RegisterActivity;
import com.melnovio.svpn.view.UserInputText;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.melnovio.svpn.jobs.AccountJobsTest.follow;
import static com.melnovio.svpn.jobs.AccountJobsTest.post;
import static com.melnovio.svpn.jobs.AccountJobsTest.type;
import static com.melnovio.svpn.jobs.AccountJobsTest.waitFor;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Job 14, apart from AccountJobsTest: a second start from the launcher in the same sandbox does
 * not reach home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class SignUpJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    /** Lets ButterKnife's click debounce re-arm before the next test clears the main looper. */
    @After
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void job14SignUpMakesTheAccountOnTheServerAndAUsedEmailGetsTheCodesMessage() throws Exception {
        // Code 0 in the reply marks success. The account must exist before the app starts so that
        // the first sign-up collides with it.
        assertEquals(0, post("/user/setup", "{\"email\":\"used@example.com\",\"password\":\"secret1\"}").get("code").getAsInt());
        Activity main = Launch.run((name, texts) -> { });
        main.findViewById(R.id.ll_nav_account).performClick();
        // The account entry leads to the login screen because no one is logged in yet.
        LoginActivity login = follow(main, LoginActivity.class);
        login.findViewById(R.id.btn_signUp).performClick();
        RegisterActivity register = follow(login, RegisterActivity.class);

        type(register, R.id.input_email, "used@example.com");
        type(register, R.id.input_pwd, "secret2");
        // A used email gets an alert rather than a finish, and the user stays logged out.
        register.findViewById(R.id.btn_signup).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CommonAlertDialog);
        assertFalse(register.isFinishing());
        assertFalse(UserManager.getInstance().isAccountLogin());

        // Only the email changes; the password typed before, secret2, is kept and is used later to
        // log in on the server.
        type(register, R.id.input_email, "new@example.com");
        register.findViewById(R.id.btn_signup).performClick();
        // A finished register screen marks a completed sign-up, after which the user manager holds
        // the new email.
        waitFor(register::isFinishing);
        assertTrue(UserManager.getInstance().isAccountLogin());
        assertEquals("new@example.com", UserManager.getInstance().getUserInfoOrEmpty().email);

        // Job 18: logging out leaves a device account without the email.
        SettingsJobsTest.started();
        // The queue was drained just before, so follow picks the account screen and not an earlier
        // intent. tap also idles the looper after the click.
        SettingsJobsTest.tap(main, R.id.ll_nav_account);
        AccountActivity account = follow(main, AccountActivity.class);
        SettingsJobsTest.tap(account, R.id.tv_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button confirms the logout, and the account screen finishes once it is
        // done.
        waitFor(account::isFinishing);
        assertFalse(UserManager.getInstance().isAccountLogin());
        // An empty email on the user info shows that the device account stays but without the
        // email.
        assertEquals("", UserManager.getInstance().getUserInfoOrEmpty().email);
        // The account stays valid on the server: logging in with the second password still returns
        // code 0.
        assertEquals(0, post("/login", "{\"username\":\"new@example.com\",\"password\":\"secret2\"}").get("code").getAsInt());
    }
}
