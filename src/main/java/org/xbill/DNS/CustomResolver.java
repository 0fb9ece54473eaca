/*
 * Each query is encoded once and sent to the resolver's own address under a single deadline; tcp
 * and timeoutMillis mirror what setTCP and setTimeout pass to SimpleResolver, because send reads
 * them here rather than using the parent's send.
 */
package org.xbill.DNS;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * A SimpleResolver whose queries go out through tcpSend / udpSend, so a subclass chooses the
 * transport. A truncated UDP answer is asked again over TCP.
 */
public abstract class CustomResolver extends SimpleResolver {
    private static final int UDP_SIZE = 512;
    private boolean tcp;
    private long timeoutMillis = 10 * 1000L;

    protected CustomResolver(String hostname) throws java.net.UnknownHostException {
        super(hostname);
    }

    @Override
    public void setTCP(boolean flag) {
        super.setTCP(flag);
        this.tcp = flag;
    }

    @Override
    public void setTimeout(int secs, int msecs) {
        super.setTimeout(secs, msecs);
        // Example: setTimeout(3, 500) gives 3500 ms.
        this.timeoutMillis = secs * 1000L + msecs;
    }

    @Override
    public void setTimeout(int secs) {
        setTimeout(secs, 0);
    }

    protected abstract byte[] tcpSend(SocketAddress bindLocal, SocketAddress remote, byte[] data, long endTime) throws IOException;

    protected abstract byte[] udpSend(SocketAddress bindLocal, SocketAddress remote, byte[] data, int maxBufferSize, long endTime) throws IOException;

    @Override
    public Message send(Message query) throws IOException {
        byte[] out = ((Message) query.clone()).toWire(Message.MAXLENGTH);
        long endTime = System.currentTimeMillis() + timeoutMillis;
        // Queries over 512 bytes go straight to TCP, since they would exceed the UDP buffer size
        // passed to udpSend.
        boolean useTcp = tcp || out.length > UDP_SIZE;
        if (!useTcp) {
            Message response = new Message(udpSend(null, getAddress(), out, UDP_SIZE, endTime));
            if (!response.getHeader().getFlag(Flags.TC)) {
                return response;
            }
        }
        // Reached in TCP mode, for long queries, or after a truncated UDP answer; the retry reuses
        // the same bytes and endTime, so both tries share one timeout.
        return new Message(tcpSend(null, getAddress(), out, endTime));
    }
}
