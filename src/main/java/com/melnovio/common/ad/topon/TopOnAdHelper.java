/*
 * Wraps the ATSDK ad mediation SDK for the app. init stores the app id and key and pushes custom
 * parameters, channel and stored consent to the SDK; startSdk later runs the one-time SDK start,
 * guarded by initDone. Consent is read back from ATSDK's EU-traffic flag and GDPR data level and
 * applied to each network adapter before its initSDK call. The adapter's MediationInitCallback is
 * wrapped so results reach an AdInitializer.InitListener through TaskPoster. Other helpers turn ad
 * info, status info and errors into readable network names and normalized error codes, throttle
 * area queries with shared static timestamps and a failure counter, and list the full-screen
 * activity classes of the bundled ad networks.
 */
package com.melnovio.common.ad.topon;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.applovin.adview.AppLovinFullscreenActivity;
import com.applovin.adview.AppLovinFullscreenImmersiveActivity;
import com.applovin.creative.MaxCreativeDebuggerActivity;
import com.applovin.creative.MaxCreativeDebuggerDisplayedAdActivity;
import com.applovin.mediation.MaxDebuggerActivity;
import com.applovin.mediation.MaxDebuggerAdUnitDetailActivity;
import com.applovin.mediation.MaxDebuggerAdUnitWaterfallsListActivity;
import com.applovin.mediation.MaxDebuggerAdUnitsListActivity;
import com.applovin.mediation.MaxDebuggerCmpNetworksListActivity;
import com.applovin.mediation.MaxDebuggerDetailActivity;
import com.applovin.mediation.MaxDebuggerMultiAdActivity;
import com.applovin.mediation.MaxDebuggerTcfConsentStatusesListActivity;
import com.applovin.mediation.MaxDebuggerTcfInfoListActivity;
import com.applovin.mediation.MaxDebuggerTcfStringActivity;
import com.applovin.mediation.MaxDebuggerTestLiveNetworkActivity;
import com.applovin.mediation.MaxDebuggerTestModeNetworkActivity;
import com.applovin.mediation.MaxDebuggerUnifiedFlowActivity;
import com.applovin.mediation.MaxDebuggerWaterfallSegmentsActivity;
import com.applovin.sdk.AppLovinWebViewActivity;
import com.tordevio.core.util.AppUtils;
import com.google.android.gms.ads.AdActivity;
import com.mbridge.msdk.activity.MBCommonActivity;
import com.mbridge.msdk.config.activity.MBRewardVideoActivity;
import com.brilano.sdk.core.activity.ATGdprAuthActivity;
import com.brilano.sdk.core.api.ATAdInfo;
import com.brilano.sdk.core.api.ATAdStatusInfo;
import com.brilano.sdk.core.api.ATAreaCallback;
import com.brilano.sdk.core.api.ATInitMediation;
import com.brilano.sdk.core.api.ATSDK;
import com.brilano.sdk.core.api.AdError;
import com.brilano.sdk.core.api.MediationInitCallback;
import com.brilano.sdk.core.common.inner.ui.ATLandscapeActivity;
import com.brilano.sdk.core.common.inner.ui.ATLandscapeTranslucentActivity;
import com.brilano.sdk.core.common.inner.ui.ATPortraitActivity;
import com.brilano.sdk.core.common.inner.ui.ATPortraitTranslucentActivity;
import com.brilano.sdk.core.common.inner.ui.activity.ATMixSplashActivity;
import com.brilano.sdk.interstitial.api.ATInterstitial;
import com.brilano.sdk.mediation.adapters.admob.AdMobInitManager;
import com.brilano.sdk.mediation.adapters.bigo.BigoInitManager;
import com.brilano.sdk.mediation.adapters.pgl.PglInitManager;
import com.brilano.sdk.mediation.adapters.yandex.YandexInitManager;
import com.brilano.sdk.rewardvideo.api.ATRewardVideoAd;
import com.belrenor.expressad.reward.player.ATRewardVideoActivity;
import com.belrenor.sdk.basead.ui.RewardExitConfirmDialogActivity;
import com.belrenor.sdk.basead.ui.web.WebLandPageActivity;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.AdInitializer;
import com.melnovio.common.ad.CompletionCallback;
import com.melnovio.common.ad.ConsentManager;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.analytics.InstallAttribution;
import com.melnovio.common.user.UserManager;
import com.vungle.ads.internal.ui.VungleActivity;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sg.bigo.ads.ad.splash.AdSplashActivity;
import sg.bigo.ads.ad.splash.LandscapeAdSplashActivity;
import sg.bigo.ads.api.CompanionAdActivity;
import sg.bigo.ads.api.LandingStyleableActivity;
import sg.bigo.ads.api.LandscapeAdActivity;
import sg.bigo.ads.api.LandscapeCompanionAdActivity;
import sg.bigo.ads.api.PopupAdActivity;
import sg.bigo.ads.controller.form.AdFormActivity;
import sg.bigo.ads.core.mraid.MraidVideoActivity;
import app.executor.TaskPoster;

