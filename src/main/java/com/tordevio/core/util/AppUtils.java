/*
 * Static lookups about the running app and device: process name, package, channel, version,
 * locale, hardware, network, SIM operator, TLS level and the Wi-Fi MAC. Most read from FobApp's
 * application context or from Build; those taking a Context use that one instead. Several fall
 * back to a fixed value ("", 0, "none", null or the default MAC) when nothing can be read.
 */
package com.tordevio.core.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tordevio.core.FobApp;
import com.tordevio.core.entity.MacInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Facts about this app, its process and the device it runs on.
 */
public final class AppUtils {
    /**
     * Returned by getMacAddress when no wlan0 address can be read.
     */
    private static final String DEFAULT_MAC = "02:00:00:00:00:00";

    public static String getProcessName() {
        return getProcessName(android.os.Process.myPid());
    }

    public static String getProcessName(int pid) {
        // Three sources are tried in order: Application.getProcessName for this process on API
        // 28+, the ActivityManager's running processes, then /proc/<pid>/cmdline; "" if all fail.
        if (pid == android.os.Process.myPid() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) FobApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"))) {
            String line = reader.readLine();
            if (line != null) {
                // cmdline separates arguments with NUL characters, so the name is the text before
                // the first one.
                int end = line.indexOf('\0');
                return (end >= 0 ? line.substring(0, end) : line).trim();
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    public static String getPackageName() {
        return FobApp.getAppContext().getPackageName();
    }

    public static String getBundleId() {
        return getPackageName();
    }

    /**
     * getChannel, getPublishChannel and getBaseSource all return the same FobApp.channel value.
     */
    public static String getChannel() {
        return FobApp.channel;
    }

    public static String getPublishChannel() {
        return FobApp.channel;
    }

    public static String getBaseSource() {
        return FobApp.channel;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 when the package info can't be found.
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getHardware() {
        return Build.HARDWARE;
    }

    public static String getOsBrand() {
        return Build.BRAND;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to nearest: 3 dp at density 1.5 is 4.5, plus 0.5 gives
        // 5 px; 10 dp at 2.625 is 26.25, giving 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No active network and one that isn't connected both give "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                // Other types use the system type name lower-cased with Locale.ROOT, so the result
                // does not vary with the device language.
                return info.getTypeName().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The network's country code, or null when there is none.
     */
    public static String getGeoCode() {
        TelephonyManager tm = (TelephonyManager) FobApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm == null ? null : tm.getNetworkCountryIso();
        // An empty ISO code becomes null.
        return TextUtils.isEmpty(iso) ? null : iso;
    }

    /**
     * The network operator's MCC+MNC, or null when there is none.
     */
    public static String getMccMnc() {
        TelephonyManager tm = (TelephonyManager) FobApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getNetworkOperator();
        return TextUtils.isEmpty(operator) ? null : operator;
    }

    /**
     * TLS 1.2 is on by default from API 20.
     */
    public static boolean isModernSsl() {
        // KITKAT_WATCH is API 20; isRestrictedDevice is simply the negation.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
    }

    public static boolean supportsModernTls() {
        return isModernSsl();
    }

    public static boolean isRestrictedDevice() {
        return !isModernSsl();
    }

    public static String getMac(Context context) {
        return getMacAddress(context);
    }

    public static String getMacAddress(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the interface named wlan0 is read, in any letter case; if it has no
                // hardware address the search stops and the default is returned.
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] bytes = nif.getHardwareAddress();
                if (bytes == null || bytes.length == 0) {
                    break;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    // Each byte becomes two upper-case hex digits and a colon; a negative byte is
                    // printed unsigned, e.g. -1 gives FF, and the trailing colon is then cut.
                    sb.append(String.format("%02X:", b));
                }
                sb.setLength(sb.length() - 1);
                return sb.toString();
            }
        } catch (Exception ignored) {
        }
        // Any exception while listing interfaces also ends here.
        return DEFAULT_MAC;
    }

    @SuppressLint("HardwareIds")
    public static MacInfo createMacInfo(String appId) {
        Context context = FobApp.getAppContext();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Built from the secure ANDROID_ID, an empty string, Build.UNKNOWN and the wlan0 MAC, in
        // that order.
        return new MacInfo(androidId, "", Build.UNKNOWN, getMacAddress(context));
    }

    public static MacInfo parseMacInfo(String appId, String stored) {
        // The stored JSON is parsed through JsonUtils.fromJson into a MacInfo.
        return JsonUtils.fromJson(stored, MacInfo.class);
    }
}
