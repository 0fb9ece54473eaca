/*
 * Drives a free user's home screen through connecting with a reward ad, against a local server
 * started once for the class and stopped after it. Before any screen runs, the setup gives each of
 * two ad placements a single source. The test first closes an ad early and checks that neither the
 * status nor the balance changes. It then takes the ad again, answers the VPN consent through the
 * shadow activity and earns more time from two entries on home. RewardRunOutJobTest reuses text.
 */
package com.melnovio.svpn.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.FullScreenAd;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.connect.vpn.VpnPreparer;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.dialog.ConnectRewardDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

/** Job 3: a free user in the 2-hour mode earns connection time with a reward ad from the connect choice. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class RewardJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // The server must be running before ad sources can be set on it, and @BeforeClass runs
        // before any test builds the app.
        Launch.startServer();
        // Each placement gets a JSON list holding one source at priority 1, so that source is the
        // only one the placement can use.
        Launch.server.setAdSources("reward_ads_main",
                "[{\"type\":\"admob\",\"ad_type\":\"reward_video\",\"unit_id\":\"ca-app-pub-1/2\",\"priority\":1}]");
        Launch.server.setAdSources("reward_Interstitial_main",
                "[{\"type\":\"bigo\",\"ad_type\":\"reward_Interstitial\",\"unit_id\":\"10182906-1\",\"priority\":1}]");
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    static String text(Activity screen, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps connect and takes the reward ad in the choice dialog. */
    static void chooseRewardAd(Activity home) throws Exception {
        home.findViewById(R.id.fl_connect).performClick();
        // The choice dialog opens from the connect button, so its rows are read only once it is
        // showing.
        Launch.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConnectRewardDialog && ShadowDialog.getLatestDialog().isShowing());
        TextView reward = ShadowDialog.getLatestDialog().findViewById(R.id.tv_primary_choice);
        TextView plain = ShadowDialog.getLatestDialog().findViewById(R.id.tv_secondary_choice);
        // These texts fix which row is which: the primary row is the 2-hour reward and the
        // secondary row is the plain 15-minute connect.
        assertEquals("Connect with 2 hours", reward.getText().toString());
        assertEquals("Connect with 15 minutes", plain.getText().toString());
        // The tap goes on the row's group rather than its label, through tap, so the reachability
        // check covers what a finger would press.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.group_primary_choice));
    }

    /** Taps a view once the screen has settled, after checking a finger can reach it. */
    static void tap(View view) throws Exception {
        // Running the queued main-thread work first lets layout settle, so the reachability check
        // sees final positions.
        Launch.idle();
        ConnectJobsTest.reachable(view).performClick();
    }

    /** Answers the VPN consent screen as the system does, until home shows connected. */
    static void awaitConnected(Activity home) throws Exception {
        Launch.waitFor(() -> {
            ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
            // Only the consent request with the connect code is answered; any other started
            // activity is taken off the queue and ignored.
            if (started != null && started.requestCode == VpnPreparer.REQUEST_CODE_CONNECT) {
                // A null prepare result makes later VpnService.prepare calls report consent as
                // already given, so the flow is not asked again.
                ShadowVpnService.setPrepareResult(null);
                shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
            }
            // The check holds only once the status label reads the connected string, so an early
            // consent answer keeps the wait going until home updates.
            return text(home, R.id.tv_connect_status).equals(home.getString(R.string.connected));
        });
    }

    @Test
    public void job3AdClosedEarlyAddsNothingWatchedToTheEndAddsTheRuleTimeAndConnects() throws Exception {
        Activity home = Launch.run((name, texts) -> { });
        // Waiting for configured ads keeps the first tap from running before the ad sources have
        // loaded.
        Launch.waitFor(AdController.getInstance()::isAdConfigured);
        // The starting balance is kept so the early-closed ad can be shown to add nothing.
        String before = text(home, R.id.tv_available_time);

        FullScreenAd.closeNextShowEarly();
        chooseRewardAd(home);
        // A positive remaining wait shows that the closed ad still started the cooldown, while the
        // status and balance below stay as they were.
        Launch.waitFor(() -> AdController.getInstance().timerScene().getTimer().remainingWaitMillis() > 0);
        assertEquals(home.getString(R.string.not_connected), text(home, R.id.tv_connect_status));
        assertEquals(before, text(home, R.id.tv_available_time));

        // The second choice goes through the same dialog checks, and this time the ad runs to the
        // end.
        chooseRewardAd(home);
        awaitConnected(home);
        assertEquals(home.getString(R.string.connected), text(home, R.id.tv_connect_status));
        // Two hours granted with the connection already running make the balance read just under
        // two hours, for example 01h 59m 58s; the text is passed as the failure message.
        assertTrue(text(home, R.id.tv_available_time), text(home, R.id.tv_available_time).startsWith("01h 59m"));

        // Once connected, after each ad's cooldown, the banner's video adds its 2 hours and its short ad 1 hour.
        Launch.waitFor(AdController.getInstance().timerScene().getTimer()::canShowNow);
        tap(home.findViewById(R.id.group_earn_by_ad_video));
        // From about 01h 59m, adding 2 hours gives about 03h 59m. The "03h 5" prefix lets the
        // clock run down as far as 03h 50m.
        Launch.waitFor(() -> text(home, R.id.tv_available_time).startsWith("03h 5"));
        assertTrue(text(home, R.id.tv_available_time), text(home, R.id.tv_available_time).startsWith("03h 5"));
        Launch.waitFor(AdController.getInstance().timerScene().getTimer()::canShowNow);
        tap(home.findViewById(R.id.group_earn_by_ad_def));
        // One more hour moves the balance from about 03h 5x to 04h 5x.
        Launch.waitFor(() -> text(home, R.id.tv_available_time).startsWith("04h 5"));
        assertTrue(text(home, R.id.tv_available_time), text(home, R.id.tv_available_time).startsWith("04h 5"));
    }
}
