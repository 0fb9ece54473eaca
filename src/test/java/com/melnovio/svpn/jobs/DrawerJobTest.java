/*
 * Tests the drawer's share row and redeeming a gift code on home. idle advances the main looper in
 * 100 ms steps with short real sleeps between them, so background replies can be posted and then
 * run. shown counts visible labels with a given text, openDrawer opens the drawer without its
 * animation and is also used by DrawerActionsJobTest, and redeem fills and confirms the redeem
 * dialog. A wrong code must leave the user non-VIP, and a code added to the server must make them
 * VIP.
 */
package com.melnovio.svpn.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.melnovio.common.user.UserManager;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Job 11: the side drawer's share row, and redeeming a gift code the server holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class DrawerJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    /**
     * Each round moves looper time 100 ms and then sleeps 20 ms of real time; idle(20) therefore
     * covers 2 s of looper time and at least 400 ms of wall time.
     */
    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** How many views under view that show (with all their groups) read text. */
    private static int shown(View view, String text) {
        // Visibility is checked at every level, so a gone or invisible group hides every label
        // under it.
        if (view.getVisibility() != View.VISIBLE) return 0;
        // A TextView, including subclasses such as Button or EditText, is counted on its own text
        // and is not searched further.
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText()) ? 1 : 0;
        int count = 0;
        // For a view that is not a group, the loop runs zero times and the count is 0.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += shown(((ViewGroup) view).getChildAt(i), text);
        }
        return count;
    }

    /** Opens the drawer as a swipe leaves it (its slide runs on draws, which Robolectric does not make). */
    static void openDrawer(Activity home) throws InterruptedException {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Two idle rounds let the work posted by the open run.
        idle(2);
    }

    private static void redeem(MainActivity home, String code) throws InterruptedException {
        // Called with null; the latest dialog afterwards is the redeem dialog with the et_redeem
        // field that the test fills.
        home.showPrefillNav(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_redeem)).setText(code);
        dialog.findViewById(R.id.tv_confirm).performClick();
        // Twenty rounds give the server's reply 2 s of looper time to arrive and show its toast.
        idle(20);
    }

    @Test
    public void drawerSharesAndRedeemsAGiftCode() throws Exception {
        Activity home = Launch.run((name, texts) -> {});
        assertTrue(home instanceof MainActivity);
        // Drains the screens started during launch, so the share intent below is the next one in
        // the queue.
        while (shadowOf(home).getNextStartedActivity() != null) {
        }

        // The drawer (its content, as a closed drawer is itself hidden) shows each row once, and
        // the protocol row names the protocol picker it opens.
        View nav = ((ViewGroup) home.findViewById(R.id.main_nav)).getChildAt(0);
        assertEquals(1, shown(nav, home.getString(R.string.text_share)));
        assertEquals(1, shown(nav, home.getString(R.string.drawer_join_tg)));
        // Counted only inside the protocol row, so the label must be that row's own.
        assertEquals(1, shown(home.findViewById(R.id.ll_nav_protocol), home.getString(R.string.protocol)));

        openDrawer(home);
        // reachable returns the view, so the tap follows the check.
        ConnectJobsTest.reachable(home.findViewById(R.id.ll_nav_share)).performClick();
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, and the text is read from that
        // inner intent.
        String text = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Download link:"));

        redeem((MainActivity) home, "WRONG1");
        // Compared with a literal string, not a resource.
        assertEquals("invalid or used code", ShadowToast.getTextOfLatestToast());
        assertFalse(UserManager.getInstance().isVip());

        // Only after the server holds GIFT7 does the same redeem path succeed.
        Launch.server.addRedeemCode("GIFT7", 7);
        redeem((MainActivity) home, "GIFT7");
        assertEquals(home.getString(R.string.redeem_success), ShadowToast.getTextOfLatestToast());
        assertTrue(UserManager.getInstance().isVip());
    }
}
