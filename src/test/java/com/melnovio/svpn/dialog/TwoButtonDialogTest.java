/*
 * Builds two-button prompts through `TwoButtonDialog.TwoButtonDialogBuilder` in a bare Robolectric
 * activity and checks their views and the values they report. The two-argument builder with `true`
 * produces the look whose buttons are `btn_top` and `btn_bottom`. The one-argument builder
 * produces the look with `tv_top` and `tv_bottom`. Listeners append their `which` value to
 * `answers`, so the list records each button's answer in click order.
 */
package com.melnovio.svpn.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
 * Job 5: the home prompts (push promo, Telegram, rating) in both looks: the top button answers 1,
 * the bottom one 0, a button without a listener just closes, and an empty message is hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoButtonDialogTest {

    private AppCompatActivity activity;
    /**
     * JUnit creates a fresh instance for each test, so this list starts empty every time.
     */
    private final List<Integer> answers = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void newLookReportsTopAndBottomAndHidesAnEmptyMessage() {
        TwoButtonDialog dialog = new TwoButtonDialog.TwoButtonDialogBuilder(activity, true)
                .setTitle(R.string.title_attention)
                .setTopText(R.string.join_now)
                .setBottomText(R.string.next_time)
                .setTopListener((d, which) -> answers.add(which))
                .setBottomListener((d, which) -> answers.add(which))
                .build();
        dialog.show();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.title_attention), ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        // No message was given to the builder, so the message view starts as GONE. Setting the
        // text "Join us" later makes it VISIBLE on the open dialog.
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_dialog_msg).getVisibility());
        dialog.setMessageText("Join us", null);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_dialog_msg).getVisibility());

        dialog.findViewById(R.id.btn_top).performClick();
        dialog.findViewById(R.id.btn_bottom).performClick();
        // The top button reports 1 and the bottom button reports 0. With listeners set, neither
        // tap closes the dialog.
        assertEquals(List.of(1, 0), answers);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void oldLookWithoutListenersJustCloses() {
        // The title and top text are passed as plain strings here, not resource ids. No listeners
        // are set, so the bottom tap below only closes the dialog.
        TwoButtonDialog dialog = new TwoButtonDialog.TwoButtonDialogBuilder(activity)
                .setTitle("Rate us")
                .setTopText("OK")
                .setBottomText(R.string.next_time)
                .build();
        dialog.show();
        ShadowLooper.idleMainLooper();
        assertEquals("OK", ((TextView) dialog.findViewById(R.id.tv_top)).getText().toString());
        dialog.findViewById(R.id.tv_bottom).performClick();
        assertFalse(dialog.isShowing());
    }
}
