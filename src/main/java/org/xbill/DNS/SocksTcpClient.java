/*
 * Provides a TCP transport to a SOCKS5 proxy, built on the nonblocking SocketChannel and selection
 * key managed by Client, with every wait bounded by the endTime given at construction. Callers
 * optionally bind, then connect, send one wrapped query, receive one reply, and close to release
 * the channel. Each phase sets the key's interest ops to the event it waits for and waits with
 * Client.blockUntil. It resets them to 0 in a finally block so the next phase starts from a clean
 * state.
 */
package org.xbill.DNS;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class SocksTcpClient extends Client implements Closeable {

    /**
     * Minimum capacity requested from Socks5Endpoint for the reply buffer.
     */
    private static final int UDP_PACKET_SIZE = 512;

    protected SocksTcpClient(long endTime) throws IOException {
        super(SocketChannel.open(), endTime);
    }

    /**
     * Copies the bytes between position and limit; e.g. position 10 and limit 60 yield a 50-byte
     * array.
     */
    private byte[] readToEnd(ByteBuffer byteBuffer) {
        int start = byteBuffer.position();
        int len = byteBuffer.limit() - start;
        byte[] data = new byte[len];
        byteBuffer.get(data, 0, len);
        return data;
    }

    public void bind(SocketAddress addr) throws IOException {
        SocketChannel channel = (SocketChannel) key.channel();
        channel.socket().bind(addr);
    }

    @Override
    public void close() throws IOException {
        this.cleanup();
    }

    public void connect(SocketAddress addr) throws IOException {
        SocketChannel channel = (SocketChannel) key.channel();

        // A true result means the connection completed immediately, so no waiting is needed.
        if (channel.connect(addr)) return;
        key.interestOps(SelectionKey.OP_CONNECT);
        try {
            while (!channel.finishConnect())
                if (!key.isConnectable())
                    Client.blockUntil(key, endTime);
        } finally {
            if (key.isValid())
                key.interestOps(0);
        }
    }

    public byte[] receive(Socks5Endpoint socks) throws IOException {
        ByteBuffer byteBuffer = socks.tcpReceiveBuffer(UDP_PACKET_SIZE);
        // a single unwrap reads the whole response, so the reader stops right after it
        receive(channel -> {
            socks.tcpUnwrap(byteBuffer, channel);
            return -1;
        });
        return readToEnd(byteBuffer);
    }

    public int send(Socks5Endpoint socks, byte[] buffer) throws IOException {
        // Returns the total bytes written, e.g. a 40-byte wrapped message written as 30 then 10
        // returns 40. A negative write count raises EOFException, and a partial write past endTime
        // raises SocketTimeoutException.
        ByteBuffer byteBuffer = socks.tcpWrap(ByteBuffer.wrap(buffer));
        int n = 0;
        SocketChannel channel = (SocketChannel) key.channel();
        Client.verboseLog("write", channel.socket().getLocalSocketAddress(),
                channel.socket().getRemoteSocketAddress(),
                byteBuffer.array());
        key.interestOps(SelectionKey.OP_WRITE);
        try {
            while (byteBuffer.hasRemaining()) {
                if (key.isWritable()) {
                    long x = channel.write(byteBuffer);
                    n += x;
                    if (x < 0)
                        throw new EOFException();
                    else if (byteBuffer.hasRemaining() && (System.currentTimeMillis() > endTime))
                        throw new SocketTimeoutException();
                } else {
                    Client.blockUntil(key, endTime);
                }
            }
        } finally {
            if (key.isValid())
                key.interestOps(0);
        }
        return n;
    }

    /**
     * Calls the reader each time the channel is readable. A negative return ends the loop;
     * otherwise the deadline is checked before waiting again.
     */
    private void receive(final ChannelReader channelReader) throws IOException {
        SocketChannel channel = (SocketChannel) key.channel();
        key.interestOps(SelectionKey.OP_READ);
        try {
            for(;;) {
                if (key.isReadable()) {
                    long x = channelReader.onRead(channel);
                    if (x < 0) {
                        break;
                    }
                    if(System.currentTimeMillis() > endTime) {
                        throw new SocketTimeoutException();
                    }
                }else {
                    Client.blockUntil(key, endTime);
                }
            }
        } finally {
            if (key.isValid()) {
                key.interestOps(0);
            }
        }
    }

    /**
     * Callback given the connected channel on each readable event; its return value decides
     * whether reading continues.
     */
    public interface ChannelReader {
        int onRead(SocketChannel channel) throws IOException;
    }
}
