/*
 * Resolves host names for OkHttp by layering records cached in HttpsDnsResolver over a system
 * lookup made through a DnsSelector. Hosts in a configurable set, or every host after
 * forceAllHosts, first use the resolver's entry records and ask the optional listener to refresh
 * them when they are missing, expired or empty. Other hosts, and custom hosts without addresses,
 * try the resolver's info records and then the selector, whose results are cached back into the
 * resolver. When the selector fails, stored records are tried once more before the lookup throws.
 */
package com.melnovio.common.api.dns;

import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.util.CollectionUtils;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.api.host.HttpsDnsResolver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.Dns;

public class SpeedDns implements Dns {

    public interface DnsSyncListener {
        void onHostMissing(String hostname);
        void onSyncRequested();
    }

    /**
     * Optional; notifySyncer checks it for null, so the no-argument constructor is usable.
     */
    private final DnsSyncListener syncer;
    private final DnsSelector selector;
    /**
     * Read on every lookup while other threads may replace it, hence the copy-on-write set;
     * forceCustom is volatile for the same reason.
     */
    private final Set<String> hostnames;
    private volatile boolean forceCustom;

    private boolean isCustomHost(@NonNull String hostname) {
        return forceCustom || hostnames.contains(hostname);
    }

    /**
     * Listener failures are reported to analytics and swallowed, so a throwing listener never
     * breaks a lookup.
     */
    private void notifySyncer(@NonNull String hostname) {
        if (syncer != null) {
            try {
                syncer.onHostMissing(hostname);
            } catch (Throwable e) {
                AnalyticsLogger.getInstance().recordException2(e);
            }
        }
    }

    /**
     * The set is cleared because isCustomHost short-circuits on the flag; setHostnames clears the
     * flag again.
     */
    public void forceAllHosts() {
        hostnames.clear();
        forceCustom = true;
    }

    public void setHostnames(@NonNull Collection<String> hostnames) {
        this.hostnames.clear();
        this.hostnames.addAll(hostnames);
        forceCustom = false;
    }

    @Nullable
    public DnsSyncListener getSyncer() {
        return syncer;
    }

    public SpeedDns(@Nullable DnsSyncListener syncer) {
        // The default selector runs in IPV4_FIRST mode.
        this(syncer, new DnsSelector(DnsSelector.Mode.IPV4_FIRST));
    }

    public SpeedDns(DnsSyncListener syncer, DnsSelector dnsSystem) {
        this.syncer = syncer;
        this.selector = dnsSystem;
        hostnames = new CopyOnWriteArraySet<>();
    }

    public SpeedDns() {
        this(null);
    }

    @Override @NonNull
    public List<InetAddress> lookup(@NonNull final String hostname) throws UnknownHostException {
        // Address literals matching Patterns.IP_ADDRESS go straight to the selector and bypass
        // every cache.
        if (Patterns.IP_ADDRESS.matcher(hostname).matches()) {
            return selector.lookup(hostname);
        }

        if (isCustomHost(hostname)) {
            DnsInfo.DnsRecord record = HttpsDnsResolver.INSTANCE.findAddressEntry(hostname);
            if (record == null) {
                notifySyncer(hostname);
            } else {
                // An expired entry is still returned if it has addresses; the listener is only
                // asked to refresh it. Example: an expired record with two addresses notifies once
                // and returns those two.
                if (record.isExpired() || CollectionUtils.isEmpty(record.addresses)) {
                    notifySyncer(hostname);
                }

                if (CollectionUtils.isNotEmpty(record.addresses)) {
                    return record.addresses;
                }
            }
        }

        // Reached by non-custom hosts and by custom hosts whose entry is absent or has no
        // addresses.
        DnsInfo.DnsRecord record = HttpsDnsResolver.INSTANCE.findAddressInfo(hostname);
        if (record != null && CollectionUtils.isNotEmpty(record.addresses)) {
            return record.addresses;
        }

        try {
            List<InetAddress> addresses = selector.lookup(hostname);
            // Loopback entries are removed only from a copy used to test whether anything else
            // remains. If all are loopback, the throw lands in the catch below. Otherwise the full
            // list, loopback included, is cached and returned. An empty list skips the test and is
            // cached and returned as is.
            if (!addresses.isEmpty()) {
                List<InetAddress> legalAddresses = new ArrayList<>(addresses);
                for (Iterator<InetAddress> iterator = legalAddresses.iterator();
                     iterator.hasNext(); ) {
                    InetAddress address = iterator.next();
                    if (address.isLoopbackAddress()) {
                        iterator.remove();
                    }
                }

                if (legalAddresses.isEmpty()) {
                    throw new UnknownHostException(hostname);
                }
            }

            HttpsDnsResolver.INSTANCE.cacheAddresses(hostname, addresses);
            return addresses;
        } catch (UnknownHostException e) {
            if (isCustomHost(hostname)) {
                AnalyticsLogger.getInstance().logEvent("local_dns_lookup_error");
                DnsInfo.DnsRecord record1 = HttpsDnsResolver.INSTANCE.findAddressEntry(hostname);
                if (record1 != null && CollectionUtils.isNotEmpty(record1.addresses)) {
                    return record1.addresses;
                }
                DnsInfo.DnsRecord record2 = HttpsDnsResolver.INSTANCE.findAddressInfo(hostname);
                if (record2 != null && CollectionUtils.isNotEmpty(record2.addresses)) {
                    return record2.addresses;
                }
            }
            // Last resort for every host: the resolver's cached info, and if that is empty too, a
            // fresh UnknownHostException without the original cause.
            record = HttpsDnsResolver.INSTANCE.getCachedInfo(hostname);
            if (record != null && CollectionUtils.isNotEmpty(record.addresses)) {
                return record.addresses;
            }
            throw new UnknownHostException(hostname);
        }
    }
}
