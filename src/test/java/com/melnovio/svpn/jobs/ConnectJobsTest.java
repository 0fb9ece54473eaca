/*
 * Runs the home connect flow and supplies the helpers that the other job tests import statically.
 * status and text read labels, reachable asserts that a view can be tapped, and shown finds a
 * showing dialog by class. opened pulls started intents until one matches and then builds that
 * screen, answerConsent stands in for the system VPN prompt, and tapConnect takes the plain
 * connect. waitAsDrawn keeps home's spinner ending on the main looper while it polls. The test
 * refuses consent, fixes it through the permission dialog, checks the connected home and its
 * notification, switches protocol to force a reconnect, and then disconnects.
 */
package com.melnovio.svpn.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.melnovio.common.ResourceIds.IdRes;
import com.melnovio.common.activity.ProtocolActivity;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.vpn.VpnPreparer;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.MainActivity;
import com.melnovio.svpn.dialog.ConnectRewardDialog;
import com.melnovio.svpn.dialog.ReconnectDialog;
import com.melnovio.svpn.dialog.VpnPermissionDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Job 2: connecting from home, run from the launcher. Jobs 6 and 7 have a class each: the connect
 * core's singletons keep the first start's Application, so a second connect in one JVM hangs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class ConnectJobsTest {
    /**
     * The server is started once per class, and the app launched by the test talks to it.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    /**
     * Reads the status label on home as shown text, so callers compare it with a string resource.
     */
    static String status(Activity home) {
        return ((TextView) home.findViewById(R.id.tv_connect_status)).getText().toString();
    }

    /**
     * Fails with a ClassCastException if id is not a TextView, or a NullPointerException if the
     * screen has no such view.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The view, once a finger can tap it: shown and at least 8 px in each direction. */
    static View reachable(View view) {
        // The message carries the view and its size; for example, 120x6 fails because the height
        // is under 8.
        assertTrue(view + " " + view.getWidth() + "x" + view.getHeight(), view.isShown() && view.getWidth() >= 8 && view.getHeight() >= 8);
        return view;
    }

    /**
     * Dialogs Robolectric recorded as shown but since dismissed are skipped, and subclasses of cls
     * also match; returns null when none is showing.
     */
    static <T extends Dialog> T shown(Class<T> cls) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (cls.isInstance(dialog) && dialog.isShowing()) return cls.cast(dialog);
        }
        return null;
    }

    /** Waits until the app starts a screen of cls and opens it; screens started meanwhile are passed over. */
    static <T extends Activity> T opened(Activity home, Class<T> cls) throws Exception {
        // One-slot array, because the lambda below can only capture an effectively final variable.
        Intent[] found = new Intent[1];
        waitAsDrawn(home, () -> {
            // Each getNextStartedActivity call removes one intent from the queue, so non-matching
            // intents are dropped for good; the loop stops at the first match, which leaves later
            // intents queued.
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        assertNotNull(cls.getSimpleName() + " not started", found[0]);
        // setup runs the new screen through create, start and resume with the intent the app
        // actually sent.
        return Robolectric.buildActivity(cls, found[0]).setup().get();
    }

    /** Waits for the system's VPN consent screen asked with requestCode and answers it as the system does. */
    static void answerConsent(Activity home, int requestCode, int result) throws Exception {
        Intent[] consent = new Intent[1];
        Launch.waitFor(() -> {
            // Started-for-result activities with another request code are popped and discarded
            // while polling.
            ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
            if (started != null && started.requestCode == requestCode) consent[0] = started.intent;
            return consent[0] != null;
        });
        assertNotNull("no VPN consent screen", consent[0]);
        // Clearing the prepare result makes VpnService.prepare return null afterwards, as it does
        // once the user has consented; a refusal leaves the consent intent in place.
        if (result == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null);
        // Delivers the answer to home's onActivityResult with no data, as the consent screen
        // returns none.
        shadowOf(home).receiveResult(consent[0], result, null);
    }

    /** Taps connect and takes the plain connect in the choice dialog. */
    static void tapConnect(Activity home) throws Exception {
        home.findViewById(R.id.fl_connect).performClick();
        // Waits for either the choice dialog or a direct consent request, since home may skip the
        // dialog.
        Launch.waitFor(() -> shown(ConnectRewardDialog.class) != null || shadowOf(home).peekNextStartedActivityForResult() != null);
        ConnectRewardDialog choice = shown(ConnectRewardDialog.class);
        // When no dialog shows, nothing is chosen and the consent request is left for
        // answerConsent.
        if (choice != null) choice.findViewById(R.id.tv_secondary_choice).performClick();
    }

    /**
     * Idles until done holds. Home's spinner ends on the main looper, as the view root has it for a
     * drawn view; Robolectric draws none and ends it at once, inside the status change.
     */
    static void waitAsDrawn(Activity home, BooleanSupplier done) throws Exception {
        // Reached by reflection instead of a direct call, because the method is not exposed in the
        // public API.
        Method onLooper = Animation.class.getMethod("setListenerHandler", Handler.class);
        Handler main = new Handler(Looper.getMainLooper());
        // The spinner can be replaced between polls, so each poll rebinds the current one; a
        // reflection failure becomes an AssertionError, which ends the wait.
        Launch.waitFor(() -> {
            Animation spinner = home.findViewById(R.id.loading_outer).getAnimation();
            try {
                if (spinner != null) onLooper.invoke(spinner, main);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            return done.getAsBoolean();
        });
    }

    static void awaitStatus(Activity home, int status) throws Exception {
        // Waits for the text and then asserts it, so a timeout fails showing the expected and the
        // actual status.
        waitAsDrawn(home, () -> status(home).equals(home.getString(status)));
        assertEquals(home.getString(status), status(home));
    }

    @Test
    public void job2ConnectsAfterRefusedConsentIsRepairedShowsRegionIpNotificationAsksToReconnectOnModeChange() throws Exception {
        Activity home = Launch.run((name, texts) -> { });
        assertTrue(home instanceof MainActivity);
        // The status is drawn in white: home lies on a dark background.
        int bg = ((ColorDrawable) ((View) home.findViewById(R.id.tv_connect_status).getParent()).getBackground()).getColor();
        assertTrue(Integer.toHexString(bg), Color.red(bg) + Color.green(bg) + Color.blue(bg) < 3 * 128);
        reachable(home.findViewById(R.id.view_bottom_bg));
        reachable(home.findViewById(R.id.fl_connect));

        tapConnect(home);
        // Refusing the connect-time consent is what makes home show the permission dialog.
        answerConsent(home, VpnPreparer.REQUEST_CODE_CONNECT, Activity.RESULT_CANCELED);
        Launch.waitFor(() -> shown(VpnPermissionDialog.class) != null);
        VpnPermissionDialog permission = shown(VpnPermissionDialog.class);
        assertNotNull(permission);

        permission.findViewById(R.id.btn_install).performClick();
        // The install button asks again with the prepare request code, and granting it this time
        // lets the connect finish.
        answerConsent(home, VpnPreparer.REQUEST_CODE_PREPARE, Activity.RESULT_OK);
        awaitStatus(home, R.string.connected);
        assertFalse(permission.isShowing());
        assertEquals("127.0.0.1", text(home, R.id.tv_ip));
        assertEquals("Free location", text(home, R.id.location));
        // Checks only that at least one notification was posted.
        assertFalse(shadowOf(home.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        reachable(home.findViewById(R.id.group_earn_by_ad_video));
        // The collapsed notification has no speed row: it shows no "Download" label without its value.
        for (Notification n : shadowOf(home.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // A notification without a custom view counts as passing; otherwise its layout is
            // inflated against the app context to look for the download label.
            TextView download = n.contentView == null ? null : n.contentView.apply(home.getApplicationContext(), null).findViewById(R.id.tv_download);
            assertTrue(download == null || !home.getString(R.string.download).contentEquals(download.getText()));
        }

        home.findViewById(R.id.ll_nav_protocol).performClick();
        ProtocolActivity protocol = opened(home, ProtocolActivity.class);
        reachable(protocol.findViewById(IdRes.proto_gts));
        // Switching to TCP while connected should ask to reconnect rather than switch silently.
        SettingsJobsTest.tap(protocol, IdRes.proto_tcp);
        Launch.waitFor(() -> shown(ReconnectDialog.class) != null);
        ReconnectDialog reconnect = shown(ReconnectDialog.class);
        assertNotNull(reconnect);
        // Keeps the current session so the wait below can tell a fresh connection from the old
        // one.
        Object session = ConnectManager.getInstance().getCurrentConnect();
        reconnect.findViewById(R.id.view_action_root).performClick();
        // Checking the status alone could pass on the old session before the reconnect starts, so
        // a new session object is required as well.
        waitAsDrawn(home, () -> ConnectManager.getInstance().getCurrentConnect() != session
                && status(home).equals(home.getString(R.string.connected)));
        assertNotSame(session, ConnectManager.getInstance().getCurrentConnect());
        assertEquals(home.getString(R.string.connected), status(home));

        // Tapping connect while connected disconnects.
        home.findViewById(R.id.fl_connect).performClick();
        awaitStatus(home, R.string.not_connected);
    }
}
