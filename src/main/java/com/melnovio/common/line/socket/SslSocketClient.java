/*
 * Opens the connection as a TLS socket that trusts only the certificates in a BKS key store loaded
 * from an Android raw resource, then checks that the server certificate names the host.
 * setKeyStore must be called before connect, since createSocket2 reads the resource id and
 * password when it opens the socket.
 */
package com.melnovio.common.line.socket;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Tcp Ssl Socket Client
 */

public class SslSocketClient extends SocketClient {
    private static final String protocol = "TLS";
    private static final String trustManagerAlgorithm = "X509";
    private static final String keyStoreType = "BKS";
    private int keyStoreResId;
    private String keyStorePassword;

    public SslSocketClient(String ip, int port, int timeout) {
        super(ip, port, timeout);
    }

    public SslSocketClient(String ip, int port, int timeout, SocketListener listener) {
        super(ip, port, timeout, listener);
    }

    @Override
    protected void createSocket2(android.content.Context context) throws Exception {

        SSLContext sslContext = SSLContext.getInstance(protocol);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(trustManagerAlgorithm);
        KeyStore trustKeyStore = KeyStore.getInstance(keyStoreType);
        // The raw resource id comes from setKeyStore; the stream is closed in finally even if
        // loading fails.
        InputStream inputStream = context.getResources().openRawResource(keyStoreResId);
        try {
            // keyStorePassword must be set, since it is converted to a char array here.
            trustKeyStore.load(inputStream, keyStorePassword.toCharArray());
        } finally {
            inputStream.close();
        }
        trustManagerFactory.init(trustKeyStore);

        // No key managers means no client certificate is offered; a null random source selects the
        // default one.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        // This call connects at once without the connect timeout used by the plain client.
        socket = sslContext.getSocketFactory().createSocket(host, port);
        socket.setReceiveBufferSize(receiveBufferSize);
        // Here the timeout is a read timeout, so the handshake or a read that waits longer throws
        // and ends the reader through connFaild.
        socket.setSoTimeout(timeout);
        ((SSLSocket)socket).startHandshake();
        // The handshake checks only the chain; the certificate must also name the host.
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ((SSLSocket)socket).getSession())) {
            throw new SSLPeerUnverifiedException(host);
        }
    }

    /**
     * Both values are only stored and are read at the next connect.
     */
    public void setKeyStore(int keyStoreResId, String keyStorePassword) {
        this.keyStoreResId = keyStoreResId;
        this.keyStorePassword = keyStorePassword;
    }
}
