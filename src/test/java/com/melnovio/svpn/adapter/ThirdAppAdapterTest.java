/*
 * Mounts a ThirdAppAdapter in a RecyclerView inside an activity and forces a layout so both rows
 * exist as children. It then checks each row's selection icon against a shared excluded set. Taps
 * change that set in place, and the test reads the same object afterwards.
 */
package com.melnovio.svpn.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnovio.svpn.R;
import com.tordevio.core.entity.ThirdAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Job 24: the per-app proxy list shows every app not in the excluded set as selected, and a tap
 * moves the app in or out of that set, which the screen then saves.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdAppAdapterTest {

    private static ThirdAppInfo app(String pkg, String title) {
        // Only the package name and title are set; the first constructor argument is null.
        ThirdAppInfo info = new ThirdAppInfo(null, pkg);
        info.setAppTitle(title);
        return info;
    }

    @Test
    public void tapsMoveAppsInAndOutOfTheExcludedSet() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A mutable HashSet, because the adapter edits this very object and the test inspects it
        // after the taps.
        Set<String> excluded = new HashSet<>(Arrays.asList("org.video"));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new ThirdAppAdapter(Arrays.asList(app("org.chat", "Chat"), app("org.video", "Video")), excluded));
        activity.setContentView(list);
        // Idling, then an exact 1080×1920 measure and layout, make the RecyclerView bind its rows,
        // so getChildAt returns them in adapter order.
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        View chat = list.getChildAt(0);
        View video = list.getChildAt(1);
        assertEquals("Chat", ((TextView) chat.findViewById(R.id.tv_name)).getText().toString());
        // Chat is not excluded, so its icon is selected; Video is in the set, so its icon is not.
        assertTrue(chat.findViewById(R.id.iv_select).isSelected());
        assertFalse(video.findViewById(R.id.iv_select).isSelected());

        // The set starts as {org.video}. Tapping Chat adds org.chat and tapping Video removes
        // org.video, leaving {org.chat}.
        chat.findViewById(R.id.iv_select).performClick();
        video.findViewById(R.id.iv_select).performClick();
        assertEquals(new HashSet<>(Arrays.asList("org.chat")), excluded);
    }
}
