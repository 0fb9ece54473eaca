/*
 * Records ad lifecycle events as one report in the client_ad store: load requests and outcomes,
 * scene and direct show calls, show outcomes and rewards. Each on-method records a timed step
 * through setMap. It also tags the event with a module name and an ad_action code via onEvent, and
 * adds source, placement and scene details through private chained setters. start() must run first
 * to clear old data and stamp lastTime. build() then adds derived status, foreground and network
 * fields and wraps the builder through ReportManager. showInsight turns an AdShowConfig into a
 * failure cause for scene show failures.
 */
package com.melnovio.common.report;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.ad.AdShowConfig;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.line.LineManager;

import java.util.Map;

public class AdEventBuilder extends ReportData {
    /**
     * Load-stage events use MOD_REQUEST, while show, scene and reward events use MOD_IMPRESSION.
     */
    public static final String MOD_REQUEST = "mod_ad_action_request";
    public static final String MOD_IMPRESSION = "mod_ad_action_impression";

    /**
     * These are the ad_action values written by onEvent, and each public event method uses exactly
     * one of them.
     */
    public static final String AD_ACTION_LOAD_REQUEST = "10";

    public static final String AD_ACTION_LOADED = "11";

    public static final String AD_ACTION_LOAD_FAIL = "12";

    public static final String AD_ACTION_SHOW_CALL = "30"; //调用展示

    public static final String AD_ACTION_SHOWED = "31";//广告展示成功

    public static final String AD_ACTION_SHOW_FAIL = "32";//广告展示失败

    public static final String AD_ACTION_REWARDED = "33";//广告奖励事件

    public static final String AD_ACTION_SCENE_SHOW_CALL = "20";//场景广告调用

    public static final String AD_ACTION_SCENE_SHOWED = "21";//场景广告展示成功

    public static final String AD_ACTION_SCENE_SHOW_FAIL = "22";//场景广告展示失败

    /**
     * showInsight picks among SHOW_ERR_DISABLE_VIP, SHOW_ERR_EXPIRED, SHOW_ERR_NO_CACHE and
     * SHOW_ERR_OTHER.
     */
    public static final String SHOW_ERR_FIRST_NO_CACHE = "1000";
    public static final String SHOW_ERR_ALREADY_HAS_AD_TOP = "1001";//已经有广告绘制中
    public static final String SHOW_ERR_NO_CACHE = "1002";
    public static final String SHOW_ERR_EXPIRED = "1003";
    public static final String SHOW_ERR_DISABLE_WITH_CACHE = "1004";
    public static final String SHOW_ERR_DISABLE_NO_CACHE = "1005";
    public static final String SHOW_ERR_DISABLE_VIP = "1006";
    public static final String SHOW_ERR_OTHER = "1100";

    public static final String LOAD_ERR_NO_CACHE = "2000";
    public static final String LOAD_ERR_NO_MEET_ECPM = "2001";
    public static final String LOAD_ERR_TOO_FREQUENCY = "2002";
    public static final String LOAD_ERR_INTERNAL = "2003";
    public static final String LOAD_ERR_NETWORK = "2004";
    public static final String LOAD_ERR_OTHER = "2100";

    /**
     * Time of the previous step, set by start() and by every setMap call. Step values are gaps
     * between consecutive steps.
     */
    private long lastTime = 0;
    /**
     * Step path joined with "->". start() appends nothing, so a flow of load then loadSuccess
     * gives "load->loadSuccess".
     */
    private StringBuffer stringBuffer = new StringBuffer();
    /**
     * Incremented by onLoadFail and onLoadSuccess, left unchanged by start(), and reported by
     * build().
     */
    private int loadResultNum;

