/*
 * Classifies connectivity with ConnectivityManager and TelephonyManager. getNetworkTypeName maps
 * the active network to one of the string constants, using the default proxy host and
 * isHighSpeedMobileNetwork to split mobile links; isWifiConnected and isEdgeNetwork compare
 * against that result. isNetworkConnectedExcludingVpn looks for a non-VPN network with internet
 * capability, and isNumericAddress calls a non-public InetAddress method through reflection.
 */
package com.tordevio.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tordevio.core.FobApp;

import java.lang.reflect.Method;
import java.net.InetAddress;

/**
 * 网络类型判断
 */

public class NetworkUtils {

    /**
     * 当前已连接到 WiFi 网络
     */
    public static final String NETWORK_WIFI = "wifi";

    /**
     * 当前已连接到高速移动网络
     */
    public static final String NETWORK_EDGE = "eg";

    /**
     * 当前已连接到低速移动网络
     */
    public static final String NETWORK_2G = "2g";

    /**
     * 当前已连接到 WAP 网络
     */
    public static final String NETWORK_WAP = "wap";

    /**
     * 未知网络
     */
    public static final String NETWORK_UNKNOWN = "unknown";

    /**
     * 当前无网络连接
     */
    public static final String NETWORK_DISCONNECTED = "disconnect";

    /**
     * Returns the ConnectivityManager TYPE_* value of the active network, or -1 when the service
     * or an active network is missing.
     */
    private static int getActiveNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo == null ? -1 : networkInfo.getType();
    }

    /**
     * No service, no active network or a not-connected one gives NETWORK_DISCONNECTED; type name
     * WIFI gives NETWORK_WIFI; MOBILE is split below; any other name gives NETWORK_UNKNOWN.
     */
    private static String getNetworkTypeName(Context context) {
        String type = NETWORK_DISCONNECTED;
        ConnectivityManager cMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info;
        if (cMgr != null) {
            info = cMgr.getActiveNetworkInfo();
            if (info != null) {
                if (!info.isConnected()) {
                    return type;
                }
                String networkType = info.getTypeName();
                if ("WIFI".equalsIgnoreCase(networkType)) { // WiFi
                    type = NETWORK_WIFI;
                } else if ("MOBILE".equalsIgnoreCase(networkType)) {
                    // A configured default proxy host marks the mobile link as NETWORK_WAP
                    // regardless of speed; without one, the radio type picks NETWORK_EDGE for high
                    // speed or NETWORK_2G.
                    if (TextUtils.isEmpty(Proxy.getDefaultHost())) {
                        if (isHighSpeedMobileNetwork(context)) {
                            type = NETWORK_EDGE;
                        } else {
                            type = NETWORK_2G;
                        }
                    } else {
                        type = NETWORK_WAP;
                    }
                } else {
                    type = NETWORK_UNKNOWN;
                }
            }
        }
        return type;
    }

    /**
     * if network type is high speed
     */
    private static boolean isHighSpeedMobileNetwork(Context context) {
        TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // No telephony service counts as not high speed.
        if (null == phoneMgr) {
            return false;
        }
        int networkType = phoneMgr.getNetworkType();

        // The listed 3G, 4G and 5G radio types count as high speed; every other value, including
        // NETWORK_TYPE_UNKNOWN, falls to false.
        switch (networkType) { //network type
            case TelephonyManager.NETWORK_TYPE_NR:
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return true;
            default:
                return false;
        }
    }

    private static boolean isEdgeNetwork(Context context) {
        // True only for a connected mobile network with no default proxy on a high-speed radio
        // type.
        return getNetworkTypeName(context).equals(NETWORK_EDGE);
    }


    /**
     * Returns what InetAddress.isNumeric reports for the address, or false when the method cannot
     * be found or the call throws.
     */
    public static boolean isNumericAddress(String address) {
        try {
            // InetAddress.isNumeric is not public, so it is called via reflection
            Method isNumericMethod = InetAddress.class.getMethod(
                    "isNumeric", new Class[]{String.class});

            // The method is static, so it is invoked with a null receiver; the Boolean result is
            // unboxed.
            return (Boolean) isNumericMethod.invoke(null, address);

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * @param context
     * @return if the network is mobile
     */
    private static boolean isMobileConnected(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mMobileNetworkInfo = mConnectivityManager == null ? null : mConnectivityManager.getActiveNetworkInfo();
        // True only when an active network exists, is connected, and is TYPE_MOBILE.
        return mMobileNetworkInfo != null && mMobileNetworkInfo.isConnected() && mMobileNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isNetworkConnectedExcludingVpn(Context mContext) {
        // Uses the application context from FobApp, not the argument.
        ConnectivityManager cmgr = (ConnectivityManager) FobApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == cmgr) {
            return false;
        }
        // Before Android Q (API 29) only the active network's connected state is checked, without
        // the VPN test.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            NetworkInfo info = cmgr.getActiveNetworkInfo();
            return (info != null && info.isConnected());
        }
        Network[] networks = cmgr.getAllNetworks();
        if (networks.length == 0) {
            return false;
        }
        NetworkCapabilities networkCapabilities;
        // Returns true at the first network with NET_CAPABILITY_INTERNET and no VPN transport; a
        // network whose lookup throws SecurityException is skipped.
        for (Network network : networks) {
            try {
                networkCapabilities = cmgr.getNetworkCapabilities(network);
                if (networkCapabilities != null
                        && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return true;
                }
            } catch (SecurityException ignored) {
            }
        }
        return false;
    }

    public static boolean isWifiConnected(Context context) {
        // A null context gives false instead of throwing.
        return context != null && getNetworkTypeName(context).equals(NETWORK_WIFI);
    }
}
