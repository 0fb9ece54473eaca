/*
 * Resolves hostnames for OkHttp by checking, in order: literal IPs through the selector, cached
 * DoH results for hosts picked for DoH, RC host entries, then system DNS. If the system lookup
 * fails, DoH hosts get a second look at the cache and RC entries, and any host then falls back to
 * an RC fallback entry. DoH is never awaited here. A missing, expired or empty cache entry only
 * asks the optional syncer to start a background lookup, which fills the cache for a later call.
 * The DoH host choice lives in a concurrent set and a volatile flag, so lookups can read it while
 * another thread changes it.
 */
package com.melnovio.common.api.dns;

import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.util.DnsAddressUtils;
import com.melnovio.common.analytics.Analytics;
import com.melnovio.common.api.host.HostOwner;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.Dns;

public class PassiveDns implements Dns {
    private final Set<String> dohHostnames;
    /**
     * When true, every hostname counts as a DoH host and the set is not consulted.
     */
    private volatile boolean dohAll;
    private final ISyncer syncer;
    private final DnsSelector system;

    public PassiveDns() {
        this(null);
    }

    public PassiveDns(@Nullable final ISyncer syncer) {
        this(syncer, new DnsSelector(DnsSelector.Mode.IPV4_FIRST));
    }

    public PassiveDns(ISyncer syncer, DnsSelector dnsSelector) {
        this.syncer = syncer;
        this.system = dnsSelector;
        this.dohHostnames = new CopyOnWriteArraySet<>();
    }

    private boolean isDohForHost(String hostname) {
        return this.dohAll || this.dohHostnames.contains(hostname);
    }

    /**
     * With no syncer this does nothing. Syncer errors are reported rather than thrown, so a failed
     * background request never breaks the current resolution.
     */
    private void syncLookup(String hostname) {
        if (this.syncer == null) {
            return;
        }
        try {
            this.syncer.performAsyncLookup(hostname);
        } catch (Throwable e) {
            Analytics.getInstance().reportException(e);
        }
    }

    public void applyDohOnAllHostname() {
        this.dohHostnames.clear();
        this.dohAll = true;
    }

    /**
     * Replaces the set rather than adding to it; an empty collection leaves no host using DoH.
     */
    public void applyDohOnlyOn(final Collection<String> hostnames) {
        this.dohHostnames.clear();
        this.dohHostnames.addAll(hostnames);
        this.dohAll = false;
    }

    @Nullable
    public ISyncer getSyncer() {
        return syncer;
    }

    @NonNull
    @Override
    public List<InetAddress> lookup(@NonNull final String hostname) throws UnknownHostException {
        // IP literals bypass every cache, so they never trigger a DoH request or a resolve-info
        // update.
        if (Patterns.IP_ADDRESS.matcher(hostname).matches()) {
            return system.lookup(hostname);
        }

        // DoH takes priority if enabled.
        if (isDohForHost(hostname)) {
            var address = HostOwner.DEFAULT.lookupByDnsCaches(hostname);
            if (address == null) {
                syncLookup(hostname);
            } else {
                // An expired entry that still has addresses is returned below while the refresh
                // runs in the background, so this call may get stale addresses.
                if (address.isExpired() || DnsAddressUtils.isEmpty(address.dnsAddress)) {
                    syncLookup(hostname);
                }
                if (DnsAddressUtils.isNotEmpty(address.dnsAddress)) {
                    return address.dnsAddress;
                }
            }
        }

        var address = HostOwner.DEFAULT.lookupByRCHosts(hostname);
        if (address != null && DnsAddressUtils.isNotEmpty(address.dnsAddress)) {
            return address.dnsAddress;
        }

        // Fall back to system DNS
        try {
            final var addresses = system.lookup(hostname);
            if (!addresses.isEmpty()) {
                ArrayList<InetAddress> filteredAddress = new ArrayList<>(addresses);
                var iterator = filteredAddress.iterator();
                while (iterator.hasNext()) {
                    var ip = iterator.next();
                    if (ip.isLoopbackAddress()) {
                        iterator.remove();
                    }
                }
                if (filteredAddress.isEmpty()) {
                    throw new UnknownHostException(hostname);
                }
            }
            HostOwner.DEFAULT.updateHostResolveInfoFromSystem(hostname, addresses);
            return addresses;
        } catch (UnknownHostException e) {
            // The exception thrown above for loopback-only answers also lands here.
            if (isDohForHost(hostname)) {
                Analytics.getInstance().logEvent("local_dns_lookup_error");
                var dnsCacheAddress = HostOwner.DEFAULT.lookupByDnsCaches(hostname);
                if (dnsCacheAddress != null && DnsAddressUtils.isNotEmpty(dnsCacheAddress.dnsAddress)) {
                    return dnsCacheAddress.dnsAddress;
                }
                var rcAddress = HostOwner.DEFAULT.lookupByRCHosts(hostname);
                if (rcAddress != null && DnsAddressUtils.isNotEmpty(rcAddress.dnsAddress)) {
                    return rcAddress.dnsAddress;
                }
            }
            var fallbackAddress = HostOwner.DEFAULT.lookupByDnsRCFallback(hostname);
            if (fallbackAddress != null && DnsAddressUtils.isNotEmpty(fallbackAddress.dnsAddress)) {
                return fallbackAddress.dnsAddress;
            }
            throw new UnknownHostException(hostname);
        }
    }

    public interface ISyncer {
        void performAsyncLookup(String hostname);

        void asyncLookupAllForce();
    }
}