/**
 * 集中处理 TopOn / 第三方平台 SDK 的初始化、GDPR 设置、渠道名称解析以及 Activity 列表。
 */
public class TopOnAdHelper {
    /**
     * Fallback name returned whenever no network can be resolved from ad info, a list of ad infos,
     * or a failing status check.
     */
    private static final String PLATFORM_NAME = "topon";
    /**
     * 防止 SDK 多次初始化的标志位。
     */
    private static final AtomicBoolean initDone = new AtomicBoolean(false);
    /**
     * area 查询的间隔控制（毫秒时间戳）。
     */
    private static volatile long lastAreaQueryMillis = -1L;
    /**
     * area 查询回调失败计数。
     */
    private static final AtomicInteger areaFailCount = new AtomicInteger(0);

    /**
     * 当前 SDK 是否处于 GDPR 同意窗口内
     */
    @Deprecated
    public static boolean isGdprAuthVisible() {
        // Once startSdk has flipped initDone, the consent window is reported as closed no matter
        // what is on screen.
        if (initDone.get()) {
            return false;
        }
        // A non-positive start time (the initial -1) means no window was ever started, so no
        // consent screen is assumed.
        long start = initStartMillis;
        if (start <= 0L) {
            return false;
        }
        // For the first 3 seconds after the start time the window counts as visible without a
        // check. After that, for example at an elapsed 5000 ms (more than 3000), it asks
        // AdController for the current activity and tests whether it is an ATGdprAuthActivity.
        long elapsed = SystemClock.elapsedRealtime() - start;
        long throttle = TimeUnit.SECONDS.toMillis(3);
        if (elapsed > throttle) {
            return AdController.getInstance().findAvailableActivity() instanceof ATGdprAuthActivity;
        }
        return true;
    }


    //-------------GDPR-----------------
    /**
     * 根据是否为欧盟流量及 TopOn 的 GDPR 数据等级返回状态值。
     */
    public static int getGdprConsentStatus(Context context) {
        // Returns 1 for non-EU traffic, or for EU traffic at data level 0 (the level
        // isGdprConsentGiven treats as consent), and 0 otherwise. For example, EU traffic at level
        // 1 gives 0. Any throwable from the SDK falls through to 0 as well.
        try {
            if (!isEuTraffic(context)) {
                return 1;
            }
            if (ATSDK.getGDPRDataLevel(context) == 0) {
                return 1;
            }
        } catch (Throwable ignore) {
        }
        return 0;
    }

    /**
     * 返回平台对外暴露的标识名。
     */
    public static String getPlatformName() {
        return PLATFORM_NAME;
    }


    /**
     * Written by init and read by startSdk. They are volatile so that a startSdk call on another
     * thread sees the values that init stored.
     */
    private static volatile String appId;
    private static volatile String appKey;

