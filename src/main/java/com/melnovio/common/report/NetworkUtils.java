/*
 * Reads the device's network state through the Android connectivity service and local network
 * interfaces and turns it into plain values: a local IP string, a cellular generation label, a
 * (name, detail) pair, or yes/no checks. getNetworkNamePair gets the ConnectivityManager and hands
 * it to getNetworkNamePairFrom, which calls getNetworkType for the cellular label. Every method is
 * static and keeps no state, and the lookup methods that catch their errors return empty strings
 * rather than throwing.
 */
package com.melnovio.common.report;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.utils.RxErrorUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkUtils {

    /**
     * The cast relies on the service registered under CONNECTIVITY_SERVICE being a
     * ConnectivityManager.
     */
    public static ConnectivityManager getConnectivityManager(@NonNull Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns the ip address of the local device or an empty string.
     *
     * @param useIPv4 true to return an IPv4 address, false to return an IPv6 address
     * @return ip address or empty
     */
    public static String getLocalIpAddress(boolean useIPv4) {
        try {
            // Interfaces and their addresses are walked in enumeration order, and the first
            // non-loopback address of the wanted family wins. Any exception, such as a failed
            // interface enumeration, ends the search with an empty string.
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        if (sAddr == null) {
                            continue;
                        }

                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4) return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // A scoped address such as "fe80::1%wlan0" is cut at the percent
                                // sign and upper-cased, giving "FE80::1".
                                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * A label is returned only while the mobile network is connected or connecting; otherwise the
     * result is an empty string. The generation comes from the active network's subtype code, and
     * only unknown codes fall back to matching the mobile network's subtype name.
     */
    public static String getNetworkType(@NonNull NetworkInfo activeNetInfo, @NonNull NetworkInfo mobileNetInfo) {
        NetworkInfo.State state = mobileNetInfo.getState();
        if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
            int type = activeNetInfo.getSubtype();
            switch (type) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4G";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                default:
                    String subTypeName = mobileNetInfo.getSubtypeName();
                    // A null subtype name would throw here. getNetworkNamePairFrom catches that
                    // and keeps whatever it had already set.
                    if (subTypeName.equalsIgnoreCase("TD-SCDMA")
                            || subTypeName.equalsIgnoreCase("WCDMA")
                            || subTypeName.equalsIgnoreCase("CDMA2000")) {
                        return "3G";
                    } else {
                        return "";
                    }
            }
        } else {
            return "";
        }
    }

    /**
     * 得到当前网络名称及详细类型：连接着数据网络时返回 mobile 及数据网络的类型（如 4G、3G）；
     * 否则连接着wifi时返回 wifi；都没有时返回活动网络的类型名称及子类型。
     */
    public static Pair<String, String> getNetworkNamePair(@NonNull Context context) {
        ConnectivityManager connManager = getConnectivityManager(context);
        return getNetworkNamePairFrom(connManager);
    }

    /**
     * Wi-Fi is checked first and mobile second, so when both report connected the mobile result
     * overwrites Wi-Fi. With no active network, or an exception before anything is set, the pair
     * is ("", "").
     */
    public static Pair<String, String> getNetworkNamePairFrom(@NonNull ConnectivityManager connManager) {
        String networkName = "";
        String detailedName = "";

        try {
            NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();

            if (activeNetInfo == null) {
                return new Pair<>(networkName, detailedName);
            }

            NetworkInfo wifiNetInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (wifiNetInfo != null && wifiNetInfo.isConnected()) {
                networkName = "wifi";
                detailedName = "wifi";
            }

            NetworkInfo mobileNetInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetInfo != null) {
                if (mobileNetInfo.isConnected()) {
                    networkName = "mobile";
                    // If the subtype maps to no generation, the detail falls back to "mobile", so
                    // a connected mobile network never yields an empty detail.
                    detailedName = getNetworkType(activeNetInfo, mobileNetInfo);
                    if (TextUtils.isEmpty(detailedName)) {
                        detailedName = "mobile";
                    }
                }
            }

            // Reached only when neither Wi-Fi nor mobile is connected. A disconnected active
            // network of type name "MOBILE" and type 0 gives "MOBILE(0)_DISCONNECTED". A connected
            // or connecting one gives just "MOBILE(0)".
            if (TextUtils.isEmpty(networkName)) {
                networkName = activeNetInfo.isConnectedOrConnecting() ?
                        activeNetInfo.getTypeName() + "(" + activeNetInfo.getType() + ")" :
                        activeNetInfo.getTypeName() + "(" + activeNetInfo.getType() + ")_" + activeNetInfo.getDetailedState();

                detailedName = activeNetInfo.getSubtypeName() + "_" + activeNetInfo.getSubtype();
            }
        } catch (Throwable ignore) {

        }

        return new Pair<>(networkName, detailedName);
    }

    /**
     * A null info counts as unusable. Otherwise the network must be both available and connected
     * or connecting.
     */
    public static boolean isNetworkUsable(@Nullable NetworkInfo networkInfo) {
        if (networkInfo == null) return false;
        return networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting();
    }

    public static boolean hasInternetCapability(@NonNull Context context) {
        ConnectivityManager connMgr;
        try {
            // A failure to obtain the manager is reported to analytics and treated as no internet.
            connMgr = getConnectivityManager(context);
        } catch (Throwable e) {
            RxErrorUtils.ignoreErrorSilently(e);
            AnalyticsLogger.getInstance().recordException2(e);
            return false;
        }
        Network network = connMgr.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities nc = connMgr.getNetworkCapabilities(network);
        if (nc == null) return false;

        // The active network must advertise internet capability and also run over Wi-Fi, cellular
        // or Ethernet. Any other transport gives false.
        if (!nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return false;
        }

        return nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }

}
