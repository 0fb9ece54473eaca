/*
 * Shows CommonAlertDialog and the DialogUtils choice dialog on a Robolectric activity and clicks
 * their views by id. The alert cases check which rows and texts are hidden, and that a button with
 * a listener leaves the dialog open while one without a listener closes it. The choice case checks
 * that each action reports its DialogInterface button constant, that back does nothing, and that
 * cancel calls the cancel listener but leaves the dialog showing.
 */
package com.melnovio.common.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melnovio.common.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 2, 14 and 16: the alert and choice dialogs that the connect, sign-up and password screens
 * raise route each button to the caller, and close on their own only where no caller listens.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonDialogsTest {

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        // setup drives the activity to the resumed state so that dialogs can be shown on it.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void alertShowsOneButtonRowAndDismissesOnlyWithoutListener() {
        List<Integer> clicks = new ArrayList<>();
        // Only the right button gets a listener; the left button has none, and clicking it is
        // expected to close the dialog.
        CommonAlertDialog dual = new CommonAlertDialog.Builder(activity)
                .setContent("Reconnect?")
                .setRightButtonText("Yes", (dialog, which) -> clicks.add(which))
                .create();
        dual.show();
        // Not single and with no title set, so the single-button row and the title view stay
        // hidden.
        assertEquals(View.GONE, dual.findViewById(R.id.common_alert_dialog_single_text).getVisibility());
        assertEquals(View.GONE, dual.findViewById(R.id.common_alert_dialog_title_text).getVisibility());
        dual.findViewById(R.id.common_alert_dialog_right_text).performClick();
        assertEquals(1, clicks.size());
        assertTrue(dual.isShowing());
        dual.findViewById(R.id.common_alert_dialog_left_text).performClick();
        assertFalse(dual.isShowing());

        // setSingle swaps the two-button row for one button; no content is set, so the content
        // text is hidden too.
        CommonAlertDialog single = new CommonAlertDialog.Builder(activity).setSingle().setTitle("Notice").create();
        single.show();
        assertEquals(View.GONE, single.findViewById(R.id.common_alert_dialog_dual_container).getVisibility());
        assertEquals(View.GONE, single.findViewById(R.id.common_alert_dialog_content_text).getVisibility());
        single.findViewById(R.id.common_alert_dialog_single_text).performClick();
        assertFalse(single.isShowing());
    }

    @Test
    public void choiceDialogReportsEachButtonAndStaysOpen() {
        List<Integer> clicks = new ArrayList<>();
        List<DialogInterface> cancels = new ArrayList<>();
        Dialog dialog = DialogUtils.showChoiceDialog(activity, "Region is busy",
                "Switch", (d, which) -> clicks.add(which),
                "Keep", (d, which) -> clicks.add(which),
                cancels::add);
        // Idled so that any work posted by showChoiceDialog has run before its views are read.
        ShadowLooper.idleMainLooper();
        assertEquals("Switch", ((TextView) dialog.findViewById(R.id.dialog_action_choose_a)).getText().toString());
        // No title argument is passed, so the title view is expected to fall back to the app name.
        assertEquals(activity.getString(R.string.app_name), ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());

        dialog.findViewById(R.id.dialog_action_choose_a).performClick();
        dialog.findViewById(R.id.dialog_action_choose_b).performClick();
        // Action a maps to BUTTON_POSITIVE and action b to BUTTON_NEUTRAL; neither click closes
        // the dialog.
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL), clicks);
        // Back neither cancels nor closes; only the cancel view reports, and even then the dialog
        // stays up for the caller to close.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertTrue(cancels.isEmpty());
        dialog.findViewById(R.id.dialog_action_cancel).performClick();
        assertEquals(1, cancels.size());
        assertTrue(dialog.isShowing());
    }
}
