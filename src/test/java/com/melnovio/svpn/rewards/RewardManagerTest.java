/*
 * Checks how reward time is granted, both through the full ad path and by calling RewardManager
 * directly. The test object subscribes to the default EventBus for each test and records every
 * RewardDetail in granted by label, and each assertion reads that map. The first test loads one
 * AdMob reward source into the timer scene's primary ads. It then taps earn twice: first after
 * FullScreenAd.closeNextShowEarly, then once more with the ad watched through. The second test
 * feeds RewardManager finished loads for three placements and compares the times with the user's
 * reward time rules.
 */
package com.melnovio.svpn.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;

import com.google.android.gms.ads.FullScreenAd;
import com.tordevio.core.FobApp;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.AdHolders;
import com.melnovio.common.ad.RequestContext;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.ad.scene.AdEventListener;
import com.melnovio.common.ad.scene.timerw.TimerScene;
import com.melnovio.common.user.UserManager;
import com.melnovio.svpn.TikApp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import reward.RewardAdController;

/** Job 3: a reward ad watched to its reward grants the time the reward rules give; one closed early grants none. */
@RunWith(RobolectricTestRunner.class)
public class RewardManagerTest {

    /**
     * Label to granted milliseconds; a label that earned nothing is absent rather than zero, and a
     * second grant for a label replaces the first.
     */
    private final Map<String, Long> granted = new HashMap<>();

    @Subscribe
    public void onReward(RewardAdController.RewardDetail detail) {
        granted.put(detail.label, detail.rewardTimeMs);
    }

    /** What a network adapter posts when the user has watched the ad to its reward. */
    private static AdHolders.AdLoadParams completed(String placement) {
        return new AdHolders.AdLoadParams("reward_ads_main", placement, "rw", null, 0x1234);
    }

    @Before
    public void setUp() {
        // Set before any core code runs, since that code reads the application from this static
        // field.
        FobApp.application = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // The default EventBus is process-wide, so without this a finished test object would keep
        // receiving later tests' rewards.
        EventBus.getDefault().unregister(this);
    }

    /** The earn button's path on the home screen: the scheduler loads and shows a reward ad (AdMob stand-in). */
    private void clickEarn(ComponentActivity activity) throws Exception {
        TimerScene timers = AdController.getInstance().getSceneManager().getTimerScene();
        // The scheduler posts on the main looper, which is why the loop below advances that
        // looper.
        AdEventListener scheduler = timers.createScheduler(RequestContext.DefaultRequestContext.of(activity, activity.getLifecycle()),
                "page_id_main_act", new Handler(Looper.getMainLooper()));
        scheduler.onAdRequest("reward_ads_main", "reward_ads_main", "earn");
        // Polls up to 15 rounds, each advancing the main looper one second and sleeping 200 ms of
        // real time; it stops once a reward arrives, so after an early close it runs all 15 rounds
        // (about 3 s) and returns with nothing granted.
        for (int i = 0; i < 15 && !granted.containsKey("reward_ads_main"); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(200);
        }
    }

    @Test
    @Config(application = TikApp.class)
    public void watchedAdGrantsTheRuleTimeAndClosedEarlyGrantsNone() throws Exception {
        AdController.getInstance().initSdk(RuntimeEnvironment.getApplication());
        AdsInfo.AdListBean.AdSourceBean admob = new AdsInfo.AdListBean.AdSourceBean();
        admob.setType("admob");
        admob.setAd_type("reward_video");
        admob.setUnit_id("ca-app-pub-1/3");
        AdController.getInstance().getSceneManager().getTimerScene().getPrimaryAds()
                .loadAdSources("reward_ads_main", Collections.singletonList(admob));
        ActivityController<ComponentActivity> screen = Robolectric.buildActivity(ComponentActivity.class).setup();
        ComponentActivity activity = screen.get();

        // Makes only the next show close early, so the first tap grants nothing and the second is
        // watched through.
        FullScreenAd.closeNextShowEarly();
        clickEarn(activity);
        assertFalse(granted.containsKey("reward_ads_main"));

        clickEarn(activity);
        // Worked number: two hours, 7,200,000 ms, for the reward video placement.
        assertEquals(Long.valueOf(TimeUnit.HOURS.toMillis(2)), granted.get("reward_ads_main"));
        screen.destroy();
    }

    @Test
    public void placementRulesDecideTheTime() {
        RewardManager rewards = RewardManager.getInstance();

        rewards.loadRewardVideo("page_id_main_act", completed("reward_ads_main"), "video", 2);
        rewards.loadRewardVideo("page_id_main_act", completed("reward_Interstitial_main"), "inter", 2);
        // A placement with no reward rule, so the label unknown must receive no grant.
        rewards.loadRewardVideo("page_id_main_act", completed("home_banner"), "unknown", 2);

        long video = UserManager.getInstance().getRewardTimeLimit().getIntervalForPlace("reward_ads_main");
        assertEquals(TimeUnit.HOURS.toMillis(2), video);
        assertEquals(Long.valueOf(video), granted.get("video"));
        // The interstitial reward placement gets one hour, 3,600,000 ms, half the video's time.
        assertEquals(Long.valueOf(TimeUnit.HOURS.toMillis(1)), granted.get("inter"));
        assertFalse(granted.containsKey("unknown"));
        assertTrue(rewards.isAvailable());
    }
}
