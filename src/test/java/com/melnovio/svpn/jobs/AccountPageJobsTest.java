/*
 * Covers the account page and account deletion in a single test whose steps build on each other.
 * First two confirmed email accounts are seeded on the server started by `Launch`, one of them
 * with a verified store purchase. The app is then started once, and the test works through the
 * drawer and Settings as a user would. Helpers from `AccountJobsTest` and `SettingsJobsTest` do
 * the typing, taps and waiting. The `main` field holds the home screen that each step starts from.
 * The paid account is signed in, refused deletion and logged out before the free account signs in
 * and is deleted, after which the app must fall back to its device user.
 */
package com.melnovio.svpn.jobs;

import static com.melnovio.svpn.jobs.AccountJobsTest.follow;
import static com.melnovio.svpn.jobs.AccountJobsTest.post;
import static com.melnovio.svpn.jobs.AccountJobsTest.signIn;
import static com.melnovio.svpn.jobs.AccountJobsTest.waitFor;
import static com.melnovio.svpn.jobs.SettingsJobsTest.started;
import static com.melnovio.svpn.jobs.SettingsJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnovio.common.user.UserManager;
import com.melnovio.server.ApiServer;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.AccountActivity;
import com.melnovio.svpn.activity.LoginActivity;
import com.melnovio.svpn.activity.SettingActivity;
import com.melnovio.svpn.dialog.DeleteAccountDialog;
import com.melnovio.svpn.dialog.MsgConfirmDialog;
import com.tordevio.core.util.DateUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Jobs 18 and 19: the account page and deleting the account from Settings, for a subscribed and a
 * free account in turn, after one start from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class AccountPageJobsTest {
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
     * Set once the app has started in the test, and read by the sign-in and Settings helpers.
     * Those helpers must not run before it is set.
     */
    private Activity main;

    /** An email account with its address confirmed; returns its token. */
    private static String account(String email) throws Exception {
        // Creates the account, confirms its email with the code the server issued for that
        // address, then logs in. The access token is read from the `token` object of the login
        // reply.
        post("/user/setup", "{\"email\":\"" + email + "\",\"password\":\"secret1\"}");
        post("/user/email/confirm", "{\"email\":\"" + email + "\",\"code\":\"" + Launch.server.emailCode(email) + "\"}");
        return login(email).getAsJsonObject("token").get("access_token").getAsString();
    }

    private static JsonObject login(String email) throws Exception {
        return post("/login", "{\"username\":\"" + email + "\",\"password\":\"secret1\"}");
    }

    /** A store purchase the server has verified, as the billing flow reports it. */
    private static void subscribe(String token) throws Exception {
        // The purchase token is marked paid on the server before the charge is posted. The
        // purchase JSON travels as a string inside the `inapp_purchase_data` field, with the
        // account's bearer token. A `code` of 0 means the server accepted the subscription.
        Launch.server.markPaid("purchase-1");
        String purchase = "{\"purchaseToken\":\"purchase-1\",\"productId\":\"vip_monthly\"}";
        JsonObject body = new JsonObject();
        body.addProperty("inapp_purchase_data", purchase);
        Request request = new Request.Builder().url(Launch.server.baseUrl() + "/charges/play").header("Authorization", "Bearer " + token)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(0, JsonParser.parseString(response.body().string()).getAsJsonObject().get("code").getAsInt());
        }
    }

    /**
     * While no account is signed in, the drawer's account row opens the sign-in screen. After
     * sign-in finishes, the same row opens the account page, which is returned.
     */
    private AccountActivity signInAndOpenAccount(String email) throws Exception {
        tap(main, R.id.ll_nav_account);
        LoginActivity login = follow(main, LoginActivity.class);
        signIn(login, email, "secret1");
        waitFor(login::isFinishing);
        started();
        tap(main, R.id.ll_nav_account);
        return follow(main, AccountActivity.class);
    }

    /**
     * Opens Settings from the drawer and taps the delete row, which asks first in a
     * `MsgConfirmDialog`. Confirming it opens a second dialog, which is returned as `Object`
     * because its type depends on the account. A subscribed account gets a `MsgConfirmDialog`
     * refusal and a free account gets a `DeleteAccountDialog`.
     */
    private Object deleteFromSettings() throws Exception {
        tap(main, R.id.ll_nav_about);
        SettingActivity settings = follow(main, SettingActivity.class);
        tap(settings, R.id.rl_delete_account);
        ((MsgConfirmDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_confirm).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void job18AccountPageShowsTheServersStateAndLogsOutJob19DeletesAFreeAccountAndRefusesASubscribedOne() throws Exception {
        subscribe(account("paid@example.com"));
        account("free@example.com");
        main = Launch.run((name, texts) -> { });
        // Records the id of the device user before any account signs in, so the fallback after
        // deletion can be compared against it.
        int deviceUser = UserManager.getInstance().getUserId();

        AccountActivity account = signInAndOpenAccount("paid@example.com");
        // The expiry comes from the server's login reply. The page shows it as "Expires on "
        // followed by the date in MM/dd/yyyy HH:mm:ss format.
        long expiry = login("paid@example.com").get("expire_at_time").getAsLong();
        assertEquals(app.getString(R.string.premium_account), text(account, R.id.tv_account_status));
        assertEquals("Expires on " + DateUtils.formatMillis(expiry, "MM/dd/yyyy HH:mm:ss"), text(account, R.id.tv_account_tag));

        MsgConfirmDialog refused = (MsgConfirmDialog) deleteFromSettings();
        assertEquals(app.getString(R.string.tips_dialog_unable_del_subscribed_account), ((TextView) refused.findViewById(R.id.tv_info_msg)).getText().toString());
        // A `code` of 0 from logging in again shows the subscribed account still exists after the
        // refusal.
        assertEquals(0, login("paid@example.com").get("code").getAsInt());

        // Logging out asks for confirmation in an `AlertDialog`. Its positive button confirms, and
        // the account page then finishes.
        tap(account, R.id.tv_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(account::isFinishing);
        assertFalse(UserManager.getInstance().isAccountLogin());

        account = signInAndOpenAccount("free@example.com");
        assertEquals(app.getString(R.string.trial_account), text(account, R.id.tv_account_status));
        DeleteAccountDialog delete = (DeleteAccountDialog) deleteFromSettings();
        // The delete dialog asks for the account's email. Typing the signed-in address and
        // confirming sends the deletion.
        assertEquals("Enter your email to confirm", ((EditText) delete.findViewById(R.id.et_user_email)).getHint().toString());
        ((EditText) delete.findViewById(R.id.et_user_email)).setText("free@example.com");
        delete.findViewById(R.id.btn_del_confirm).performClick();
        waitFor(() -> !delete.isShowing());
        // The deleted account can no longer log in, so the server answers with `ERR_PASSWORD`.
        assertEquals(ApiServer.ERR_PASSWORD, login("free@example.com").get("code").getAsInt());
        // After deletion the app switches back to the device user recorded earlier, which is
        // marked as a device login.
        waitFor(() -> UserManager.getInstance().getUserId() == deviceUser);
        assertEquals(deviceUser, UserManager.getInstance().getUserId());
        assertFalse(UserManager.getInstance().isAccountLogin());
        assertTrue(UserManager.getInstance().getUserInfoOrEmpty().is_device_login);
    }
}
