/*
 * Handles the reward video ad scene. It owns a waterfall and supplies it with
 * RewardAdsMainOperator loaders through call(). show decides foreground inline, using the same
 * rule as AdSceneManager.setupRequest. It then builds a session request, sets the listener flags
 * and reports the scene start. It tries the waterfall only for non-VIP users in the foreground,
 * saves the show time on success and reports the outcome. The remaining methods bind views, force
 * the next load, clear instances and query load state.
 */
package com.melnovio.common.ad.scene;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;

import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.AdRequest2;
import com.melnovio.common.ad.RequestContext;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.ad.BaseAdLoader2;
import com.melnovio.common.ad.patch.AdTimeoutScheduler;
import com.melnovio.common.ad.patch.AdWaterfall;
import com.melnovio.common.ad.operator.RewardAdsMainOperator;
import com.melnovio.common.user.UserManager;

import java.util.concurrent.Callable;

/*
 *
 * 描述:
 * 激励视频广告场景类.
 */
public class RewardScene implements
        AdScene.AdSceneSource,
        Callable<BaseAdLoader2> {

    /**
     * Holds the server time of the last successful reward show; this class writes it but never
     * reads it.
     */
    private static final String REWARD_SHOW_TIME_KEY = "HOME_REWARD_AD_SHOW_TIME";

    private final AdWaterfall adProvider;

    public RewardScene(AdTimeoutScheduler timeoutScheduler) {

        adProvider = new AdWaterfall(timeoutScheduler, this);
    }

    private boolean tryShow(Activity activity, String scene, AdRequestInfo adRequest) {

        // show passes "reward_ads_main" as the scene name.
        boolean shown = getWaterfall().show(activity, scene, adRequest);

        return shown;
    }

    // ================================================================

    @Override
    public String getSceneName() {

        return "reward_ads_main";
    }

    @NonNull
    @Override
    public AdWaterfall getWaterfall() {

        return adProvider;
    }

    @Override
    public AdWaterfall getAvailableWaterfall() {

        return AdSceneUtils.availableWaterfall(this);
    }

    // ================================================================

    public boolean showIn(Context context, FrameLayout viewParent) {

        return getWaterfall().bindViews(context, viewParent);
    }

    @Override
    public BaseAdLoader2 call() throws Exception {
        return new RewardAdsMainOperator();
    }

    public void load() {

        getWaterfall().forceLoadNext();
    }

    public void clear() {

        getWaterfall().cleanupInstances();
    }

    public boolean hasLoadedAd() {

        // True when the waterfall has at least one loaded instance.
        return (null != getWaterfall().firstLoadedInstance());
    }

    public boolean isLoading() {
        // Returns the waterfall's hasPlayableFailed() result.
        return getWaterfall().hasPlayableFailed();
    }

    public void cancel() {
        getWaterfall().releaseViews();
    }

    // ================================================================

    public boolean show(RequestContext context,
                        String deviceId) {

        boolean vipState = UserManager.getInstance().isVip();

        // Short-circuiting stops before any null dereference: a null context or null lifecycle
        // yields false.
        boolean isForeground = (null != context &&
                null != context.getRequestLifecycle() &&
                context.getRequestLifecycle().getCurrentState()
                        .isAtLeast(Lifecycle.State.RESUMED) &&
                AppConfigManager.getInstance().isNotLeaving());

        AdRequest2 adRequest = AdRequest2.createWithSessionId(deviceId);

        // Unlike setupRequestState, this leaves closeable unset; it sets only auto-load and
        // silent, then marks the listener consumed.
        adRequest.getListener().setAutoLoad(isForeground).setSilent(vipState).markConsumed();

        boolean shown = false;

        String scene = getSceneName();

        ReportManager.getInstance().getCacheHolder().onAdSceneBegin(scene);

        // VIP users and background requests skip the attempt, so they are reported through
        // onAdSceneFailEnd.
        if (!vipState) {

            if (isForeground) {

                // The context is non-null here, because isForeground requires it.
                shown = tryShow(context.getRequestActivity(), scene, adRequest);

                if (shown) {

                    PrefsUtils.put(REWARD_SHOW_TIME_KEY, ServerTimeUtils.getCurrentTime());
                }
            }
        }

        if (shown) {

            ReportManager.getInstance().getCacheHolder().
                    onAdSceneShowOK(adRequest.getListener().adSource, adRequest.getListener().placement, scene, adRequest.getAdScene());
        } else {

            ReportManager.getInstance().getCacheHolder().
                    onAdSceneFailEnd(scene, adRequest.getAdScene(), adRequest.getListener());
        }

        return shown;
    }
}