    public ReportSender build() {
        // An unstarted builder is cleared and a warning logged. A started but empty one skips
        // enrichment. Both return a wrapped sender.
        if (isDataEmpty() || !isStart()) {
            if (!isStart()) {
                clearData();
                LogUtils.w("AdBuilder is not started");
            }
            return ReportManager.getInstance().wrapTakeReport(this);
        }
        if (stringBuffer != null && !TextUtils.isEmpty(stringBuffer.toString())) {
            putData("actionPath", stringBuffer.toString());
        }
        // loadStatus is 1 after loadSuccess and 0 after only load. showStatus is 1 after
        // showSuccess and 0 after only show. A recorded loadFail or showFail alone does not set
        // either status.
        if (hasDataKey("loadSuccess")) {
            putData("loadStatus", String.valueOf(1));
        } else if (hasDataKey("load")) {
            putData("loadStatus", String.valueOf(0));
        }
        if (hasDataKey("showSuccess")) {
            putData("showStatus", String.valueOf(1));
        } else if (hasDataKey("show")) {
            putData("showStatus", String.valueOf(0));
        }
        //前后台信息
        if (AppConfigManager.getInstance().isNotLeaving()) {
            putData("foreground", String.valueOf(1));

            // The top activity class name is reported only in the foreground, and "empty" is used
            // otherwise or when no context exists.
            Context context = ActivityStack.getInstance().getTopContext();
            if (context != null) {
                putData("topActivity", context.getClass().getSimpleName());
            } else {
                putData("topActivity", "empty");
            }
        } else {
            putData("foreground", String.valueOf(0));
            putData("topActivity", "empty");
        }
        putData("loadResultNum", String.valueOf(loadResultNum));

        // 默认添加网络信息
        connectInfo(
                ConnectManager.getInstance().isVpnRunning(),
                LineManager.getInstance().getSelectedCode());
        // isConnect comes from ConnectManager.isVpnRunning() and selectRegion from the selected
        // line code.
        return ReportManager.getInstance().wrapTakeReport(this);
    }

    /**
     * 网络信息
     *
     * @param isConnect 是否网络连接
     * @param location  远程登陆地区
     */
    public AdEventBuilder connectInfo(boolean isConnect, String location) {
        putData("isConnect", String.valueOf(isConnect ? 1 : 0));
        putData("selectRegion", location);
        return this;
    }

    public AdEventBuilder onAdSceneBegin(@Nullable String showPlace) {

        // The scene call is recorded as a show step. A scene that never reaches onAdSceneShowOK
        // therefore gets showStatus 0 in build().
        setMap(
                "show",
                String.valueOf(ServerTimeUtils.getCurrentTime() - lastTime)
        );
        return onEvent(
                MOD_IMPRESSION,
                AdEventBuilder.AD_ACTION_SCENE_SHOW_CALL
        ).setShowPlace(showPlace);
    }

    /**
     * Private overload that the public onAdSceneFailEnd runs last, after the error fields and next
     * scene are set. It records the showFail step and AD_ACTION_SCENE_SHOW_FAIL.
     */
    private AdEventBuilder onAdSceneFailEnd(@Nullable String showPlace) {
        setMap(
                "showFail",
                String.valueOf(ServerTimeUtils.getCurrentTime() - lastTime)
        );
        return onEvent(
                MOD_IMPRESSION,
                AdEventBuilder.AD_ACTION_SCENE_SHOW_FAIL
        ).setShowPlace(showPlace);
    }

    public AdEventBuilder onAdSceneFailEnd(@Nullable String showPlace, @Nullable String nextScene, @Nullable AdShowConfig insight) {
        // foreground is true only for a non-null insight with autoLoad set. A null insight
        // therefore always yields the "foreground" cause in showInsight.
        boolean foreground = insight != null && insight.autoLoad;
        return showInsight(foreground, insight).setShowScene(nextScene).onAdSceneFailEnd(showPlace);
    }

    public AdEventBuilder onAdSceneShowOK(@Nullable AdsInfo.AdListBean.AdSourceBean adSource,
                                          @Nullable String place, @Nullable String showPlace,
                                          @Nullable String nextScene) {
        // Records the showSuccess step, then AD_ACTION_SCENE_SHOWED with ad info, showPlace and a
        // non-empty next scene.
        setMap(
                "showSuccess",
                String.valueOf(ServerTimeUtils.getCurrentTime() - lastTime)
        );
        return onEvent(
                MOD_IMPRESSION,
                AdEventBuilder.AD_ACTION_SCENE_SHOWED
        ).setAdInfo(adSource, place).setShowPlace(showPlace).setShowScene(nextScene);
    }

    public AdEventBuilder onAdapterShowFail(AdsInfo.AdListBean.AdSourceBean adSource, String place,
                                            @Nullable String showPlace, @Nullable String nextScene,
                                            String code, String message) {
        // The error fields go in first with no firm. showFailEvent then records the showFail step
        // and AD_ACTION_SHOW_FAIL.
        return error(null, code, message).setAdInfo(adSource, place)
                .setShowPlace(showPlace).setShowScene(nextScene).showFailEvent();
    }

