/*
 * Resolves a name's IPv4 (A) record by sending DNS queries through a SOCKS5 proxy. The static tcp
 * and udp methods build a QuickLookup resolver and run a dnsjava Lookup with it. The resolver's
 * overridden tcpSend and udpSend hooks then open a SocksTcpClient or SocksUdpClient to the proxy
 * at localSocks. They wrap the DNS message with a Socks5Endpoint that names the DNS server's
 * hostname and port, and return the unwrapped reply. Each exchange opens and closes its own
 * client, so no connection state is kept between queries.
 */
package org.xbill.DNS;

import android.os.Build;

import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;

public class QuickLookup extends CustomResolver {
    private static final String TAG = "QuickLookup";
    private final int UDP_PACKET_SIZE = 512;
    /**
     * Read on every lookup and passed to setTimeout in seconds, so changing it affects later
     * lookups.
     */
    public static int DEFAULT_TIMEOUT_SEC = 10;

    /**
     * Address of the SOCKS5 proxy; every channel connects here rather than to the DNS server.
     */
    private final SocketAddress localSocks;
    /**
     * DNS server host that the proxy is asked to reach, packed with port into each Socks5Endpoint.
     */
    private final String hostname;
    private final int port;

    /**
     * Returns the first server from the system resolver configuration, falling back to "localhost"
     * when none is configured.
     */
    public static String getDefaultDnsServer() {
        String server = ResolverConfig.getCurrentConfig().server();
        if (server == null) {
            server = "localhost";
        }
        return server;
    }

    /**
     * Queries the A record of name over TCP or UDP and returns the first answer's rdata as text,
     * such as a dotted IPv4 address. Any result other than SUCCESSFUL becomes an
     * IllegalStateException carrying Lookup's error string.
     */
    private static String lookup(SocketAddress localSocks, String hostname, int port, String name, boolean tcp) throws Exception {

        // Appending a dot makes the name absolute, e.g. "example.com" becomes "example.com.", so
        // no search domains are applied.
        Name query = Name.fromString(name + ".");
        Resolver resolver = new QuickLookup(localSocks, hostname, port);
        resolver.setTCP(tcp);
        resolver.setTimeout(DEFAULT_TIMEOUT_SEC);

        Lookup lookup = new Lookup(query, Type.A, DClass.IN);
        // With no cache set, every call goes out through this resolver instead of reusing earlier
        // answers.
        lookup.setCache(null);
        lookup.setResolver(resolver);
        lookup.run();

        if (lookup.getResult() != Lookup.SUCCESSFUL) {
            throw new IllegalStateException(lookup.getErrorString());
        }

        return lookup.getAnswers()[0].rdataToString();
    }


    private QuickLookup(SocketAddress localSocks, String hostname, int port) throws UnknownHostException {
        super(hostname);
        this.localSocks = localSocks;
        this.hostname = hostname;
        this.port = port;
    }

    private byte[] readToEnd(ByteBuffer byteBuffer) {
        int start = byteBuffer.position();
        int len = byteBuffer.limit() - start;
        byte[] data = new byte[len];
        byteBuffer.get(data, 0, len);
        return data;
    }

    /**
     * Builds the endpoint from the configured hostname and port, so the SOCKS request targets the
     * DNS server given to the constructor.
     */
    private Socks5Endpoint socksRemote(SocketAddress remote) {
        return new Socks5Endpoint(hostname, port);
    }

    public static String tcp(SocketAddress localSocks, String hostname, int port, String name) throws Exception {
        return lookup(localSocks, hostname, port, name, true);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private byte[] tcp2(SocketAddress bindLocal, SocketAddress remote, byte[] data, long endTime) throws IOException {
        try(SocketChannel channel = SocketChannel.open()) {
            if (bindLocal != null) {
                channel.bind(bindLocal);
            }

            channel.connect(localSocks);

            ByteBuffer write = ByteBuffer.wrap(data);
            Socks5Endpoint socks = socksRemote(remote);
            channel.write(socks.tcpWrap(write));

            ByteBuffer read = socks.tcpReceiveBuffer(UDP_PACKET_SIZE);
            socks.tcpUnwrap(read, channel);
            return readToEnd(read);
        }
        catch (Exception e) {
            throw e;
        }
    }

    public static String udp(SocketAddress localSocks, String hostname, int port, String name) throws Exception {
        return lookup(localSocks, hostname, port, name, false);
    }

    private byte[] udp2(SocketAddress bindLocal, SocketAddress remote, byte[] data, int maxBufferSize, long endTime) throws IOException {
        try(DatagramChannel channel = DatagramChannel.open() ) {
            if (bindLocal != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                channel.bind(bindLocal);
            }

            ByteBuffer write = ByteBuffer.wrap(data);
            Socks5Endpoint socks = socksRemote(remote);
            if(channel.send(socks.udpWrap(write), localSocks) <= 0) {
                throw new IOException("not send");
            }

            ByteBuffer read = socks.udpReceiveBuffer(UDP_PACKET_SIZE);
            channel.receive(read);
            ((Buffer) read).flip();
            socks.udpUnwrap(read);

            return readToEnd(read);
        }
        catch (Exception e) {
            throw e;
        }
    }

    @Override
    protected byte[] tcpSend(SocketAddress bindLocal, SocketAddress remote, byte[] data, long endTime) throws IOException {
        // Dispatches to the private SocksTcpClient-based tcp overload; the public static tcp of
        // the same name takes different arguments.
        return tcp(bindLocal, remote, data, endTime);
    }

    @Override
    protected byte[] udpSend(SocketAddress bindLocal, SocketAddress remote, byte[] data, int maxBufferSize, long endTime) throws IOException {
        return udp(bindLocal, remote, data, maxBufferSize, endTime);
    }

    private byte[] tcp(SocketAddress bindLocal, SocketAddress remote, byte[] data, long endTime) throws IOException {
        // Try-with-resources closes the client and releases its channel whether the exchange
        // succeeds or throws.
        try (SocksTcpClient channel = new SocksTcpClient(endTime) ) {
            if (bindLocal != null) {
                channel.bind(bindLocal);
            }

            Socks5Endpoint socks = socksRemote(remote);

            // Connects to the proxy, not to remote; the real destination travels inside the SOCKS
            // framing added by send.
            channel.connect(localSocks);

            channel.send(socks, data);
            // Send and receive share the endTime deadline held by the client.
            return channel.receive(socks);
        }
        catch (Exception e) {
            throw e;
        }
    }

    private byte[] udp(SocketAddress bindLocal, SocketAddress remote, byte[] data, int maxBufferSize, long endTime) throws IOException {
        try(SocksUdpClient udp = new SocksUdpClient(endTime) ) {
            if (bindLocal != null) {
                udp.bind(bindLocal);
            }

            // Connecting an unbound client first binds it to a random local port.
            udp.connect(localSocks);

            Socks5Endpoint socks = socksRemote(remote);
            // A result of zero or less, including -1 when the key never became writable, is
            // reported as an IOException.
            if (udp.send(socks, data) <= 0) {
                throw new IOException("not send");
            }

            // Inside receive, maxBufferSize is raised to at least 512 bytes.
            return udp.receive(socks, maxBufferSize);

        } catch (Exception e) {
            throw e;
        }
    }

}
