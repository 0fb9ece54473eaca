/*
 * Provides a UDP transport to a SOCKS5 proxy, built on the DatagramChannel and selection key
 * managed by Client, with waits bounded by endTime. Binding with a null or port-zero address picks
 * a random local port from a SecureRandom that a background thread warms up at class load. connect
 * binds first if nothing is bound, then connects the channel to the proxy so plain write and read
 * can be used. send wraps the query with Socks5Endpoint, and receive reads one datagram and
 * unwraps it.
 */
package org.xbill.DNS;


import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.security.SecureRandom;

public class SocksUdpClient extends Client implements Closeable {

    private static final int UDP_PACKET_SIZE = 512;

    private static final int EPHEMERAL_START = 1024;
    private static final int EPHEMERAL_STOP = 65535;
    /**
     * Random ports are EPHEMERAL_START plus nextInt(64511), giving 1024 through 65534.
     */
    private static final int EPHEMERAL_RANGE = EPHEMERAL_STOP - EPHEMERAL_START;

    private static final SecureRandom prng = new SecureRandom();

    /**
     * Cleared by the warm-up thread after its first nextInt call; it is volatile so binding
     * threads see the change.
     */
    private static volatile boolean prng_initializing = true;
    static {
        new Thread(() -> {
            prng.nextInt();
            prng_initializing = false;
        }).start();
    }

    // Indicates if the channel is bound
    private boolean bound = false;

    protected SocksUdpClient(long endTime) throws IOException {
        super(DatagramChannel.open(), endTime);
    }

    /**
     * If the generator is still warming up after one 2 ms pause, returns without binding and
     * leaves bound false. Otherwise tries up to 1024 random ports and stops at the first that
     * binds.
     */
    private void bind_random(final InetSocketAddress addr) throws IOException {
        if (prng_initializing) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {}
            if (prng_initializing) {
                return;
            }
        }
        DatagramChannel channel = (DatagramChannel) key.channel();
        for (int i = 0; i < 1024; ++i) {
            int port = EPHEMERAL_START + prng.nextInt(EPHEMERAL_RANGE);
            InetSocketAddress bindAddr = addr != null ? new InetSocketAddress(addr.getAddress(), port) :
                    new InetSocketAddress(port);
            try {
                channel.socket().bind(bindAddr);
                bound = true;
                break;
            } catch (SocketException e) {
                // port in use, try another one
            }
        }
    }

    private byte[] readToEnd(ByteBuffer byteBuffer) {
        int start = byteBuffer.position();
        int len = byteBuffer.limit()-start;
        byte[] data = new byte[len];
        byteBuffer.get(data, 0, len);
        return data;
    }

    /**
     * When random binding is skipped or fails and addr is non-null, binds to addr as given; with a
     * null addr nothing is bound.
     */
    public void bind(SocketAddress addr) throws IOException {
        if (addr == null || (addr instanceof InetSocketAddress
                && ((InetSocketAddress) addr).getPort() == 0)) {
            // A null or zero port indicates the need for an ephemeral assignment
            bind_random((InetSocketAddress) addr);
            // If we manage to bind we're done
            if (bound) return;
        }
        // bind_random wasn't called or didn't succeed
        if (addr != null) {
            DatagramChannel channel = (DatagramChannel) key.channel();
            channel.socket().bind(addr);
            bound = true;
        }
    }

    @Override
    public void close() throws IOException {
        this.cleanup();
    }

    public void connect(SocketAddress addr) throws IOException {
        // Ensures a random source port when the caller never bound the channel.
        if (!bound) bind(null);
        DatagramChannel channel = (DatagramChannel) key.channel();
        channel.connect(addr);
    }

    public byte[] receive(Socks5Endpoint socks, int maxExpectedSize) throws IOException {
        // The buffer size is at least 512, e.g. 4096 stays 4096 and 100 becomes 512.
        int size = Math.max(UDP_PACKET_SIZE, maxExpectedSize);
        ByteBuffer byteBuffer = socks.udpReceiveBuffer(size);
        // Reads at most the buffer's limit in bytes; after the put, flip exposes the received
        // bytes to udpUnwrap.
        byte[] bytes = receive(byteBuffer.limit());
        byteBuffer.put(bytes);
        ((Buffer) byteBuffer).flip();
        socks.udpUnwrap(byteBuffer);
        return readToEnd(byteBuffer);
    }

    public int send(Socks5Endpoint socks, byte[] query) throws IOException {
        // Waits until the key is writable. Returns -1 without sending when the key is invalid or
        // not marked writable. QuickLookup treats any result of zero or less as a failure.
        if (key.isValid()) {
            key.interestOps(SelectionKey.OP_WRITE);
            try {
                while (!key.isWritable())
                    Client.blockUntil(key, endTime);
            } finally {
                if (key.isValid()) key.interestOps(0);
            }
        }
        // The writable check is repeated because the key may have been invalidated during the
        // wait.
        if (key.isValid() && key.isWritable()) {
            ByteBuffer byteBuffer = socks.udpWrap(ByteBuffer.wrap(query));
            return send(byteBuffer);
        }
        return -1;
    }

    private int send(ByteBuffer data) throws IOException {
        if (key.isValid() && key.isWritable()) {
            DatagramChannel channel = (DatagramChannel) key.channel();
            Client.verboseLog("UDP write",
                    channel.socket().getLocalSocketAddress(),
                    channel.socket().getRemoteSocketAddress(),
                    data.array());
            // A datagram write sends the whole message or nothing, so the return is the full
            // wrapped length or 0.
            return channel.write(data);
        }
        return -1;
    }

    /**
     * Waits until readable, reads one datagram into a max-byte array and returns a copy trimmed to
     * its length, e.g. 120 bytes out of 512. A read of zero or less raises EOFException.
     */
    private byte[] receive(int max) throws IOException {
        DatagramChannel channel = (DatagramChannel) key.channel();
        byte [] bytes = new byte[max];
        key.interestOps(SelectionKey.OP_READ);
        try {
            while (!key.isReadable())
                Client.blockUntil(key, endTime);
        } finally {
            if (key.isValid()) key.interestOps(0);
        }

        long ret = channel.read(ByteBuffer.wrap(bytes));
        if (ret <= 0) throw new EOFException();
        int len = (int) ret;
        byte [] data = new byte [len];
        System.arraycopy(bytes, 0, data, 0, len);
        Client.verboseLog("UDP read",
                channel.socket().getLocalSocketAddress(),
                channel.socket().getRemoteSocketAddress(),
                data);
        return data;
    }
}
