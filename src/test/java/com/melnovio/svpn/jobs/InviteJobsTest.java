/*
 * Exercises the invite flow for the device account. A friend account is created and logged in on
 * the test server to learn its invitation code. The invite screen, opened from the drawer, must
 * show the device account's own code as the server reports it. Entering the friend's code must
 * succeed once, mark the account invited with time remaining, and hide the fill button after the
 * result returns. A second submission must be refused with the server's message. The share button
 * must open a chooser whose text embeds the own code.
 */
package com.melnovio.svpn.jobs;

import static com.melnovio.svpn.jobs.AccountJobsTest.follow;
import static com.melnovio.svpn.jobs.AccountJobsTest.post;
import static com.melnovio.svpn.jobs.AccountJobsTest.waitFor;
import static com.melnovio.svpn.jobs.SettingsJobsTest.openFromDrawer;
import static com.melnovio.svpn.jobs.SettingsJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnovio.common.user.UserManager;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.FillInviteCodeActivity;
import com.melnovio.svpn.activity.InviteFriendActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Job 25: the invite screen from the drawer, for the device account a new user has, against the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class InviteJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    /**
     * Application context used for resource strings and intents that belong to no one screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the current account's misc info straight from the server with the app's access token,
     * so the assertions check server state rather than what a screen shows. The response is closed
     * after each call.
     */
    private static JsonObject me() throws Exception {
        Request request = new Request.Builder().url(Launch.server.baseUrl() + "/user/misc-info")
                .header("Authorization", UserManager.getInstance().getAccessToken()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /**
     * Types the code, clears earlier toasts, taps submit and waits for a new toast, since both
     * success and refusal report through one.
     */
    private static void submit(FillInviteCodeActivity fill, String code) throws Exception {
        ((EditText) fill.findViewById(R.id.et_fill_code)).setText(code);
        ShadowToast.reset();
        tap(fill, R.id.btn_submit);
        waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void job25OwnCodeIsShownAndSharedAFriendsCodeCreditsOnceOnTheServer() throws Exception {
        post("/user/setup", "{\"email\":\"friend@example.com\",\"password\":\"secret1\"}");
        // The login response body carries the friend's invitation code.
        String friendsCode = post("/login", "{\"username\":\"friend@example.com\",\"password\":\"secret1\"}").get("invitation_code").getAsString();
        InviteFriendActivity invite = openFromDrawer(R.id.ll_nav_premium, InviteFriendActivity.class);
        String own = ((TextView) invite.findViewById(R.id.tv_invitation_code)).getText().toString();
        assertEquals(me().get("invitation_code").getAsString(), own);

        // A new account is within the window: it may enter a friend's code.
        tap(invite, R.id.btn_fill_code);
        FillInviteCodeActivity fill = follow(invite, FillInviteCodeActivity.class);
        submit(fill, friendsCode);
        assertEquals(app.getString(R.string.submit_success), ShadowToast.getTextOfLatestToast());
        assertTrue(fill.isFinishing());
        // Credit is checked on the server: the account is invited and has remaining seconds above
        // zero.
        assertTrue(me().get("invited").getAsBoolean());
        assertTrue(me().get("remaining_seconds").getAsLong() > 0);
        // Delivers an OK result from the fill screen to the invite screen by hand; the invite
        // screen must then hide its fill button.
        shadowOf(invite).receiveResult(new Intent(app, FillInviteCodeActivity.class), Activity.RESULT_OK, null);
        assertEquals(View.GONE, invite.findViewById(R.id.btn_fill_code).getVisibility());

        tap(invite, R.id.btn_invite);
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("I recommend a stable and fast VPN for you. Use my invitation code " + own + " to earn extra premium with your purchase.",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // A fresh fill screen, built directly rather than through the invite screen, submits the
        // same code again. The server's refusal text must appear as the toast, and the screen must
        // stay open.
        FillInviteCodeActivity again = Robolectric.buildActivity(FillInviteCodeActivity.class).setup().get();
        submit(again, friendsCode);
        assertEquals("invalid invitation code", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
    }
}
