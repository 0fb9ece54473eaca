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
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.overwrite.RxHttpHelper;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.LanguageActivity;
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

    /** A finger on the middle of a view that sits in the given row, once the row is scrolled into the window. */
    static void touch(Activity screen, int id, int row) {
        View view = screen.findViewById(id);
        for (View up = view; up.getId() != row; up = (View) up.getParent()) assertTrue("outside its row", up.getParent() instanceof View);
        assertTrue("no height", view.getHeight() > 0);
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        }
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

        touch(settings, R.id.iv_dns_select, R.id.rl_dns);
        touch(settings, R.id.iv_experiment_core, R.id.rl_experiment_core);
        // Showing the lines is for VIP users: a free user gets the paywall and the switch stays off.
        touch(settings, R.id.iv_show_lines, R.id.rl_show_lines);
        List<String> screens = started();
        assertTrue(screens.toString(), screens.contains(ContainerActivity.class.getName()));
        assertFalse(settings.findViewById(R.id.iv_show_lines).isSelected());

        touch(settings, R.id.tv_device_info, R.id.group_device_info);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(DeviceIdUtils.getDeviceId(app), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        touch(settings, R.id.tv_language_select, R.id.rl_language);
        assertEquals(LanguageActivity.class.getName(), started().get(0));

        settings.finish();
        // Turned sideways the window is shorter than the screen: its lowest row is reached by scrolling.
        RuntimeEnvironment.setQualifiers("+land");
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(!udp, again.findViewById(R.id.iv_dns_select).isSelected());
        assertTrue(again.findViewById(R.id.iv_experiment_core).isSelected());
        assertFalse(again.findViewById(R.id.iv_show_lines).isSelected());
        assertEquals(!udp, AppConfigManager.getInstance().isUdpRelayEnabled());
        assertTrue(AppConfigManager.getInstance().isExperimentCore());
        OkHttpClient client = RxHttpHelper.getOkHttpClient();
        touch(again, R.id.rl_check_env, R.id.group_checking_env);
        assertNotSame(client, RxHttpHelper.getOkHttpClient());
    }
}
