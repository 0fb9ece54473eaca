package com.dralarex.shadowsocks.gts;

/**
 * Read-only view of the IPv4 header at offset in a packet buffer.
 */
public class IPHeader {
    private static final int OFFSET_PROTOCOL = 9;
    private static final int OFFSET_SRC_IP = 12;
    private static final int OFFSET_DEST_IP = 16;

    private final byte[] data;
    private final int offset;

    public IPHeader(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }

    /**
     * 6 is TCP, 17 is UDP.
     */
    public byte getProtocol() {
        return data[offset + OFFSET_PROTOCOL];
    }

    public int getSourceIP() {
        return CommonMethods.readInt(data, offset + OFFSET_SRC_IP);
    }

    public int getDestinationIP() {
        return CommonMethods.readInt(data, offset + OFFSET_DEST_IP);
    }
}
