/*
 * Mutable holder for one UDP ping run; the constructor sets only the error, and every counter
 * stays zero until a backend assigns it.
 */
package com.dralarex.shadowsocks.support;

/**
 * udp ping 结果
 */
public class UdpPingResult {
    public long avg;
    public String error;
    public long recvPacketCount;
    public long sendPacketCount;
    public long lost;

    public UdpPingResult(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "UdpPingResult{" +
                "avg=" + avg +
                ", error='" + error + '\'' +
                ", recvPacketCount=" + recvPacketCount +
                ", sendPacketCount=" + sendPacketCount +
                ", lost=" + lost +
                '}';
    }
}
