/*
 * Runs the main ad scene over its own AdWaterfall, which it builds by passing itself as both the
 * scene source and a Callable that yields MainAdOperator instances. showScene and loadScene go
 * through showMainAd to loadAndShow, which returns false for VIP users, sets up the request,
 * reports the scene begin and result, and calls loadWithPatches. That method tries this scene's
 * waterfall first, then any available splash and back-home waterfalls. A success marks the
 * quick-connect scene as shown, and resultFlag keeps the outcome when the caller asks for it to be
 * stored.
 */
package com.melnovio.common.ad.scene;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.melnovio.common.ad.AdRequest2;
import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.BaseAdLoader2;
import com.melnovio.common.ad.RequestContext;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.operator.MainAdOperator;
import com.melnovio.common.ad.patch.AdTimeoutScheduler;
import com.melnovio.common.ad.patch.AdWaterfall;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.UserManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class MainScene implements AdScene.AdSceneSource, Callable<BaseAdLoader2> {
    private final AdWaterfall adLoader;
    /**
     * Outcome of the last loadWithPatches call made with storing enabled, and read back through
     * getResult.
     */
    private boolean resultFlag;

    public MainScene(AdTimeoutScheduler threadPoolExecutor) {
        this.adLoader = new AdWaterfall(threadPoolExecutor, this);
    }

    /**
     * isEntry only controls the begin report, and shouldReport chooses between the OK and fail
     * reports. The VIP check returns before any setup or reporting.
     */
    private boolean loadAndShow(RequestContext context, AdRequestInfo requestInfo, boolean isEntry, boolean shouldReport, boolean shouldStoreResult) {
        if (UserManager.getInstance().isVip()) {
            return false;
        }
        AdController.getInstance().getSceneManager().setupRequest(requestInfo, context);
        if (isEntry) {
            ReportManager.getInstance().getCacheHolder().onAdSceneBegin("main");
        }
        boolean handled = loadWithPatches(context, "main", requestInfo, shouldStoreResult);
        if (shouldReport) {
            if (handled) {
                ReportManager.getInstance().getCacheHolder().onAdSceneShowOK(requestInfo.getListener().adSource, requestInfo.getListener().placement, "main", requestInfo.getAdScene());
            } else {
                ReportManager.getInstance().getCacheHolder().onAdSceneFailEnd("main", requestInfo.getAdScene(), requestInfo.getListener());
            }
        }
        return handled;
    }

    private boolean loadWithPatches(RequestContext requestContext, String str, @NonNull AdRequestInfo requestInfo, boolean z) {
        // A silent or non-auto-load request gets rejectShow() called here, but unlike the
        // closeable case below, the show attempt still continues.
        if (requestInfo.getListener().silent || !requestInfo.getListener().autoLoad) {
            requestInfo.getListener().rejectShow();
        }
        // The flag is cleared before the attempt, so an intercepted attempt leaves getResult false
        // instead of an earlier success.
        if (z) {
            this.resultFlag = false;
        }
        if (requestInfo.getListener().closeable) {
            // An intercepted request returns rejectShow()'s outcome without trying any provider.
            return requestInfo.getListener().rejectShow();
        }
        // This scene's provider first, then the ready providers of the other scenes
        List<AdWaterfall> patches = new ArrayList<>();
        // This scene's own waterfall is always first, even when getAvailableWaterfall would return
        // null for it. The list therefore holds one to three waterfalls.
        patches.add(getWaterfall());
        List<AdScene.AdSceneSource> scenes = new LinkedList<>();
        scenes.add(AdController.getInstance().getSceneManager().getSplashScene());
        scenes.add(AdController.getInstance().getSceneManager().getBackHomeScene());
        // The splash scene is checked before the back-home scene, and a scene with no available
        // waterfall adds nothing.
        for (AdScene.AdSceneSource source : scenes) {
            AdWaterfall loader = source.getAvailableWaterfall();
            if (loader != null) {
                patches.add(loader);
            }
        }
        boolean res = AdWaterfall.showFromList(requestContext.getRequestActivity(), str, patches, requestInfo);
        if (z) {
            this.resultFlag = res;
        }
        if (res) {
            // Marking the quick-connect scene as shown starts its interval, so QuickConnectScene
            // skips for two minutes after this success.
            AdController.getInstance().getSceneManager().getQuickConnectScene().markShown();
        }
        return res;
    }

    /**
     * Always reports both the begin and the result; z only decides whether resultFlag is stored.
     */
    private boolean showMainAd(RequestContext context, AdRequestInfo info, boolean z) {
        return loadAndShow(context, info, true, true, z);
    }

    @Override
    public String getSceneName() {
        return "main";
    }

    @NonNull
    @Override
    public AdWaterfall getWaterfall() {
        return this.adLoader;
    }

    @Override
    public AdWaterfall getAvailableWaterfall() {
        return AdSceneUtils.availableWaterfall(this);
    }

    public boolean showInLayout(Context context, FrameLayout bottomLayout) {
        return getWaterfall().bindViews(context, bottomLayout);
    }

    @Override
    public BaseAdLoader2 call() throws Exception {
        return new MainAdOperator();
    }

    public void reset() {
        getWaterfall().cleanupInstances();
    }

    public void resumeAd() {
        getWaterfall().releaseViews();
    }

    public int getLoadStatus() {
        return getWaterfall().countLoaded();
    }

    public boolean getResult() {
        return this.resultFlag;
    }

    public void release() {
        getWaterfall().forceLoadNext();
    }

    /**
     * Returns false and does nothing while any of these hold: this waterfall has a pending
     * instance, the splash scene has a loaded ad, a playable ad is ready, or the controller is
     * visible. Otherwise it forces the next load through release() and returns true.
     */
    public boolean tryJumpMain() {
        if (getWaterfall().firstPendingInstance() != null || AdController.getInstance().getSceneManager().getSplashScene().hasLoadedAd() || getWaterfall().hasPlayableReady() || AdController.getInstance().isVisible()) {
            return false;
        }
        release();
        return true;
    }

    public boolean showScene(RequestContext ctx, String s) {
        // Builds a request from the session id and stores the outcome for getResult.
        return showMainAd(ctx, AdRequest2.createWithSessionId(s), true);
    }

    boolean loadScene(RequestContext ctx, AdRequestInfo info, boolean flag) {
        return showMainAd(ctx, info, flag);
    }

    /**
     * Uses only this scene's waterfall, and only when it is available. SplashScene calls this as
     * its cold-start fallback.
     */
    public boolean showWithPatch(RequestContext requestContext, String str, AdRequestInfo requestInfo) {
        AdWaterfall loader = getAvailableWaterfall();
        if (loader == null) {
            return false;
        }
        return loader.show(requestContext.getRequestActivity(), str, requestInfo);
    }

    /**
     * Skips the VIP check, request setup and reports, and never stores the result.
     */
    public boolean loadSceneAd(RequestContext reqCtx, String tag, AdRequestInfo req) {
        return loadWithPatches(reqCtx, tag, req, false);
    }

    boolean loadSceneAdForced(RequestContext reqCtx, String tag, AdRequestInfo req, boolean flag) {
        return loadWithPatches(reqCtx, tag, req, flag);
    }
}
