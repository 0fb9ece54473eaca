/*
 * Gathers static helpers around the Pangle (PAG) SDK: turning throwables into SDK error models,
 * detaching ad callbacks, listing SDK activity classes, building error-report maps, mapping SDK
 * error codes to result codes, and starting the SDK. Initialisation keeps the app id in a static
 * volatile field, so setAppId should run before init. init hands the request to a CallbackQueue
 * whose loader reads that field and lets TopOnAdHelper.initPgl try first. It falls back to
 * PAGSdk.init only when initPgl returns false, and reports the outcome through the InitListener.
 */
package com.melnovio.common.ad.pangle;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.activity.single.TTAdActivity;
import com.bytedance.sdk.openadsdk.activity.single.TTAppOpenAdActivity;
import com.bytedance.sdk.openadsdk.activity.single.TTAppOpenAdTransActivity;
import com.bytedance.sdk.openadsdk.activity.single.TTBaseActivity;
import com.bytedance.sdk.openadsdk.activity.single.TTBaseLandingPageActivity;
import com.bytedance.sdk.openadsdk.activity.single.TTBaseVideoActivity;
import com.bytedance.sdk.openadsdk.activity.single.TTCeilingLandingPageActivity;
import com.bytedance.sdk.openadsdk.activity.single.TTDelegateActivity;
import com.bytedance.sdk.openadsdk.activity.single.TTFullScreenExpressVideoActivity;
import com.bytedance.sdk.openadsdk.activity.single.TTFullScreenVideoActivity;
import com.bytedance.sdk.openadsdk.activity.single.TTLandingPageActivity;
import com.bytedance.sdk.openadsdk.activity.single.TTPlayableLandingPageActivity;
import com.bytedance.sdk.openadsdk.activity.single.TTRewardExpressVideoActivity;
import com.bytedance.sdk.openadsdk.activity.single.TTRewardVideoActivity;
import com.bytedance.sdk.openadsdk.activity.single.TTVideoLandingPageActivity;
import com.bytedance.sdk.openadsdk.activity.single.TTVideoLandingPageLink2Activity;
import com.bytedance.sdk.openadsdk.activity.single.TTWebsiteActivity;
import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.AdInitializer;
import com.melnovio.common.ad.CallbackQueue;
import com.melnovio.common.ad.topon.TopOnAdHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper methods for the Pangle (PAG) SDK.
 */
public class PangleSdkHelper {

    /**
     * Single tag reused as the platform name, the SDK name, the error platform and the fallback
     * class name when reading a class name fails.
     */
    private static final String PLATFORM_TAG = "pangel";

    // ============= Error Code & Message =============
    /**
     * Create a PAG error model.
     */
    public static PAGErrorModel toErrorModel(Throwable t) {
        // The message may be null, so the class name stands in; for example, a bare
        // NullPointerException yields "java.lang.NullPointerException".
        String s = t.getMessage();
        if (s == null) {
            s = t.getClass().getName();
        }
        // The code is fixed at 10003 whatever the throwable, and mapErrorCode turns it into
        // "2003".
        return new PAGErrorModel(10003, s);
    }

    // ============= Interstitial Ad Callbacks Clear =============

