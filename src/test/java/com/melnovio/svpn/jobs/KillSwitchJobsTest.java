/*
 * Checks that a free user who taps the kill switch toggle is sent to the paywall and the setting
 * stays off. The kill switch screen is opened from home's drawer and its label checked before the
 * toggle is tapped. started() supplies the class names of the screens launched, and the paywall's
 * ContainerActivity must be among them.
 */
package com.melnovio.svpn.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.melnovio.common.app.AppConfigManager;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.KillSwitchActivity;
import com.melnovio.svpn.route.ContainerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.melnovio.svpn.jobs.SettingsJobsTest.openFromDrawer;
import static com.melnovio.svpn.jobs.SettingsJobsTest.started;
import static com.melnovio.svpn.jobs.SettingsJobsTest.tap;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Job 23: the kill switch, reached from home through the side drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class KillSwitchJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    @Test
    public void freeUserTurningOnTheKillSwitchIsSentToThePaywall() throws Exception {
        KillSwitchActivity killSwitch = openFromDrawer(R.id.ll_kill_switch, KillSwitchActivity.class);
        assertEquals("Kill switch", RewardJobsTest.text(killSwitch, R.id.tv_ks));
        tap(killSwitch, R.id.iv_select);

        List<String> screens = started();
        // The list is used as the failure message, so the launched screens show when the paywall
        // is missing.
        assertTrue(screens.toString(), screens.contains(ContainerActivity.class.getName()));
        // For a free user, neither the toggle's selected state nor the stored kill-switch setting
        // may change.
        assertFalse(killSwitch.findViewById(R.id.iv_select).isSelected());
        assertFalse(AppConfigManager.getInstance().isKillSwitch());
    }
}
