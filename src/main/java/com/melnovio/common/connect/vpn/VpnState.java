/*
 * Holds process-wide VPN status in static fields: a running flag, a retry counter, the last error
 * text, and sets of server IP addresses and host names. Adding addresses or host names posts a
 * PlaceholderEvent on the default EventBus, once per call and only when at least one entry was
 * new. An optional StopChecker can veto clearing the running flag, and the server time offset is
 * kept in the shared key-value store.
 */
package com.melnovio.common.connect.vpn;

import android.text.TextUtils;
import android.util.Patterns;

import d6.ClashProvider;
import engine.StopChecker;

import org.greenrobot.eventbus.EventBus;

import java.net.InetAddress;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VpnState {
    public static int unknown = 0;
    public static int connecting = 1;
    public static int connected = 2;
    public static int disconnecting = 3;
    public static int disconnected = 4;
    public static int failed = 5;
    public static int paused = 6;
    public static int reconnecting = 7;
    public static int stopping = 8;
    public static int stopped = 9;
    public static int error = 10;

    public static int socksPort = 1080;
    private static volatile boolean running;
    private static volatile StopChecker stopChecker;
    /**
     * Copy-on-write sets let readers iterate while other threads add; the getters return these
     * live sets, not copies.
     */
    private static final Set<String> ipAddresses = new CopyOnWriteArraySet<>();
    private static final Set<String> hostnames = new CopyOnWriteArraySet<>();
    private static volatile int retryCount = 0;
    private static volatile String lastError = "";

    public static void incrementRetry() {
        synchronized (VpnState.class) {
            // The cap stops the counter from wrapping to a negative value past Integer.MAX_VALUE.
            if (retryCount < Integer.MAX_VALUE) {
                retryCount++;
            }
        }
    }

    public static void resetRetry() {
        synchronized (VpnState.class) {
            retryCount = 0;
        }
    }

    public static String getLastError() {
        return lastError;
    }

    public static Set<String> getHostnames() {
        return hostnames;
    }

    public static Set<String> getIpAddresses() {
        return ipAddresses;
    }

    public static int getRetryCount() {
        synchronized (VpnState.class) {
            return retryCount;
        }
    }

    public static long toLocalTime(long utcTime) {
        // Subtracts the offset saved by setServerTimeDiff, or 0 if none was saved. For example, a
        // stored offset of 500 turns 10000 into 9500.
        return utcTime - KeyValueStoreProvider.getInstance().getLong("sys_app_pref_t_diff", 0);
    }

    public static boolean isRunning() {
        return running;
    }

    public static void addAddress(String urlOrIp) {
        if (TextUtils.isEmpty(urlOrIp)) return;
        // Strings matching the IP address pattern go to the IP set; anything else, including a
        // URL, is stored unchanged as a host name.
        boolean isIp = Patterns.IP_ADDRESS.matcher(urlOrIp).matches();
        if (isIp) {
            addIpAddress(urlOrIp);
        } else {
            addHostnameArray(urlOrIp);
        }
    }

    public static void addHostnames(Collection<String> hostnames) {
        if (hostnames != null && hostnames.size() > 0) {
            int num = 0;
            for (String item : hostnames) {
                // Only non-empty strings not already present count, so a batch made only of
                // duplicates posts no event.
                if (!TextUtils.isEmpty(item) && VpnState.hostnames.add(item)) {
                    num++;
                }
            }
            if (num > 0) {
                EventBus.getDefault().post(new VpnMessages.PlaceholderEvent());
            }
        }
    }

    public static void addHostnameArray(String... hostnames) {
        if (hostnames != null && hostnames.length > 0) {
            int num = 0;
            for (String item : hostnames) {
                if (!TextUtils.isEmpty(item) && VpnState.hostnames.add(item)) {
                    num++;
                }
            }
            if (num > 0) {
                EventBus.getDefault().post(new VpnMessages.PlaceholderEvent());
            }
        }
    }

    public static void addIpAddress(String ipAddress) {
        if (VpnState.ipAddresses.add(ipAddress)) {
            EventBus.getDefault().post(new VpnMessages.PlaceholderEvent());
        }
    }

    public static void addResolvedAddresses(List<InetAddress> addresses) {
        final Set<String> addressSet = new HashSet<>();
        for (InetAddress addr : addresses) {
            // Duplicates collapse in the local set, and an empty list returns before the shared
            // set is touched.
            addressSet.add(addr.getHostAddress());
        }
        if (addressSet.isEmpty()) {
            return;
        }
        // addAll is true when at least one address was new, giving one event per call however many
        // were added.
        if (ipAddresses.addAll(addressSet)) {
            EventBus.getDefault().post(new VpnMessages.PlaceholderEvent());
        }
    }

    public static void setServerTimeDiff(long diff) {
        KeyValueStoreProvider.getInstance().putLong("sys_app_pref_t_diff", diff);
    }

    public static void setLastError(String error) {
        lastError = error;
    }

    public static void setRunning(ClashProvider clashProvider, boolean isRunning) {
        if (isRunning) {
            VpnState.running = true;
        } else {
            StopChecker checker = stopChecker;
            // With no checker set, stopping always clears the flag. Otherwise the checker can veto
            // it, which leaves both running and lastError as they were.
            if (checker == null || checker.shouldStop(clashProvider)) {
                VpnState.running = false;
                lastError = "";
            }
        }
    }

    public static void setStopChecker(StopChecker stopChecker) {
        VpnState.stopChecker = stopChecker;
    }
}
