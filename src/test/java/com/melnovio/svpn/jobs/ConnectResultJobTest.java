/*
 * Checks the result screens for connecting and disconnecting from home. An attempt is first
 * stopped through the wait dialog before it connects, which opens the disconnect screen with a
 * zero duration. A second attempt with consent granted connects and opens the success screen
 * naming the region. The disconnect that follows does not open the screen, so the test builds it
 * directly and checks that it shows the region and a duration from the app's own state.
 */
package com.melnovio.svpn.jobs;

import static com.melnovio.svpn.jobs.ConnectJobsTest.answerConsent;
import static com.melnovio.svpn.jobs.ConnectJobsTest.awaitStatus;
import static com.melnovio.svpn.jobs.ConnectJobsTest.opened;
import static com.melnovio.svpn.jobs.ConnectJobsTest.shown;
import static com.melnovio.svpn.jobs.ConnectJobsTest.tapConnect;
import static com.melnovio.svpn.jobs.ConnectJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.melnovio.common.ResourceIds.IdRes;
import com.melnovio.common.connect.vpn.VpnPreparer;
import com.melnovio.common.dialog.CommonAlertDialog;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.ConnectSucceedActivity;
import com.melnovio.svpn.activity.DisconnectActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 6: the result screens after connecting and disconnecting from home. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class ConnectResultJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // The server is started once for the class and stopped again after its one test.
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    @Test
    public void job6ResultScreensShowTheRegionAfterConnectingAndTheDurationAfterDisconnecting() throws Exception {
        Activity home = Launch.run((name, texts) -> { });
        // An attempt stopped with the wait dialog's Disconnect before it connected: the disconnect screen.
        tapConnect(home);
        // A second tap while the first attempt is still pending brings up the wait dialog whose
        // left button stops it.
        home.findViewById(R.id.fl_connect).performClick();
        shown(CommonAlertDialog.class).findViewById(IdRes.common_alert_dialog_left_text).performClick();
        // No session was recorded: it lasted no time, in the format the screen gives a session.
        assertEquals(AppUtils.formatTimeUnits(0), text(opened(home, DisconnectActivity.class), R.id.tv_connect_time));

        tapConnect(home);
        // Consent is answered only now, because the first attempt was stopped before the app asked
        // for it.
        answerConsent(home, VpnPreparer.REQUEST_CODE_CONNECT, Activity.RESULT_OK);
        awaitStatus(home, R.string.connected);
        ConnectSucceedActivity succeed = opened(home, ConnectSucceedActivity.class);
        assertEquals("Free location", text(succeed, R.id.tv_region_name));

        // The app routes to the disconnect screen only for an attempt stopped before it connected.
        home.findViewById(R.id.fl_connect).performClick();
        awaitStatus(home, R.string.not_connected);
        // Built with no intent, so the region and duration it shows come from state the app kept
        // after the session.
        DisconnectActivity disconnect = Robolectric.buildActivity(DisconnectActivity.class).setup().get();
        // Ends in a full-width colon, which must match exactly.
        assertEquals("Free location：", text(disconnect, R.id.tv_region_name));
        // Requires only a digit somewhere, since the exact duration depends on how long the
        // session ran.
        assertTrue(text(disconnect, R.id.tv_connect_time), text(disconnect, R.id.tv_connect_time).matches(".*\\d.*"));
    }
}
