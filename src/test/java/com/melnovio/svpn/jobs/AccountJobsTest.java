/*
 * Runs the sign-in job end to end: TikApp under Robolectric, the server that `Launch` starts once
 * per class, and the home screen that `Launch.run` brings up. The static helpers are shared by
 * other job tests in this package. `post` seeds accounts on the server directly, `follow` turns
 * the next started intent into a set-up screen, `type` fills an input, and `waitFor` steps the
 * main looper until a condition holds. The test creates an account, tries a wrong password, then
 * the right one, and reads the email back from the account page.
 */
package com.melnovio.svpn.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnovio.common.user.UserManager;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.AccountActivity;
import com.melnovio.svpn.activity.LoginActivity;
import com.melnovio.svpn.view.UserInputText;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Job 13 (of 12-19 and 25, the account screens): reached from the home screen's drawer as a user
 * reaches it, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class AccountJobsTest {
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

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls for up to 20 s of wall time. Each round advances the main looper by 50 ms and sleeps
     * 20 ms of real time, so both main-thread work and background threads make progress. It
     * returns silently on timeout, leaving the caller's next assertion to report the failure.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * Takes the next started intent off the activity's shadow, which consumes it. It asserts that
     * the intent targets `cls`, then builds that screen with the intent and runs it through
     * `setup()` so it ends up resumed.
     */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static void type(Activity screen, int id, String text) {
        // Idles the main looper first, so any work posted while the screen came up has run before
        // the field is changed.
        shadowOf(Looper.getMainLooper()).idle();
        ((UserInputText) screen.findViewById(id)).setText(text);
    }

    /** Home, then the drawer's account row: the sign-in screen for a device account. */
    static LoginActivity openLogin() throws Exception {
        // The callback passed to `Launch.run` does nothing.
        Activity main = Launch.run((name, texts) -> { });
        main.findViewById(R.id.ll_nav_account).performClick();
        return follow(main, LoginActivity.class);
    }

    /**
     * POSTs the JSON text to the server's base URL plus `path` and closes the response when done.
     * The whole body must parse as a JSON object, otherwise the `getAsJsonObject` call throws.
     */
    static JsonObject post(String path, String json) throws Exception {
        Request request = new Request.Builder().url(Launch.server.baseUrl() + path)
                .post(RequestBody.create(json, MediaType.get("application/json"))).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    static void signIn(LoginActivity login, String email, String password) throws Exception {
        type(login, R.id.input_email, email);
        type(login, R.id.input_pwd, password);
        login.findViewById(R.id.btn_signIn).performClick();
    }

    @Test
    public void job13SignInShowsTheEmailOnTheAccountPageAndAWrongPasswordTheServersError() throws Exception {
        // A `code` of 0 from `/user/setup` means the account now exists on the server.
        assertEquals(0, post("/user/setup", "{\"email\":\"in@example.com\",\"password\":\"secret1\"}").get("code").getAsInt());
        LoginActivity login = openLogin();

        signIn(login, "in@example.com", "wrong12");
        // A wrong password shows the server's error text in a toast. The sign-in screen stays open
        // and no account is logged in.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(UserManager.getInstance().isAccountLogin());

        signIn(login, "in@example.com", "secret1");
        // With the right password the sign-in screen finishes by itself. A freshly built account
        // page then shows the signed-in email.
        waitFor(login::isFinishing);
        assertTrue(UserManager.getInstance().isAccountLogin());
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, new Intent(app, AccountActivity.class)).setup().get();
        assertEquals("in@example.com", ((TextView) account.findViewById(R.id.tv_email)).getText().toString());
    }
}
