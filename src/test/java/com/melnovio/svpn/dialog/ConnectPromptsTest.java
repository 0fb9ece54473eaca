/*
 * Checks the connect prompts of the home screen inside a bare Robolectric activity: the texts each
 * prompt shows and the button codes it hands back. Each test builds a dialog and attaches
 * listeners that append the `which` value of every tap to `answers`, so one list comparison checks
 * both the codes and their order. It then shows the dialog and idles the main looper before
 * looking up any view.
 */
package com.melnovio.svpn.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melnovio.svpn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 2: the prompts of the connect flow on the home screen (reconnect in its ad, reason and
 * region forms; VPN permission repair) and the answers they hand back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectPromptsTest {

    private AppCompatActivity activity;
    /**
     * Filled by the dialogs' listeners. JUnit makes a new test instance for each test method, so
     * every test starts with an empty list.
     */
    private final List<Integer> answers = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Both listeners write into the same list, so its entries follow the order of the clicks.
     * Idling the main looper after `show()` runs any work the dialog posted while opening, so
     * `findViewById` sees the finished content.
     */
    private ReconnectDialog show(ReconnectDialog dialog) {
        dialog.setActionListener((d, which) -> answers.add(which))
                .setDismissListener((d, which) -> answers.add(which))
                .show();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static String text(ReconnectDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void adModeShowsTheAdIconAndAdTextTextsSetBeforeShowingApply() {
        // The setters run before `show()`. The assertions below prove they still take effect once
        // the dialog builds its views.
        ReconnectDialog dialog = show(new ReconnectDialog(activity).setAdMode(true).setReason("E42"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.iv_action_icon).getVisibility());
        assertEquals(activity.getString(R.string.reconnect_action_confirm_ad), text(dialog, R.id.tv_action_text));
        assertEquals(activity.getString(R.string.reconnect_title), text(dialog, R.id.tv_dialog_title));
        // The message is the reason, one space, then the tips text. For reason "E42" that gives
        // "E42 " followed by the tips string.
        assertEquals("E42 " + activity.getString(R.string.reconnect_content_tips), text(dialog, R.id.tv_dialog_message));
        assertEquals(activity.getString(R.string.reconnect_action_next_time), text(dialog, R.id.tv_action_dismiss));

        // Switching ad mode off on a dialog that is already showing updates it in place. The icon
        // goes to GONE and the action text changes to the plain confirm string.
        dialog.setAdMode(false);
        assertEquals(View.GONE, dialog.findViewById(R.id.iv_action_icon).getVisibility());
        assertEquals(activity.getString(R.string.reconnect_action_confirm), text(dialog, R.id.tv_action_text));
    }

    @Test
    public void regionFormAndAnswersAreReportedAsPositiveAndNegative() {
        ReconnectDialog dialog = show(new ReconnectDialog(activity).setAdMode(false).setRegionTips("JP"));
        assertEquals(activity.getString(R.string.reconnect_region_tips_format, "JP"), text(dialog, R.id.tv_dialog_message));
        assertEquals(activity.getString(R.string.reconnect_action_give_up), text(dialog, R.id.tv_action_dismiss));

        // A tap on the action root reports BUTTON_POSITIVE and a tap on the dismiss text reports
        // BUTTON_NEGATIVE. The `isShowing` check below shows that neither tap closes the dialog
        // while listeners are set.
        dialog.findViewById(R.id.view_action_root).performClick();
        dialog.findViewById(R.id.tv_action_dismiss).performClick();
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE), answers);
        assertTrue(dialog.isShowing());

        // In the loading state the action root is disabled, so it cannot be tapped again, and the
        // progress bar is visible.
        dialog.showLoading();
        assertFalse(dialog.findViewById(R.id.view_action_root).isEnabled());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pb_loading).getVisibility());
    }

    @Test
    public void vpnPermissionRepairAnswersEachOptionAndCancelsOnlyClose() {
        // One confirm listener serves all three repair options. Install reports BUTTON_POSITIVE,
        // and the other two options report the dialog's own REINSTALL_WHICH and
        // DISABLE_ALWAYS_ON_WHICH constants.
        VpnPermissionDialog dialog = new VpnPermissionDialog(activity).setConfirmListener((d, which) -> answers.add(which));
        dialog.show();
        ShadowLooper.idleMainLooper();
        dialog.findViewById(R.id.btn_install).performClick();
        dialog.findViewById(R.id.v_reinstall_vpn_profile).performClick();
        dialog.findViewById(R.id.v_disable_other_always_on).performClick();
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE, VpnPermissionDialog.REINSTALL_WHICH,
                VpnPermissionDialog.DISABLE_ALWAYS_ON_WHICH), answers);
        assertTrue(dialog.isShowing());

        // Cancel is the only control here that closes the dialog. It reports nothing, so the list
        // keeps its three earlier entries.
        dialog.findViewById(R.id.tv_cancel_connection).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(3, answers.size());
    }
}
