// Stand-in for the udping Go library (gomobile): UDP echo pings to "host:port" over a DatagramSocket.
package udping;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public final class UdpPinger {
    private static final int REPLY_TIMEOUT_MS = 1000;

    private UdpPinger() {
    }

    public static final class Result {
        public long avgRtt;
        public long loss;

        @Override
        public String toString() {
            return "Result{avgRtt=" + avgRtt + ", loss=" + loss + '}';
        }
    }

    /**
     * Sends count packets of size bytes, intervalMs apart, each waiting up to a second for its
     * echo. avgRtt is in ms over the answered packets, loss the percentage of unanswered ones.
     */
    public static Result ping(String target, int intervalMs, int count, int size) {
        Result result = new Result();
        result.loss = 100;
        int sep = target.lastIndexOf(':');
        long total = 0;
        int received = 0;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(new InetSocketAddress(target.substring(0, sep), Integer.parseInt(target.substring(sep + 1))));
            socket.setSoTimeout(REPLY_TIMEOUT_MS);
            byte[] out = new byte[size];
            byte[] in = new byte[size];
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    Thread.sleep(intervalMs);
                }
                out[0] = (byte) i;
                long start = System.nanoTime();
                socket.send(new DatagramPacket(out, out.length));
                try {
                    socket.receive(new DatagramPacket(in, in.length));
                    total += (System.nanoTime() - start) / 1_000_000;
                    received++;
                } catch (SocketTimeoutException ignore) {
                }
            }
        } catch (Exception ignore) {
        }
        if (count > 0) {
            result.loss = (count - received) * 100L / count;
        }
        result.avgRtt = received == 0 ? 0 : total / received;
        return result;
    }
}