    /**
     * Resets the interaction callback and interaction listener of the ad to null.
     */
    public static void clearInterstitialCallbacks(PAGInterstitialAd ad) {
        // A null ad is a no-op, so teardown code can call this without checking first.
        if (ad == null) {
            return;
        }
        // Both callback slots are nulled so the ad no longer references the caller's listeners; if
        // the first setter throws, the second is skipped and the throwable is only printed.
        try {
            ad.setAdInteractionCallback(null);
            ad.setAdInteractionListener(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // ============= Reward Video Callbacks Clear =============

    /**
     * Resets the interaction callback and interaction listener of the ad to null.
     */
    public static void clearRewardedCallbacks(PAGRewardedAd ad) {
        if (ad == null) {
            return;
        }
        // Same as the interstitial variant: a throw from the first setter skips the second, and
        // the error is printed and swallowed.
        try {
            ad.setAdInteractionCallback(null);
            ad.setAdInteractionListener(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // ============= SDK Activities =============

    /**
     * Returns the activity classes of the PAG SDK.
     */
    public static Collection<Class<?>> getActivityClasses() {
        // Builds a new fixed-size list of the 17 SDK activity classes on each call; adding or
        // removing elements throws UnsupportedOperationException.
        return Arrays.asList(
                TTAdActivity.class,
                TTAppOpenAdActivity.class,
                TTAppOpenAdTransActivity.class,
                TTBaseActivity.class,
                TTBaseLandingPageActivity.class,
                TTBaseVideoActivity.class,
                TTCeilingLandingPageActivity.class,
                TTDelegateActivity.class,
                TTFullScreenExpressVideoActivity.class,
                TTFullScreenVideoActivity.class,
                TTLandingPageActivity.class,
                TTPlayableLandingPageActivity.class,
                TTRewardExpressVideoActivity.class,
                TTRewardVideoActivity.class,
                TTVideoLandingPageActivity.class,
                TTVideoLandingPageLink2Activity.class,
                TTWebsiteActivity.class
        );
    }

    // ============= Ad Class Name Helpers =============

    /**
     * Returns the class name of the ad, or an empty string for null.
     */
    public static String getInterstitialAdClassName(PAGInterstitialAd ad) {
        // Null maps to "" rather than null, so the result can be concatenated or logged directly.
        return ad == null ? "" : ad.getClass().getName();
    }

    /**
     * Rewarded counterpart: a null ad gives "", otherwise the runtime class name.
     */
    public static String getRewardedAdClassName(PAGRewardedAd ad) {
        return ad == null ? "" : ad.getClass().getName();
    }

    /**
     * Exception-safe version of {@link #getInterstitialAdClassName}.
     */
    public static String safeInterstitialClassName(PAGInterstitialAd ad) {
        // Any throwable from reading the class name is replaced by the platform tag "pangel", so
        // this method never throws.
        try {
            return getInterstitialAdClassName(ad);
        } catch (Throwable t) {
            return PLATFORM_TAG;
        }
    }

    /**
     * Same fallbacks as the interstitial variant: a null ad gives "", and a throwable gives
     * "pangel".
     */
    public static String safeRewardedClassName(PAGRewardedAd ad) {
        try {
            return getRewardedAdClassName(ad);
        } catch (Throwable t) {
            return PLATFORM_TAG;
        }
    }

    // ============= Error Params Helper =============

    public static Map<String, String> buildErrorParams(PAGErrorModel error) {

        // error must be non-null, because its code is read without a check. The code is
        // stringified, so -2 becomes "-2". The message goes in as is and may be null, which
        // HashMap accepts.
        Map<String, String> params = new HashMap<>();
        params.put("raw_error_code", String.valueOf(error.getErrorCode()));
        params.put("platform_msg", error.getErrorMessage());
        return params;
    }

    /**
     * String.valueOf on a null errorCode stores the text "null" instead of failing; the message
     * may be null.
     */
    public static Map<String, String> buildRawErrorParams(String errorCode, String errorMessage) {
        Map<String, String> params = new HashMap<>();
        params.put("raw_error_code", String.valueOf(errorCode));
        params.put("platform_msg", errorMessage);
        return params;
    }

    // ============= Platform Name Helper =============

    /**
     * Returns the platform name ("pangel").
     */
    public static String getPlatformName() {
        return PLATFORM_TAG;
    }

    /**
     * Returns the platform identifier for error reporting.
     */
    public static String getErrorPlatformName(PAGErrorModel error) {
        // Returns the fixed tag for any error, including null.
        return PLATFORM_TAG;
    }

    // ============= SDK Name =============

    /**
     * Returns the SDK tag ("pangel").
     */
    public static String getSdkName() {
        return PLATFORM_TAG;
    }

    // ============= Init Flow Logic =============

    private static volatile String  appId;

    /**
     * Loader for the CallbackQueue. The lambda runs initIfAllowed, which reads whatever app id is
     * set at the moment it runs.
     */
    private static final CallbackQueue sdkInitializer =
            new CallbackQueue((context, initListener) -> initIfAllowed(context, initListener));

    /**
     * Builds the SDK init params (app id).
     */
    private static Map<String, Object>  buildInitParams() {
        // Puts the current app id under "app_id"; the value is null if setAppId was never called.
        Map<String, Object> extParams = new HashMap<>();
        extParams.put("app_id", appId);
        return extParams;
    }

    public static void init(Context context, AdInitializer.InitListener initListener) {
        // Goes through sdkInitializer, whose loader is the only caller of initIfAllowed in this
        // class.
        sdkInitializer.load(context, initListener);
    }

    private static boolean initSdk(Context context, String appId, AdInitializer.InitListener initListener) {
        // A null or empty app id fails at once with an empty code and "AppId not set", and
        // PAGSdk.init is not called.
        if (TextUtils.isEmpty(appId)) {
            initListener.onFinished(false, "", "AppId not set");
            return false;
        }
        try {
            // The consent value comes from TopOnAdHelper.getGdprConsentStatus rather than being
            // stored here; multi-process support is switched off.
            PAGSdk.init(context,
                    new PAGConfig
                            .Builder()
                            .setPAConsent(TopOnAdHelper.getGdprConsentStatus(context))
                            .appId(appId).supportMultiProcess(false)
                            .build(),
                    new PAGSdk.PAGInitCallback() {
                        @Override
                        public void fail(int code, String message) {
                            // The SDK's int code is stringified for the listener's string code, so
                            // 4000 becomes "4000".
                            initListener.onFinished(false, String.valueOf(code), message);
                        }

                        @Override
                        public void success() {
                            // Success reports a null code and message, while the failure paths
                            // pass strings.
                            initListener.onFinished(true, null, null);
                        }
                    });
            // True only means PAGSdk.init returned without throwing; the real outcome arrives
            // later through the callback.
            return true;
        } catch (Throwable e) {
           // A throwing init is reported as a failure with an empty code and the exception
           // message, which may be null.
           e.printStackTrace();
            LogUtils.w("init pgn error => " + e);
           initListener.onFinished(false, "", e.getMessage());
           return  false;
        }
    }

    // Initialises the SDK directly unless TopOnAdHelper already handled it.
    private static void  initIfAllowed(Context context, AdInitializer.InitListener initListener) {
        // initPgl is tried first with the same listener. The direct SDK init runs only when
        // initPgl returns false.
        if (!TopOnAdHelper.initPgl(context, appId, initListener)) {
            PangleSdkHelper.initSdk(context, appId, initListener);
        }
    }

    public static void setAppId(String appId) {
        // The app id must be set before init reaches initSdk, otherwise that call reports "AppId
        // not set". The field is volatile, so the thread running the init sees the new value.
        PangleSdkHelper.appId = appId;
    }

    // ============= Platform-specific Error Code Mapping =============

    /**
     * Maps an error from a PAG SDK callback to a result code.
     */
    public static String mapErrorCode(PAGErrorModel error) {
        // A null error gives "" rather than a result code.
        if (error == null) return "";


        // Buckets SDK codes into four result codes: -2 gives "2004", 40005 gives "2003" and 20001
        // gives "2000", while an unlisted code such as 12345 falls to the default "2100".
        switch (error.getErrorCode()) {
            case -2:
            case 10002:
            case 40001:
            case 50001:
                return "2004";
            case 4000:
            case 10000:
            case 10003:
            case 40004:
            case 40005:
            case 40006:
            case 40007:
            case 40008:
            case 40009:
            case 40013:
            case 40016:
            case 40018:
            case 40019:
            case 40021:
            case 40022:
            case 40024:
            case 40025:
            case 40029:
            case 40034:
                return "2003";
            case 20001:
                return "2000";
            default:
                return "2100";
        }
    }

    /**
     * Maps a raw error code and message to a result code.
     */
    public static  String mapDefaultErrorCode(String rawErrorCode, String errorMessage) {
        // Returns "2003" for every input; neither argument is read.
        return "2003";
    }

}
