// Stand-in for VpnService.Builder, which Robolectric does not shadow: records the tunnel settings and establishes a descriptor of a plain file instead of a tun device.
package com.dralarex.shadowsocks;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The settings of the last tunnel established. */
    public static volatile ShadowVpnServiceBuilder last;

    /**
     * Each field below is filled by its matching builder call, so a test can read back what the
     * service configured.
     */
    public String session;
    public int mtu;
    /**
     * The lists keep call order and only grow, because each add call appends one entry and nothing
     * clears them.
     */
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApps = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return builder();
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return builder();
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder();
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder();
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder();
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowedApps.add(packageName);
        return builder();
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApps.add(packageName);
        return builder();
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Publishing this builder first lets a test read the settings of the most recent establish
        // through the static field.
        last = this;
        File tun = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun");
        // createNewFile leaves an existing file alone, so one cache file serves every establish;
        // it must exist because MODE_READ_WRITE without MODE_CREATE does not create it.
        tun.createNewFile();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    /**
     * Robolectric injects the real Builder here, so each recording method can return it and calls
     * on the real object can still be chained.
     */
    @org.robolectric.annotation.RealObject
    private VpnService.Builder realBuilder;

    private VpnService.Builder builder() {
        return realBuilder;
    }
}
