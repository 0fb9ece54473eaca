/*
 * Collects a click report in the client_ad_user_exp store, carrying click times, an ad id and
 * device fields, and returns it as a ReportSender through ReportManager. start() must come first:
 * it clears earlier data, sets the store and marks the builder started.
 */
package com.melnovio.common.report;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceUtils;
import com.melnovio.common.DeviceInfo;

import java.util.Map;

public class AdClickBuilder extends ReportData {

    public ReportSender build() {
        // Both branches return the same wrapped sender. The only difference is that an unstarted
        // builder has its data cleared and a warning logged.
        if (isDataEmpty() || !isStart()) {
            if (!isStart()) {
                clearData();
                LogUtils.w("ConnectBuilder is not started");
            }
            return ReportManager.getInstance().wrapTakeReport(this);
        }

        return ReportManager.getInstance().wrapTakeReport(this);
    }

    public AdClickBuilder clickTimes(int clickTimes) {
        putData("clickTimes", String.valueOf(clickTimes));
        return this;
    }

    @Override
    protected void onPatch(Map<String, String> params) {
        ReportManager.getInstance().addCommonParams(params);
        ReportManager.getInstance().addSystemParams(params);
        params.put("deviceName", DeviceInfo.getInstance().getDeviceModel());
        params.put("deviceCode", DeviceInfo.getInstance().getDeviceName());
        // root, adb and emulator are added as "1" only when detected. Otherwise the key is left
        // out rather than set to 0.
        if (DeviceUtils.isRooted()) {
            params.put("root", String.valueOf(1));
        }
        if (DeviceUtils.isAdbEnabled()) {
            params.put("adb", String.valueOf(1));
        }
        if (DeviceUtils.isEmulator()) {
            params.put("emulator", String.valueOf(1));
        }

    }

    public AdClickBuilder setAdId(String adId) {
        putData("adId", adId);
        return this;
    }

    /**
     * 开启广告流程记录，当广告流程开始时，被调用。
     */
    public AdClickBuilder start() {
        clearData();
        setStore("client_ad_user_exp");
        setStart(true);
        invokePatch();
        return this;
    }

}
