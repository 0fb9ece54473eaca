/*
 * Checks the quick sheet on home and the streaming page it opens. The sheet's rows are compared in
 * order, and a VIP region row brings up the paywall. The video-site row starts StreamWebActivity,
 * built from the captured intent, which asks for VPN consent before any web view exists and loads
 * the site once connected. Its back control asks before leaving. Back on home, a free region from
 * the sheet is chosen and connected, and a tap inside the sheet's content closes it. webView
 * searches a view tree for a WebView.
 */
package com.melnovio.svpn.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.vpn.VpnPreparer;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.StreamWebActivity;
import com.melnovio.svpn.dialog.ConnectRewardDialog;
import com.melnovio.svpn.dialog.StreamExitConfirmDialog;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Jobs 9 and 10: the quick sheet from home, and the streaming site it opens through the VPN. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class StreamJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    /**
     * Searches depth first and returns the first WebView in child order, or null if there is none.
     */
    static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        // The instanceof test sits in the loop condition, so a leaf view that is not a WebView
        // skips the loop and falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void sheetListsSitesAndRegionsASiteOpensThroughTheVpnAndAsksBeforeLeaving() throws Exception {
        // The server offers the stream region, whose one line is VLESS, to free users.
        Launch.server.markFree(201);
        FragmentActivity home = (FragmentActivity) Launch.run((name, texts) -> { });
        home.findViewById(R.id.iv_drag_up).performClick();
        String tag = QuickConnectDialog.class.getName();
        // Waiting for Frankfurt, the last region name in the list, means the whole list is drawn
        // before the rows are compared.
        Launch.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null
                && home.getSupportFragmentManager().findFragmentByTag(tag).getView() != null
                && PayJobsTest.texts(home.getSupportFragmentManager().findFragmentByTag(tag).getView()).contains("Frankfurt"));
        ViewGroup rows = home.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.direct_servers);
        // The site of the app's static data on a free region, then the stream and game regions of the catalogue.
        assertEquals(List.of("Video site", "Free", "Stream Online", "Tokyo", "Free", "Online Game Accelerator", "Frankfurt", "VIP"),
                PayJobsTest.texts(rows));

        // Frankfurt's row is marked VIP, so a free user's tap brings up the paywall.
        RegionJobsTest.tapRow(rows, "Frankfurt");
        Launch.waitFor(() -> RegionJobsTest.paywall() != null);
        assertNotNull(RegionJobsTest.paywall());
        // The paywall is dismissed so that the next row tap reaches the sheet.
        RegionJobsTest.paywall().dismiss();

        // Draining the started screens first makes the next started activity the one that the site
        // row opens.
        SettingsJobsTest.started();
        RegionJobsTest.tapRow(rows, "Video site");
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StreamWebActivity.class.getName(), open.getComponent().getClassName());
        StreamWebActivity stream = Robolectric.buildActivity(StreamWebActivity.class, open).setup().get();
        // The page waits for the VPN: it connects to the site's region and loads the site once connected.
        boolean[] consent = new boolean[1];
        // The wait ends only on the connect consent request. The null web view checked inside
        // shows that nothing is loaded before consent is given.
        Launch.waitFor(() -> {
            ShadowActivity.IntentForResult started = shadowOf(stream).getNextStartedActivityForResult();
            if (started == null || started.requestCode != VpnPreparer.REQUEST_CODE_CONNECT) return false;
            assertNull(webView(stream.getWindow().getDecorView()));
            shadowOf(stream).receiveResult(started.intent, Activity.RESULT_OK, null);
            // The assignment records that consent was asked and also returns true, which ends the
            // wait.
            return consent[0] = true;
        });
        assertTrue("no VPN consent asked", consent[0]);
        Launch.waitFor(() -> webView(stream.getWindow().getDecorView()) != null);
        WebView web = webView(stream.getWindow().getDecorView());
        assertNotNull(web);
        assertTrue(ConnectManager.getInstance().isVpnRunning());
        assertEquals("https://video.example.com/", shadowOf(web).getLastLoadedUrl());
        assertEquals(List.of("Video site"), PayJobsTest.texts(stream.getWindow().getDecorView()));

        // One back arrow shows, the one whose tap asks before leaving; the error view holds its text.
        assertFalse(stream.findViewById(R.id.iv_back).isShown());
        // The error text sits directly inside the error root, so showing or hiding the root
        // governs it.
        assertEquals(R.id.web_error_root, ((View) stream.findViewById(R.id.web_error_text).getParent()).getId());
        // reachable checks that a finger could press the back control before the click.
        ConnectJobsTest.reachable(stream.findViewById(R.id.back)).performClick();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof StreamExitConfirmDialog && exit.isShowing());
        assertEquals(List.of("Leave this page?", "Confirm", "Cancel"), PayJobsTest.texts(exit.getWindow().getDecorView()));
        assertFalse(stream.isFinishing());
        // Before confirming, the dialog alone left the page open; confirming finishes it.
        exit.findViewById(R.id.btn_confirm).performClick();
        assertTrue(stream.isFinishing());

        // A free region of the sheet becomes home's choice, and home connects to its VLESS line.
        RegionJobsTest.tapRow(rows, "Tokyo");
        // The reward choice may or may not show. When it does, the plain 15-minute row is taken,
        // and the wait ends once home has asked for consent.
        Launch.waitFor(() -> {
            Dialog choice = ShadowDialog.getLatestDialog();
            if (choice instanceof ConnectRewardDialog && choice.isShowing()) choice.findViewById(R.id.tv_secondary_choice).performClick();
            return shadowOf(home).peekNextStartedActivityForResult() != null;
        });
        // Answering the connect request with RESULT_OK lets home connect to the chosen region.
        ConnectJobsTest.answerConsent(home, VpnPreparer.REQUEST_CODE_CONNECT, Activity.RESULT_OK);
        ConnectJobsTest.awaitStatus(home, R.string.connected);
        assertEquals("Tokyo", ((TextView) home.findViewById(R.id.location)).getText().toString());

        // A tap on the sheet outside its rows and arrow closes it.
        home.findViewById(R.id.iv_drag_up).performClick();
        Launch.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null
                && home.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        // The tap lands on the content root, away from the rows and the arrow, which closes the
        // sheet.
        ConnectJobsTest.reachable(home.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.dialog_content_root)).performClick();
        // Idling runs the fragment removal, so the tag lookup below finds nothing.
        ShadowLooper.idleMainLooper();
        assertNull(home.getSupportFragmentManager().findFragmentByTag(tag));
    }
}
