/*
 * Declares the app-wide ad facade: SDK setup and consent; preloading and showing splash, banner,
 * rewarded, round, back and leave-app ads through a RequestContext; and queries about load,
 * config, block, network and foreground state. It also takes app lifecycle signals (background,
 * foreground, stop, resume with a Lifecycle, web view destroyed, file chooser opened). The
 * interface itself sets no order of calls.
 */
package com.melnovio.common.ad;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

public interface AdManager {
    void initSdk(Context context);

    boolean showRewarded(Activity activity, @Nullable ConsentCallback consentCallback);

    boolean requestConsent(Activity activity, @Nullable ConsentCallback callback);

    void registerCallbacks(Activity activity, ConsentResultCallback callback);

    void clearAdCache();

    boolean showAd(RequestContext ctx, AdRequestInfo requestInfo);

    void initLeaveAppAd(Context context, FrameLayout adContainer);

    boolean canShowAd(RequestContext ctx, String sceneId);

    void startLoad();

    boolean showRoundAd(RequestContext ctx, boolean force, boolean reload);

    void cancelTimers();

    void preload(Context ctx);

    boolean preloadSplashAd(Context context, FrameLayout adContainer);


    void initHomeBanner(Context context, FrameLayout frameLayout);

    void setOrientation(int orientation);

    boolean isInitialized();

    boolean isClickLimitReached();

    void onBackground();
    void onForeground();

    void onAttributionUpdated();
    void destroyHomeBanner();

    void onWebViewDestroyed();
    void onStop();

    void onAppResumed(Lifecycle lifecycle);

    void setDebug(boolean debug);
    void prepareAds(Context mContext, FrameLayout adContainer);
    void requestAd(Context context, FrameLayout adContainer);
    boolean showBackAd(RequestContext ctx, String sceneId, String unitId);
    void checkExpiry();
    boolean showRewardAd(RequestContext ctx);
    void flush();


    void onFileChooserOpened();

    void dismiss();

    boolean isAdBlocked();

    boolean hasPendingAd();

    boolean isAllowedAt(long createdAt);

    boolean isTimeout();

    boolean isAdConfigured();

    boolean isAdLoaded();


    boolean showCachedAd(FrameLayout frameLayout);

    boolean isSplashEnabled();

    boolean isAdEnabled();

    boolean isBlocked();



    void reset();

    /**
     * Takes the same RequestHolder type that the AdMob interstitial posts on EventBus when its
     * full-screen ad is dismissed.
     */
    boolean handleAdFinish(AdHolders.RequestHolder event);


    boolean canShow(Activity activity);

    boolean isVisible();

    void setMuted(boolean muted);

    boolean isMuted();
    boolean isShowingAdPage();

    boolean isNetworkAvailable();

    boolean isInForeground();

    boolean isConnected();

    void onLeaveApp();

}
