/*
 * Builds one instance of each ad scene and hands it out through getters. It passes one shared
 * AdTimeoutScheduler to every scene whose constructor or factory method takes one. It also sums
 * loaded-ad counts from several scenes into an AdShowConfig. It prepares a request's listener
 * flags from whether the requesting screen is resumed and the app is not leaving. Scenes call back
 * into this manager through AdController, so they read these same instances.
 */
package com.melnovio.common.ad.scene;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import com.melnovio.common.ad.AdFactory;
import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.AdShowConfig;
import com.melnovio.common.ad.RequestContext;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.patch.AdTimeoutScheduler;
import com.melnovio.common.ad.scene.timerw.TimerScene;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.user.UserManager;

import java.util.Arrays;

public class AdSceneManager {

    /**
     * Field names do not match their types, so look up the getter: for example,
     * getQuickConnectScene returns videoScene and getMainScene returns interstitialScene.
     */
    private final QuickConnectScene videoScene;

    private final RewardScene rewardScene;

    private final MainScene interstitialScene;

    private final SplashScene nativeScene;

    private final BackHomeScene backHomeScene;

    private final TimerScene timerScene;

    private final ConnectResultScene feedScene;

    private final HomeBannerScene homeBannerScene;

    private final InterstitialScene interstitialController;

    public AdSceneManager() {

        // Every scene built below that takes a scheduler gets this one instance.
        // ConnectResultScene, HomeBannerScene and the scene builder get none.
        AdTimeoutScheduler timeoutScheduler = new AdTimeoutScheduler();

        interstitialScene = new MainScene(timeoutScheduler);

        nativeScene = new SplashScene(timeoutScheduler);

        // The factory returns a BackHomeScene or a subclass; NoopBackHomeScene is one. Callers
        // must therefore not assume its show methods will ever display anything.
        backHomeScene = AdFactory.createSceneController(timeoutScheduler);

        rewardScene = new RewardScene(timeoutScheduler);

        timerScene = new TimerScene(timeoutScheduler);

        feedScene = new ConnectResultScene();

        homeBannerScene = new HomeBannerScene();

        videoScene = AdFactory.createSceneRouter(timeoutScheduler);

        interstitialController = AdFactory.createSceneBuilder();
    }

    @NonNull
    public BackHomeScene getBackHomeScene() {
        return backHomeScene;
    }

    public InterstitialScene getInterstitialScene() {
        return interstitialController;
    }

    public void applyAdCounts(AdShowConfig config) {

        // The sum across all three slots becomes the priority. For example, counts [2, 1, 3] give
        // priority 6 and the tag "rw,rwInter,inter:[2, 1, 3]".
        int[] counts = getAdCounts();

        int total = 0;

        for (int count : counts) {

            total += count;
        }

        config.setPriority(total);
        config.setTag("rw,rwInter,inter:" + Arrays.toString(counts));
    }

    /**
     * Slot 0 counts the timer scene's primary loaded ads and slot 1 its fallback loaded ads. Slot
     * 2 sums MainScene and SplashScene load status with BackHomeScene's loaded count.
     */
    public int[] getAdCounts() {

        int[] counts = new int[3];

        // Any throwable is printed and swallowed, so slots already filled keep their values and
        // later slots stay 0. For example, if the fallback lookup throws, slot 0 is kept and slots
        // 1 and 2 are 0.
        try {
            counts[0] = getTimerScene().getPrimaryAds().countLoaded();
            counts[1] = getTimerScene().getFallbackAds().countLoaded();
            counts[2] = getMainScene().getLoadStatus() + getSplashScene().getLoadStatus() +
                    getBackHomeScene().getCount();
        } catch (Throwable e) {

            e.printStackTrace();
        }

        return counts;
    }

    @NonNull
    public HomeBannerScene getHomeBannerScene() {
        return homeBannerScene;
    }

    @Deprecated
    @NonNull
    public RewardScene getRewardScene() {
        return rewardScene;
    }

    @NonNull
    public MainScene getMainScene() {
        return interstitialScene;
    }

    public QuickConnectScene getQuickConnectScene() {
        return videoScene;
    }

    // ==================================================================================================

    /*
     * 根据请求方界面是否位于前台, 设置请求状态.
     */
    public void setupRequest(@NonNull AdRequestInfo adRequest,
                             @Nullable RequestContext context) {

        // Defaults to background, so a null context or a null lifecycle is treated as not in the
        // foreground.
        boolean isForeground = false;

        if (null != context) {

            Lifecycle lifecycle = context.getRequestLifecycle();

            if (null != lifecycle) {

                // Foreground needs both conditions: the requesting lifecycle is at least RESUMED,
                // and the app config reports the app is not leaving.
                isForeground = lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED) &&
                        AppConfigManager.getInstance().isNotLeaving();
            }
        }

        setupRequestState(adRequest, isForeground);
    }

    public void setupRequestState(@NonNull AdRequestInfo adRequest,
                                  boolean isForeground) {

        // Sets closeable from ad-free status, sets auto-load from the foreground flag and sets
        // silent for VIP users, then marks the listener consumed. Scenes read autoLoad afterwards
        // to decide whether to try showing. HomeBannerScene calls this directly with true.
        adRequest.getListener().setCloseable(AdController.getInstance().isAdFree()).
                setAutoLoad(isForeground).setSilent(UserManager.getInstance().isVip()).markConsumed();
    }

    // ==================================================================================================

    @NonNull
    public ConnectResultScene getConnectResultScene() {
        return feedScene;
    }

    @NonNull
    public SplashScene getSplashScene() {
        return nativeScene;
    }

    public TimerScene getTimerScene() {
        return timerScene;
    }
}
