/*
 * Exposes the bound ServiceClient connection as a shared object whose methods forward to the
 * remote ClashManager. Each call resolves the manager through getRemoteService() and returns null,
 * false or nothing when it is absent. Each call also swallows any Throwable, so failures never
 * reach callers. attachContext() must bind first; when the service attaches, onAttached() hands
 * the binder once to the listener last given to setListener(). Group queries look only at the
 * first name getProxyNames(false) returns.
 */
package com.melnovio.clash;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.github.kr328.clash.core.model.Proxy;
import com.github.kr328.clash.core.model.ProxyGroup;
import com.github.kr328.clash.core.model.ProxySort;
import com.github.kr328.clash.service.expose.ServiceClient;
import com.github.kr328.clash.service.remote.ClashManager;
import com.github.kr328.clash.service.remote.ClashService2;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class ClashServiceClient extends ServiceClient implements ClashRemoteApi {
    /**
     * Shared instance; the listener and binding belong to whichever instance they were set on, so
     * callers use this one.
     */
    public static final ClashServiceClient INSTANCE = new ClashServiceClient();

    /**
     * Held weakly so this long-lived object does not keep the listener reachable; onAttached
     * clears it after one delivery.
     */
    private WeakReference<OnAttachListener> clientRef;

    /**
     * A null manager and a throwing remote call both read as not running.
     */
    public static boolean isRunning(@Nullable ClashManager manager) {
        if (manager == null) {
            return false;
        }
        try {
            return manager.isRunning();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * An empty name list, a null group or any thrown error all give null.
     */
    @Nullable
    public static String queryActiveName(@Nullable ClashManager manager) {
        if (manager == null) {
            return null;
        }
        try {
            List<String> groups = manager.getProxyNames(false);
            ProxyGroup proxyGroup;
            if (groups.isEmpty() ||
                    (proxyGroup = manager.getProxyGroup(groups.get(0), ProxySort.Default)) == null) {
                return null;
            }
            return proxyGroup.getNow();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Null or empty input returns false without contacting the service.
     */
    public boolean closeConnectionsVarargs(String... addressList) {
        return addressList != null && addressList.length > 0 && closeConnections(Arrays.asList(addressList));
    }

    public void resetService() {
        final ClashManager service = getRemoteService();
        if (service == null) {
            return;
        }
        try {
            service.reset();
        } catch (Throwable ignored) {
        }
    }

    public void setListener(@Nullable OnAttachListener listener) {
        clientRef = listener == null ? null : new WeakReference<>(listener);
    }

    public interface OnAttachListener {
        void onAttached(ClashService2 service);
    }

    /**
     * Arguments pass by position to startSpeedTest, and results come only through callback, so
     * when the manager is absent or the call throws, the callback is never invoked here.
     */
    @Override
    public void startStream(@NonNull String address, int timeout, int retry, int delay, boolean fast, @NonNull ClashManager.Callback2 callback) {
        ClashManager manager;
        try {
            if ((manager = getRemoteService()) == null) {
                return;
            }
            manager.startSpeedTest(address, timeout, retry, delay, fast, callback);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Null means not attached, a remote error, or a null result from measureGroupDelay; callers
     * cannot tell which.
     */
    @Nullable
    @Override
    public String fetchInfo(@NonNull String groupName, int timeout, int retry, int delay, int level, boolean fast) {
        try {
            ClashManager manager;
            if ((manager = getRemoteService()) == null) {
                return null;
            }
            return manager.measureGroupDelay(groupName, timeout, retry, delay, level, fast);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    @Override
    public String fetchName(@NonNull String address, int timeout, int retry, int delay) {
        try {
            ClashManager manager;
            if ((manager = getRemoteService()) == null) {
                return null;
            }
            return manager.pingAddress(address, timeout, retry, delay);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Forwards level as the id for closeConnectionById; it does nothing when unattached or on
     * error.
     */
    @Override
    public void setLevel(int level) {
        try {
            ClashManager manager;
            if ((manager = getRemoteService()) == null) {
                return;
            }
            manager.closeConnectionById(level);
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onAttached(@NonNull ClashService2 binder) {
        super.onAttached(binder);
        // The listener is notified only once, then released
        final Reference<OnAttachListener> ctx;
        // clientRef is cleared before the listener runs, so a listener that calls setListener from
        // inside onAttached stays registered for the next attach.
        if ((ctx = clientRef) != null) {
            clientRef = null;
            final OnAttachListener listener;
            // If the referent was already collected, the attach goes unreported but the
            // registration is still used up.
            if ((listener = ctx.get()) != null) {
                listener.onAttached(binder);
            }
        }
    }

    @Override
    protected void onDetached() {
        super.onDetached();
    }

    public void attachContext(Context context) {
        super.bind(context);
    }

    /**
     * A missing service and a throwing getManager() both give null.
     */
    @Nullable
    public ClashManager getRemoteService() {
        try {
            final ClashService2 service;
            if ((service = getService()) != null) {
                return service.getManager();
            }
        } catch (Throwable ignored) {
            return null;
        }
        return null;
    }

    /**
     * Sets outputSelected to the first group's current selection. It sets outputSelectedLevel only
     * when that name is non-empty and found among the proxies. It returns each proxy's name mapped
     * to its type and current delay, in group order. It returns null when unattached, when no
     * group exists or on any error, including a null output reference.
     */
    public Map<String, Pair<Proxy.Type, Integer>> getProxyGroupMap(AtomicReference<String> outputSelected,
                       AtomicReference<Integer> outputSelectedLevel) {
        final ClashManager service = getRemoteService();
        if (service == null) {
            return null;
        }
        try {
            List<String> groups = service.getProxyNames(false);
            ProxyGroup proxyGroup;
            if (groups.isEmpty() ||
                    (proxyGroup = service.getProxyGroup(groups.get(0), ProxySort.Default)) == null) {
                return null;
            }
            final String outputSelectedLocal = proxyGroup.getNow();
            outputSelected.set(outputSelectedLocal);
            Map<String, Pair<Proxy.Type, Integer>> mapRes = new LinkedHashMap<>();
            final List<Proxy> localProxies = proxyGroup.getProxies();
            final boolean outputIsEmpty = TextUtils.isEmpty(outputSelectedLocal);
            for (Proxy proxy : localProxies) {
                final int delayLevel = proxy.getDelay();
                // A repeated name keeps its first position in the LinkedHashMap but takes the last
                // type and delay.
                mapRes.put(proxy.getName(), new Pair<>(proxy.getType(), delayLevel));
                if (!outputIsEmpty && TextUtils.equals(outputSelectedLocal, proxy.getName())) {
                    final int historyLevel = proxy.getHistoryDelay();
                    // A historyLevel of 0 falls back to delayLevel, so getHistoryDelay() = 0 and
                    // getDelay() = 120 gives 120.
                    outputSelectedLevel.set(historyLevel == 0 ? delayLevel : historyLevel);
                }
            }
            return mapRes;
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    public String getSelectedName() {
        return queryActiveName(getRemoteService());
    }

    /**
     * Returns false for null or empty input or a missing manager, and returns true only after
     * closeIpConnections has run for every name.
     */
    public boolean closeConnections(Collection<String> serverNames) {
        if (serverNames == null || serverNames.isEmpty()) {
            return false;
        }
        final ClashManager manager = getRemoteService();
        if (manager == null) {
            return false;
        }
        try {
            // Stops at the first closeIpConnections call that throws and returns false, even though earlier names
            // were already sent.
            for (String serverName : serverNames) {
                manager.closeIpConnections(serverName);
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
