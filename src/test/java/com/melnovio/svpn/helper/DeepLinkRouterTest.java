/*
 * Checks that `DeepLinkRouter.route` turns a link into a start of `ContainerActivity` that carries
 * the page style and the entrance value it was given. Whether a link is accepted depends on its
 * path, not its scheme or host. The `routedStyle` helper asserts that the link was accepted, reads
 * the activity's next started intent, and returns the style extra.
 */
package com.melnovio.svpn.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.melnovio.svpn.route.ContainerActivity;
import com.melnovio.svpn.route.Page;
import com.tordevio.core.FobApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 34: a deep link, in each of its forms, opens the page of its route. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkRouterTest {

    private FragmentActivity activity;

    @Before
    public void setUp() {
        // Sets the static application field of `FobApp` to the test application before the
        // activity is built or any link is routed.
        FobApp.application = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Returns null when `route` accepted the link but started no screen. The other checks run only
     * when an intent was actually started.
     */
    private String routedStyle(String link) {
        assertTrue(DeepLinkRouter.route(activity, Uri.parse(link), 3));
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        assertEquals(ContainerActivity.class.getName(), next.getComponent().getClassName());
        // The entrance 3 passed to `route` must come through unchanged. The default of 0 would
        // reveal a missing extra.
        assertEquals(3, next.getIntExtra(Page.KEY_ENTRANCE, 0));
        return next.getStringExtra(Page.KEY_STYLE);
    }

    @Test
    public void linksOpenTheirPageWhateverTheirHostAndUnknownOnesNothing() {
        // The path decides the style. For example, "linesView" maps to "servers" and
        // "discount_view_70off" maps to "discount70", whatever the host or scheme.
        assertEquals("standard", routedStyle("https://" + DeepLinkRouter.HOST + "/app/subscribe/standard"));
        assertEquals("servers", routedStyle("https://go.links.example/allapp/subscribe/linesView"));
        assertEquals("discount70", routedStyle("https://other.example/smartlink/subscribe/discount_view_70off"));
        assertEquals("discount", routedStyle("tikvpn://anything/app/subscribe/discount_view_general"));
        // An unknown subscribe page still makes `route` return true but starts nothing, so
        // `routedStyle` yields null.
        assertNull(routedStyle("https://" + DeepLinkRouter.HOST + "/app/subscribe/unknown"));

        // A gift code is filled in on the main screen only.
        assertFalse(DeepLinkRouter.route(activity, Uri.parse("https://" + DeepLinkRouter.HOST + "/app/feature/redeem?gift_code=A1"), 3));
    }
}
