// Stand-in for the Go core's JNI bridge (libclash, native): keeps the configs it is given and answers without making a tunnel.
package com.github.kr328.clash.core.bridge;

import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Bridge {
    public static final Bridge INSTANCE = new Bridge();

    /** The config of the running core of each kind, null when stopped. */
    public volatile String ssJson;
    public volatile String trojanJson;
    public volatile String gtsJson;

    private final Set<Integer> cancelledTcpTests = ConcurrentHashMap.newKeySet();

    private Bridge() {
    }

    public void patchStartSSWithJson(String json) {
        checkJson(json);
        ssJson = json;
    }

    public void patchStopSS(int tag) {
        ssJson = null;
    }

    public void patchFinishLog() {
    }

    public void patchStartTrojanByJson(String json) {
        checkJson(json);
        trojanJson = json;
    }

    public void patchStopTrojan() {
        trojanJson = null;
    }

    /**
     * Hands the tunnel descriptor to the core; the core protects its own socket through flow.
     */
    public void patchStartGtsWithFd(String json, int fd, String extra, IGtsPacketFlow flow) {
        checkJson(json);
        gtsJson = json;
    }

    public void patchStopGts() {
        gtsJson = null;
    }

    /**
     * Sends count datagrams to host:port and waits up to timeoutMs for each reply. Answers JSON with
     * avgRTT (ms), err, recvCount and sendCount.
     */
    public String nativeUdpPing(String host, int port, int count, int timeoutMs) {
        int sent = 0;
        int received = 0;
        long totalRtt = 0;
        String err = "";
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMs);
            InetAddress address = InetAddress.getByName(host);
            byte[] buf = new byte[64];
            for (int i = 0; i < count; i++) {
                long begin = System.currentTimeMillis();
                socket.send(new DatagramPacket(buf, buf.length, address, port));
                sent++;
                try {
                    socket.receive(new DatagramPacket(new byte[64], 64));
                    received++;
                    totalRtt += System.currentTimeMillis() - begin;
                } catch (SocketTimeoutException e) {
                    err = "timeout";
                }
            }
        } catch (IOException e) {
            err = String.valueOf(e.getMessage());
        }
        try {
            return new JSONObject()
                    .put("avgRTT", received == 0 ? 0 : totalRtt / received)
                    .put("err", received == sent && sent > 0 ? "" : err)
                    .put("recvCount", received)
                    .put("sendCount", sent)
                    .toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /**
     * Connects to each "host:port" of the comma-separated list in turn, up to timeout ms each, and
     * reports every host through callback as JSON: host, time (ms), loss, ErrType (0 ok, 1 failed,
     * 3 cancelled). Returns when all hosts have reported.
     */
    public void nativeTcpTest(String hosts, int timeout, int maxCount, int tag, boolean send64Bytes, StringCallback callback) {
        for (String item : hosts.split(",")) {
            int colon = item.lastIndexOf(':');
            if (colon <= 0) {
                continue;
            }
            String host = item.substring(0, colon);
            int errType;
            long time = 0;
            if (cancelledTcpTests.contains(tag)) {
                errType = 3;
            } else {
                long begin = System.currentTimeMillis();
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(host, Integer.parseInt(item.substring(colon + 1))), timeout);
                    if (send64Bytes) {
                        socket.getOutputStream().write(new byte[64]);
                    }
                    time = System.currentTimeMillis() - begin;
                    errType = 0;
                } catch (IOException | RuntimeException e) {
                    errType = 1;
                }
            }
            try {
                callback.call(new JSONObject()
                        .put("host", host)
                        .put("time", time)
                        .put("loss", errType == 0 ? 0 : 100)
                        .put("ErrType", errType)
                        .toString());
            } catch (JSONException | RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void nativeTcpTestCancel(int tag) {
        cancelledTcpTests.add(tag);
    }

    /** The core rejects a config that is not JSON. */
    private static void checkJson(String json) {
        try {
            new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("invalid config: " + e.getMessage());
        }
    }
}
