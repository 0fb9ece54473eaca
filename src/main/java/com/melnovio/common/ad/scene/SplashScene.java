/*
 * Runs the splash ad scene over its own AdWaterfall, which it builds by passing itself as the
 * loader factory (call() yields SplashAdOperator). showSplash and showSplashAd both enter
 * showSplashCore. That method returns false when ads are blocked, when the app-id check finds
 * splash disabled after the main screen launched, or for VIP users. Otherwise it creates a
 * "splash" request, sets its state from the lifecycle and tries showWithLoader. A success on this
 * scene's waterfall stores the server time, while a failure may fall back to
 * MainScene.showWithPatch; any success marks quick connect as shown.
 */
package com.melnovio.common.ad.scene;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;

import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.ad.AdHolders;
import com.melnovio.common.ad.BaseAdLoader2;
import com.melnovio.common.ad.RequestContext;
import com.melnovio.common.ad.AdRequest2;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.operator.SplashAdOperator;
import com.melnovio.common.ad.patch.AdTimeoutScheduler;
import com.melnovio.common.ad.patch.AdWaterfall;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.UserManager;

import java.util.concurrent.Callable;

public class SplashScene implements AdScene.AdSceneSource, Callable<BaseAdLoader2> {
    private static final String SPLASH_SHOW_TIME_KEY = "SPLASH_AD_SHOW_TIME";
    private final AdWaterfall adLoader;

    public SplashScene(AdTimeoutScheduler threadPoolExecutor) {
        this.adLoader = new AdWaterfall(threadPoolExecutor, this);
    }

    /**
     * isColdStart here receives showSplashCore's allowQueue, so the main-scene fallback runs only
     * when that flag is true.
     */
    private boolean showWithLoader(RequestContext reqCtx, String sessionId, AdRequest2 requestInfo, boolean isColdStart) {
        boolean success;
        // An intercepted request returns rejectShow()'s outcome and skips storing the time and
        // marking quick-connect as shown.
        if (requestInfo.getListener().closeable) {
            return requestInfo.getListener().rejectShow();
        }
        success = getWaterfall().show(reqCtx.getRequestActivity(), sessionId, requestInfo);
        if (success) {
            // Only a show from this scene's own waterfall stores the time; a fallback success does
            // not.
            PrefsUtils.put(SPLASH_SHOW_TIME_KEY, ServerTimeUtils.getCurrentTime());
        } else {
            // Fall back to the main scene's providers
            if (isColdStart) {
                success = AdController.getInstance().getSceneManager().getMainScene().showWithPatch(reqCtx, sessionId, requestInfo);
            }
        }
        if (success) {
            AdController.getInstance().getSceneManager().getQuickConnectScene().markShown();
        }
        return success;
    }

    private boolean showSplashInternal(RequestContext reqCtx, boolean isColdStart, boolean shouldReport, String sessionId, boolean isAppIdCheck) {
        // shouldReport is passed twice, so allowQueue equals it. Calling showSplashAd with
        // shouldReport false reports nothing and also disables the fallback.
        return showSplashCore(reqCtx, isColdStart, shouldReport, sessionId, isAppIdCheck, shouldReport);
    }

    private boolean showSplashCore(RequestContext reqCtx, boolean isColdStart, boolean shouldReport, String sessionId, boolean isAppIdCheck, boolean allowQueue) {
        if (AdController.getInstance().isAdBlocked()) return false;
        // Example: with isAppIdCheck true, splash not enabled and the main screen already
        // launched, this returns false before any request is built.
        if (isAppIdCheck && !AdController.getInstance().isSplashEnabled() && BaseApp.isLaunchedMain()) return false;
        if (UserManager.getInstance().isVip()) return false;
        AdRequest2 requestInfo = AdRequest2.createWithIds(sessionId, "splash");
        // The request counts as foreground when there is no context, no lifecycle, or the
        // lifecycle is at least RESUMED.
        AdController.getInstance().getSceneManager().setupRequestState(requestInfo, reqCtx == null || reqCtx.getRequestLifecycle() == null || reqCtx.getRequestLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED));
        if (reqCtx != null) {
            requestInfo.setExtras(reqCtx.resolveJumpMainBundle());
        }
        boolean success = false;
        // isColdStart only controls the begin report here.
        if (isColdStart) {
            ReportManager.getInstance().getCacheHolder().onAdSceneBegin("splash");
        }
        // Silent or non-auto-load requests skip the attempt, so success stays false and, when
        // reporting is on, a failure is reported.
        if (!requestInfo.getListener().silent && requestInfo.getListener().autoLoad) {
            success = showWithLoader(reqCtx, "splash", requestInfo, allowQueue);
        }
        if (shouldReport) {
            if (success) {
                ReportManager.getInstance().getCacheHolder().onAdSceneShowOK(requestInfo.getListener().adSource, requestInfo.getListener().placement, "splash", requestInfo.getAdScene());
            } else {
                ReportManager.getInstance().getCacheHolder().onAdSceneFailEnd("splash", requestInfo.getAdScene(), requestInfo.getListener());
            }
        }
        return success;
    }

    @Override
    public String getSceneName() {
        return "splash";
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
        return new SplashAdOperator();
    }

    public void cancel() {
        getWaterfall().cleanupInstances();
    }

    public void resumeAd() {
        getWaterfall().releaseViews();
    }

    public boolean hasLoadedAd() {
        // True when the waterfall has a pending instance; MainScene.tryJumpMain uses this to hold
        // off.
        return getWaterfall().firstPendingInstance() != null;
    }

    public int getLoadStatus() {
        return getWaterfall().countLoaded();
    }

    public boolean isSplashSource(AdHolders.RequestHolder requestHolder) {
        // Calling equals on the literal means a null tag gives false.
        return "splash".equals(requestHolder.tag);
    }

    @Deprecated
    public boolean isSplashExpired() {
        long lastTime = (Long) PrefsUtils.get(SPLASH_SHOW_TIME_KEY, 0L);
        // 300000 ms is five minutes since the stored splash show; a missing value reads as 0 and
        // counts as expired.
        return ServerTimeUtils.getCurrentTime() - lastTime > 300000L;
    }

    public void release() {
        getWaterfall().forceLoadNext();
    }

    public boolean showSplash(RequestContext reqCtx, boolean isAppIdCheck) {
        // Cold start and reporting are always on and the app-id check is off. The isAppIdCheck
        // argument actually feeds allowQueue, so it toggles the main-scene fallback.
        return showSplashCore(reqCtx, true, true, null, false, isAppIdCheck);
    }

    public boolean showSplashAd(RequestContext reqCtx, boolean isColdStart, boolean shouldReport) {
        // Always applies the app-id check, and shouldReport also decides whether the main-scene
        // fallback is allowed.
        return showSplashInternal(reqCtx, isColdStart, shouldReport, null, true);
    }
}
