/*
 * Wraps another SSLSocketFactory and sends each createSocket overload through it. The result then
 * goes to enable, which sets the protocol list on any SSLSocket and returns other sockets
 * untouched. The delegate is either handed in or built from a trust manager. Cipher suite queries
 * are forwarded unchanged, so only the enabled protocols differ from the delegate's own sockets.
 */
package com.melnovio.common.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * For devices without modern TLS: every socket offers TLS 1.0 to 1.2.
 */
public class CompatSocketFactory extends SSLSocketFactory {
    /**
     * setEnabledProtocols replaces the socket's whole list with these three, so any other protocol
     * the delegate had enabled, such as TLS 1.3, is turned off. A name the platform does not
     * support makes it throw IllegalArgumentException.
     */
    private static final String[] PROTOCOLS = {"TLSv1.2", "TLSv1.1", "TLSv1"};
    private final SSLSocketFactory delegate;

    public CompatSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    public CompatSocketFactory(X509TrustManager trustManager) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is offered; a null SecureRandom
            // selects the default source.
            context.init(null, new TrustManager[]{trustManager}, null);
            this.delegate = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Socket enable(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(PROTOCOLS);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This socket is layered over an existing one; autoClose decides whether closing the TLS
        // socket also closes s.
        return enable(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enable(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enable(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enable(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enable(delegate.createSocket(address, port, localAddress, localPort));
    }
}
