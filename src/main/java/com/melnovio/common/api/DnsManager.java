/*
 * Supplies one shared DNS resolver for the app's HTTP traffic. The single DnsManager owns a
 * dedicated OkHttp client, and the first getDns call uses that client to build a DNS-over-HTTPS
 * configuration wrapped in an IPv4-first SpeedDns. The manager and the resolver are both created
 * lazily with double-checked locking on the class monitor, so the client always exists before the
 * DoH configuration reads it. refreshDns asks that configuration, acting as the resolver's sync
 * listener, to sync again.
 */
package com.melnovio.common.api;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.melnovio.common.api.dns.DnsConfig;
import com.melnovio.common.api.dns.DnsSelector;
import com.melnovio.common.api.dns.SpeedDns;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.OkHttpUtils;
import okhttp3.TlsVersion;

public class DnsManager {
    /**
     * Settings that point DNS over HTTPS at other resolvers (runs and tests use this machine).
     */
    public static final String DOH_PRIMARY_PROPERTY = "api.doh.primary";
    public static final String DOH_SECONDARY_PROPERTY = "api.doh.secondary";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed manager.
     */
    private volatile static DnsManager instance;
    /**
     * Built on the first getDns call and reused afterwards, guarded by the same double-checked
     * pattern.
     */
    private volatile Dns dns;
    private final OkHttpClient client;

    /**
     * Each bootstrap address is added in its own try block, so one failure leaves the other in the
     * list.
     */
    private Dns createDohDns() {
        final List<InetAddress> bootstrapIps = new ArrayList<>();
        try {
            bootstrapIps.add(InetAddress.getByName("1.0.0.1"));
        } catch (UnknownHostException e) {
            LogUtils.w("dnsOverHttps error => " + e);
        }
        try {
            bootstrapIps.add(InetAddress.getByName("1.1.1.1"));
        } catch (UnknownHostException e) {
            LogUtils.w("dnsOverHttps error => " + e);
        }
        // Either DoH endpoint can be replaced through the system properties above; queries go
        // through the constructor's client with a 500 ms timeout and with useSystemDns and useGet
        // both off.
        DnsConfig.DnsConfigBuilder dnsConfig = new DnsConfig.DnsConfigBuilder()
                .primaryDohUrl(HttpUrl.get(System.getProperty(DOH_PRIMARY_PROPERTY, "https://1.1.1.1/dns-query")))
                .secondaryDohUrl(HttpUrl.get(System.getProperty(DOH_SECONDARY_PROPERTY, "https://dns.google/dns-query")))
                .timeoutMillis(500L)
                .hostnames(BestUrlManager.getAllHosts())
                .client(client)
                .useSystemDns(false)
                .useGet(false);
        // If both bootstrap lookups failed, bootstrapIps is never set on the builder.
        if (!bootstrapIps.isEmpty()) {
            dnsConfig.bootstrapIps(bootstrapIps);
        }
        // The built DnsConfig is passed in as the SpeedDns sync listener, which refreshDns later
        // triggers.
        return createSyncingDns(dnsConfig.build());
    }

    /**
     * The listener may be null, as in getPlainDns, and refreshDns then has nothing to trigger for
     * that resolver.
     */
    private Dns createSyncingDns(SpeedDns.DnsSyncListener listener) {
        SpeedDns dns = new SpeedDns(listener, new DnsSelector(DnsSelector.Mode.IPV4_FIRST));
        dns.setHostnames(BestUrlManager.getAllHosts());
        return dns;
    }

    /**
     * DNS request and response bodies are logged through logDnsMessage, and responses are cached
     * in a Dns folder under the cache directory, capped at 1024 * 1024 * 10 = 10,485,760 bytes.
     */
    private DnsManager() {
        MyHttpLoggingInterceptor interceptor = new MyHttpLoggingInterceptor(
                message -> logDnsMessage(message)
        ).setLevel(MyHttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder builder = HttpClientManager.newNamedBuilder("OkDns")
                .addInterceptor(new HttpClientManager.TrackingInterceptor())
                .addInterceptor(interceptor)
                .cache(OkHttpUtils.safelyWrap(new Cache(new File(FobApp.getAppContext()
                        .getCacheDir(), "Dns"), 1024 * 1024 * 10)));

        // Without modern SSL support, a compatibility socket factory is installed and connections
        // are limited to TLS 1.0 to 1.2 with the listed cipher suites.
        if (!AppUtils.isModernSsl()) {
            LogUtils.i("set 19 ssl");
            builder.sslSocketFactory(new CompatSocketFactory(TlsUtils.defaultTrustManager()));
            builder.connectionSpecs(Collections.singletonList(
                    new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                            .supportsTlsExtensions(true)
                            .tlsVersions(
                                    TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                            .cipherSuites(
                                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                                    CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,

                                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,
                                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,

                                    CipherSuite.TLS_ECDHE_ECDSA_WITH_RC4_128_SHA,
                                    CipherSuite.TLS_ECDHE_RSA_WITH_RC4_128_SHA,

                                    CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                                    CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
                                    CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA
                            )
                            .build()
            ));
        }
        client = builder.callTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    public static DnsManager getInstance() {
        if (instance == null) {
            synchronized (DnsManager.class) {
                if (instance == null) {
                    instance = new DnsManager();
                }
            }
        }
        return instance;
    }

    private static void logDnsMessage(String message) {
        LogUtils.dFormat("Dns", message, true);
    }

    /**
     * Does nothing unless the current resolver is a SpeedDns with a non-null listener; the getDns
     * call may itself build the resolver first.
     */
    public void refreshDns() {
        final Dns dns = getDns();
        if (dns instanceof SpeedDns) {
            final SpeedDns.DnsSyncListener listener = ((SpeedDns) dns).getSyncer();
            if (listener != null) {
                listener.onSyncRequested();
            }
        }
    }

    /**
     * Returns a new resolver on every call, with no sync listener, and never stores it in the dns
     * field.
     */
    public Dns getPlainDns() {
        return createSyncingDns(null);
    }

    public Dns getDns() {
        if (dns == null) {
            synchronized (DnsManager.class) {
                if (dns == null) {
                    dns = createDohDns();
                }
            }
        }
        return dns;
    }

    /**
     * Delegates to the shared resolver, building it on first use.
     */
    public List<InetAddress> lookup(String hostName) throws UnknownHostException {
        return getDns().lookup(hostName);
    }
}
