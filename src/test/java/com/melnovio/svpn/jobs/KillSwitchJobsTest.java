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

    /** Taps a drawer entry of home and opens the screen it starts. */
    private static <T extends Activity> T openFromDrawer(int entry, Class<T> screen) throws Exception {
        Activity main = Launch.run((name, texts) -> { });
        main.findViewById(entry).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A user's tap; ButterKnife takes the next one only after the main looper has run. */
    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The screens started since the last call. */
    private static List<String> started() {
        ShadowLooper.idleMainLooper();
        List<String> screens = new ArrayList<>();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            screens.add(next.getComponent() == null ? String.valueOf(next.getAction()) : next.getComponent().getClassName());
        }
        return screens;
    }

    @Test
    public void freeUserTurningOnTheKillSwitchIsSentToThePaywall() throws Exception {
        KillSwitchActivity killSwitch = openFromDrawer(R.id.ll_kill_switch, KillSwitchActivity.class);
        tap(killSwitch, R.id.iv_select);

        List<String> screens = started();
        assertTrue(screens.toString(), screens.contains(ContainerActivity.class.getName()));
        assertFalse(killSwitch.findViewById(R.id.iv_select).isSelected());
        assertFalse(AppConfigManager.getInstance().isKillSwitch());
    }
}
