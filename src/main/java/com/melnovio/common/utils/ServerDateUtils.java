package com.melnovio.common.utils;

import android.content.Context;
import android.provider.Settings;

import com.tordevio.core.FobApp;
import com.tordevio.core.entity.MacInfo;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.ServerTimeUtils;

import okhttp3.Response;

/**
 * Server time from response "Date" headers, and the app and device facts sent with requests.
 */
public final class ServerDateUtils {

    private ServerDateUtils() {
    }

    /**
     * Keeps the offset between the local clock and the server's "Date" header, once until the next
     * {@link #syncTime()}.
     */
    public static void applyDate(Response response, String dateHeader) {
        ServerTimeUtils.saveServerTimeErrorRange(dateHeader);
    }

    /**
     * Lets the next response's "Date" header set the offset again.
     */
    public static void syncTime() {
        ServerTimeUtils.setTimeErrorSaved(false);
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(FobApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isAdbEnabled() {
        return Settings.Global.getInt(FobApp.getAppContext().getContentResolver(), Settings.Global.ADB_ENABLED, 0) > 0;
    }

    public static MacInfo getMacInfo() {
        return MacInfo.getInstance();
    }

    public static String getVersionName(Context context) {
        return AppUtils.getVersionName(context);
    }

    public static int getVersionCode(Context context) {
        return AppUtils.getVersionCode(context);
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }
}
