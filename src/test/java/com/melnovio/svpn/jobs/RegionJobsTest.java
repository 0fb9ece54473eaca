/*
 * Walks the server list reached from home's location control. The country list loads from the
 * server's catalogue, a country expands to its cities, and a VIP-only city raises the "servers"
 * paywall. A search then narrows the list before a free city is picked. The pick is handed back to
 * home through the shadow, and home must connect and ask for VPN consent. tapRow and paywall are
 * package-visible helpers; shown is a short name for PayJobsTest.texts.
 */
package com.melnovio.svpn.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melnovio.common.connect.vpn.VpnPreparer;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.RegionListActivity;
import com.melnovio.svpn.dialog.ConnectRewardDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Job 8: the server list from home's location control, against the server stand-in's catalogue. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class RegionJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    private static List<String> shown(View view) {
        return PayJobsTest.texts(view);
    }

    /** Taps the row of the list that shows name. */
    static void tapRow(ViewGroup rows, String name) {
        // The first child whose texts contain name is tapped. A ListView takes performItemClick
        // with the adapter position, the child index plus the first visible position: child 1 with
        // first visible 3 is position 4. Other groups get a plain click on the row. With no match
        // it throws and lists the texts shown.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (!shown(row).contains(name)) continue;
            if (rows instanceof ListView) {
                ((ListView) rows).performItemClick(row, ((ListView) rows).getFirstVisiblePosition() + i, 0);
            } else {
                row.performClick();
            }
            return;
        }
        throw new AssertionError(name + " not in " + shown(rows));
    }

    /** The "servers" paywall popup, once it shows. */
    static PopupWindow paywall() {
        // Null unless the latest popup is showing and displays the upgrade_now text, so a wait can
        // poll this until the paywall is up.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        boolean upgrade = popup != null && popup.isShowing()
                && shown(popup.getContentView()).contains(RuntimeEnvironment.getApplication().getString(R.string.upgrade_now));
        return upgrade ? popup : null;
    }

    @Test
    public void job8ListShowsAndSearchesTheCatalogueAFreeRegionConnectsAVipRegionAsksToUpgrade() throws Exception {
        Activity home = Launch.run((name, texts) -> { });
        ConnectJobsTest.reachable(home.findViewById(R.id.location_list)).performClick();
        RegionListActivity list = AccountJobsTest.follow(home, RegionListActivity.class);
        ViewGroup countries = list.findViewById(R.id.recyclerView);
        // Polls until the catalogue has loaded, before checking the countries.
        Launch.waitFor(() -> shown(countries).contains("Germany"));
        assertTrue(shown(countries).containsAll(List.of("United States", "Japan", "Germany")));

        tapRow(countries, "United States");
        Launch.waitFor(() -> shown(countries).contains("Los Angeles"));
        assertTrue(shown(countries).contains("New York"));
        // Los Angeles has only VIP lines: a free user gets the "servers" paywall and stays on the list.
        tapRow(countries, "Los Angeles");
        Launch.waitFor(() -> paywall() != null);
        assertNotNull(paywall());
        assertFalse(list.isFinishing());
        paywall().dismiss();

        // The clear button comes with a search.
        assertFalse(list.findViewById(R.id.ll_clear).isShown());
        ((EditText) list.findViewById(R.id.et_search)).setText("york");
        ListView found = list.findViewById(R.id.list);
        Launch.waitFor(() -> shown(found).contains("New York"));
        // Only New York matches "york", so the result list holds exactly that row.
        assertEquals(List.of("New York"), shown(found));
        // The clear button can be tapped; the results sit below the search box, each row in its rounded frame.
        ConnectJobsTest.reachable(list.findViewById(R.id.ll_clear));
        assertTrue(found.getTop() >= ((View) list.findViewById(R.id.et_search).getParent()).getBottom());
        ConnectJobsTest.reachable(found.getChildAt(0).findViewById(R.id.root));
        tapRow(found, "New York");
        Launch.waitFor(list::isFinishing);
        // Picking a row finishes the list with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

        // Robolectric does not pass results back by itself, so the list's result is handed to home
        // here.
        shadowOf(home).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // Home connects to it: the plain connect of the choice dialog, then the system's VPN consent.
        boolean[] consent = new boolean[1];
        // Each poll taps the plain connect choice when the reward dialog is showing and reads the
        // next start-for-result; that read consumes the start, so the flag is latched with |= and
        // stays true once consent was asked.
        Launch.waitFor(() -> {
            Dialog choice = ShadowDialog.getLatestDialog();
            if (choice instanceof ConnectRewardDialog && choice.isShowing()) choice.findViewById(R.id.tv_secondary_choice).performClick();
            ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
            return consent[0] |= started != null && started.requestCode == VpnPreparer.REQUEST_CODE_CONNECT;
        });
        assertTrue("no VPN consent asked", consent[0]);
        // Connecting must keep New York as home's location.
        assertEquals("New York", ((TextView) home.findViewById(R.id.location)).getText().toString());
    }
}
