/*
 * Handles the back-to-home ad scene. It owns a waterfall and hands itself to that waterfall as the
 * Callable that creates BackHomeAdOperator loaders. The region-list and web-back entries build a
 * request and run handleBackHome. That method skips VIP users, prepares request flags and reports
 * the scene start. It then shows from this scene's waterfall followed by any ready MainScene or
 * SplashScene waterfall, and reports success or failure. The result-back entry instead hands the
 * request to MainScene.
 */
package com.melnovio.common.ad.scene;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melnovio.common.ad.AdRequest2;
import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.RequestContext;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.report.ReportManager;

import com.melnovio.common.ad.BaseAdLoader2;
import com.melnovio.common.ad.patch.AdTimeoutScheduler;
import com.melnovio.common.ad.patch.AdWaterfall;
import com.melnovio.common.ad.operator.BackHomeAdOperator;
import com.melnovio.common.user.UserManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/*
 * 跳转主页广告场景.
 *
 * 触发场景:
 *
 * 1.结果页跳转主页时, 显示广告.
 * 2.区域列表界面返回时, 显示广告.
 * 3.网页界面返回时, 显示广告.
 */
public class BackHomeScene implements
        AdScene.AdSceneSource,
        Callable<BaseAdLoader2> {

    private final AdWaterfall adProvider;

    public BackHomeScene(AdTimeoutScheduler timeoutScheduler) {

        adProvider = new AdWaterfall(timeoutScheduler, this);
    }

    private boolean handleBackHome(RequestContext context, AdRequestInfo adRequest) {

        // VIP users return before any reporting, so no begin or fail event is recorded for them.
        boolean vipState = UserManager.getInstance().isVip();
        if (vipState) {

            return false;
        }

        // This sets listener.autoLoad from foreground state, and the show below is attempted only
        // when it is true.
        AdController.getInstance().getSceneManager().setupRequest(adRequest, context);

        ReportManager.getInstance().getCacheHolder().onAdSceneBegin("back_home");

        boolean result = false;

        if (!vipState) {

            if (adRequest.getListener().autoLoad) {

                result = showWithProviders(context, "back_home", adRequest);
            }
        }

        if (result) {

            // A successful show here is also recorded on the quick-connect scene.
            AdController.getInstance().getSceneManager().getQuickConnectScene().markShown();

            ReportManager.getInstance().getCacheHolder().
                    onAdSceneShowOK(adRequest.getListener().adSource, adRequest.getListener().placement, "back_home", adRequest.getAdScene());
        } else {

            ReportManager.getInstance().getCacheHolder().
                    onAdSceneFailEnd("back_home", adRequest.getAdScene(), adRequest.getListener());
        }

        return result;
    }

    private boolean showWithProviders(RequestContext context,
                                      String scene,
                                      AdRequestInfo adRequest) {

        // This scene's own waterfall always comes first, whether or not it is ready. MainScene and
        // SplashScene follow, in that order, only if they have a ready ad. For example, if only
        // splash is ready, the list is [back home, splash].
        List<AdWaterfall> providers = new ArrayList<>();

        AdWaterfall adProvider = getWaterfall();

        providers.add(adProvider);

        List<AdScene.AdSceneSource> other_scenes = new LinkedList<>();

        other_scenes.add(AdController.getInstance().getSceneManager().getMainScene());
        other_scenes.add(AdController.getInstance().getSceneManager().getSplashScene());

        for (AdScene.AdSceneSource sceneHolder : other_scenes) {

            adProvider = sceneHolder.getAvailableWaterfall();

            if (null != adProvider) {

                providers.add(adProvider);
            }
        }

        // The context is dereferenced here. This is reached only when autoLoad is true, and
        // setupRequest sets that only for a non-null context that has a lifecycle.
        return AdWaterfall.showFromList(context.getRequestActivity(), scene, providers, adRequest);
    }

    // ==============================================================

    @Override
    public String getSceneName() {

        return "back_home";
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

    // ==============================================================

    public void preload(Context context) {

        getWaterfall().preload(context);
    }

    @Override
    public BaseAdLoader2 call() throws Exception {

        return new BackHomeAdOperator();
    }

    public void clear() {

        getWaterfall().cleanupInstances();
    }

    public int getCount() {

        // Number of loaded instances in this waterfall; AdSceneManager adds it into slot 2 of its
        // counts.
        return getWaterfall().countLoaded();
    }

    // ==============================================================

    public boolean showForResultBack(RequestContext context, AdRequestInfo adRequest) {

        // Fills in the "result_back" scene key only when the request has none, so a
        // caller-supplied key is kept.
        if (TextUtils.isEmpty(adRequest.getAdScene())) {

            adRequest.setSceneKey("result_back");
        }

        MainScene mainScene = AdController.getInstance().getSceneManager().getMainScene();

        // Returns false without loading when MainScene.getResult() is true.
        if (mainScene.getResult()) {

            return false;
        }

        // Hands display to MainScene with the flag set to true; this scene's own waterfall is not
        // used for result-back.
        return mainScene.loadScene(context, adRequest, true);
    }

    /*
     *
     * 描述:
     * 区域列表界面返回时, 展示广告.
     */
    public boolean showForRegionList(RequestContext context,
                                     String deviceId, String area) {

        // The request carries deviceId, the area and the fixed tag "region_list", then follows the
        // same VIP, foreground and reporting path as the web-back entry.
        AdRequest2 adRequest = AdRequest2.create(
                deviceId, area,
                "region_list");

        return handleBackHome(context, adRequest);
    }

    /*
     *
     * 描述:
     * 网页界面返回时, 展示广告.
     */
    public boolean showForWebBack(RequestContext context, String deviceId, String article_id) {

        AdRequest2 adRequest = AdRequest2.create(
                deviceId, article_id,
                "web_back");

        return handleBackHome(context, adRequest);
    }
}
