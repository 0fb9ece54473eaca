/*
 * Compares whole bytes, then the leftover high bits of the next byte, against the base address.
 */
package com.melnovio.common.utils;

import java.net.InetAddress;

/**
 * Whether an address lies in a subnet given as base address and prefix length (CIDR).
 */
public class SubnetMatcher {
    private final byte[] base;
    private final int prefixLength;

    public SubnetMatcher(InetAddress base, int prefixLength) {
        this.base = base.getAddress();
        this.prefixLength = prefixLength;
    }

    public boolean matches(InetAddress address) {
        byte[] bytes = address.getAddress();
        // An IPv4 address never matches an IPv6 base, or the other way round.
        if (bytes.length != base.length) {
            return false;
        }
        int full = prefixLength / 8;
        for (int i = 0; i < full; i++) {
            if (bytes[i] != base[i]) return false;
        }
        int rest = prefixLength % 8;
        if (rest == 0) {
            return true;
        }
        // Keeps the top rest bits. With prefix 20: full = 2, rest = 4 and mask = 0xF0, so only the
        // high nibble of the third byte is compared.
        int mask = (0xFF << (8 - rest)) & 0xFF;
        return (bytes[full] & mask) == (base[full] & mask);
    }
}
