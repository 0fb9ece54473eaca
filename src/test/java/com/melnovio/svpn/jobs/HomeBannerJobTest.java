/*
 * Checks that the home banner is filled on a quick return to home when the priority-2 native
 * source fails. The server is given two AdMob native sources for the home_banner scene. An
 * EventBus subscriber records the unit id of each source that reports failure. The test waits for
 * the banner scene to hold a ready ad, then leaves and returns to home with a zero delay. It
 * expects one child in the banner slot and a main looper that drains to idle.
 */
package com.melnovio.svpn.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.AdHolders;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Job 4: a free user back on home within 10 s gets the home banner, from the next unit when the first fails to load. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class HomeBannerJobTest {
    /**
     * Unit ids of failed sources in the order their events arrive; filled only once the test
     * registers this instance.
     */
    private final List<String> failed = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
        // Shared ad_config spliced into both sources, so they differ only in unit id and priority.
        String look = "\"ad_config\":{\"native_type\":2,\"is_title_enable\":true,\"is_logo_enable\":true}";
        Launch.server.setAdSources("home_banner", "[{\"type\":\"admob\",\"ad_type\":\"native\",\"unit_id\":\"\",\"priority\":2," + look + "},"
                + "{\"type\":\"admob\",\"ad_type\":\"native\",\"unit_id\":\"ca-app-pub-1/7\",\"priority\":1," + look + "}]");
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    @Subscribe
    public void onFailed(AdHolders.ExtraHolder ad) {
        failed.add(ad.source.getUnit_id());
    }

    @Test
    public void bannerShowsOnAQuickReturnFromTheNextUnitWhenTheFirstFailsToLoad() throws Exception {
        EventBus.getDefault().register(this);
        Activity home = Launch.run((name, texts) -> { });
        ViewGroup banner = home.findViewById(R.id.fl_home_banner);
        Launch.waitFor(() -> AdController.getInstance().getSceneManager().getHomeBannerScene().getOperator().findFirstReadyAd() != null);
        // By the time an ad is ready only the priority-2 source has failed, and nothing is
        // attached until home is left and reentered.
        assertEquals(List.of(""), failed);
        assertEquals(0, banner.getChildCount());

        Intent started = AdJobsTest.leaveAndReturn(home, 0);
        // A zero-delay return starts no other screen, so the banner has to appear on home itself.
        assertNull(started);
        Launch.waitFor(() -> banner.getChildCount() > 0);
        assertEquals(1, banner.getChildCount());
        // Once laid out, the banner asks for no further layout: home comes to rest.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs at most 1000 tasks, so a banner that keeps asking for layout fails the assertion
        // instead of hanging the test.
        for (int i = 0; i < 1000 && !main.isIdle(); i++) main.runOneTask();
        assertTrue(main.isIdle());
    }
}
