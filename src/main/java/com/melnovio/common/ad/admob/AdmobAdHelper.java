/*
 * Wraps the Google Mobile Ads SDK for the rest of the ad code. It turns AdMob load errors into the
 * app's string error codes and into flat key/value maps for reporting, detaches full-screen
 * callbacks, names the mediation adapter that served an ad, and starts the SDK. Initialization
 * runs from initAd through the shared CallbackQueue to initWithTopOnFallback, which tries
 * TopOnAdHelper.initAdMob with the stored TopOn app key. Only when that returns false does it call
 * initAdmob. A direct start reports to the listener from the SDK's completion callback and
 * schedules a delayed read of the advertising id into the static adId.
 */
package com.melnovio.common.ad.admob;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.executor.TaskPoster;

import com.tordevio.core.log.LogUtils;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.melnovio.common.ad.AdInitializer;
import com.melnovio.common.ad.CallbackQueue;
import com.melnovio.common.ad.topon.TopOnAdHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdmobAdHelper {

    /**
     * Numeric values of AdMob error codes, matched against LoadAdError.getCode() in mapErrorCode;
     * any code not listed here falls to its default branch.
     */
    private static final int CODE_INTERNAL = 0;
    private static final int CODE_INVALID_REQUEST = 1;
    private static final int CODE_NETWORK_ERROR = 2;
    private static final int CODE_NO_FILL = 3;
    private static final int CODE_MEDIATION_ERROR = 8;
    private static final int CODE_TIMEOUT = 9;
    private static final int CODE_REQUEST_CANCELLED = 10;
    private static final int CODE_SHOW_FAILED = 11;

    /**
     * One static queue is shared by every caller of initAd, and its loader lambda is the only
     * caller of initWithTopOnFallback.
     */
    private static final CallbackQueue initializer = new CallbackQueue((context, listener) -> {
        initWithTopOnFallback(context, listener);
    });

    /**
     * Volatile because it is set by setToponAppKey and read on whatever thread runs
     * initialization; it stays null until set and is passed as-is to TopOnAdHelper.
     */
    private static volatile String toponAppKey;
    /**
     * Starts empty and is replaced only when loadAdId succeeds, so getAdId returns an empty string
     * before that or after a failed lookup.
     */
    private static volatile String adId = "";

    public static void setToponAppKey(String appKey) {
        toponAppKey = appKey;
    }

    // Maps an AdMob load error code to the app's own error code.
    public static String mapErrorCode(LoadAdError error) {
        // A null error yields an empty string rather than a code.
        if (error == null) {
            return "";
        }
        // Several SDK codes collapse onto one app code: getCode() 9 (timeout) and 3 (no fill) both
        // return "2000", while an unlisted code such as 7 returns "2100".
        switch (error.getCode()) {
            case CODE_INVALID_REQUEST:
            case CODE_INTERNAL:
                return "2003";
            case CODE_NETWORK_ERROR:
                return "2004";
            case CODE_MEDIATION_ERROR:
                return "2003";
            case CODE_NO_FILL:
                return "2000";
            case CODE_TIMEOUT:
                return "2000";
            case CODE_REQUEST_CANCELLED:
                return "2003";
            case CODE_SHOW_FAILED:
                return "2003";
            default:
                return "2100";
        }
    }

    /**
     * Both arguments are ignored, and the result is "2003" for every input.
     */
    public static String fixedErrorCode(String platformName, String errorCode) {
        return "2003";
    }

    @NonNull
    public static LoadAdError fromThrowable(@NonNull Throwable throwable) {
        // An exception without a message falls back to its class name, so the built error still
        // carries some text.
        String msg = throwable.getMessage();
        if (msg == null) {
            msg = throwable.getClass().getName();
        }
        // Code 0 equals CODE_INTERNAL, so mapErrorCode turns an error built here into "2003"; the
        // domain is empty and there is no cause or response info.
        return new LoadAdError(0, msg, "", null, null);
    }

    public static void clearAppOpenCallback(AppOpenAd ad) {
        // Nulling the callback detaches the old handler from later full-screen events, and any
        // throwable from the SDK is printed and swallowed. The three methods below repeat this for
        // the other ad formats.
        try {
            if (ad != null) {
                ad.setFullScreenContentCallback(null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void clearInterstitialCallback(InterstitialAd ad) {
        try {
            if (ad != null) {
                ad.setFullScreenContentCallback(null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void clearRewardedCallback(RewardedAd ad) {
        try {
            if (ad != null) {
                ad.setFullScreenContentCallback(null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void clearRewardedInterstitialCallback(RewardedInterstitialAd ad) {
        try {
            if (ad != null) {
                ad.setFullScreenContentCallback(null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static Class<?> getAdActivityClass() {
        return AdActivity.class;
    }

    /**
     * Blocking call into the Play services advertising id client; it declares Throwable, so
     * callers must catch it, as loadAdId does.
     */
    public static String fetchAdvertisingId(Context context) throws Throwable {
        return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    }

    /**
     * Uses the mediation adapter class name from the response and falls back to "admob" when
     * either the response or the name is null.
     */
    private static String getMediationAdapterName(ResponseInfo response) {
        String name = response != null ? response.getMediationAdapterClassName() : null;
        return name == null ? "admob" : name;
    }

    public static String getAppOpenAdapterName(AppOpenAd ad) {
        return getMediationAdapterName(ad.getResponseInfo());
    }

    public static String getInterstitialAdapterName(InterstitialAd ad) {
        return getMediationAdapterName(ad.getResponseInfo());
    }

    public static String getRewardedAdapterName(RewardedAd ad) {
        return getMediationAdapterName(ad.getResponseInfo());
    }

    public static String getRewardedInterstitialAdapterName(RewardedInterstitialAd ad) {
        return getMediationAdapterName(ad.getResponseInfo());
    }

    /**
     * Returns null when the error carries no response info; otherwise it returns the per-adapter
     * results, which may be empty.
     */
    private static List<AdapterResponseInfo> getAdapterResponses2(LoadAdError error) {
        return error.getResponseInfo() != null ? error.getResponseInfo().getAdapterResponses() : null;
    }

    public static String getAdId() {
        return adId;
    }

    @Nullable
    public static Map<String, String> buildLoadErrorMap(LoadAdError error) {
        // raw_error_code and platform_code both hold the same numeric code, for example "3" for no
        // fill; adapter entries keyed by adapter class name are merged in afterwards.
        Map<String, String> map = new HashMap<>();
        map.put("raw_error_code", String.valueOf(error.getCode()));
        map.put("platform_code", String.valueOf(error.getCode()));
        map.put("platform_msg", error.getMessage());
        Map<String, String> adapterMap = buildAdapterErrorMap(getAdapterResponses2(error));
        if (adapterMap != null) {
            map.putAll(adapterMap);
        }
        return map;
    }

    @Nullable
    public static Map<String, String> buildErrorMap(String code, String message) {
        Map<String, String> map = new HashMap<>();
        map.put("raw_error_code", code);
        map.put("platform_code", code);
        map.put("platform_msg", message);
        return map;
    }

    @Nullable
    private static Map<String, String> buildAdapterErrorMap(List<AdapterResponseInfo> list) {
        // A null or empty adapter list gives null, and buildLoadErrorMap skips null.
        if (list == null || list.isEmpty()) {
            return null;
        }
        // LinkedHashMap keeps adapters in response order; two responses from the same adapter
        // class keep only the later message.
        Map<String, String> map = new LinkedHashMap<>();
        for (AdapterResponseInfo info : list) {
            String adapterClassName = info.getAdapterClassName();
            // The literal text "null" is stored when the adapter has no error or its error has no
            // cause.
            String message = "null";
            if (info.getAdError() != null && info.getAdError().getCause() != null) {
                message = info.getAdError().getCause().getMessage();
            }
            map.put(adapterClassName, message);
        }
        return map;
    }

    public static String getPlatformName() {
        return "admob";
    }

    public static void initAd(Context context, AdInitializer.InitListener listener) {
        initializer.load(context, listener);
    }

    private static boolean initAdmob(Context context, AdInitializer.InitListener listener) {
        try {
            // onAdmobInitialized reports success without looking at the per-adapter status passed
            // to it.
            MobileAds.initialize(context, status -> onAdmobInitialized(listener, status));
            // Read the advertising id a few seconds after starting initialization.
            TaskPoster.postRunnableDelayed(() -> loadAdId(context), 5000L);
            // True means the SDK call was started, not that it has finished; completion arrives
            // later through the listener.
            return true;
        } catch (Throwable e) {
            // If MobileAds.initialize itself throws, the listener hears of the failure at once,
            // with an empty code and the exception message, and no advertising id read is
            // scheduled.
            e.printStackTrace();
            LogUtils.e("Admob init fail ==> " + e);
            listener.onFinished(false, "", e.getMessage());
            return false;
        }
    }

    private static void onAdmobInitialized(AdInitializer.InitListener listener, InitializationStatus status) {
        listener.onFinished(true, null, null);
    }

    private static void loadAdId(Context context) {
        try {
            // A failure leaves the previous adId in place and is only logged as a warning.
            adId = fetchAdvertisingId(context);
            LogUtils.i("getAdId => " + adId);
        } catch (Throwable e) {
            LogUtils.w("getAdId is error => " + e);
        }
    }

    // TopOn handles initialization when it can; otherwise AdMob is initialized directly.
    private static void initWithTopOnFallback(Context context, AdInitializer.InitListener listener) {
        // The boolean returned by initAdmob is not used here; the outcome reaches callers only
        // through the listener.
        if (!TopOnAdHelper.initAdMob(context, toponAppKey, listener)) {
            initAdmob(context, listener);
        }
    }
}
