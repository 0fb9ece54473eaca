/*
 * Lazily created singleton that holds device name data from the DeviceName library. init starts an
 * asynchronous lookup whose callback stores the result; until it finishes, or if it yields no
 * info, both getters return an empty string.
 */
package com.melnovio.common;

import android.content.Context;

import com.tordevio.core.log.LogUtils;
import com.jaredrummler.android.device.DeviceName;

public class DeviceInfo {
    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed object.
     */
    private static volatile DeviceInfo instance;
    private DeviceName.DeviceInfo deviceInfo;

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    instance = new DeviceInfo();
                }
            }
        }
        return instance;
    }

    public String getDeviceName() {
        return deviceInfo != null ? deviceInfo.codename : "";
    }

    public String getDeviceModel() {
        return deviceInfo != null ? deviceInfo.getName() : "";
    }

    public void init(Context context) {
        DeviceName.init(context);
        DeviceName.with(context).request(new DeviceName.Callback() {
            @Override
            public void onFinished(DeviceName.DeviceInfo deviceInformation, Exception e1) {
                if (e1 != null) {
                    LogUtils.w("request DeviceName = " + e1);
                }
                DeviceInfo.this.deviceInfo = deviceInformation;
            }
        });
    }
}
