/*
 * Adapts the Yandex Mobile Ads SDK to the app's shared ad layer by handling SDK start-up, error
 * translation, listener teardown and class-name reporting. Every initialize call goes through one
 * static CallbackQueue whose worker is initOrFallback. That worker lets TopOnAdHelper start Yandex
 * first and only initializes MobileAds itself when that returns false. The interstitial and
 * rewarded loaders use the static mappers to turn SDK errors into the app's string codes and extra
 * maps.
 */
package com.melnovio.common.ad.yandex;

import android.content.Context;

import com.melnovio.common.ad.AdInitializer;
import com.melnovio.common.ad.CallbackQueue;
import com.melnovio.common.ad.topon.TopOnAdHelper;
import com.yandex.mobile.ads.common.AdActivity;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.MobileAds;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.rewarded.RewardedAd;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class YandexAdHelper {
    private static final String NETWORK_NAME = "yandex";

    private static final CallbackQueue initializer = new CallbackQueue(YandexAdHelper::initOrFallback);

    public static void initialize(Context context, AdInitializer.InitListener listener) {
        initializer.load(context, listener);
    }

    // Initializes the SDK directly when the TopOn path does not take care of it
    private static void initOrFallback(Context context, AdInitializer.InitListener listener) {
        if (!TopOnAdHelper.initYandex(context, listener)) {
            initMobileAds(context, listener);
        }
    }

    /**
     * Sets consent only for EU traffic, then starts the SDK. The listener hears success later from
     * the SDK's completion callback, or failure at once if initialize throws. A true result means
     * the call was made, not that the SDK has finished.
     */
    private static boolean initMobileAds(Context context, AdInitializer.InitListener listener) {
        try {
            // Any error while checking region or consent is swallowed, so it never stops the
            // initialization below.
            if (TopOnAdHelper.isEuTraffic(context)) {
                MobileAds.setUserConsent(TopOnAdHelper.isGdprConsentGiven(context));
            }
        } catch (Throwable ignored) {
        }
        try {
            MobileAds.initialize(context, () -> notifySuccess(listener));
            return true;
        } catch (Throwable e) {
            // Failure is reported with an empty code and the exception message, which may be null.
            listener.onFinished(false, "", e.getMessage());
            return false;
        }
    }

    private static void notifySuccess(AdInitializer.InitListener listener) {
        listener.onFinished(true, null, null);
    }

    /**
     * Wraps any throwable as a request error with code 1, which toErrorCode maps to 2003. The
     * description is the message, or the class name when the message is null; for example, a bare
     * NullPointerException gives the description java.lang.NullPointerException.
     */
    public static AdRequestError toRequestError(Throwable throwable) {
        String description = throwable.getMessage();
        if (description == null) {
            description = throwable.getClass().getName();
        }
        return new AdRequestError(1, description);
    }

    public static String mapErrorCode(AdRequestError error) {
        return getPlatform();
    }

    /**
     * Codes 1, 2 and 5 give 2003, code 3 gives 2004 and code 4 gives 2000. Any other code, such as
     * 7, gives 2100, and a null error gives the empty string.
     */
    public static String toErrorCode(AdRequestError error) {
        if (error == null) {
            return "";
        }
        int errorCode = error.getCode();
        if (errorCode == 1) {
            return "2003";
        }
        if (errorCode == 2) {
            return "2003";
        }
        if (errorCode == 3) {
            return "2004";
        }
        if (errorCode == 4) {
            return "2000";
        }
        if (errorCode == 5) {
            return "2003";
        }
        return "2100";
    }

    /**
     * Unlike toErrorCode, this dereferences the error, so it must not be null. For example, code 3
     * yields raw_error_code 3, with the SDK description as platform_msg.
     */
    public static Map<String, String> toErrorMap(AdRequestError error) {
        Map<String, String> map = new HashMap();
        map.put("raw_error_code", String.valueOf(error.getCode()));
        map.put("platform_msg", error.getDescription());
        return map;
    }

    /**
     * Every raw initialization failure maps to 2003, whatever code and message are passed.
     */
    public static String toErrorCodeRaw(String rawErrorCode, String rawErrorMsg) {
        return "2003";
    }

    public static Map<String, String> toErrorMapRaw(String rawErrorCode, String rawErrorMsg) {
        Map<String, String> map = new HashMap();
        map.put("raw_error_code", rawErrorCode);
        map.put("platform_msg", rawErrorMsg);
        return map;
    }

    /**
     * Only detaches the event listener. A null ad is ignored, and any error is printed rather than
     * thrown, so cleanup callers keep going.
     */
    public static void destroyInterstitial(InterstitialAd ad) {
        if (ad == null) {
            return;
        }
        try {
            ad.setAdEventListener(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void destroyRewarded(RewardedAd ad) {
        if (ad == null) {
            return;
        }
        try {
            ad.setAdEventListener(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static Set<Class<?>> getActivityClasses() {
        return Collections.singleton(AdActivity.class);
    }

    public static String getPlatform() {
        return NETWORK_NAME;
    }

    public static String getInterstitialClassName(InterstitialAd ad) {
        return ad == null ? "" : ad.getClass().getName();
    }

    public static String getRewardedClassName(RewardedAd ad) {
        return ad == null ? "" : ad.getClass().getName();
    }

    public static String getSdkName() {
        return NETWORK_NAME;
    }

    /**
     * Falls back to the network name if the lookup throws; a null ad still gives the empty string.
     */
    public static String safeInterstitialClassName(InterstitialAd ad) {
        try {
            return getInterstitialClassName(ad);
        } catch (Throwable e) {
            return NETWORK_NAME;
        }
    }

    public static String safeRewardedClassName(RewardedAd ad) {
        try {
            return getRewardedClassName(ad);
        } catch (Throwable e) {
            return NETWORK_NAME;
        }
    }
}