    public AdEventBuilder onLoadBegin(AdsInfo.AdListBean.AdSourceBean adSource, String place) {
        // calculateTime() is evaluated before setMap resets lastTime, so the load step stores the
        // gap since the previous step.
        setMap("load", calculateTime());
        return onEvent(MOD_REQUEST, AD_ACTION_LOAD_REQUEST).setAdInfo(adSource, place);
    }

    public AdEventBuilder onLoadFail(AdsInfo.AdListBean.AdSourceBean adSource, String place, String platform,
                                     String code, String message, @Nullable Map<String, String> loadTag) {
        // The gap is read before setMap resets lastTime. loadTag entries are added before the
        // loadFail step, the event keys and the error fields.
        long requestTime = (ServerTimeUtils.getCurrentTime() - lastTime);
        loadResultNum++;
        if (loadTag != null && !loadTag.isEmpty()) {
            putDataAll(loadTag);
        }
        setMap("loadFail", String.valueOf(requestTime));
        return onEvent(MOD_REQUEST, AD_ACTION_LOAD_FAIL).setAdInfo(adSource, place).error(platform, code, message);
    }

    public AdEventBuilder onLoadSuccess(AdsInfo.AdListBean.AdSourceBean adSource, String adapter, String place) {
        long now = ServerTimeUtils.getCurrentTime();
        // Example: start at 1000 and onLoadBegin at 1200 leave lastTime at 1200. onLoadSuccess at
        // 1700 then stores "500", and the adapter is added only if non-empty.
        long requestTime = (now - lastTime);
        loadResultNum++;
        setMap("loadSuccess", String.valueOf(requestTime));
        return onEvent(MOD_REQUEST, AdEventBuilder.AD_ACTION_LOADED)
                .setAdAdapter(adapter).setAdInfo(adSource, place);
    }

    @Override
    protected void onPatch(Map<String, String> params) {
        // Adds ReportManager's common, system and plan params to the given map.
        ReportManager.getInstance().addCommonParams(params);
        ReportManager.getInstance().addSystemParams(params);
        ReportManager.getInstance().addPlanParam(params);
    }

    public AdEventBuilder onRewarded(
            AdsInfo.AdListBean.AdSourceBean adSource, String place,
            String showPlace, String adScene, String rewardData)
    {
        // Records the rewarded step. rewardData and the scene are stored only when non-empty.
        setMap(
                "rewarded",
                String.valueOf(ServerTimeUtils.getCurrentTime() - lastTime)
        );
        return onEvent(
                MOD_IMPRESSION,
                AdEventBuilder.AD_ACTION_REWARDED
        ).setAdInfo(adSource, place)
                .setRewardData(rewardData)
                .setShowPlace(showPlace).setShowScene(adScene);
    }

    public AdEventBuilder onShowBegin(
            AdsInfo.AdListBean.AdSourceBean adSource, String place,
            String showPlace, String adScene)
    {
        setMap(
                "show",
                String.valueOf(ServerTimeUtils.getCurrentTime() - lastTime)
        );
        return onEvent(
                MOD_IMPRESSION,
                AdEventBuilder.AD_ACTION_SHOW_CALL
        ).setAdInfo(adSource, place).setShowPlace(showPlace).setShowScene(adScene);
    }

    public AdEventBuilder onShowSuccess(
            AdsInfo.AdListBean.AdSourceBean adSource, String adapter,
            String place, String showPlace, String adScene)
    {
        setMap(
                "showSuccess",
                String.valueOf(ServerTimeUtils.getCurrentTime() - lastTime)
        );
        return onEvent(
                MOD_IMPRESSION,
                AdEventBuilder.AD_ACTION_SHOWED
        ).setAdInfo(adSource, place).setAdAdapter(adapter)
                .setShowPlace(showPlace).setShowScene(adScene);
    }

    /**
     * 开启广告流程记录，当广告流程开始时，被调用。
     */
    public AdEventBuilder start() {
        // Unlike the path in AdBuilder, no "start" entry is added. The fresh empty buffer makes
        // the first setMap skip the "->" separator.
        clearData();
        stringBuffer = new StringBuffer();
        setStore("client_ad");
        lastTime = ServerTimeUtils.getCurrentTime();
        setStart(true);
        invokePatch();
        return this;
    }

    private AdEventBuilder error(String platform, String code, String message) {
        // firm is written only for a non-empty platform. code is written twice, and a null code
        // becomes the text "null".
        setPlatform(platform);
        putData("ad_error_code", String.valueOf(code));
        putData("code", String.valueOf(code));
        putData("error", message);
        return this;
    }

