/*
 * Drives a sign-up from the login screen to the email verification screen under Robolectric,
 * against the server that Launch starts once for the class, then checks the resend cooldown and
 * the verify and skip buttons. Helpers shared from AccountJobsTest open screens, type text, follow
 * started activities and wait. SettingsJobsTest.started is called once to drain earlier starts, so
 * a later call sees only what the taps launched. Time moves only through the main looper's clock.
 * Each resend is judged by comparing the code the server holds before and after it.
 */
package com.melnovio.svpn.jobs;

import static com.melnovio.svpn.jobs.AccountJobsTest.follow;
import static com.melnovio.svpn.jobs.AccountJobsTest.openLogin;
import static com.melnovio.svpn.jobs.AccountJobsTest.post;
import static com.melnovio.svpn.jobs.AccountJobsTest.type;
import static com.melnovio.svpn.jobs.AccountJobsTest.waitFor;
import static com.melnovio.svpn.jobs.SettingsJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.LoginActivity;
import com.melnovio.svpn.activity.MainActivity;
import com.melnovio.svpn.activity.RegisterActivity;
import com.melnovio.svpn.activity.VerifyEmailActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * Job 15: the verification screen that follows a sign-up, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class VerifyEmailJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    /**
     * Used only to resolve string resources for comparison with toasts and labels.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * What started() should return when a tap has launched exactly the home screen.
     */
    private final List<String> home = Collections.singletonList(MainActivity.class.getName());

    /**
     * Resetting toasts first lets the later waits on getLatestToast() != null see only a toast
     * raised by this click.
     */
    private static void tap(VerifyEmailActivity screen, int id) {
        ShadowToast.reset();
        screen.findViewById(id).performClick();
    }

    /**
     * Advances the main looper's clock, running delayed messages due within that span, so the
     * countdown moves without real waiting.
     */
    private static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void job15ResendWaitsForTheCooldownRecheckMovesOnOnceVerifiedAndSkipGoesOnWithout() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.btn_signUp).performClick();
        RegisterActivity register = follow(login, RegisterActivity.class);
        type(register, R.id.input_email, "verify@example.com");
        type(register, R.id.input_pwd, "secret1");
        register.findViewById(R.id.btn_signup).performClick();
        // Waits until the register screen finishes, the point at which sign-up has gone through,
        // before reading which screen it started.
        waitFor(register::isFinishing);
        VerifyEmailActivity verify = follow(register, VerifyEmailActivity.class);
        TextView resend = verify.findViewById(R.id.tv_resend);
        assertEquals("Verify email", ((TextView) verify.findViewById(R.id.actionbar).findViewById(R.id.title)).getText().toString());

        // A sign-up has just sent the mail: a resend during the cooldown sends nothing.
        String sent = Launch.server.emailCode("verify@example.com");
        tap(verify, R.id.tv_resend);
        // One second for any posted work; the stored code must still be the one sign-up sent.
        idleFor(1);
        assertEquals(sent, Launch.server.emailCode("verify@example.com"));
        // After 61 seconds in all, the label is back to the bare resend text with no countdown.
        idleFor(60);
        assertEquals(app.getString(R.string.resend), resend.getText().toString());
        tap(verify, R.id.tv_resend);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.send_success), ShadowToast.getTextOfLatestToast());
        assertNotEquals(sent, Launch.server.emailCode("verify@example.com"));
        idleFor(1);
        // Worked number: one second after a resend, the label shows 59 seconds left, so the
        // cooldown here runs 60 seconds.
        assertEquals(app.getString(R.string.resend) + "(59s)", resend.getText().toString());

        // Drains earlier starts so the next assertion sees only what the verify tap launched.
        started();
        tap(verify, R.id.btn_verify);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.email_not_vertify), ShadowToast.getTextOfLatestToast());
        assertFalse(verify.isFinishing());
        assertTrue(started().isEmpty());

        // Skip goes home with the address still unverified.
        tap(verify, R.id.btn_verify_later);
        assertEquals(home, started());
        // Logs in over HTTP to confirm the address is still unverified on the server after the
        // skip.
        assertFalse(post("/login", "{\"username\":\"verify@example.com\",\"password\":\"secret1\"}").get("email_verified").getAsBoolean());

        String code = Launch.server.emailCode("verify@example.com");
        // Confirms the code directly on the server, which answers with code 0 here.
        assertEquals(0, post("/user/email/confirm", "{\"email\":\"verify@example.com\",\"code\":\"" + code + "\"}").get("code").getAsInt());
        tap(verify, R.id.btn_verify);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Email verified", ShadowToast.getTextOfLatestToast());
        assertEquals(home, started());
    }
}
