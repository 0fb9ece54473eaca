// Stand-in for the GTS packet-flow callback of the Go core's bridge (native library, not served).
package com.github.kr328.clash.core.bridge;

public interface IGtsPacketFlow {
    boolean canReconnect();

    void updateFD(int fd);

    void outputPacket(byte[] packet);
}
