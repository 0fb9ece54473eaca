/*
 * Builds the shared OkHttp client for API traffic and hands it to HttpInitializer, together with a
 * per-request hook that adds an Authorization header and common parameters. The constructor runs
 * once through the double-checked get and calls initOkHttp, which first loads the bundled
 * certificates into static SSL fields. applyCommon0 and the public getters then reuse those fields
 * for other builders. A custom ProxySelector chooses per request between a direct connection, the
 * activeProxy list and the VPN proxies, reading volatile statics that setProcScopeRDns and
 * setActiveProxy change at runtime. UnexpectedExceptionInterceptor rethrows every failure below it
 * as an IOException.
 */
package com.melnovio.common.api;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.PlatformUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.analytics.Analytics;
import com.melnovio.common.api.error.ExceptionHelper;
import com.melnovio.common.api.host.HostOwner;
import com.melnovio.common.api.host.RedirectRetryInterceptor;
import com.melnovio.common.app.AppConfigHolder;
import com.melnovio.common.connect.vpn.VpnManager;
import com.melnovio.common.overwrite.HttpInitializer;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.ErrorLogger;

import io.reactivex.Single;
import io.reactivex.Observable;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CipherSuite;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Dispatcher;
import okhttp3.FeaturesInterceptor;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.RecordConnectionNetworkInterceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;

import okhttp3.internal.Util;

public class TikHttp {
    public static final String HEADER_TYPE_ISOLATE = "isolate";
    public static final String HEADER_IDENTIFIED = "caller";
    /**
     * Passed to each FeaturesInterceptor made by createAdvancedFeaturesInterceptor; a
     * copy-on-write set lets addSecureHostnames and initOkHttp add hosts while other threads read
     * without locking.
     */
    private static final Set<String> SECURE_HOSTNAMES = new CopyOnWriteArraySet<>();
    private static final Set<String> DIRECT_THIRD_PARTY = Collections.emptySet();
    /**
     * Matched by exact host string in isThirdPartySdkManagedUrl, so a subdomain or the same name
     * without www does not match.
     */
    private static final Set<String> HOST_THIRD_PARTY = new HashSet<>(Arrays.asList(
            "www.branchcn.com",
            "www.allapp.link",
            "www.google.com",
            "www.cloudflare.com"
    ));
    /**
     * Written by setProcScopeRDns and read by the proxy selector on OkHttp threads, hence
     * volatile; enabled ends up true only when both the ip and the domain are non-empty.
     */
    public static volatile boolean PSRDNS_ENABLED = false;
    public static volatile String PSRDNS_IP = "";
    public static volatile String PSRDNS_DOMAIN = "";
    private static volatile TikHttp singleton;
    private static SSLContext sslContext;
    private static SSLSocketFactory sslSocketFactory;
    /**
     * Never null or empty, because setActiveProxy swaps null or empty input for a NO_PROXY list,
     * so the selector can return it without checks.
     */
    private static volatile List<Proxy> activeProxy = Collections.singletonList(Proxy.NO_PROXY);
    private static X509TrustManager trustManager;

    private TikHttp(Context context) {
        PublicParam publicParam = new PublicParam(); // 初始化公共参数
        // 50 << 20 is 50 * 1,048,576 = 52,428,800 bytes. The lambda runs for each request before
        // it is sent.
        HttpInitializer.init(initOkHttp(), Url.getDefaultSecureHostname(), 50 << 20/*50MB*/, request -> {
            // A request tagged caller: isolate has the tag header removed and returns early, so it
            // gets neither Authorization nor any common parameter.
            if (HEADER_TYPE_ISOLATE.equals(request.getHeader(HEADER_IDENTIFIED))) {
                request.removeAllHeader(HEADER_IDENTIFIED);
                return;
            }
            // 公共参数 添加Authorization
            request.addHeader("Authorization", UserManager.getInstance().getToken());
            // GET requests receive the common params as query parameters; every other method
            // receives what getUrlQueryPatch returns, and nothing when that is null.
            if (request.getMethod().isGet()) {
                // 公共参数 加到 post请求参数里
                request.addAllQuery(publicParam.addPostParam());
            } else {
                // 公共参数 fake 成urlQuery参数
                Map<String, String> queries = publicParam.getUrlQueryPatch(request);
                if (queries != null) request.addAll(queries);
            }
        });
    }

    /**
     * Applies the TLS spec, direct proxy and custom SSL factory, then installs a fresh dispatcher;
     * each call builds a new thread pool.
     */
    public static OkHttpClient.Builder applyCommon(OkHttpClient.Builder builder) {
        return setDispatcher(applyCommon0(builder));
    }

