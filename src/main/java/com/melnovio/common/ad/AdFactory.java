/*
 * Static factory hooks for the ad layer, each returning a fixed result and ignoring its arguments:
 * ads are reported as enabled, the quick-connect router is a disabled scene, the back-home and
 * interstitial scenes are no-op implementations, ad creation yields null, no source is blocked and
 * no classes are excluded.
 */
package com.melnovio.common.ad;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.ad.patch.AdTimeoutScheduler;
import com.melnovio.common.ad.scene.BackHomeScene;
import com.melnovio.common.ad.scene.DisabledQuickConnectScene;
import com.melnovio.common.ad.scene.InterstitialScene;
import com.melnovio.common.ad.scene.NoopBackHomeScene;
import com.melnovio.common.ad.scene.NoopInterstitialScene;
import com.melnovio.common.ad.scene.QuickConnectScene;

import java.util.Collection;
import java.util.Collections;

public class AdFactory {

    /**
     * Fixed at true, so ConsentManager.requestConsent never takes its ads-disabled shortcut.
     */
    public static boolean isAdsEnabled() {
        return true;
    }

    public static QuickConnectScene createSceneRouter(AdTimeoutScheduler timeouts) {
        return new DisabledQuickConnectScene();
    }

    public static BackHomeScene createSceneController(AdTimeoutScheduler timeouts) {
        return new NoopBackHomeScene(timeouts);
    }

    public static InterstitialScene createSceneBuilder() {
        return new NoopInterstitialScene();
    }

    /**
     * Both creation methods return null whatever source is given, so callers must handle a missing
     * unit.
     */
    public static AdUnit createAd(@NonNull AdsInfo.AdListBean.AdSourceBean adSource, @Nullable Context context, String placement, BaseAdLoader2 ctx) {
        return null;
    }

    public static AdUnit createFallbackAd(@NonNull AdsInfo.AdListBean.AdSourceBean adSource, @Nullable Context context, String placement, BaseAdLoader2 ctx) {
        return null;
    }

    public static boolean isSourceBlocked(@NonNull AdsInfo.AdListBean.AdSourceBean adSource) {
        return false;
    }

    public static Collection<Class<?>> getExcludedClasses() {
        return Collections.emptyList();
    }

    public static boolean isAllowed(boolean x) {
        return true;
    }
}
