/*
 * Records one ad flow (loading, showing and their outcomes) as key/value report data and passes it
 * to ReportManager for sending. A caller invokes start() first. It clears earlier data, stamps
 * lastTime and puts "start" at the head of the action path. Each step method then goes through
 * setMap, which appends the step name to the path, stores the time elapsed since the previous step
 * and resets lastTime. build() adds summary fields from what was recorded, such as load and show
 * status, foreground state and network info, then returns the ReportSender from wrapTakeReport.
 */
package com.melnovio.common.report;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.line.LineManager;

import java.util.Map;

public class AdBuilder extends ReportData {

    public static final String KEY_RAW_ERROR_CODE = "raw_error_code";
    public static final String KEY_PLATFORM_CODE = "platform_code";
    public static final String KEY_PLATFORM_MSG = "platform_msg";

    /**
     * ServerTimeUtils time of the previous recorded step. start() and every setMap call set it, so
     * each step value is the gap since the step before, not since start.
     */
    private long lastTime = 0;
    /**
     * Action path built by start() and setMap. For example, start, then load, then loadSuccess
     * gives "start->load->loadSuccess". build() writes it as actionPath.
     */
    private StringBuffer stringBuffer = new StringBuffer();
    /**
     * Incremented once by each fail(String, String, String) and loadSuccess() call. start() leaves
     * it unchanged, and build() reports it as loadResultNum.
     */
    private int loadResultNum;

    public ReportSender build() {
        // An unstarted builder has its data cleared and a warning logged. A started but empty one
        // skips the enrichment below. Both cases still return a wrapped ReportSender.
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
        // loadStatus is 1 when loadSuccess was recorded and 0 when only load was. It is absent
        // when neither key exists. showStatus below follows the same rule with show and
        // showSuccess.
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

            // Foreground reports also name the top activity class, and fall back to "empty" when
            // ActivityStack has no top context.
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
        // Network info was just added on this started, non-empty path. isConnect comes from
        // ConnectManager.isVpnRunning() and selectRegion from the selected line code.
        return ReportManager.getInstance().wrapTakeReport(this);
    }

    /**
     * 网络信息
     *
     * @param isConnect 是否网络连接
     * @param location  远程登陆地区
     */
    public AdBuilder connectInfo(boolean isConnect, String location) {
        // The boolean is stored as "1" or "0". location is passed to putData unchanged.
        putData("isConnect", String.valueOf(isConnect ? 1 : 0));
        putData("selectRegion", location);
        return this;
    }

    public AdBuilder error(String firm, String code, String message) {
        // firm is written only for a non-empty name. startShowFail passes null, so it does not
        // touch firm.
        if (!TextUtils.isEmpty(firm)) {
            putData("firm", firm);
        }
        // String.valueOf turns a null code into the text "null". The same value goes under both
        // ad_error_code and code, and message goes under error.
        putData("ad_error_code", String.valueOf(code));
        putData("code", String.valueOf(code));
        putData("error", message);
        return this;
    }

    /**
     * 加载失败
     *
     * @param platform 广告所属方 例如facebook、adMob
     * @param code     错误码
     * @param message  错误信息
     */
    public AdBuilder fail(String platform, String code, String message) {
        // The gap is read before setMap, because setMap resets lastTime. The fail step stores this
        // gap, and the error fields are added after it.
        long requestTime = ServerTimeUtils.getCurrentTime() - lastTime;
        loadResultNum++;
        setMap("fail", String.valueOf(requestTime));
        error(platform, code, message);
        return this;
    }

    public AdBuilder loadStart(AdsInfo.AdListBean.AdSourceBean adSource, String place) {
        // calculateTime() is evaluated as an argument before setMap runs, so it measures the gap
        // since the previous step before lastTime moves.
        setMap("load", calculateTime());
        setAdInfo(adSource, place);
        return this;
    }

    /**
     * 加载成功
     */
    public AdBuilder loadSuccess() {
        long now = ServerTimeUtils.getCurrentTime();
        // Example: start at 1000 and load at 1200 leave lastTime at 1200. loadSuccess at 1700 then
        // stores "500" and moves lastTime to 1700.
        long requestTime = (now - lastTime);
        loadResultNum++;
        setMap("loadSuccess", String.valueOf(requestTime));
        return this;
    }

