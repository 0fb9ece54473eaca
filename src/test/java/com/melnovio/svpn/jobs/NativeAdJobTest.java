/*
 * Connects a free user and checks the native ads around the connect. The connect_result scene gets
 * two AdMob native sources. The success screen's result slot must hold a shown NativeAdView, with
 * only the priority-2 source having reported failure through EventBus. The splash scene gets one
 * native source and the launch ad is turned on. Returning to the app through a new splash must
 * then open the full-screen ad page holding a NativeAdView.
 */
package com.melnovio.svpn.jobs;

import static com.melnovio.svpn.jobs.ConnectJobsTest.answerConsent;
import static com.melnovio.svpn.jobs.ConnectJobsTest.awaitStatus;
import static com.melnovio.svpn.jobs.ConnectJobsTest.opened;
import static com.melnovio.svpn.jobs.ConnectJobsTest.tapConnect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.melnovio.common.ad.AdHolders;
import com.melnovio.common.ad.activity.CustomAdActivity;
import com.melnovio.common.connect.vpn.VpnPreparer;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.ConnectSucceedActivity;
import com.melnovio.svpn.activity.SplashActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Job 4: a free user's success screen shows the connect_result native ad; a network that fails to load hands on to the next; back in the app, the splash shows its native ad. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class NativeAdJobTest {
    /**
     * Unit ids of the sources whose failure event arrived after the test registered this instance.
     */
    private final List<String> failed = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
        // The leading comma lets the same ad_config follow each source's priority field.
        String config = ",\"ad_config\":{\"native_type\":3,\"is_title_enable\":true}";
        Launch.server.setAdSources("connect_result", "[{\"type\":\"admob\",\"ad_type\":\"native\",\"unit_id\":\"\",\"priority\":2" + config + "},"
                + "{\"type\":\"admob\",\"ad_type\":\"native\",\"unit_id\":\"ca-app-pub-1/7\",\"priority\":1" + config + "}]");
        // The splash ad on return is an AdMob native too (ad settings as AdJobsTest has them).
        Launch.server.setAdSources("splash", "[{\"type\":\"admob\",\"ad_type\":\"native\",\"unit_id\":\"ca-app-pub-1/8\",\"priority\":1" + config + "}]");
        Launch.server.setAdSources("reward_ads_main", "[{\"type\":\"admob\",\"ad_type\":\"reward_video\",\"unit_id\":\"ca-app-pub-1/2\",\"priority\":1}]");
        // Turns on the launch ad, so the splash built on return leads to the ad page.
        Launch.server.setAppInfo("is_launch_show_ad", "true");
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
    public void job4SuccessScreenShowsTheNativeAdFromTheNextNetworkWhenTheFirstFailsToLoad() throws Exception {
        // Registered before launch so that failures during the first ad loads are recorded.
        EventBus.getDefault().register(this);
        Activity home = Launch.run((name, texts) -> { });
        tapConnect(home);
        answerConsent(home, VpnPreparer.REQUEST_CODE_CONNECT, Activity.RESULT_OK);
        awaitStatus(home, R.string.connected);
        ConnectSucceedActivity succeed = opened(home, ConnectSucceedActivity.class);
        ViewGroup slot = succeed.findViewById(R.id.fl_result);
        // The ad attaches asynchronously after the success screen opens.
        Launch.waitFor(() -> slot.getChildCount() > 0);
        assertTrue(slot.getChildAt(0) instanceof NativeAdView);
        assertTrue(slot.getChildAt(0).isShown());
        assertEquals(List.of(""), failed);

        // Back in the app, the splash's AdMob native shows on the full-screen ad page.
        Robolectric.buildActivity(SplashActivity.class, AdJobsTest.leaveAndReturn(home)).setup();
        CustomAdActivity ad = opened(home, CustomAdActivity.class);
        assertTrue(((ViewGroup) ad.findViewById(R.id.fl_splash)).getChildAt(0) instanceof NativeAdView);
    }
}
