// Stand-in for Clash for Android's traffic helpers (not served): a traffic value holds upload in the high and download in the low 32 bits.
package com.github.kr328.clash.common.util;

public final class TrafficUtils {
    private TrafficUtils() {
    }

    public static long upload(long traffic) {
        return traffic >>> 32;
    }

    public static long download(long traffic) {
        return traffic & 0xFFFFFFFFL;
    }
}
