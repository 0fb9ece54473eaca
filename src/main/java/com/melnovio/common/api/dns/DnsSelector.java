/*
 * Asks the system resolver, then returns its answers split in a stable way: IPv4 addresses first
 * in their original order, then all others. For example, [v6a, v4a, v6b, v4b] becomes [v4a, v4b,
 * v6a, v6b]. A failed system lookup throws UnknownHostException unchanged.
 */
package com.melnovio.common.api.dns;

import androidx.annotation.NonNull;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

/**
 * System name resolution with the answers put in the order the mode asks for.
 */
public class DnsSelector implements Dns {

    public enum Mode {
        IPV4_FIRST
    }

    private final Mode mode;

    public DnsSelector(Mode mode) {
        this.mode = mode;
    }

    @NonNull
    @Override
    public List<InetAddress> lookup(@NonNull String hostname) throws UnknownHostException {
        List<InetAddress> addresses = Dns.SYSTEM.lookup(hostname);
        List<InetAddress> ordered = new ArrayList<>(addresses.size());
        for (InetAddress address : addresses) {
            if (address instanceof Inet4Address) ordered.add(address);
        }
        for (InetAddress address : addresses) {
            if (!(address instanceof Inet4Address)) ordered.add(address);
        }
        return ordered;
    }
}
