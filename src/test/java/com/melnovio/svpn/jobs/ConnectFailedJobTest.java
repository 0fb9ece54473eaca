/*
 * Runs one failed connection under Robolectric, from the region search through the troubleshooting
 * page to the support e-mail screen. The server is marked failing before the app starts, so
 * picking New York and taking the plain connect leads to the failure page rather than a
 * connection. Screens are reached with the helpers from ConnectJobsTest (opened, shown, text), and
 * each screen's result is handed back to home by hand. The test then retries twice, turns off
 * activity resolution so no mail app can be found, opens support, and reads the copied report from
 * the clipboard.
 */
package com.melnovio.svpn.jobs;

import static com.melnovio.svpn.jobs.ConnectJobsTest.opened;
import static com.melnovio.svpn.jobs.ConnectJobsTest.shown;
import static com.melnovio.svpn.jobs.ConnectJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.ConnectFailedActivity;
import com.melnovio.svpn.activity.RegionListActivity;
import com.melnovio.svpn.activity.SupportEmailActivity;
import com.melnovio.svpn.dialog.ConnectRewardDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** Job 7: a connection that fails, the troubleshooting page, its retry and the support e-mail. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class ConnectFailedJobTest {
    /**
     * The server is started once for the class; the test marks it failing and reads its uploads
     * through Launch.server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    /**
     * Runs once after every test in the class has finished.
     */
    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    /** Taps retry on the troubleshooting page; its answer goes back to home. */
    private static void retry(Activity home, ConnectFailedActivity page) {
        // The page finishes with a result, but Robolectric passes results between these built
        // screens only when asked.
        page.findViewById(R.id.btn_reconnect).performClick();
        // Hands the page's result code and data to home, with the page's own intent as the
        // request, so home reacts as if the page had returned.
        shadowOf(home).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    @Test
    public void job7FailingLineOpensTroubleshootingWithSuggestionsRetriesThenSupportWithoutMailAppShowsAddressAndReport() throws Exception {
        // Both marks are made before Launch.run, so they are in place before the connect below.
        Launch.server.markFailing(1001);
        Launch.server.markFailing(1002);
        Activity home = Launch.run((name, texts) -> { });
        home.findViewById(R.id.location_list).performClick();
        RegionListActivity list = opened(home, RegionListActivity.class);
        ((EditText) list.findViewById(R.id.et_search)).setText("york");
        ListView found = list.findViewById(R.id.list);
        Launch.waitFor(() -> PayJobsTest.texts(found).contains("New York"));
        RegionJobsTest.tapRow(found, "New York");
        // Tapping a row finishes the list; home only sees the pick once the result is passed to it
        // on the next line.
        Launch.waitFor(list::isFinishing);
        shadowOf(home).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        Launch.waitFor(() -> shown(ConnectRewardDialog.class) != null);
        // The secondary choice is the plain connect, as in ConnectJobsTest.tapConnect.
        shown(ConnectRewardDialog.class).findViewById(R.id.tv_secondary_choice).performClick();

        ConnectFailedActivity page = opened(home, ConnectFailedActivity.class);
        assertEquals("New York", text(page, R.id.tv_line_name));
        // The page's report carries the line's fail count.
        Launch.waitFor(() -> Launch.server.uploads().toString().contains("\"key\":\"fail_count\""));
        // The upload dump is also the assertion message, so a failure shows what was actually
        // sent.
        assertTrue(Launch.server.uploads().toString(), Launch.server.uploads().toString().contains("\"key\":\"fail_count\""));
        // The other-error tip shows only with its text, which this failure gives none.
        assertFalse(page.findViewById(R.id.tv_other_err_tips).isShown());
        View options = page.findViewById(R.id.rcv_options);
        assertTrue(options.isShown());
        List<String> suggested = PayJobsTest.texts(options);
        // The free default region first; the failed one is not offered again.
        assertEquals("Free location", suggested.get(0));
        // Checks the suggestion list for the failed region by its shown name.
        assertFalse(suggested.contains("New York"));

        // Each retry fails again; after the second the page offers support instead.
        retry(home, page);
        // The second retry runs on the page the first retry opened, and each call to opened
        // consumes the page it finds.
        retry(home, opened(home, ConnectFailedActivity.class));
        // After two failed retries, the main button on the third page reads contact support
        // instead of retry.
        page = opened(home, ConnectFailedActivity.class);
        assertEquals(page.getString(R.string.btn_action_contact_support), text(page, R.id.btn_main_action));
        // With checkActivities on, Robolectric throws for any intent no activity resolves, so the
        // support tap finds no mail app and falls back to this screen.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page.findViewById(R.id.btn_main_action).performClick();
        SupportEmailActivity email = opened(home, SupportEmailActivity.class);
        // The support address is expected inside step 3's text, not necessarily as the whole text.
        assertTrue(text(email, R.id.tv_step3_email).contains(email.getString(R.string.content_support_email)));
        // Steps 1 and 2 come before step 3.
        List<String> steps = PayJobsTest.texts(email.getWindow().getDecorView());
        // indexOf gives -1 for a missing text, so the first test checks that step 1 is there, and
        // the two less-than tests check order and presence of the later steps; for example,
        // indices 2, 3 and 5 pass, while a missing step 1 fails.
        assertTrue(steps.toString(), steps.indexOf(email.getString(R.string.tips_copy_report_email_step1)) >= 0
                && steps.indexOf(email.getString(R.string.tips_copy_report_email_step1)) < steps.indexOf(email.getString(R.string.tips_copy_report_email_step2))
                && steps.indexOf(email.getString(R.string.tips_copy_report_email_step2)) < steps.indexOf(text(email, R.id.tv_step3_email)));
        email.findViewById(R.id.tv_copy_report).performClick();
        String report = email.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // The report is checked only by its opening marker and its user-id label, so other lines
        // can change freely.
        assertTrue(report, report.startsWith("------  DO NOT DELETE") && report.contains("User ID: "));
    }
}
