/*
 * Shows two apps through AppSelectAdapter in a RecyclerView on a real activity, with one of them
 * in the caller's excluded set. The list is measured and laid out by hand so both rows exist as
 * child views. A row is selected when its app is not excluded, and tapping each row's selector
 * moves its app into or out of that same set, which the test checks after idling the main looper.
 */
package com.melnovio.common.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnovio.common.R;
import com.tordevio.core.entity.ThirdAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Job 24: in the per-app proxy list a row is ticked unless its app is in the excluded set, and a
 * tap moves the app in or out of the caller's own set.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSelectAdapterTest {

    /**
     * The icon is a plain solid color, since only the package name and title matter here.
     */
    private static ThirdAppInfo app(String packageName, String title) {
        ThirdAppInfo info = new ThirdAppInfo(new ColorDrawable(0xFF1E88E5), packageName);
        info.setAppTitle(title);
        return info;
    }

    @Test
    public void tapMovesAppInAndOutOfExcludedSet() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<ThirdAppInfo> apps = new ArrayList<>();
        apps.add(app("org.example.mail", "Mail"));
        apps.add(app("org.example.maps", "Maps"));
        Set<String> excluded = new HashSet<>();
        // Only Maps starts excluded, so Mail's row should show selected and Maps' row not.
        excluded.add("org.example.maps");

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new AppSelectAdapter(apps, excluded));
        activity.setContentView(list);
        // An explicit 1080 by 1920 measure and layout makes the RecyclerView create its rows, and
        // both fit on screen, so child 0 is Mail and child 1 is Maps.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        View mail = list.getChildAt(0);
        View maps = list.getChildAt(1);
        assertEquals("Mail", ((TextView) mail.findViewById(R.id.tv_name)).getText().toString());
        assertTrue(mail.findViewById(R.id.iv_select).isSelected());
        assertFalse(maps.findViewById(R.id.iv_select).isSelected());

        // Tapping the selected Mail row excludes it, and tapping the unselected Maps row removes
        // it from the set.
        mail.findViewById(R.id.iv_select).performClick();
        maps.findViewById(R.id.iv_select).performClick();
        ShadowLooper.idleMainLooper();
        // The adapter changed the caller's own set, which now holds Mail alone.
        assertEquals(Set.of("org.example.mail"), excluded);
    }
}
