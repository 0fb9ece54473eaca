/*
 * Static helpers for IPv4 addresses kept as big-endian ints: readInt pulls four header bytes into
 * one int, as IPHeader does for its address fields, and ipIntToInet4Address turns such an int back
 * into an InetAddress.
 */
package com.dralarex.shadowsocks.gts;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class CommonMethods {

    /**
     * Big-endian, as addresses sit in an IP header: 0x0A000001 gives 10.0.0.1.
     */
    public static InetAddress ipIntToInet4Address(int ip) {
        byte[] ipAddress = new byte[]{(byte) (ip >> 24), (byte) (ip >> 16), (byte) (ip >> 8), (byte) ip};
        try {
            return Inet4Address.getByAddress(ipAddress);
        } catch (UnknownHostException e) {
            // Four bytes is always a valid length, so this null return is not expected in
            // practice.
            return null;
        }
    }

    public static int readInt(byte[] data, int offset) {
        // Masking with 0xFF stops sign extension, so bytes 0A 00 00 01 give 0x0A000001; offset+3
        // must lie inside data.
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }
}
