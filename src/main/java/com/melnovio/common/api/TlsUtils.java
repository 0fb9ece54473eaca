/*
 * Finds the platform's X509 trust manager. The default-algorithm factory is initialised with a
 * null KeyStore, which makes it use the system trust store, and the first X509TrustManager it
 * offers is returned. Having none, or a security exception, ends in IllegalStateException.
 */
package com.melnovio.common.api;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TlsUtils {
    private TlsUtils() {
    }

    /**
     * The system's trust manager.
     */
    public static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
            throw new IllegalStateException("no X509TrustManager");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
