/*
 * An OkHttp Dns that answers one fixed host name with a preset address list and sends every other
 * lookup to the wrapped fallback Dns.
 */
package com.melnovio.common.api.dns;

import androidx.annotation.NonNull;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

/** 覆盖特定 Host 的 IP 查询，其他 Host 交给 fallbackDns 查询 */
final class HostOverrideDns implements Dns {
    private final String overrideHostname;
    private final List<InetAddress> overrideAddresses;
    private final Dns fallbackDns;

    HostOverrideDns(
            String overrideHostname,
            List<InetAddress> overrideAddresses,
            Dns fallbackDns) {
        this.overrideHostname = overrideHostname;
        this.overrideAddresses = overrideAddresses;
        this.fallbackDns = fallbackDns;
    }

    @NonNull
    @Override
    public List<InetAddress> lookup(@NonNull String hostname) throws UnknownHostException {
        // The match is exact and case-sensitive, and the same stored list instance is returned on
        // every match.
        if (overrideHostname.equals(hostname)) {
            return overrideAddresses;
        }
        // Errors from the fallback, including UnknownHostException, reach OkHttp unchanged.
        return fallbackDns.lookup(hostname);
    }
}
