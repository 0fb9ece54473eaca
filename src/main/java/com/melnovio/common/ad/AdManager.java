package com.melnovio.common.ad;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

/**
 * Facade for the whole ad stack: SDK setup, loading, showing, caching and hooks for the app and
 * activity lifecycle.
 */
public interface AdManager {
    void initSdk(Context context);

    /**
     * consentCallback may be null; callers that need no consent result pass null.
     */
    boolean showRewarded(Activity activity, @Nullable ConsentResultCallback consentCallback);

    boolean loadRewarded(Activity activity, @Nullable ConsentResultCallback callback);

    void loadInterstitial(Activity activity, AdCallback callback);

    void clearCache();

    boolean tryShow(RequestContext ctx, AdRequestInfo requestInfo);

    void showBanner(Context context, FrameLayout adContainer);

    boolean isCached(RequestContext ctx, String sceneId);

    void refresh();

    /**
     * force and reload are separate flags, so a caller can force a preload without asking for a
     * reload, or the reverse.
     */
    boolean tryPreload(RequestContext ctx, boolean force, boolean reload);

    void cancelTimers();

    void attachContext(Context ctx);

    boolean tryShowBanner(Context context, FrameLayout adContainer);


    void showSplash(Context context, FrameLayout frameLayout);

    void setOrientation(int orientation);

    boolean isInitialized();

    boolean isSwitchOn();

    void onBackground();
    void onForeground();

    void onResume();
    void onPause();

    void onStart();
    void onStop();

    void bindLifecycle(Lifecycle lifecycle);

    void setDebug(boolean debug);
    void loadNative(Context mContext, FrameLayout adContainer);
    void attachAdView(Context context, FrameLayout adContainer);
    /**
     * Narrower than isCached: it checks one unit id within the scene.
     */
    boolean isUnitCached(RequestContext ctx, String sceneId, String unitId);
    void checkExpiry();
    boolean isLoadedFor(RequestContext ctx);
    void flush();


    void retry();

    void pauseAds();

    boolean isBusy();

    boolean hasPendingAd();

    boolean isExpired(long createdAt);

    boolean isTimeout();

    boolean isConfigured();

    boolean isPreloaded();


    boolean isBannerReady(FrameLayout frameLayout);

    boolean isSplashAd();

    boolean isEnabled();

    boolean isBlocked();



    void reset();

    /**
     * Takes the same RequestHolder event that an interstitial posts when its full-screen content
     * is dismissed.
     */
    boolean handleEvent(AdHolders.RequestHolder event);


    boolean canShow(Activity activity);

    boolean isVisible();

    void setMuted(boolean muted);

    boolean isShowing();
    boolean isClosed();

    boolean isNetworkAvailable();

    boolean isRewardEarned();

    void markAsShown();

}
