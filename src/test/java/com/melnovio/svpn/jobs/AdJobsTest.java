/*
 * Checks the splash ad a free user sees on coming back to the app. The server's splash placement
 * lists a yandex interstitial with an empty unit id at priority 2 and a pangle interstitial at
 * priority 1, and the test expects the pangle ad to be the one shown. The test subscribes itself
 * to the default `EventBus`, so each `AdHolders.PlainHolder` posted adds its source type to
 * `shown`. It then sends the app to the background with `leaveAndReturn`, builds the
 * `SplashActivity` that returning starts, and waits for the shown event and for the server upload
 * that names Pangle's ad class.
 */
package com.melnovio.svpn.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.test.platform.app.InstrumentationRegistry;

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.AdHolders;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.SplashActivity;
import com.tordevio.core.activity.ActivityStack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** Job 4: a free user gets the ads the scenes place, through the network the waterfall picks; one that fails to load hands on to the next. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class AdJobsTest {
    /**
     * Source types of the ads reported through `EventBus`, in the order they were posted.
     */
    private final List<String> shown = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
        // The ad sources and app info are set on the server before any test starts the app.
        Launch.server.setAdSources("splash", "[{\"type\":\"yandex\",\"ad_type\":\"interstitial\",\"unit_id\":\"\",\"priority\":2},"
                + "{\"type\":\"pangle\",\"ad_type\":\"interstitial\",\"unit_id\":\"980000001\",\"priority\":1}]");
        // The splash screen takes ads only once the reward placement is configured and the app info allows launch ads.
        Launch.server.setAdSources("reward_ads_main", "[{\"type\":\"admob\",\"ad_type\":\"reward_video\",\"unit_id\":\"ca-app-pub-1/2\",\"priority\":1}]");
        Launch.server.setAppInfo("is_launch_show_ad", "true");
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    /**
     * Registered on the default `EventBus` in the test, so every posted `PlainHolder` is recorded.
     */
    @Subscribe
    public void onShown(AdHolders.PlainHolder ad) {
        shown.add(ad.source.getType());
    }

    /** Stops every started screen, as the system does when the user leaves the app, and starts home again after 10 s away. */
    static Intent leaveAndReturn(Activity home) throws Exception {
        // 10_500 ms is just over the 10 s named above.
        return leaveAndReturn(home, 10_500);
    }

    static Intent leaveAndReturn(Activity home, long awayMillis) throws Exception {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Drains any queued started intents, so the intent returned at the end can only be one
        // started by the return.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        // Walks every screen the app tracks in `ActivityStack`. A screen is paused if it is
        // resumed and stopped if it is started, and a cleared reference counts as destroyed and is
        // skipped.
        for (WeakReference<Activity> ref : ActivityStack.getInstance().getActivities()) {
            Activity screen = ref.get();
            Lifecycle.State state = screen == null ? Lifecycle.State.DESTROYED : ((LifecycleOwner) screen).getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) instrumentation.callActivityOnPause(screen);
            if (state.isAtLeast(Lifecycle.State.STARTED)) instrumentation.callActivityOnStop(screen);
        }
        // Real time passes here, not looper time.
        Thread.sleep(awayMillis);
        // Only the home screen is restarted and started, as when the user comes back. The intent
        // this triggers is returned, and the test expects it to target `SplashActivity`.
        instrumentation.callActivityOnRestart(home);
        instrumentation.callActivityOnStart(home);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void job4SplashAdOnReturnComesFromTheNextNetworkWhenTheFirstFailsToLoad() throws Exception {
        EventBus.getDefault().register(this);
        Activity home = Launch.run((name, texts) -> { });
        // Waits until the splash scene's waterfall holds the sources set on the server, so the
        // return is not checked before any ad could be chosen.
        Launch.waitFor(() -> AdController.getInstance().getSceneManager().getSplashScene().getWaterfall().hasAdSources());

        Intent splash = leaveAndReturn(home);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        Launch.waitFor(() -> !shown.isEmpty());
        // Exactly one ad was shown, and it came from pangle.
        assertEquals(List.of("pangle"), shown);
        // Its ad report names the ad of the network that served it: Pangle's, not AdMob's in its place.
        String pangleAd = "{\"key\":\"adapter\",\"value\":\"" + PAGInterstitialAd.class.getName() + "\"}";
        Launch.waitFor(() -> Launch.server.uploads().toString().contains(pangleAd));
        assertTrue(Launch.server.uploads().toString().contains(pangleAd));
    }
}
