/*
 * Wraps the Bigo ads SDK with static helpers shared by the Bigo ad loaders: SDK initialisation,
 * error conversion and code mapping, and ad teardown. A call to initSdk goes through a shared
 * CallbackQueue, whose loader lambda runs initOrDefer with the static appId set through setAppId2.
 * initOrDefer first offers the work to TopOnAdHelper.initBigo and only initialises the SDK here
 * when that returns false. The outcome of initialisation reaches the caller only through the
 * InitListener, never through a return value.
 */
package com.melnovio.common.ad.bigo;

import android.content.Context;
import android.text.TextUtils;

import com.tordevio.core.util.AppUtils;
import com.melnovio.common.ad.AdInitializer;
import com.melnovio.common.ad.CallbackQueue;
import com.melnovio.common.ad.topon.TopOnAdHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import sg.bigo.ads.BigoAdSdk;
import sg.bigo.ads.ConsentOptions;
import sg.bigo.ads.ad.splash.AdSplashActivity;
import sg.bigo.ads.ad.splash.LandscapeAdSplashActivity;
import sg.bigo.ads.api.Ad;
import sg.bigo.ads.api.AdActivity;
import sg.bigo.ads.api.AdConfig;
import sg.bigo.ads.api.AdError;
import sg.bigo.ads.api.CompanionAdActivity;
import sg.bigo.ads.api.LandingStyleableActivity;
import sg.bigo.ads.api.LandscapeAdActivity;
import sg.bigo.ads.api.LandscapeCompanionAdActivity;
import sg.bigo.ads.api.PopupAdActivity;
import sg.bigo.ads.controller.form.AdFormActivity;
import sg.bigo.ads.core.mraid.MraidVideoActivity;

public class BigoAdsHelper {
    private static final String PLATFORM_NAME = "bigo";

    /**
     * Single queue for the whole process; its loader lambda is what actually starts initialisation
     * for each queued context and listener.
     */
    private static final CallbackQueue initializer = new CallbackQueue((context, listener) -> {
        initOrDefer(context, listener);
    });

    public static AdError toAdError(Throwable t) {
        String message = t.getMessage();
        // Falls back to the exception class name when there is no message, so the AdError always
        // carries some text; code 1006 then maps to "2003" in mapErrorCode.
        if (message == null) message = t.getClass().getName();
        return new AdError(1006, message);
    }

    public static void destroyAd(Ad ad) {
        if (ad != null) {
            try {
                // The interaction listener is detached before destroy, and any throwable from the
                // SDK is only printed, so a failing destroy never reaches the caller.
                ad.setAdInteractionListener(null);
                ad.destroy();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public static Collection<Class<?>> getActivityClasses() {
        return Arrays.asList(AdActivity.class,
                AdSplashActivity.class,
                LandscapeAdSplashActivity.class,
                MraidVideoActivity.class,
                AdFormActivity.class,
                PopupAdActivity.class,
                LandingStyleableActivity.class,
                LandscapeAdActivity.class,
                CompanionAdActivity.class,
                LandscapeCompanionAdActivity.class
        );
    }

    public static String getAdClassName(Ad ad) {
        if (ad == null) return "";
        return ad.getClass().getName();
    }

    public static String safeGetAdClassName(Ad ad) {
        try {
            return getAdClassName(ad);
        } catch (Throwable t) {
            return PLATFORM_NAME;
        }
    }

    public static Map<String, String> buildErrorMap(String rawCode, String message) {
        Map<String, String> map = new HashMap<>();
        map.put("raw_error_code", rawCode);
        map.put("platform_msg", message);
        return map;
    }

    public static Map<String, String> buildErrorMapFromError(AdError err) {
        // The numeric SDK code is stored as text, for example 1004 becomes "1004" under
        // raw_error_code.
        return buildErrorMap(String.valueOf(err.getCode()), err.getMessage());
    }

    public static String getPlatformName() {
        return PLATFORM_NAME;
    }

    public static String getPlatformNameForError(AdError error) {
        // Ignores the error and always returns "bigo".
        return PLATFORM_NAME;
    }

    public static String getSdkName() {
        return PLATFORM_NAME;
    }

    public static void initSdk(Context context, AdInitializer.InitListener listener) {
        initializer.load(context, listener);
    }

    private static boolean initializeSdk(Context context, String appId, AdInitializer.InitListener listener) {
        // A null or empty appId fails at once with empty code and message, and the SDK is not
        // touched.
        if (TextUtils.isEmpty(appId)) {
            listener.onFinished(false, "", "");
            return false;
        }
        try {
            // Consent is set only for EU traffic; a throwable here is printed and initialisation
            // still goes ahead.
            if (TopOnAdHelper.isEuTraffic(context)) {
                BigoAdSdk.setUserConsent(context, ConsentOptions.GDPR, TopOnAdHelper.isGdprConsentGiven(context));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            final String channel = AppUtils.getChannel();
            // Returning true only means the request was handed to the SDK; success is reported
            // later from the SDK callback through onInitSuccess.
            BigoAdSdk.initialize(context, new AdConfig.Builder().setAppId(appId).setChannel(channel).build(), () -> {
                onInitSuccess(listener);
            });
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            // The exception message (possibly null) is passed on as the error text.
            listener.onFinished(false, "", t.getMessage());
            return false;
        }
    }

    private static void onInitSuccess(AdInitializer.InitListener listener) {
        listener.onFinished(true, null, null);
    }

    private static void initOrDefer(Context context, AdInitializer.InitListener listener) {
        // appId must be set through setAppId2 before this runs; otherwise initializeSdk reports
        // failure.
        if (!TopOnAdHelper.initBigo(context, appId, listener)) {
            initializeSdk(context, appId, listener);
        }
    }

    private static String appId;

    public static void setAppId2(String value) {
        appId = value;
    }

    public static String mapErrorCode(AdError error) {
        if (error == null) {
            return "";
        }
        // Groups SDK codes into reporting codes: 1000, 1001, 1002, 1005 and 1006 give "2003", 1003
        // gives "2004", 1004 gives "2000", and any other code, such as 1007, gives "2100".
        switch (error.getCode()) {
            case 1000:
            case 1001:
            case 1002:
            case 1005:
            case 1006:
                return "2003";
            case 1003:
                return "2004";
            case 1004:
                return "2000";
            default:
                return "2100";
        }
    }

    public static String mapSuccessCode(String code, String error) {
        // Returns "2003" whatever code and error are passed.
        return "2003";
    }
}
