/*
 * Seeds one account on the server that Launch starts once for the class, then drives the app's
 * screens in sequence from home to sign-in, the forgotten-password page, and the password edit
 * page. Each step follows on from the activity the previous step reached, so the steps must run in
 * the order written. The login helper posts straight to the server, so the final checks read the
 * server's answer rather than the app's state.
 */
package com.melnovio.svpn.jobs;

import static com.melnovio.svpn.jobs.AccountJobsTest.follow;
import static com.melnovio.svpn.jobs.AccountJobsTest.post;
import static com.melnovio.svpn.jobs.AccountJobsTest.signIn;
import static com.melnovio.svpn.jobs.AccountJobsTest.type;
import static com.melnovio.svpn.jobs.AccountJobsTest.waitFor;
import static com.melnovio.svpn.jobs.SettingsJobsTest.started;
import static com.melnovio.svpn.jobs.SettingsJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.melnovio.common.dialog.CommonAlertDialog;
import com.melnovio.common.user.UserManager;
import com.melnovio.server.ApiServer;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.AccountActivity;
import com.melnovio.svpn.activity.EditPwdActivity;
import com.melnovio.svpn.activity.ForgetPasswordActivity;
import com.melnovio.svpn.activity.LoginActivity;
import com.melnovio.svpn.activity.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 16 and 17: reset a forgotten password from the sign-in screen, and change it from the
 * account page, against the server stand-in. One start from the launcher for both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class PasswordJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns only the code field of the /login reply for the seeded account, to be compared with
     * 0 for success or with an ApiServer error constant; the password is spliced into the JSON as
     * is, so it must hold no quote or backslash.
     */
    private static int login(String password) throws Exception {
        return post("/login", "{\"username\":\"pwd@example.com\",\"password\":\"" + password + "\"}").get("code").getAsInt();
    }

    @Test
    public void job16ResetReachesTheServerForAKnownEmailAndJob17NewPasswordSignsInTheOldNoLonger() throws Exception {
        // Code 0 means the account now exists with secret1, which both the reset and the later
        // sign-in depend on.
        assertEquals(0, post("/user/setup", "{\"email\":\"pwd@example.com\",\"password\":\"secret1\"}").get("code").getAsInt());
        Activity main = Launch.run((name, texts) -> { });
        tap(main, R.id.ll_nav_account);
        LoginActivity login = follow(main, LoginActivity.class);

        tap(login, R.id.tv_forget_pwd);
        ForgetPasswordActivity forget = follow(login, ForgetPasswordActivity.class);
        // An unknown address comes first: the app must answer with the error toast and must not
        // show the confirmation dialog.
        type(forget, R.id.input_email, "nobody@example.com");
        tap(forget, R.id.btn_send);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("no account with this email", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof CommonAlertDialog);
        type(forget, R.id.input_email, "pwd@example.com");
        tap(forget, R.id.btn_send);
        // A known address must bring up the CommonAlertDialog, and the server must then hold a
        // reset code for it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommonAlertDialog);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CommonAlertDialog);
        assertNotNull(Launch.server.resetCode("pwd@example.com"));

        // Signs in on the same LoginActivity with the old password; that page finishes on success,
        // which the wait relies on.
        signIn(login, "pwd@example.com", "secret1");
        waitFor(login::isFinishing);
        started();
        tap(main, R.id.ll_nav_account);
        AccountActivity account = follow(main, AccountActivity.class);
        tap(account, R.id.st_change_pwd);
        EditPwdActivity edit = follow(account, EditPwdActivity.class);
        type(edit, R.id.input_old_pwd, "secret1");
        type(edit, R.id.input_new_pwd, "secret2");
        type(edit, R.id.input_confirm_pwd, "secret2");
        // Clears earlier toasts, the unknown-address one included, so the wait below stops only on
        // the toast this change raises.
        ShadowToast.reset();
        tap(edit, R.id.btn_change_pwd);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Password changed. Sign in with your new password.", ShadowToast.getTextOfLatestToast());
        // After the change the app is back on home and signed out; the server refuses the old
        // password with ERR_PASSWORD and accepts the new one with code 0.
        assertTrue(started().contains(MainActivity.class.getName()));
        assertFalse(UserManager.getInstance().isAccountLogin());
        assertEquals(ApiServer.ERR_PASSWORD, login("secret1"));
        assertEquals(0, login("secret2"));
    }
}
