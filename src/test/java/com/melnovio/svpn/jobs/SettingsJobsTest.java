package com.melnovio.svpn.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.overwrite.RxHttpHelper;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.SettingActivity;
import com.melnovio.svpn.route.ContainerActivity;
import com.tordevio.core.util.DeviceIdUtils;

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

import okhttp3.OkHttpClient;

/**
 * Job 20: the settings screen, reached from home through the side drawer. One start per JVM: a
 * second Launch.run in the same JVM stays on the splash, so job 23 has its own class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class SettingsJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    /** Taps a drawer entry of home and opens the screen it starts. */
    static <T extends Activity> T openFromDrawer(int entry, Class<T> screen) throws Exception {
        Activity main = Launch.run((name, texts) -> { });
        main.findViewById(entry).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A user's tap; ButterKnife takes the next one only after the main looper has run. */
    static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The screens started since the last call. */
    static List<String> started() {
        ShadowLooper.idleMainLooper();
        List<String> screens = new ArrayList<>();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            screens.add(next.getComponent() == null ? String.valueOf(next.getAction()) : next.getComponent().getClassName());
        }
        return screens;
    }

    @Test
    public void settingsSwitchesAreSavedAndReadBackAfterARestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingActivity settings = openFromDrawer(R.id.ll_nav_about, SettingActivity.class);
        boolean udp = settings.findViewById(R.id.iv_dns_select).isSelected();
        assertFalse(settings.findViewById(R.id.iv_experiment_core).isSelected());

        tap(settings, R.id.iv_dns_select);
        tap(settings, R.id.iv_experiment_core);
        // Showing the lines is for VIP users: a free user gets the paywall and the switch stays off.
        tap(settings, R.id.iv_show_lines);
        List<String> screens = started();
        assertTrue(screens.toString(), screens.contains(ContainerActivity.class.getName()));
        assertFalse(settings.findViewById(R.id.iv_show_lines).isSelected());

        tap(settings, R.id.group_device_info);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(DeviceIdUtils.getDeviceId(app), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        OkHttpClient client = RxHttpHelper.getOkHttpClient();
        tap(settings, R.id.group_checking_env);
        assertNotSame(client, RxHttpHelper.getOkHttpClient());

        settings.finish();
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(!udp, again.findViewById(R.id.iv_dns_select).isSelected());
        assertTrue(again.findViewById(R.id.iv_experiment_core).isSelected());
        assertFalse(again.findViewById(R.id.iv_show_lines).isSelected());
        assertEquals(!udp, AppConfigManager.getInstance().isUdpRelayEnabled());
        assertTrue(AppConfigManager.getInstance().isExperimentCore());
    }
}