    /**
     * 保存 TopOn 的 appId/appKey，并设置自定义参数与渠道信息。
     */
    public static void init(Context context, String appId, String appKey) {
        // Empty input returns before anything is stored or sent, so earlier values stay in place.
        // If nothing was ever stored, startSdk also returns early.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            return;
        }
        TopOnAdHelper.appId = appId;
        TopOnAdHelper.appKey = appKey;
        try {
            String channel = InstallAttribution.getCampaign2();
            String subChannel = InstallAttribution.getSource();
            // The class lock makes building, pushing and storing the map one step relative to
            // updateCustomMap, so customMap always equals the last map given to initCustomMap.
            // Setting it non-null here is also what enables later updates.
            synchronized (TopOnAdHelper.class) {
                Map<String, Object> params = buildInitParams();
                ATSDK.initCustomMap(params);
                customMap = params;
            }
            // Channel and sub-channel are the same attribution values that buildInitParams puts
            // into the map, but they are read once before the lock.
            ATSDK.setChannel(channel);
            ATSDK.setSubChannel(subChannel);
            // Any throwable from attribution, the SDK or the consent manager is printed and
            // swallowed. The appId and appKey stay stored, so startSdk can still run.
            ConsentManager.getInstance().applyStoredConsent(context);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 自定义参数发生变化时重新同步给 TopOn。
     */
    public static void updateCustomMap() {
        // Does nothing until init has set customMap. It then rebuilds the map and pushes it only
        // when HashMap.equals finds a difference, for example after the user id or attribution
        // changes, which avoids redundant SDK calls.
        synchronized (TopOnAdHelper.class) {
            if (customMap != null) {
                try {
                    Map<String, Object> params = buildInitParams();
                    if (!params.equals(customMap)) {
                        ATSDK.initCustomMap(params);
                        customMap = params;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * A null context is ignored. Otherwise the SDK is pointed at the "localStrategy" asset path,
     * and any throwable is printed and swallowed.
     */
    public static void applyLocalStrategy(Context context) {
        if (context == null) {
            return;
        }
        try {
            ATSDK.setLocalStrategyAssetPath(context, "localStrategy");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // 空实现
    public static void doNothing() {
    }

    /**
     * Last map handed to ATSDK.initCustomMap. It is null until init builds one, and it is read and
     * replaced only under the class lock.
     */
    private static volatile Map<String, Object> customMap;

    // GDPR 弹窗显示判断的起始时间
    @Deprecated
    private static volatile long initStartMillis = -1L;

    /**
     * Adapts the SDK's MediationInitCallback to AdInitializer.InitListener. Both outcomes go
     * through one path that posts the listener call through TaskPoster instead of invoking it on
     * the SDK's callback thread.
     */
    private static final class InitCallbackAdapter implements MediationInitCallback {
        private final AdInitializer.InitListener listener;

        private InitCallbackAdapter(AdInitializer.InitListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess() {
            // Success is reported with a null format and a null error message.
            notifyResult(true, null, null);
        }

        @Override
        public void onFail(String errorMsg) {
            // Failure is reported with an empty-string format and the SDK's message, so listeners
            // can tell the two outcomes apart by the format as well as by the flag.
            notifyResult(false, "", errorMsg);
        }

        private void notifyResult(final boolean success, @Nullable final String adsFormat,
                                  @Nullable final String errorMsg) {
            // Arguments are final locals captured by the lambda. The listener runs only when
            // TaskPoster.runOnMainThread executes the task, not inside the SDK callback.
            TaskPoster.runOnMainThread(() -> dispatchResult(success, adsFormat, errorMsg));
        }

        private void dispatchResult(boolean success, @Nullable String adsFormat,
                                    @Nullable String errorMsg) {
            // The listener is not null-checked, so the one passed to wrapCallback must be
            // non-null, or the posted task throws.
            listener.onFinished(success, adsFormat, errorMsg);
        }
    }

    /**
     * Returns a new adapter on each call. Every init* method and initMediation use this to hand
     * their listener to the adapter's initSDK.
     */
    public static MediationInitCallback wrapCallback(AdInitializer.InitListener listener) {
        return new InitCallbackAdapter(listener);
    }

    /**
     * 广告主 SDK 是否允许运行。
     */
    public static boolean isInitEnabled() {
        // Constant true, so the guards in the init* methods depend only on the appId check.
        return true;
    }

    /**
     * 设置 TopOn 的 GDPR 数据上报等级。
     */
    public static void setGdprUploadLevel(Context context, boolean consent) {
        // Consent maps to level 0 and refusal maps to level 1, which matches isGdprConsentGiven
        // treating only level 0 as consent.
        ATSDK.setGDPRUploadDataLevel(context, consent ? 0 : 1);
    }

    /**
     * 查询 SDK 返回的地区标识并保存。
     * 已有结果时冷却 30 分钟；无结果时冷却 10 分钟，连续失败 1~2 次时缩短为 3 分钟。
     */
    public static void refreshArea() {
        // The cooldown depends on whether a "tpn" target is already stored. With a target present
        // it is 30 minutes. With none it is 10 minutes, dropping to 3 after 1 or 2 failures and
        // returning to 10 from 3 failures on. For example, no target and 2 failures gives 3
        // minutes.
        boolean noArea = TextUtils.isEmpty(AnalyticsLogger.getInstance().getTarget("tpn"));
        int cooldownMinutes = noArea ? 10 :
                30;
        int failures = areaFailCount.get();
        if (noArea && failures > 0) {
            cooldownMinutes = failures >= 3 ? 10 : 3;
        }

        // Time comes from elapsedRealtime, which counts from boot. With the initial -1, the first
        // query runs only once time since boot exceeds the chosen cooldown.
        long last = lastAreaQueryMillis;
        long now = SystemClock.elapsedRealtime();
        if (now - last < TimeUnit.MINUTES.toMillis(cooldownMinutes)) {
            return;
        }
        // The timestamp is set before the request, so repeated calls inside the cooldown are
        // skipped even while a request is still pending or its callback never arrives.
        lastAreaQueryMillis = now;
        ATSDK.getArea(new ATAreaCallback() {
            @Override
            public void onResultCallback(String value) {
                // Success restarts the cooldown from the callback time, clears the failure count
                // and stores the value as the "tpn" target. If the value is empty, the next call
                // still uses the no-area cooldowns.
                lastAreaQueryMillis = SystemClock.elapsedRealtime();
                areaFailCount.set(0);
                AnalyticsLogger.getInstance().setTarget("tpn", value);
            }

            @Override
            public void onErrorCallback(String errorMessage) {
                // Each failure increments the counter, capped at 100 so it cannot grow without
                // bound. The timestamp is left at the request time, so the shorter failure
                // cooldown counts from when the request was sent.
                if (areaFailCount.addAndGet(1) > 100) {
                    areaFailCount.set(100);
                }
            }
        });
    }

    /**
     * 使用 TopOn 返回的全局错误码进行归一
     */
    public static String mapErrorCode(AdError adError) {
        // An empty code maps to an empty string. The error itself must be non-null because it is
        // dereferenced here. Known SDK codes are folded into five normalized codes and anything
        // unlisted becomes "2100". For example, "4005" gives "2000" and "1234" gives "2100".
        if (TextUtils.isEmpty(adError.getCode())) {
            return "";
        }
        String code = adError.getCode();
        switch (code) {
            case "2001":
            case "3001":
            case "9990":
            case "9991":
            case "9999":
                return "2004";
            case "2005":
            case "2007":
            case "2008":
            case "2009":
                return "2002";

            case "2006":
            case "3002":
            case "3003":
            case "4002":
            case "4003":
            case "4004":
            case "9992":
                return "2003";

            case "4001":
            case "4005":
                return "2000";

            case "4007":
                return "2001";

            default:
                return "2100";
        }
    }

    /**
     * 直接回调完成通知。
     */
    public static void notifyInterstitialResult(@Nullable ATInterstitial interstitialAd,
                                                @Nullable CompletionCallback callback) {
        // The callback fires immediately and only if non-null. No ad state is checked first.
        if (callback != null) {
            callback.onComplete();
        }
    }

    public static void notifyRewardVideoResult(@Nullable ATRewardVideoAd rewardVideoAd,
                                               @Nullable CompletionCallback callback) {
        // Same as the interstitial variant: the callback fires at once when present.
        if (callback != null) {
            callback.onComplete();
        }
    }


    /**
     * 聚合各广告渠道的 Activity 类。
     */
    public static Collection<Class<?>> getActivityClasses() {
//        @formatter:off
        return Arrays.asList(
                // region-------------- AdMob --------------
                AdActivity.class,
                // endregion
                // region-------------- Yandex --------------
                com.yandex.mobile.ads.common.AdActivity.class,
                // endregion
                // region-------------- APPLOVIN --------------
                AppLovinFullscreenActivity.class,
                // endregion
                // region-------------- TT --------------
                com.bytedance.sdk.openadsdk.activity.single.TTAdActivity.class,
                com.bytedance.sdk.openadsdk.activity.single.TTAppOpenAdActivity.class,
                com.bytedance.sdk.openadsdk.activity.single.TTAppOpenAdTransActivity.class,
                com.bytedance.sdk.openadsdk.activity.single.TTBaseActivity.class,
                com.bytedance.sdk.openadsdk.activity.single.TTBaseLandingPageActivity.class,
                com.bytedance.sdk.openadsdk.activity.single.TTBaseVideoActivity.class,
                com.bytedance.sdk.openadsdk.activity.single.TTCeilingLandingPageActivity.class,
                com.bytedance.sdk.openadsdk.activity.single.TTDelegateActivity.class,
                com.bytedance.sdk.openadsdk.activity.single.TTFullScreenExpressVideoActivity.class,
                com.bytedance.sdk.openadsdk.activity.single.TTFullScreenVideoActivity.class,
                com.bytedance.sdk.openadsdk.activity.single.TTLandingPageActivity.class,
                com.bytedance.sdk.openadsdk.activity.single.TTPlayableLandingPageActivity.class,
                com.bytedance.sdk.openadsdk.activity.single.TTRewardExpressVideoActivity.class,
                com.bytedance.sdk.openadsdk.activity.single.TTRewardVideoActivity.class,
                com.bytedance.sdk.openadsdk.activity.single.TTVideoLandingPageActivity.class,
                com.bytedance.sdk.openadsdk.activity.single.TTVideoLandingPageLink2Activity.class,
                com.bytedance.sdk.openadsdk.activity.single.TTWebsiteActivity.class,
                // endregion
                // region-------------- TopOn --------------
                ATLandscapeActivity.class, //横屏全屏广告 Activity
                ATLandscapeTranslucentActivity.class, //横屏透明全屏广告 Activity
                ATPortraitActivity.class, //竖屏全屏广告 Activity
                ATPortraitTranslucentActivity.class, //竖屏透明全屏广告 Activity

                // region-------------- Splash --------------
                ATMixSplashActivity.class,
                // endregion

                com.belrenor.sdk.basead.ui.ATLandscapeActivity.class, //横屏全屏广告 Activity
                com.belrenor.sdk.basead.ui.ATLandscapeTranslucentActivity.class, //横屏透明全屏广告 Activity
                com.belrenor.sdk.basead.ui.ATPortraitActivity.class, //竖屏全屏广告 Activity
                com.belrenor.sdk.basead.ui.ATPortraitTranslucentActivity.class, //竖屏透明全屏广告 Activity

                WebLandPageActivity.class,
                RewardExitConfirmDialogActivity.class,

                ATRewardVideoActivity.class, //激励 Activity
                // endregion
                // region-------------- Bigo --------------
                sg.bigo.ads.api.AdActivity.class,
                AdSplashActivity.class,
                LandscapeAdSplashActivity.class,
                MraidVideoActivity.class,
                AdFormActivity.class,
                PopupAdActivity.class,
                LandingStyleableActivity.class,
                LandscapeAdActivity.class,
                CompanionAdActivity.class,
                LandscapeCompanionAdActivity.class,
                // endregion
                // region-------------- Applovin --------------
                AppLovinFullscreenActivity.class,
                AppLovinWebViewActivity.class,
                AppLovinFullscreenImmersiveActivity.class,

                MaxDebuggerActivity.class,
                MaxDebuggerUnifiedFlowActivity.class,
                MaxDebuggerDetailActivity.class,
                MaxDebuggerMultiAdActivity.class,
                MaxDebuggerAdUnitsListActivity.class,
                MaxDebuggerAdUnitDetailActivity.class,
                MaxDebuggerTestLiveNetworkActivity.class,
                MaxDebuggerTestModeNetworkActivity.class,
                MaxCreativeDebuggerActivity.class,
                MaxCreativeDebuggerDisplayedAdActivity.class,
                MaxDebuggerAdUnitWaterfallsListActivity.class,
                MaxDebuggerCmpNetworksListActivity.class,
                MaxDebuggerTcfConsentStatusesListActivity.class,
                MaxDebuggerTcfInfoListActivity.class,
                MaxDebuggerTcfStringActivity.class,
                MaxDebuggerWaterfallSegmentsActivity.class,
                // endregion
                // region-------------- Mintegral --------------
                // 激励Activity
                MBRewardVideoActivity.class,
                MBCommonActivity.class,
                com.mbridge.msdk.out.LoadingActivity.class,
                com.mbridge.msdk.reward.player.MBRewardVideoActivity.class,
                // endregion
                // region-------------- Vungle --------------
                VungleActivity.class
                // endregion
        );
//        @formatter:on
    }

    /**
     * 根据 {@link ATAdInfo} 中的渠道标识解析实际展示广告的平台名称。
     */
    public static String networkName(@Nullable ATAdInfo info) {
        // A null info gives the platform name. Otherwise the firm id is mapped to a name, and if
        // that throws, the raw id is returned as text, for example "59".
        if (info == null) {
            return PLATFORM_NAME;
        }
        try {
            // The firm id is read again in the catch block, so a throwing getter there would
            // propagate out of this method.
            return networkNameById(info.getNetworkFirmId());
        } catch (Throwable t) {
            t.printStackTrace();
            return String.valueOf(info.getNetworkFirmId());
        }
    }

    /**
     * 根据广告状态信息中的顶层广告获取渠道名称。
     */
    public static String networkNameFromStatus(@Nullable ATAdStatusInfo statusInfo) {
        // A null status gives an empty string, unlike networkName, which falls back to the
        // platform name. A status with no top ad still reaches networkName's null branch.
        if (statusInfo == null) {
            return "";
        }
        return networkName(statusInfo.getATTopAdInfo());
    }

    /**
     * 获取插屏广告当前展示的渠道名称。
     */
    public static String interstitialNetworkName(@Nullable ATInterstitial interstitialAd) {
        try {
            // A null ad throws inside the try, so it is caught and returns the platform name, as
            // does a failing checkAdStatus.
            return networkNameFromStatus(interstitialAd.checkAdStatus());
        } catch (Throwable ignored) {
            return PLATFORM_NAME;
        }
    }

    /**
     * 获取激励广告当前展示的渠道名称。
     */
    public static String rewardVideoNetworkName(@Nullable ATRewardVideoAd rewardVideoAd) {
        try {
            // Mirrors interstitialNetworkName: a null ad or a failing status check yields the
            // platform name.
            return networkNameFromStatus(rewardVideoAd.checkAdStatus());
        } catch (Throwable ignored) {
            return PLATFORM_NAME;
        }
    }

    /**
     * 将一组 {@link ATAdInfo} 中的渠道信息拼装成逗号分隔的名称字符串。
     */
    @Deprecated
    private static String joinNetworkNames(@Nullable List<ATAdInfo> infoList) {
        // A null or empty list gives the platform name. Otherwise names are joined with commas and
        // the trailing comma is dropped; for example, firm ids 2 and 59 give "Admob,Bigo". If an
        // element throws midway, the names gathered so far are returned, still ending in a comma.
        StringBuilder builder = new StringBuilder();
        try {
            if (infoList == null || infoList.isEmpty()) {
                return PLATFORM_NAME;
            }

            for (ATAdInfo adInfo : infoList) {
                builder.append(networkNameById(adInfo.getNetworkFirmId()))
                        .append(",");
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (TextUtils.isEmpty(builder)) {
            return PLATFORM_NAME;
        }
        return builder.toString();
    }

    /**
     * 构建 TopOn 自定义参数（channel/publish_channel/user 等）。
     */
    private static Map<String, Object> buildInitParams() {
        // Reads the current attribution and user id on every call into a new HashMap. That is what
        // lets updateCustomMap detect a change by value comparison with the stored map.
        String channel = InstallAttribution.getCampaign2();
        String subChannel = InstallAttribution.getSource();
        Map<String, Object> params = new HashMap<>();
        params.put("channel", channel);
        params.put("sub_channel", subChannel);
        params.put("publish_channel", AppUtils.getPublishChannel());
        params.put("user_id", UserManager.getInstance().getUserId());
        return params;
    }

    /**
     * 关联 {@link AdError} 字段，提供通用错误详情，供埋点展开。
     */
    public static Map<String, String> errorDetails(AdError error) {
        // Values are copied as the error returns them and may be null. The error must be non-null.
        Map<String, String> details = new HashMap<>();
        details.put("raw_error_code", error.getCode());
        details.put("platform_code", error.getPlatformCode());
        details.put("platform_msg", error.getPlatformMSG());
        return details;
    }

    /**
     * 解析全量错误信息中的 network_firm_id 字段并转换为渠道名称。
     */
    public static String parseNetworkFromError(AdError adError) {
        try {
            String infoText = adError.getFullErrorInfo();
            // The lazy group captures the text between the first "network_firm_id[" and the next
            // "]". For example, "network_firm_id[59]" yields "59", which becomes "Bigo".
            // Non-numeric text is returned trimmed as-is. No match, blank text, or a null info
            // string (caught below) gives "".
            Pattern pattern = Pattern.compile("network_firm_id\\[(.+?)\\]");
            Matcher matcher = pattern.matcher(infoText);
            if (!matcher.find()) {
                return "";
            }
            String value = matcher.group(1);
            if (value == null) {
                return "";
            }
            value = value.trim();
            if (TextUtils.isEmpty(value)) {
                return "";
            }
            // 尝试把纯数字转为可读名称
            try {
                int networkId = Integer.parseInt(value);
                return networkNameById(networkId);
            } catch (Throwable ignore) {
                return value;
            }
        } catch (Throwable ignore) {
        }
        return "";
    }

    /**
     * Unlisted ids fall to the default, for example 18 gives "Unknown(18)". Callers therefore
     * always get a non-empty string here.
     */
    private static String networkNameById(int networkFirmId) {
        switch (networkFirmId) {
            case 1:
                return "Facebook(Meta)";
            case 2:
                return "Admob";
            case 3:
                return "Inmobi";
            case 4:
                return "Flurry";
            case 5:
                return "Applovin";
            case 6:
                return "Mintegral";
            case 7:
                return "Mopub";
            case 8:
                return "腾讯广告（GDT）";
            case 9:
                return "Chartboost";
            case 10:
                return "Tapjoy";
            case 11:
                return "Ironsource";
            case 12:
                return "UnityAds";
            case 13:
                return "Vungle";
            case 14:
                return "Adcolony";
            case 15:
                return "穿山甲（CSJ）";
            case 16:
                return "聚量传媒";
            case 17:
                return "Oneway";
            case 19:
                return "金山云";
            case 21:
                return "Appnext";
            case 22:
                return "百度";
            case 23:
                return "Nend";
            case 24:
                return "Maio";
            case 25:
                return "Start.io";
            case 26:
                return "SuperAwesome";
            case 28:
                return "快手";
            case 29:
                return "Sigmob";
            case 32:
                return "myTarget";
            case 34:
                return "Yandex";
            case 35:
                return "交叉推广（MyOffer）";
            case 36:
                return "Ogury";
            case 37:
                return "Fyber";
            case 39:
                return "Huawei";
            case 40:
                return "Helium";
            case 45:
                return "Kidoz";
            case 49:
                return "米盟";
            case 50:
                return "Pangle";
            case 51:
                return "游可赢（Klevin）";
            case 59:
                return "Bigo";
            case 66:
                return "TopOn Adx";
            default:
                return "Unknown(" + networkFirmId + ")";
        }
    }

    //region 包裹SDK

    /**
     * 初始化 AdMob 平台。
     */
    public static boolean initAdMob(Context context, String appId, AdInitializer.InitListener listener) {
        // Returns false without touching the adapter when appId is empty. Otherwise it returns
        // true once initSDK has been called; that only means initialization started, and the
        // outcome arrives later through the listener.
        if (!isInitEnabled() || TextUtils.isEmpty(appId)) {
            return false;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", appId);
        // The gdpr_consent flag depends only on the data level, not on the EU flag, so non-EU
        // traffic at a non-zero level gets no flag even though applyConsent passes consent for it.
        if (isGdprConsentGiven(context)) {
            params.put("gdpr_consent", Boolean.TRUE);
        }
        // Consent is applied to the adapter before initSDK so that the network starts with the
        // user's choice already set.
        applyConsent(context, AdMobInitManager.getInstance());
        AdMobInitManager.getInstance().initSDK(context, params, wrapCallback(listener));
        return true;
    }

    /**
     * 初始化 PGL 平台。
     */
    public static boolean initPgl(Context context, String appId, AdInitializer.InitListener listener) {
        if (!isInitEnabled() || TextUtils.isEmpty(appId)) {
            return false;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", appId);
        // Same order as AdMob: set consent, then start the adapter with only the app id in the
        // map.
        applyConsent(context, PglInitManager.getInstance());
        PglInitManager.getInstance().initSDK(context, params, wrapCallback(listener));
        return true;
    }

    /**
     * 初始化 Yandex 平台。
     */
    public static boolean initYandex(Context context, AdInitializer.InitListener listener) {
        // Yandex needs no app id, so only the constant guard applies and an empty parameter map is
        // passed.
        if (!isInitEnabled()) {
            return false;
        }
        Map<String, Object> params = new HashMap<>();
        applyConsent(context, YandexInitManager.getInstance());
        YandexInitManager.getInstance().initSDK(context, params, wrapCallback(listener));
        return true;
    }

    /**
     * 初始化 Bigo 平台。
     */
    public static boolean initBigo(Context context, String appId, AdInitializer.InitListener listener) {
        if (!isInitEnabled() || TextUtils.isEmpty(appId)) {
            return false;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", appId);
        // Same sequence as the other adapters: validate appId, apply consent, then start with the
        // wrapped listener.
        applyConsent(context, BigoInitManager.getInstance());
        BigoInitManager.getInstance().initSDK(context, params, wrapCallback(listener));
        return true;
    }
    //endregion

    // region---------------TopOn 平台方法 --------------

    /**
     * 使用已保存的 appId/appKey 初始化 TopOn SDK（仅执行一次）。
     */
    public static void startSdk(Context context) {
        // Requires init to have stored both values first; otherwise it returns without setting the
        // flag, so a later call can still start the SDK.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            return;
        }
        // compareAndSet lets only the first caller through, even across threads. The flag is set
        // before ATSDK.init, so a start that throws is not retried.
        if (initDone.compareAndSet(false, true)) {
            ATSDK.init(context, appId, appKey);
            AdController.getInstance().initSdk(context);
        }
    }


    /**
     * 设置用户数据授权后初始化指定的聚合适配器。
     */
    private static void initMediation(Context context,
                                      ATInitMediation mediation,
                                      Map<String, Object> params,
                                      AdInitializer.InitListener listener) {
        // Uses the same consent rule as applyConsent. A failing consent call is ignored and
        // initSDK still runs.
        try {
            boolean eu = isEuTraffic(context);
            boolean consentGiven = !eu || isGdprConsentGiven(context);
            mediation.setUserDataConsent(context, consentGiven, eu);
        } catch (Throwable ignore) {
        }
        mediation.initSDK(context, params, wrapCallback(listener));
    }

    /**
     * Non-EU traffic always passes consent as true. EU traffic passes the data-level result; for
     * example, EU at level 1 gives consent false with the EU flag true. Throwables are swallowed
     * so adapter startup continues without consent being set.
     */
    private static void applyConsent(Context context, ATInitMediation mediation) {
        try {
            boolean eu = isEuTraffic(context);
            boolean consentGiven = !eu || isGdprConsentGiven(context);
            mediation.setUserDataConsent(context, consentGiven, eu);
        } catch (Throwable ignore) {
        }
    }

    //endregion --------------- TopOn 平台方法 -------------

    public static boolean isEuTraffic(Context context) {
        // Delegates directly to the SDK without a catch, so callers that need failure tolerance,
        // such as getGdprConsentStatus and applyConsent, wrap it themselves.
        return ATSDK.isEUTraffic(context);
    }

    public static boolean isGdprConsentGiven(Context context) {
        // Only level 0 counts as consent; every other level, including unknown, counts as refusal.
        return ATSDK.getGDPRDataLevel(context) == 0;
    }
}
