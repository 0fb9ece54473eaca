/*
 * Checks home's two prompts: a quick-connect tooltip popup at the first home, and a push promo
 * dialog built from the tik_push_data remote config default. The promo must show on the first
 * resume after the push data is active. Once dismissed, it must not come back on the next resume
 * within its minimum interval. A second home built afterwards must show neither a new tooltip nor
 * a new dialog. The latest popup and dialog are read from Robolectric shadows, so same-instance
 * checks prove nothing new was shown.
 */
package com.melnovio.svpn.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.PopupWindow;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.melnovio.common.api.ApiConfigManager;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Job 5: home's prompts: the push promo of the app's config within its throttle, the quick-connect tooltip once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class HomePromptJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
        // The promo is active from time 0 to Long.MAX_VALUE, with minIntervalMs of 3600000 (one
        // hour) and at most 3 displays.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("tik_push_data", "{\"pushData\":{\"enabled\":true,\"id\":\"p1\","
                + "\"title\":\"Summer sale\",\"body\":\"Half price\",\"actionText\":\"Buy\",\"cancelText\":\"Later\","
                + "\"activeTimeMs\":0,\"deadlineTimeMs\":" + Long.MAX_VALUE + ",\"minIntervalMs\":3600000,\"maxDisplay\":3}}"));
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    /**
     * Plays a leave and return by pausing and then resuming home, then lets queued work run, since
     * the promo is checked on resume.
     */
    private static void returnTo(Activity home) throws Exception {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(home);
        instrumentation.callActivityOnResume(home);
        Launch.idle();
    }

    /**
     * True if any TextView in the tree has exactly this text, whether visible or not. The search
     * is depth-first and stops at the first match.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void job5PromoShowsOnceWithinItsThrottleAndTheTooltipOnlyAtTheFirstHome() throws Exception {
        Activity home = Launch.run((name, texts) -> { });
        PopupWindow tooltip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(tooltip.isShowing());
        assertEquals(home.getString(R.string.tooltips_quick_connect), ((TextView) tooltip.getContentView()).getText().toString());

        // The push data becomes active asynchronously, so the first resume waits for it; otherwise
        // no promo would be due.
        Launch.waitFor(() -> ApiConfigManager.getInstance().getActivePushData() != null);
        returnTo(home);
        Dialog promo = ShadowDialog.getLatestDialog();
        assertTrue(promo.isShowing());
        assertTrue(shows(promo.getWindow().getDecorView(), "Summer sale"));
        promo.dismiss();
        returnTo(home);
        // The same dialog still being the latest proves the second resume built no new promo.
        assertSame(promo, ShadowDialog.getLatestDialog());
        assertFalse(promo.isShowing());

        Robolectric.buildActivity(MainActivity.class).setup();
        // Forty idle passes give the new home's queued work time to run before checking that it
        // showed neither prompt.
        for (int i = 0; i < 40; i++) Launch.idle();
        assertSame(tooltip, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertSame(promo, ShadowDialog.getLatestDialog());
    }
}