    private AdEventBuilder onEvent(String mod_event_name, String ad_action) {
        // Every event method writes these same two keys through this helper.
        putData("mod_event_name", mod_event_name);
        putData("ad_action", ad_action);
        return this;
    }

    private void updateLastTime() {
        lastTime = ServerTimeUtils.getCurrentTime();
    }

    private String calculateTime() {
        return String.valueOf(ServerTimeUtils.getCurrentTime() - lastTime);
    }

    /**
     * Public, so callers can add their own steps. Example: after start(), setMap("load", "200")
     * gives path "load", and a later setMap("loadSuccess", "500") gives "load->loadSuccess".
     */
    public AdEventBuilder setMap(String key, String value) {
        if (stringBuffer.length() > 0) {
            stringBuffer.append("->");
        }
        stringBuffer.append(key);
        putData(key, value);
        updateLastTime();
        return this;
    }

    private AdEventBuilder setAdAdapter(String adapter) {
        if (!TextUtils.isEmpty(adapter)) {
            putData("adapter", adapter);
        }
        return this;
    }

    private AdEventBuilder setShowPlace(String showPlace) {
        putData("showPlace", showPlace);
        return this;
    }

    private AdEventBuilder setRewardData(String rewardData) {
        if (!TextUtils.isEmpty(rewardData)) {
            putData("rewardData", rewardData);
        }
        return this;
    }

    private AdEventBuilder setPlatform(String platform) {
        if (!TextUtils.isEmpty(platform)) {
            putData("firm", platform);
        }
        return this;
    }

    private AdEventBuilder setAdInfo(@Nullable AdsInfo.AdListBean.AdSourceBean adSource, String place) {
        // place is always written. unit_id, priority, sdk and ad_type come only from a non-null
        // adSource.
        setEventPlace(place);
        if (adSource != null) {
            putData("unit_id", adSource.getUnit_id());
            putData("priority", String.valueOf(adSource.getPriority()));
            putData("sdk", adSource.getType());
            putData("ad_type", adSource.getAd_type());
        }
        return this;
    }

    private AdEventBuilder setEventPlace(String place) {
        putData("place", place);
        return this;
    }

    private AdEventBuilder setShowScene(String showScene) {
        if (!TextUtils.isEmpty(showScene)) {
            putData("showScene", showScene);
        }
        return this;
    }

    private AdEventBuilder showFailEvent() {
        // Records the showFail step and its gap, then tags the event as AD_ACTION_SHOW_FAIL under
        // MOD_IMPRESSION.
        setMap(
                "showFail",
                String.valueOf(ServerTimeUtils.getCurrentTime() - lastTime)
        );

        onEvent(
                MOD_IMPRESSION,
                AdEventBuilder.AD_ACTION_SHOW_FAIL
        );
        return this;
    }

    // 根据展示限制信息记录失败原因
    private AdEventBuilder showInsight(boolean foreground, @Nullable AdShowConfig insight) {
        // Checks run in order and the first match wins. silent gives vip, not foreground gives
        // foreground, and closeable gives overClick. A null insight or positive priority gives
        // noLoader when itemCount is at most 0, else showFail. After that, a positive timeout
        // gives allExpired, and anything left gives noCache.
        String code, msg;
        if (insight != null && insight.silent) {
            msg = "vip";
            code = AdEventBuilder.SHOW_ERR_DISABLE_VIP;
        } else if (!foreground) {
            msg = "foreground";
            code = AdEventBuilder.SHOW_ERR_OTHER;
        } else if (insight != null && insight.closeable) {
            msg = "overClick";
            code = AdEventBuilder.SHOW_ERR_OTHER;
        } else if (insight == null || insight.priority > 0) {
            if (insight != null && insight.itemCount <= 0) {
                msg = "noLoader";
                code = AdEventBuilder.SHOW_ERR_OTHER;
            } else {
                code = AdEventBuilder.SHOW_ERR_OTHER;
                msg = "showFail";
            }
        } else if (insight.timeout > 0) {
            msg = "allExpired";
            code = AdEventBuilder.SHOW_ERR_EXPIRED;
        } else {
            msg = "noCache";
            code = AdEventBuilder.SHOW_ERR_NO_CACHE;
        }
        // ad_insight carries the tag only when it is non-empty. The chosen msg is stored as
        // ad_restrict_msg and again as error through error(), with the code under ad_error_code
        // and code.
        if (insight != null && !TextUtils.isEmpty(insight.tag)) {
            putData("ad_insight", insight.tag);
        }
        putData("ad_restrict_msg", msg);
        return error(null, code, msg);
    }
}
