/*
 * Runs Udping's UDP ping twice on loopback: once against a local thread that echoes exactly three
 * datagrams, and once against a port that was bound and then closed, so nothing answers. The first
 * must send and receive three with no loss and no error, and the second must receive nothing,
 * report 100 percent lost and carry an error.
 */
package com.dralarex.shadowsocks.udping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** UDP ping results as the line tests read them: counts and the lost percentage. */
@RunWith(RobolectricTestRunner.class)
public class UdpingTest {

    @Test
    public void answeredPingsLoseNothingAndSilentHostLosesAll() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is then read back for the ping.
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                byte[] buf = new byte[64];
                try {
                    // The echo answers three datagrams and stops, matching the three pings asked
                    // for below.
                    for (int i = 0; i < 3; i++) {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        echo.receive(packet);
                        echo.send(packet);
                    }
                } catch (Exception ignored) {
                }
            });
            server.start();
            Udping.UdpResult ok = Udping.startUdpPing("127.0.0.1", echo.getLocalPort(), 1000, 3);
            // The join is bounded, so a stuck echo thread cannot hang the test.
            server.join(2000);
            assertEquals(3, ok.sendPacketCount);
            assertEquals(3, ok.recvPacketCount);
            assertEquals(0, ok.lost);
            assertTrue(ok.error.isEmpty());
        }

        int closedPort;
        // The socket is closed when the block ends, so its port is free and no reply comes back.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            closedPort = probe.getLocalPort();
        }
        Udping.UdpResult lost = Udping.startUdpPing("127.0.0.1", closedPort, 200, 2);
        assertEquals(0, lost.recvPacketCount);
        assertEquals(100, lost.lost);
        assertFalse(lost.error.isEmpty());
    }
}