    private static OkHttpClient.Builder applyCommon0(OkHttpClient.Builder builder) {
        // Builders made here connect directly; initOkHttp later calls proxy(null) so that its own
        // ProxySelector is consulted instead.
        builder.proxy(Proxy.NO_PROXY);
        builder.connectionSpecs(getConnectionSpec());
        // Skipped when initSslContext failed or has not run yet, which leaves the platform default
        // SSL socket factory in place.
        if (sslSocketFactory != null && trustManager != null) {
            builder.sslSocketFactory(sslSocketFactory, trustManager);
        }
        return builder;
    }

    /**
     * With a SynchronousQueue and core size 0, each handed task needs an idle or new thread, up to
     * 128, and idle threads end after 3 seconds. The dispatcher itself caps running calls at 64
     * overall and 3 per host and queues the rest.
     */
    public static OkHttpClient.Builder applyFastDownDispatcher(String prefix, OkHttpClient.Builder builder) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                0,
                128,
                3L,
                TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                ThreadFactories.newThreadFactory(prefix + " Dispatcher", false));
        executor.allowCoreThreadTimeOut(true);
        Dispatcher dispatcher = new Dispatcher(executor);
        dispatcher.setMaxRequestsPerHost(3);
        dispatcher.setMaxRequests(64);
        builder.dispatcher(dispatcher);
        return builder;
    }

    /**
     * Same TLS setup as applyCommon0 plus the managed hostname verifier, but keeps the builder's
     * current dispatcher; it changes the builder in place.
     */
    public static void applyTrust(OkHttpClient.Builder builder) {
        applyCommon0(builder);
        builder.hostnameVerifier(HostOwner.DEFAULT.getHostnameVerifier());
    }

    /**
     * Passes the hostname, which may be null, to a global setting on FeaturesInterceptor.
     */
    public static void applyVisitIpViaSecureHost(@Nullable String secureHostname) {
        FeaturesInterceptor.openGlobalConnectIpWithHostname(secureHostname);
    }

    public static FeaturesInterceptor createAdvancedFeaturesInterceptor() {
        return new FeaturesInterceptor(
                Url.getDefaultSecureHostname(),
                SECURE_HOSTNAMES);
    }

    /**
     * Double-checked locking over the volatile singleton; after the first call the existing
     * instance is returned whatever context is passed.
     */
    public static TikHttp get(Context context) {
        if (singleton == null) {
            synchronized (TikHttp.class) {
                if (singleton == null) {
                    singleton = new TikHttp(context);
                }
            }
        }
        return singleton;
    }

    /**
     * Allows TLS 1.2 only with the listed suites, so a server offering none of them fails the
     * handshake. No cleartext spec is included, so clients using this list refuse plain http URLs.
     */
    private static List<ConnectionSpec> getConnectionSpec() {
        return Collections.singletonList(new ConnectionSpec
                .Builder(ConnectionSpec.COMPATIBLE_TLS)
                .supportsTlsExtensions(true)
                .tlsVersions(TlsVersion.TLS_1_2)
                .cipherSuites(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA)
                .build());
    }

    /**
     * Returns null until the constructor's initSslContext has succeeded; the factory and trust
     * manager getters behave the same way.
     */
    public static SSLContext getSslContext() {
        return sslContext;
    }

    public static SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public static Set<String> getThirdPartyDirectPrivateDomains() {
        return DIRECT_THIRD_PARTY;
    }

    public static X509TrustManager getTrustManager() {
        return trustManager;
    }

    /**
     * initSslContext must run first, because newCommonOkBuilder reads the static factory and trust
     * manager through applyCommon0.
     */
    private OkHttpClient initOkHttp() {
        initSslContext();
        MyHttpLoggingInterceptor loggingInterceptor = new MyHttpLoggingInterceptor(s -> LogUtils.iFormat("Http", s, true));
        loggingInterceptor.setLevel(MyHttpLoggingInterceptor.Level.BODY);
        // Requests whose path starts with /api/2/log are left out of the BODY-level log.
        loggingInterceptor.skip((uri, responseTime) -> uri.getPath().startsWith("/api/2/log"));

        final List<Proxy> noProxy = Collections.singletonList(Proxy.NO_PROXY);
        final Set<String> skipMwPath = new HashSet<>();

        // Application interceptors run in the listed order, so UnexpectedExceptionInterceptor
        // wraps all the others and sees any exception they or the network raise.
        OkHttpClient.Builder builder = newCommonOkBuilder()
                .addInterceptor(new UnexpectedExceptionInterceptor(true))
                .addInterceptor(new RedirectRetryInterceptor())
                .addInterceptor(new QualityInterceptor())
                .addInterceptor(loggingInterceptor)
                .addInterceptor(createAdvancedFeaturesInterceptor())
                .proxy(null)
                .proxySelector(new ProxySelector() {
                    @Override
                    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                    }

                    /*对未命中api的host 不（！使用代理连接）
                    * 不用回退
                    * 命中的api的host 使用代理连接
                    * 不用回退
                    * */
                    @Override
                    public List<Proxy> select(URI uri) {
                        // Trace: a host not owned by the managed API goes direct. A managed host
                        // equal to PSRDNS_IP while the flag is on uses activeProxy. Other managed
                        // hosts use the VPN proxies, or go direct when that list is null or empty.
                        // Because the managed check comes first, PSRDNS_IP reaches activeProxy
                        // only if HostOwner counts it as managed.
                        if (!HostOwner.DEFAULT.isHostFromManagedApi(uri.getHost())) {
                            return noProxy;
                        } else if (PSRDNS_ENABLED && PSRDNS_IP.equals(uri.getHost())) {
                            return activeProxy;
                        } else if (skipMwPath.contains(uri.getPath())) {
                            return noProxy;
                        } else {
                            List<Proxy> mwProxy = VpnManager.getInstance().getProxies();
                            return mwProxy == null || mwProxy.isEmpty() ? noProxy : mwProxy;
                        }
                    }
                })
                .addNetworkInterceptor(new RecordConnectionNetworkInterceptor())
                .dns(TikDns.get().doh())
                .connectionPool(new ConnectionPool(5, 2, TimeUnit.MINUTES))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .eventListenerFactory(HttpIpReporter.FACTORY)//统计发起请求时走的是哪个Ip
                .hostnameVerifier(HostOwner.DEFAULT.getHostnameVerifier());
        // Fills the shared set with production hosts and trusts the PSRDNS_IP current at this
        // moment; a later setProcScopeRDns call does not repeat this trust step.
        SECURE_HOSTNAMES.addAll(Url.getProductionHosts());
        HostOwner.DEFAULT.trustHostname(PSRDNS_IP);
        return builder.build();
    }

    private void initSslContext() {
        // Each certificate in the bundled stream goes into an empty in-memory keystore under the
        // aliases 0, 1, 2 and so on, so the resulting trust manager accepts only chains to those
        // certificates and not the system store.
        try (InputStream mRecoInputStream = BaseApp.openCertificateStream()) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) creates an empty keystore; setCertificateEntry cannot be called
            // before it.
            keyStore.load(null, null);
            Collection<? extends Certificate> certificates = certificateFactory.generateCertificates(mRecoInputStream);

            int index = 0;
            for (Certificate certificate : certificates) {
                String certificateAlias = String.valueOf(index++);
                keyStore.setCertificateEntry(certificateAlias, certificate);
            }

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // The cast further down needs exactly one X509TrustManager; otherwise this exception
            // is caught below and the static fields stay unset.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");

            sslContext.init(null, trustManagers, null);

            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            // Platforms failing the check get the factory wrapped in TLSSocketFactory
            if (!PlatformUtils.hasDefaultTlsSupport()) {
                sslSocketFactory = new TLSSocketFactory(sslSocketFactory);
            }

            // The statics are assigned only after every earlier step has succeeded, so a failure
            // at any step assigns none of them.
            TikHttp.sslContext = sslContext;
            TikHttp.trustManager = (X509TrustManager) trustManagers[0];
            TikHttp.sslSocketFactory = sslSocketFactory;
            LogUtils.i("trustManagers size " + trustManagers.length);

        } catch (Exception e) {
            // Any failure, such as a missing certificate stream or the check above, is only
            // logged. The SSL getters then return null, and applyCommon0 keeps the default
            // factory.
            LogUtils.e("CertificateException => " + e);
        }
    }

    public static boolean isThirdPartySdkManagedUrl(HttpUrl httpUrl) {
        return HOST_THIRD_PARTY.contains(httpUrl.host());
    }

    public static OkHttpClient.Builder newCommonOkBuilder() {
        return applyCommon(newDefaultOkBuilder());
    }

    public static OkHttpClient.Builder newDefaultOkBuilder() {
        return setDispatcher(new OkHttpClient.Builder());
    }

    /**
     * The fast-download dispatcher replaces the one set by newDefaultOkBuilder, and the TLS setup
     * from applyCommon0 is kept.
     */
    public static OkHttpClient.Builder newFastDownBuilder(String name) {
        return applyFastDownDispatcher(name, applyCommon0(newDefaultOkBuilder()));
    }

    public static void setActiveProxy(List<Proxy> activeProxy) {
        if (activeProxy == null || activeProxy.isEmpty()) {
            TikHttp.activeProxy = Collections.singletonList(Proxy.NO_PROXY);
        } else {
            TikHttp.activeProxy = activeProxy;
        }
    }

    /**
     * Each call builds a new executor of up to 64 threads whose idle threads end after 10 seconds.
     * The dispatcher allows 30 running calls overall and 10 per host, and queues the rest.
     */
    public static OkHttpClient.Builder setDispatcher(OkHttpClient.Builder builder) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                0,
                64,
                10L,
                TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                ThreadFactories.newThreadFactory("OkHttp Dispatcher2", false));
        Dispatcher dispatcher = new Dispatcher(executor);
        dispatcher.setMaxRequestsPerHost(10);
        dispatcher.setMaxRequests(30);
        builder.dispatcher(dispatcher);
        return builder;
    }

    /**
     * For example, (true, "", host) leaves the flag off. ip and domain are stored whatever the
     * flag becomes.
     */
    public static void setProcScopeRDns(boolean enabled, String ip, String domain) {
        PSRDNS_ENABLED = enabled && !TextUtils.isEmpty(ip) && !TextUtils.isEmpty(domain);
        PSRDNS_IP = ip;
        PSRDNS_DOMAIN = domain;
    }

    /**
     * Null or empty names are skipped, and the set absorbs duplicates.
     */
    public void addSecureHostnames(Collection<String> hostnames) {
        for (String hostname : hostnames) {
            if (TextUtils.isEmpty(hostname)) {
                continue;
            }
            SECURE_HOSTNAMES.add(hostname);
        }
    }

    /**
     * synchronized covers only creating the Observable, not its later subscription.
     */
    public synchronized Observable<Pair<Double, Boolean>> createFixIssueTests() {
        return HostOwner.DEFAULT.getTestPlan().createFixTests();
    }

    public Set<String> getSecureHostnames() {
        return SECURE_HOSTNAMES;
    }

    public synchronized boolean manualTestAvailableApiIpForUser() {
        return HostOwner.DEFAULT.getTestPlan().performTestManuallyIfCan();
    }

    /**
     * Emits whether the discovered host is secure; only a true result notifies AppConfigHolder.
     */
    public Single<Boolean> waitIfHostDiscovering() {
        return HostOwner.DEFAULT.getTestPlan()
                .checkWaitDiscover()
                .doOnSuccess(isSecure -> {
                    if (isSecure) AppConfigHolder.getInstance().onHostDiscovered();
                });
    }

    /**
     * Application interceptor that reports failures and rethrows them as IOException, the only
     * checked type intercept may throw.
     */
    public static final class UnexpectedExceptionInterceptor implements Interceptor {
        private final boolean shouldTrack;

        public UnexpectedExceptionInterceptor() {
            this(false);
        }

        public UnexpectedExceptionInterceptor(boolean shouldTrack) {
            this.shouldTrack = shouldTrack;
        }

        /**
         * IOExceptions are not sent to analytics. If the analytics call itself throws, that error
         * is logged and swallowed so it cannot replace the original one.
         */
        private void record(@NonNull Throwable e) {
            try {
                if (!(e instanceof IOException)) {
                    Analytics.getInstance().recordException(e);
                }
            } catch (Throwable err) {
                ErrorLogger.log(err);
            }
        }

        /**
         * Does nothing unless tracking is on. The error is unwrapped, and Url.fail receives its
         * user tip only when ExceptionHelper wants it tracked and the device counts as connected.
         */
        private void track(@NonNull Throwable err) {
            if (!shouldTrack) {
                return;
            }

            err = ErrorLogger.unwrap(err);
            if (ExceptionHelper.shouldTrackUrlOn(err)
                    && ExceptionHelper.isNetworkConnected(FobApp.getContext(), true)) {
                Url.fail(ExceptionHelper.extractUserTips(err));
            }
        }

        @NonNull
        @Override
        public Response intercept(@NonNull Interceptor.Chain chain) throws IOException {
            Request request = chain.request();

            try {
                return chain.proceed(request);
            } catch (IOException e) {
                track(e);
                throw e;
            } catch (NoSuchElementException e) {
                track(e);
                record(e);
                throw new IOException("failed to route", e);
            } catch (Throwable e) {
                track(e);
                record(e);
                // Wrapping keeps the original cause while fitting intercept's IOException
                // signature.
                throw new IOException(e);
            }
        }
    }
}
