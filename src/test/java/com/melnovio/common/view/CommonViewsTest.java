/*
 * Checks two shared views by building them in a Robolectric activity from hand-made attribute sets
 * and reading their child views by id. The title bar is mounted as the activity's content so that
 * its back button can act on that activity. The rows are only constructed, never attached, and the
 * test reads their texts, the visibility of their content and their checked flag.
 */
package com.melnovio.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melnovio.common.R;
import com.melnovio.common.widget.TikActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 20 to 22: the title bar of the settings, protocol and web screens closes its screen from
 * the back button, and a protocol row shows its texts and whether it is the one in use.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonViewsTest {

    @Test
    public void titleBarShowsTitleAndBackClosesScreen() {
        // setup() takes the activity through create, start and resume, so a finish() triggered by
        // the back button shows up in isFinishing().
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The title is passed as a literal string attribute, and the bar must copy it into its
        // title child.
        TikActionBar bar = new TikActionBar(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.title, "Protocol").build());
        activity.setContentView(bar);
        assertEquals("Protocol", ((TextView) bar.findViewById(R.id.title)).getText().toString());
        // No right-icon attribute is given, so the right icon must default to GONE.
        assertEquals(View.GONE, bar.findViewById(R.id.iv_right).getVisibility());
        bar.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void protocolRowShowsTextsAndCheckState() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The content attribute is a resource reference string, so the row must resolve it through
        // resources rather than show it literally; the assertion compares against the resolved
        // string.
        SettingItemView row = new SettingItemView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.title, "Trojan")
                .addAttribute(R.attr.content, "@string/trojan_proto_content")
                .build());
        assertEquals("Trojan", ((TextView) row.findViewById(R.id.tv_proto_title)).getText().toString());
        assertEquals(activity.getString(R.string.trojan_proto_content),
                ((TextView) row.findViewById(R.id.tv_proto_content)).getText().toString());
        // A new row starts unchecked, and setCheck(true) must change what isChecked reports.
        assertFalse(row.isChecked());
        row.setCheck(true);
        assertTrue(row.isChecked());

        // Only the show-content flag is set, and it is set to false, so the content view must be
        // GONE rather than merely empty.
        SettingItemView noContent = new SettingItemView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.is_show_content, "false").build());
        assertEquals(View.GONE, noContent.findViewById(R.id.tv_proto_content).getVisibility());
    }
}
