/*
 * Every exchange offers only the no-authentication method and names the target as a domain name,
 * address type 3, leaving resolution to the proxy. The wrap methods return buffers flipped and
 * ready to write; tcpUnwrap reads the replies straight off the channel through readFully, while
 * udpUnwrap works on a datagram already received into a buffer sized by udpReceiveBuffer.
 */
package org.xbill.DNS;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.channels.SocketChannel;

/**
 * SOCKS5 framing for one DNS server (hostname, port): the TCP form sends greeting, CONNECT and the
 * length-prefixed query in one write; the UDP form puts the SOCKS5 UDP request header in front.
 */
public class Socks5Endpoint {
    /**
     * Upper bound on a request header that carries a domain name: 4 fixed bytes, 1 length byte, up
     * to 255 name bytes and 2 port bytes, 262 in all.
     */
    private static final int MAX_HEADER = 4 + 1 + 255 + 2;
    private static final long READ_WAIT_MILLIS = 10 * 1000L;
    private final String hostname;
    private final int port;

    public Socks5Endpoint(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    private void putAddress(ByteBuffer out) {
        byte[] host = hostname.getBytes(StandardCharsets.US_ASCII);
        // One length byte, then the port as a big-endian short; port 53 gives the bytes 0 and 53.
        out.put((byte) 0x03).put((byte) host.length).put(host).putShort((short) port);
    }

    public ByteBuffer tcpWrap(ByteBuffer data) {
        // Capacity is an upper bound, and flip trims the buffer to what was written: a 10-byte
        // name and a 40-byte query write 3 + 3 + 14 + 2 + 40 = 62 bytes.
        ByteBuffer out = ByteBuffer.allocate(3 + 3 + MAX_HEADER + 2 + data.remaining());
        out.put(new byte[]{5, 1, 0});
        // Same bytes as the greeting, but read as version 5, command CONNECT, reserved byte.
        out.put(new byte[]{5, 1, 0});
        putAddress(out);
        out.putShort((short) data.remaining()).put(data);
        ((Buffer) out).flip();
        return out;
    }

    public ByteBuffer tcpReceiveBuffer(int size) {
        return ByteBuffer.allocate(size);
    }

    /**
     * Reads the two SOCKS5 replies and the DNS answer from the channel; buffer then holds the
     * answer between position and limit.
     */
    public void tcpUnwrap(ByteBuffer buffer, SocketChannel channel) throws IOException {
        byte[] greeting = readFully(channel, 2);
        if (greeting[0] != 5 || greeting[1] != 0) {
            throw new IOException("socks5 auth refused");
        }
        byte[] reply = readFully(channel, 4);
        if (reply[1] != 0) {
            throw new IOException("socks5 connect failed: " + reply[1]);
        }
        // Skips the bound address and port; for a domain name, addressLength has already consumed
        // its length byte.
        readFully(channel, addressLength(reply[3], channel) + 2);
        byte[] len = readFully(channel, 2);
        int size = ((len[0] & 0xff) << 8) | (len[1] & 0xff);
        byte[] answer = readFully(channel, size);
        // The answer is read off the channel before this check, so the stream is past it even when
        // this throws.
        if (buffer.capacity() < size) {
            throw new IOException("answer of " + size + " bytes does not fit");
        }
        ((Buffer) buffer).clear();
        buffer.put(answer);
        ((Buffer) buffer).flip();
    }

    public ByteBuffer udpWrap(ByteBuffer data) {
        ByteBuffer out = ByteBuffer.allocate(3 + MAX_HEADER + data.remaining());
        out.put(new byte[]{0, 0, 0});
        putAddress(out);
        out.put(data);
        ((Buffer) out).flip();
        return out;
    }

    public ByteBuffer udpReceiveBuffer(int size) {
        return ByteBuffer.allocate(size + MAX_HEADER + 3);
    }

    /**
     * Skips the SOCKS5 UDP header of a received datagram, leaving the DNS answer.
     */
    public void udpUnwrap(ByteBuffer buffer) throws IOException {
        if (buffer.remaining() < 4) {
            throw new EOFException();
        }
        buffer.position(buffer.position() + 3);
        byte type = buffer.get();
        int skip;
        switch (type) {
            case 1:
                skip = 4;
                break;
            case 4:
                skip = 16;
                break;
            case 3:
                skip = (buffer.get() & 0xff);
                break;
            default:
                throw new IOException("bad socks5 address type " + type);
        }
        if (buffer.remaining() < skip + 2) {
            throw new EOFException();
        }
        // An IPv4 reply header is 3 + 1 + 4 + 2 = 10 bytes, so the position ends at byte 10, where
        // the DNS answer starts.
        buffer.position(buffer.position() + skip + 2);
    }

    private static int addressLength(byte type, SocketChannel channel) throws IOException {
        switch (type) {
            case 1:
                return 4;
            case 4:
                return 16;
            case 3:
                return readFully(channel, 1)[0] & 0xff;
            default:
                throw new IOException("bad socks5 address type " + type);
        }
    }

    private static byte[] readFully(SocketChannel channel, int n) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(n);
        // The deadline is per call, so one tcpUnwrap may wait up to ten seconds for each of its
        // reads.
        long deadline = System.currentTimeMillis() + READ_WAIT_MILLIS;
        while (buffer.hasRemaining()) {
            int read = channel.read(buffer);
            if (read < 0) {
                throw new EOFException();
            }
            // A read of 0 means a non-blocking channel has nothing yet, so the loop polls every 5
            // ms until the deadline passes.
            if (read == 0) {
                if (System.currentTimeMillis() > deadline) {
                    throw new SocketTimeoutException();
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new SocketTimeoutException();
                }
            }
        }
        return buffer.array();
    }
}