    /**
     * 记录广告适配器
     *
     * @param adapter 广告适配器
     */
    public AdBuilder mediaAdapter(String adapter) {
        putData("adapter", adapter);
        return this;
    }

    @Override
    protected void onPatch(Map<String, String> params) {
        // Adds ReportManager's common params, then the app language, then the Android SDK level as
        // systemVer, and last the plan param.
        ReportManager.getInstance().addCommonParams(params);
        params.put("language", AppUtils.getLanguage());
        params.put("systemVer", String.valueOf(Build.VERSION.SDK_INT));
        ReportManager.getInstance().addPlanParam(params);
    }

    public AdBuilder show(AdsInfo.AdListBean.AdSourceBean adSource, String place,
                          String showPlace, String adScene) {
        return showCallEvent(adSource, place, showPlace, adScene);
    }

    public AdBuilder showCallEvent(AdsInfo.AdListBean.AdSourceBean adSource, String place, String showPlace, String showScene) {
        // Records the show step with its gap, then the ad info and showPlace. showScene is added
        // only when non-empty.
        setMap("show", String.valueOf(ServerTimeUtils.getCurrentTime() - lastTime));
        setAdInfo(adSource, place);
        putData("showPlace", showPlace);
        return setShowScene(showScene);
    }

    public AdBuilder showFail() {
        // Records only the step and its gap; no error or ad fields are added here.
        setMap("showFail", String.valueOf(ServerTimeUtils.getCurrentTime() - lastTime));
        return this;
    }

    public AdBuilder showSuccess() {
        setMap("showSuccess", String.valueOf(ServerTimeUtils.getCurrentTime() - lastTime));
        return this;
    }

    /**
     * 开启广告流程记录，当广告流程开始时，被调用。
     */
    public AdBuilder start() {
        // Clearing data and replacing the buffer let one instance be reused for a new flow.
        // lastTime is stamped here, so the first step measures from this call.
        clearData();
        stringBuffer = new StringBuffer();
        setStore("client_ad");
        stringBuffer.append("start");
        lastTime = ServerTimeUtils.getCurrentTime();
        setStart(true);
        invokePatch();
        return this;
    }

    public AdBuilder startShowFail(String code, String message) {
        // Like showFail(), but it also adds error fields with no firm.
        setMap("showFail", String.valueOf(ServerTimeUtils.getCurrentTime() - lastTime));
        error(null, code, message);
        return this;
    }

    public AdBuilder fail(@Nullable Map<String, String> errorMap) {
        // Copies each entry into the report data, and a null or empty map adds nothing. Unlike
        // fail(String, String, String), it neither counts a load result nor records a path step.
        if (errorMap != null && !errorMap.isEmpty()) {
            for (Map.Entry<String, String> entry : errorMap.entrySet()) {
                putData(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    private void updateLastTime() {
        lastTime = ServerTimeUtils.getCurrentTime();
    }

    private String calculateTime() {
        return String.valueOf(ServerTimeUtils.getCurrentTime() - lastTime);
    }

    private void setAdInfo(@Nullable AdsInfo.AdListBean.AdSourceBean adSource, String place) {
        // place is always written, even when adSource is null. unit_id, priority, sdk and ad_type
        // come only from a non-null adSource.
        putData("place", place);
        if (adSource != null) {
            putData("unit_id", adSource.getUnit_id());
            putData("priority", String.valueOf(adSource.getPriority()));
            putData("sdk", adSource.getType());
            putData("ad_type", adSource.getAd_type());
        }
    }

    private void setMap(String key, String value) {
        // Appends "->" plus the key every time, which relies on start() having put "start" first.
        // It then stores the value and resets lastTime for the next step.
        stringBuffer.append("->");
        stringBuffer.append(key);
        putData(key, value);
        updateLastTime();
    }

    private AdBuilder setShowScene(String adScene) {
        if (!TextUtils.isEmpty(adScene)) {
            putData("showScene", adScene);
        }
        return this;
    }

}
