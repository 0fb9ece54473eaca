package com.melnovio.common.api;

import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.util.AppUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import rxhttp.wrapper.param.Param;

/**
 * The parameters every API request carries: app version, language, channel and device.
 */
public class CommonParams {

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public Map<String, Object> getParams() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("app_version", AppUtils.getVersionName(FobApp.getAppContext()));
        params.put("langue", getLanguage());
        params.put("channel", AppUtils.getChannel());
        params.put("package_name", AppUtils.getPackageName());
        params.put("os_version", AppUtils.getOsVersion());
        params.put("device", ApiConstants.DEVICE);
        return params;
    }

    /**
     * The same parameters for a request with a body.
     */
    @Nullable
    public Map<String, Object> getParamMap(Param<?> request) {
        return getParams();
    }
}
