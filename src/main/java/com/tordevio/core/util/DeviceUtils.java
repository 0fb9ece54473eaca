/*
 * Gathers device facts for reports. Build fields are read straight from Build, app facts are
 * passed through to AppUtils, and three heuristic checks look for an emulator, root and adb. Each
 * of these checks returns true on the first sign it finds.
 */
package com.tordevio.core.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.tordevio.core.FobApp;

import java.io.File;

/**
 * Facts about the device for reports: model, emulator, root, adb.
 */
public final class DeviceUtils {
    /**
     * Checked in order by isRooted, and the first path that exists ends the search.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/xbin/su"};

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getHardware() {
        return Build.HARDWARE;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getChannel() {
        return AppUtils.getChannel();
    }

    public static String getPackageName() {
        return AppUtils.getPackageName();
    }

    public static String getVersionName(Context context) {
        return AppUtils.getVersionName(context);
    }

    public static String getNetworkType(Context context) {
        return AppUtils.getNetworkType(context);
    }

    public static boolean isEmulator() {
        // A single match is enough, so any device whose build fields contain one of these strings
        // also reports true.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }

    public static boolean isRooted() {
        // Build.TAGS can be null, hence the check; test-keys marks a build signed with test keys.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAdbEnabled() {
        // Reads the global setting through the application context, so no Context parameter is
        // needed. When the setting is absent, the default 0 gives false.
        return Settings.Global.getInt(FobApp.getAppContext().getContentResolver(), Settings.Global.ADB_ENABLED, 0) > 0;
    }
}
