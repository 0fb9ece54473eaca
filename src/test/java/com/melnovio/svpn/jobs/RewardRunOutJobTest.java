/*
 * Runs a connection from the streaming page until its earned time ends, then reconnects from the
 * run-out dialog with a reward ad. The class setup gives the server one reward-video source and a
 * free base of 5 seconds, so the clock runs out within the test. The test opens the quick sheet on
 * home, taps the video-site row, builds the StreamWebActivity that starts from the captured intent
 * and answers its VPN consent. It then checks that the VPN stopped and that home reads zero, and
 * takes the 2-hour offer.
 */
package com.melnovio.svpn.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.melnovio.common.ad.AdController;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.vpn.VpnPreparer;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.StreamWebActivity;
import com.melnovio.svpn.dialog.EarnMoreAtRunOutOfDialog;
import com.melnovio.svpn.fragment.QuickConnectDialog;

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

/** Job 3: when the earned time runs out on the streaming page, the run-out dialog offers more; a reward ad taken there reconnects. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class RewardRunOutJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // Starting the server first gives the setters below a live server to configure.
        Launch.startServer();
        Launch.server.setAdSources("reward_ads_main",
                "[{\"type\":\"admob\",\"ad_type\":\"reward_video\",\"unit_id\":\"ca-app-pub-1/2\",\"priority\":1}]");
        // The free time a connection starts with, in seconds, as the app info gives it.
        Launch.server.setAppInfo("freeBase", "5");
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    @Test
    public void timeRunsOutOnTheStreamPageTheDialogOffersMoreAndTheAdReconnects() throws Exception {
        FragmentActivity home = (FragmentActivity) Launch.run((name, texts) -> { });
        // The run-out dialog's ad button needs configured ads, so this wait comes first.
        Launch.waitFor(AdController.getInstance()::isAdConfigured);
        // The drag handle opens the quick sheet, which is a fragment tagged with its class name.
        home.findViewById(R.id.iv_drag_up).performClick();
        String tag = QuickConnectDialog.class.getName();
        // The sheet is looked up by tag on each check because its view exists only after it is
        // created; finding the row text confirms that the list has loaded.
        Launch.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null
                && home.getSupportFragmentManager().findFragmentByTag(tag).getView() != null
                && PayJobsTest.texts(home.getSupportFragmentManager().findFragmentByTag(tag).getView()).contains("Video site"));
        // Draining the started-activity queue here makes the next queued intent the one that the
        // row tap starts.
        SettingsJobsTest.started();
        RegionJobsTest.tapRow(home.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.direct_servers), "Video site");
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Robolectric does not launch started activities by itself, so the screen is built from
        // the captured intent and taken through setup.
        StreamWebActivity stream = Robolectric.buildActivity(StreamWebActivity.class, open).setup().get();
        Launch.waitFor(() -> {
            ShadowActivity.IntentForResult started = shadowOf(stream).getNextStartedActivityForResult();
            // Same consent handling as RewardJobsTest.awaitConnected, but on the stream screen,
            // which is the one asking for consent.
            if (started != null && started.requestCode == VpnPreparer.REQUEST_CODE_CONNECT) {
                ShadowVpnService.setPrepareResult(null);
                shadowOf(stream).receiveResult(started.intent, Activity.RESULT_OK, null);
            }
            return ConnectManager.getInstance().isVpnRunning();
        });
        assertTrue(ConnectManager.getInstance().isVpnRunning());

        // The clock counts the 5 s on the system's elapsed time, which the idles move on.
        Launch.waitFor(() -> ShadowDialog.getLatestDialog() instanceof EarnMoreAtRunOutOfDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog runOut = ShadowDialog.getLatestDialog();
        assertTrue(runOut instanceof EarnMoreAtRunOutOfDialog && runOut.isShowing());
        // Running out stops the VPN, and home's balance shows all zeros in the hours, minutes and
        // seconds form.
        assertFalse(ConnectManager.getInstance().isVpnRunning());
        assertEquals("00h 00m 00s", RewardJobsTest.text(home, R.id.tv_available_time));

        // The button is clicked straight on the dialog. The ad it starts grants 2 hours, restarts
        // the VPN and closes the dialog.
        runOut.findViewById(R.id.btn_get_2_hour).performClick();
        // Waiting on home's balance rather than on the VPN state makes sure the time was granted
        // before the checks below.
        Launch.waitFor(() -> RewardJobsTest.text(home, R.id.tv_available_time).startsWith("01h 59m"));
        assertTrue(ConnectManager.getInstance().isVpnRunning());
        assertFalse(runOut.isShowing());
        assertTrue(RewardJobsTest.text(home, R.id.tv_available_time), RewardJobsTest.text(home, R.id.tv_available_time).startsWith("01h 59m"));
    }
}
