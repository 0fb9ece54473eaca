// Stand-in for the Clash service's manager binder (not served): answers from the core stand-in in this process.
package com.github.kr328.clash.service;

import android.os.Binder;

import com.github.kr328.clash.core.Clash;
import com.github.kr328.clash.core.bridge.Bridge;
import com.github.kr328.clash.core.model.ConfigurationOverride;
import com.github.kr328.clash.core.model.Provider;
import com.github.kr328.clash.core.model.ProviderList;
import com.github.kr328.clash.core.model.ProxyGroup;
import com.github.kr328.clash.core.model.ProxySort;
import com.github.kr328.clash.core.model.TunnelState;
import com.github.kr328.clash.service.remote.ClashManager;
import com.github.kr328.clash.service.remote.ClashService2;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

class LocalClashManager extends Binder implements ClashService2, ClashManager {
    private final ServiceRuntime runtime;

    LocalClashManager(ServiceRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    public ClashManager getManager() {
        return this;
    }

    @Override
    public void clearOverride(Clash.OverrideSlot slot) {
    }

    @Override
    public void closeConnectionById(int tag) {
        Bridge.INSTANCE.nativeTcpTestCancel(tag);
    }

    @Override
    public void closeIpConnections(String ip) {
    }

    @Override
    public void fetchProvider(String name) {
    }

    @Override
    public ConfigurationOverride getOverride(Clash.OverrideSlot slot) {
        return new ConfigurationOverride();
    }

    @Override
    public ProviderList getProviders() {
        return new ProviderList();
    }

    @Override
    public ProxyGroup getProxyGroup(String name, ProxySort proxySort) {
        return Clash.queryGroup(name, proxySort);
    }

    @Override
    public List<String> getProxyNames(boolean excludeNotSelectable) {
        return Clash.queryGroupNames(excludeNotSelectable);
    }

    @Override
    public long getTrafficTotal() {
        return Clash.queryTrafficTotal();
    }

    @Override
    public TunnelState getTunnelState() {
        // The mode is fixed at Rule here, while the real manager asks the core for its current
        // mode.
        return new TunnelState(TunnelState.Mode.Rule);
    }

    @Override
    public Object healthCheck(String group, Continuation<? super Unit> continuation) {
        // Returns at once without testing any proxy, unlike the real manager, which waits for the
        // core to finish the group's health check.
        return Unit.INSTANCE;
    }

    @Override
    public boolean isRunning() {
        return runtime.isRunning();
    }

    @Override
    public String measureGroupDelay(String host, int pingCount, int timeout, int interval, int groupCount, boolean checkAlive) {
        return null;
    }

    /** addr is "host:port". */
    @Override
    public String pingAddress(String addr, int count, int timeout, int packetLength) {
        int colon = addr.lastIndexOf(':');
        if (colon <= 0) {
            return null;
        }
        return Bridge.INSTANCE.nativeUdpPing(addr.substring(0, colon), Integer.parseInt(addr.substring(colon + 1)), count, timeout);
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean selectProxy(String group, String name) {
        // This always answers false and never changes the selection, while the real manager asks
        // the core to select the proxy and returns its answer.
        return false;
    }

    @Override
    public void setOverride(Clash.OverrideSlot slot, ConfigurationOverride configuration) {
    }

    @Override
    public void startSpeedTest(String host, int timeout, int maxCount, int tag, boolean send64Bytes, Callback2 callback) {
        Bridge.INSTANCE.nativeTcpTest(host, timeout, maxCount, tag, send64Bytes, callback::call);
    }

    @Override
    public Object updateProvider(Provider.Type type, String name, Continuation<? super Unit> continuation) {
        return Unit.INSTANCE;
    }
}
