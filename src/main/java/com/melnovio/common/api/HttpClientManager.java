/*
 * Builds the shared OkHttp client that RxHttp uses and offers builder helpers that other clients
 * can reuse. getInstance creates one manager, which builds the client and hands it to RxHttpHelper
 * along with a hook that adds the auth header and common parameters to each request. The client
 * gets TLS limits, a trust store made from bundled certificates (through TrustConfig), a
 * dispatcher, interceptors, and a proxy selector. Static volatile fields hold the proxy list and
 * the connect override, and the selector reads them on each route choice. rebuildClient and
 * ensureSslFactory drop the cached trust setup and install a newly built client.
 */
package com.melnovio.common.api;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.api.host.DevHeaderInterceptor;
import com.melnovio.common.api.host.HttpsDnsResolver;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.connect.vpn.VpnManager;
import com.melnovio.common.overwrite.RxHttpHelper;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.RxErrorUtils;

import com.melnovio.common.api.error.ExceptionHelper;

import io.reactivex.Observable;
import io.reactivex.Single;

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

import rxhttp.wrapper.param.Param;

import okhttp3.internal.Util;

/**
 * 网络请求初始化
 */
public class HttpClientManager {

    /**
     * Set only inside getInstance under the class lock; volatile, so the double-checked read sees
     * a fully built manager.
     */
    private static volatile HttpClientManager instance;
    /**
     * Header name that prepareRequest checks; a request whose value equals ISOLATE_VALUE has the
     * header removed and gets nothing else added.
     */
    public static final String CALLER_KEY = "caller";
    /**
     * 隔离控制器的标识值，用于标记请求不通过公参拼接等标准流程
     */
    public static final String ISOLATE_VALUE = "isolate";
    /**
     * Handed to every FeaturesInterceptor that newFeaturesInterceptor makes. It is filled from
     * BestUrlManager on each buildClient and by addTrustedHostnames, and nothing here clears it.
     * Copy-on-write lets readers iterate while hosts are being added.
     */
    private static final Set<String> trustedHostnames = new CopyOnWriteArraySet<>();
    private static final Set<String> emptyHostnames = Collections.emptySet();
    /**
     * 需要直连的host
     */
    private static final Set<String> directHosts = new HashSet<>(Arrays.asList(
            "www.branchcn.com",
            "www.allapp.link",
            "www.google.com",
            "www.cloudflare.com"
    ));

    /**
     * Read by the proxy selector for each route; setConnectOverride leaves it true only when both
     * connectIp and connectDomain are non-empty.
     */
    public static volatile boolean connectOverrideEnabled = false;
    public static volatile String connectIp = ""; //连接ip
    public static volatile String connectDomain = ""; //连接host
    /**
     * Returned by the selector for the override IP; setProxies replaces the whole list and never
     * leaves it null or empty.
     */
    private static volatile List<Proxy> proxies = Collections.singletonList(Proxy.NO_PROXY);

    /**
     * The client is built first so that RxHttpHelper.init receives it with the primary host, the
     * value 50L*1024*1024 = 52,428,800, and a hook that calls prepareRequest with one CommonParams
     * shared by all requests.
     */
    private HttpClientManager(@Nullable Context context) {
        CommonParams commonParams = new CommonParams();
        final OkHttpClient client = buildClient();

        RxHttpHelper.init(
                client,
                BestUrlManager.getPrimaryHost(),
                50L * 1024 * 1024,
                request -> prepareRequest(commonParams, request)
        );
    }

    /**
     * A plain prefix test on the path, so /api/2/log/x and also /api/2/login return true; the
     * message is not consulted.
     */
    private static boolean isLogPath(URI uri, String message) throws Exception {
        String path = uri.getPath();
        return path.startsWith("/api/2/log");
    }

    /**
     * 在网络请求发起前对 {@link Param} 进行统一的参数和头部信息处理。
     *
     * <p>此方法会检查请求是否被标记为隔离，若是则移除该标记并跳过后续处理，否则添加鉴权请求头。
     * 同时，它还会根据 HTTP 方法决定公共参数的附加方式。
     *
     * @param commonParams 用于构建公共请求参数的工具类实例
     * @param request      即将发出的 {@link Param} 对象
     */
    private static void prepareRequest(final CommonParams commonParams, final Param request) {
        if (ISOLATE_VALUE.equals(request.getHeader(CALLER_KEY))) {
            // The marker is removed, so it is not sent with the request, and the method returns
            // before any Authorization header or common parameter is added.
            request.removeAllHeader(CALLER_KEY);
            return;
        }
        request.addHeader("Authorization", UserManager.getInstance().getAccessToken());
        if (request.getMethod().isGet()) {
            request.addAllQuery(commonParams.getParams());
        } else {
            // Non-GET requests get their common params as a map built from the request itself; a
            // null map adds nothing.
            Map map = commonParams.getParamMap(request);
            if (map != null) {
                request.addAll(map);
            }
        }
    }

    /**
     * Called only when the availability check succeeds; true refreshes the app config and false
     * does nothing.
     */
    private static void refreshAppState(Boolean state) throws Exception {
        if (state) {
            AppConfigManager.getInstance().refreshConfig();
        }
    }

    /**
     * 应用公用 OkHttpClient.Builder 配置的统一入口。
     * 业务方如需新建 client 时，优先从这里获取默认配置。
     */
    public static OkHttpClient.Builder newBuilder() {
        // TLS and proxy settings are applied first, then a fresh default dispatcher with its own
        // thread pool.
        return applyCommonConfig(newBaseBuilder());
    }

    /**
     * 返回带默认线程池的 Builder，但不做额外的安全配置。
     */
    public static OkHttpClient.Builder newBaseBuilder() {
        // No TLS, proxy or connection specs are set here, so those stay at OkHttp defaults.
        return withDefaultDispatcher(new OkHttpClient.Builder());
    }

    /**
     * 创建带自定义 Dispatcher 名称、并附加安全/代理配置的 OkHttpClient.Builder。
     */
    public static OkHttpClient.Builder newNamedBuilder(String name) {
        return withNamedDispatcher(name, applyTlsConfig(newBaseBuilder()));
    }

    /**
     * Null or empty input falls back to a single NO_PROXY, so the selector's override branch
     * always returns at least one entry.
     */
    public static void setProxies(List<Proxy> proxies) {
        if (proxies == null || proxies.isEmpty()) {
            HttpClientManager.proxies = Collections.singletonList(Proxy.NO_PROXY);
        } else {
            HttpClientManager.proxies = proxies;
        }
    }

    /**
     * Each call makes a new pool: zero core threads, up to 64 threads, and idle ones end after
     * 10000/1000 = 10 seconds. The SynchronousQueue holds no tasks, so each task needs an idle or
     * new thread. The dispatcher caps calls at 30 in total and 10 per host, below the 64 threads.
     */
    public static OkHttpClient.Builder withDefaultDispatcher(OkHttpClient.Builder builder) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                0,
                64,
                10000 / 1000,
                TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                Util.threadFactory("OkHttp Dispatcher2", false)
        );
        Dispatcher dispatcher = new Dispatcher(executor);
        dispatcher.setMaxRequestsPerHost(10);
        dispatcher.setMaxRequests(30);
        builder.dispatcher(dispatcher);
        return builder;
    }

    /**
     * Example: (true, "", "a.com") stores both values but leaves the override off; the IP and
     * domain fields are stored whatever the flag.
     */
    public static void setConnectOverride(boolean connectOverrideEnabled, String connectIp, String connectDomain) {
        HttpClientManager.connectOverrideEnabled = connectOverrideEnabled && !TextUtils.isEmpty(connectIp) && !TextUtils.isEmpty(connectDomain);
        HttpClientManager.connectIp = connectIp;
        HttpClientManager.connectDomain = connectDomain;
    }

    /**
     * Same steps as newBuilder but on a caller's builder, whose dispatcher is replaced.
     */
    public static OkHttpClient.Builder applyCommonConfig(OkHttpClient.Builder builder) {
        return withDefaultDispatcher(applyTlsConfig(builder));
    }

    /**
     * 为 Builder 注入统一的 TLS/代理配置，确保各 client 的安全策略一致。
     */
    private static OkHttpClient.Builder applyTlsConfig(OkHttpClient.Builder builder) {
        // Forces direct connections. buildClient then sets proxy(null) so its own ProxySelector is
        // used, because OkHttp consults the selector only when no explicit proxy is set.
        builder.proxy(Proxy.NO_PROXY);
        builder.connectionSpecs(createConnectionSpecs());
        final SSLSocketFactory sslSocketFactory = getSocketFactory();
        final X509TrustManager sslManager = getTrustManager();
        // If trust setup failed, both values are null and the builder keeps OkHttp's platform
        // defaults instead of half a configuration.
        if (sslSocketFactory != null && sslManager != null) {
            builder.sslSocketFactory(sslSocketFactory, sslManager);
        }
        return builder;
    }

    /**
     * 使用指定名称创建独立的 Dispatcher，常用于异步请求。
     */
    public static OkHttpClient.Builder withNamedDispatcher(String name, OkHttpClient.Builder builder) {
        // Up to 128 threads, with idle ones ending after 3000/1000 = 3 seconds. Calls are capped
        // at 64 in total and 3 per host, so many hosts can run in parallel without one host
        // filling the pool.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 128,
                3000 / 1000,
                TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                Util.threadFactory(name + " Dispatcher", false));
        executor.allowCoreThreadTimeOut(true);
        Dispatcher dispatcher = new Dispatcher(executor);
        dispatcher.setMaxRequestsPerHost(3);
        dispatcher.setMaxRequests(64);
        builder.dispatcher(dispatcher);
        return builder;
    }

    /**
     * 对外暴露的主机名校验钩子，便于业务侧快速套用统一的校验策略。
     */
    public static void applyHostnameVerifier(OkHttpClient.Builder builder) {
        // 先应用 TLS 配置
        applyTlsConfig(builder);
        // Uses the same verifier that buildClient installs on the main client.
        builder.hostnameVerifier(HttpsDnsResolver.INSTANCE.getHostnameVerifier());
    }

    /**
     * 将全局的 connect ip 策略同步给拦截器，统一处理请求改写。
     */
    public static void openGlobalConnectIp(@Nullable String overwriteSecureHost) {
        FeaturesInterceptor.openGlobalConnectIpWithHostname(overwriteSecureHost);
    }

    public static FeaturesInterceptor newFeaturesInterceptor() {
        // Takes the primary host as it is at creation time, together with the shared trusted-host
        // set.
        return new FeaturesInterceptor(BestUrlManager.getPrimaryHost(), trustedHostnames);
    }

    /**
     * 获取单例
     * @param app 应用上下文
     * @return 单例实例
     */
    public static HttpClientManager getInstance(Context app) {
        // Later calls return the first instance, whatever context they pass.
        if (instance == null) {
            synchronized (HttpClientManager.class) {
                if (instance == null) {
                    instance = new HttpClientManager(app);
                }
            }
        }
        return instance;
    }

    /**
     * 对 TLS 协议版本与加密套件进行统一约束。
     */
    private static List<ConnectionSpec> createConnectionSpecs() {
        // Offers only TLS 1.2 and these ten suites, so a server supporting none of them fails the
        // handshake.
        ConnectionSpec tls = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                .supportsTlsExtensions(true)
                .tlsVersions(
                        TlsVersion.TLS_1_2)
                .cipherSuites(
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA)
                .build();
        // A server on this machine that the api.base.url setting names speaks plain http.
        return System.getProperty(ApiConstants.BASE_URL_PROPERTY, "").startsWith("http:")
                ? Arrays.asList(tls, ConnectionSpec.CLEARTEXT) : Collections.singletonList(tls);
    }

    /**
     * 获取SSLContext
     */
    public static SSLContext getSslContext() {
        // Each of these getters goes through TrustConfig.get, which builds the trust setup on
        // first use without reporting errors; they return null when that setup failed.
        return TrustConfig.get().sslContext;
    }

    /**
     * 获取SSLSocketFactory
     */
    public static SSLSocketFactory getSocketFactory() {
        return TrustConfig.get().sslSocketFactory;
    }

    /**
     * Returns the same immutable empty set on every call.
     */
    public static Set<String> getEmptyHostnames() {
        return emptyHostnames;
    }

    /**
     * 获取信任管理器
     */
    public static X509TrustManager getTrustManager() {
        return TrustConfig.get().trustManager;
    }

    /**
     * Runs from the constructor and from rebuildClient, and each run makes a new client with its
     * own dispatcher and connection pool. TrackingInterceptor is added first, so it times the rest
     * of the chain and sees failures raised by every later interceptor.
     */
    private OkHttpClient buildClient() {
        // 创建日志拦截器
        final MyHttpLoggingInterceptor loggingInterceptor = new MyHttpLoggingInterceptor(HttpClientManager::logHttp);
        loggingInterceptor.setLevel(MyHttpLoggingInterceptor.Level.BODY);
        loggingInterceptor.setFilter((uri, message) -> isLogPath(uri, message));
        final List<Proxy> directProxyList = Collections.singletonList(Proxy.NO_PROXY);
        final Set<String> directPathSet = new HashSet<>();
        OkHttpClient.Builder builder = HttpClientManager.newBuilder()
                .addInterceptor(new TrackingInterceptor(true))
                .addInterceptor(new DevHeaderInterceptor())
                .addInterceptor(new ConnectivityInterceptor())
                .addInterceptor(loggingInterceptor)
                .addInterceptor(newFeaturesInterceptor())
                .proxy(null)
                .proxySelector(new ProxySelector() {
                    @Override
                    public List<Proxy> select(URI uri) {
                        // Chooses the route per URI, in order. Hosts that the resolver does not
                        // report as blocked go direct. With the override on, a host equal to
                        // connectIp uses the static proxies list. Otherwise the VPN's proxies are
                        // used if there are any, and direct otherwise.
                        if (!HttpsDnsResolver.INSTANCE.isBlocked(uri.getHost())) {
                            return directProxyList;
                        }
                        if (connectOverrideEnabled) {
                            if (connectIp.equals(uri.getHost())) {
                                // This is the static field, because the local proxies declared
                                // below is not yet in scope.
                                return proxies;
                            }
                        }
                        if (directPathSet.contains(uri.getPath())) {
                            return directProxyList;
                        }
                        // This local shadows the static list for the rest of the method.
                        List<Proxy> proxies = VpnManager.getInstance().getProxies();
                        if (proxies == null || proxies.isEmpty()) {
                            return directProxyList;
                        }
                        return proxies;
                    }

                    // Failures are not recorded, so the next select for the same URI gives the
                    // same answer.
                    @Override
                    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                    }
                })
                .addNetworkInterceptor(new RecordConnectionNetworkInterceptor())
                .dns(DnsManager.getInstance().getDns())
                .connectionPool(new ConnectionPool(5, 2, TimeUnit.MINUTES))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .eventListenerFactory(EventListenerHolder.FACTORY)
                .hostnameVerifier(HttpsDnsResolver.INSTANCE.getHostnameVerifier());
        // Added after the builder is set up but before build; the FeaturesInterceptor created
        // above was given this same set.
        trustedHostnames.addAll(BestUrlManager.getAllHostSet());
        // Registers whatever connectIp currently holds with the resolver on each build.
        HttpsDnsResolver.INSTANCE.markHost(connectIp);
        return builder.build();
    }

    /**
     * 创建证书
     */
    @NonNull
    private static TrustConfig createTrustConfig(boolean reportError) {
        // Any failure, from reading the stream to the trust-manager check, reaches the catch and
        // produces a config whose three fields are all null. reportError only decides whether the
        // exception is also sent to analytics.
        try {
            // 读取内置证书
            try (InputStream inputStream = BaseApp.openChannelStream()) {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                // 创建一个包含CA证书的新密钥库
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null creates an empty in-memory store before entries are added.
                keyStore.load(null, null);
                // Aliases are "0", "1", and so on in stream order, so each certificate gets its
                // own entry.
                int index = 0;
                for (Certificate certificate : certificateFactory.generateCertificates(inputStream)) {
                    keyStore.setCertificateEntry(String.valueOf(index), certificate);
                    index++;
                }

                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(keyStore);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // Anything other than exactly one X509TrustManager throws, which leads to the
                // all-null config.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:"
                            + Arrays.toString(trustManagers));
                }
                // 创建SSL上下文
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagers, null);
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                // Without modern TLS support the factory is wrapped; TrustConfig keeps the
                // wrapper, and that object is what ensureSslFactory compares with the live
                // client's factory.
                if (!AppUtils.supportsModernTls()) {
                    sslSocketFactory = new CompatSocketFactory((sslSocketFactory));
                }
                LogUtils.i("trustManagers size " + trustManagers.length);
                return new TrustConfig(sslContext, sslSocketFactory, (X509TrustManager) trustManagers[0]);
            }
        } catch (Exception e) {
            LogUtils.e("CertificateException => " + e);
            if (reportError) {
                AnalyticsLogger.getInstance().recordException2(e);
            }
        }
        return new TrustConfig(null, null, null);
    }

    public static boolean isDirectHost(HttpUrl httpUrl) {
        return directHosts.contains(httpUrl.host());
    }

    private static void logHttp(String message) {
        LogUtils.iFormat("Http", message, true);
    }

    public synchronized boolean isHostsReady() {
        return HttpsDnsResolver.INSTANCE.getStatus().isConnected();
    }

    /**
     * 重置证书配置并重新初始化请求栈。
     */
    public void rebuildClient() {
        // Clearing the cache forces load to rebuild, this time with error reporting; without this,
        // load would return the old config, including an all-null one.
        TrustConfig.instance = null;
        TrustConfig.load(true);
        RxHttpHelper.resetClient(buildClient());
    }

    /**
     * Emits the resolver's availability result; a true result also refreshes the app config before
     * subscribers see it.
     */
    public Single<Boolean> observeRefresh() {
        return HttpsDnsResolver.INSTANCE.getStatus().checkAvailable().doOnSuccess(HttpClientManager::refreshAppState);
    }

    /**
     * 提供给外部组件的白名单扩展入口。
     */
    public void addTrustedHostnames(Collection<String> hostnames) {
        // Null or empty names are skipped, and duplicates are absorbed by the set.
        for (String hostname : hostnames) {
            if (TextUtils.isEmpty(hostname)) {
                continue;
            }
            trustedHostnames.add(hostname);
        }
    }

    /**
     * 检查当前 SSLSocketFactory 是否为最新，若不是则重新生成并重建 OkHttpClient。
     */
    public void ensureSslFactory() {
        // A null factory means the cached setup failed, so rebuilding retries it; each later call
        // retries again while it keeps failing.
        SSLSocketFactory currentFactory = TrustConfig.get().sslSocketFactory;
        if (currentFactory == null) {
            rebuildClient();
            return;
        }
        // Compares by identity: a different object means the live client was built from some other
        // trust setup.
        if (currentFactory != RxHttpHelper.getOkHttpClient().sslSocketFactory()) {
            rebuildClient();
        }
    }

    /**
     * 暴露当前线路测速结果的可观察流。
     */
    public synchronized Observable<Pair<Double, Boolean>> observeSpeedResult() {
        return HttpsDnsResolver.INSTANCE.getStatus().observeLatency();
    }

    public Set<String> getTrustedHostnames() {
        return trustedHostnames;
    }

    /**
     * Added first to the main client's chain, so it measures the whole remaining chain and sees
     * every failure.
     */
    public static final class TrackingInterceptor implements Interceptor {

        private final boolean shouldTrackMessage;

        /**
         * Route failures are logged, and call outcomes handed to the host manager, only when
         * shouldTrackMessage is true; buildClient passes true.
         */
        public TrackingInterceptor() {
            this(false);
        }

        public TrackingInterceptor(boolean shouldTrackMessage) {
            this.shouldTrackMessage = shouldTrackMessage;
        }

        /**
         * Only non-IO throwables go to analytics, and an error thrown while reporting is passed to
         * RxErrorUtils so that reporting cannot break the call.
         */
        private void reportError(@NonNull Throwable throwable) {
            try {
                // IOException 属于网络异常
                if (!(throwable instanceof IOException)) {
                    AnalyticsLogger.getInstance().recordException2(throwable);
                }
            } catch (Throwable t) {
                RxErrorUtils.reportError(t);
            }
        }

        private void reportRouteError(@NonNull Throwable throwable) {
            // Logs a route failure only when tracking is on, the unwrapped error counts as a
            // network error, and ExceptionHelper.isNetworkConnected returns true.
            if (!shouldTrackMessage) {
                return;
            }
            final Throwable t = RxErrorUtils.unwrapThrowable(throwable);
            if (!ExceptionHelper.shouldTrackUrlOn(t)) {
                return;
            }
            final boolean blockVpn = ExceptionHelper.isNetworkConnected(FobApp.getAppContext(), true);
            if (!blockVpn) {
                return;
            }
            final String message = ExceptionHelper.extractUserTips(t);
            BestUrlManager.logFailure(message);
        }

        /**
         * Hands the API client's call outcome to the host manager: a response to testUrl, a
         * failure to refreshUrl, where network errors in a row start a host test.
         */
        private void reportOutcome(@NonNull Chain chain, @NonNull RequestSnapshot snapshot) {
            if (!shouldTrackMessage) {
                return;
            }
            snapshot.setCall(chain.call());
            if (snapshot.isSuccess()) {
                HttpsDnsResolver.INSTANCE.testUrl(chain.request().url(), snapshot);
            } else {
                HttpsDnsResolver.INSTANCE.refreshUrl(chain.request().url(), snapshot);
            }
        }

        @NonNull
        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            final Request request = chain.request();
            // Taken before proceed, so the snapshot's duration covers all later interceptors and
            // the network.
            final long startMs = System.currentTimeMillis();
            try {
                final Response response = chain.proceed(request);
                reportOutcome(chain, RequestSnapshot.fromResponse(response, startMs, System.currentTimeMillis()));
                return response;
            } catch (IOException ioException) {
                // 如果是路由失败，则追踪记录一下
                reportRouteError(ioException);
                // After reporting, the original IOException is rethrown unchanged.
                reportOutcome(chain, RequestSnapshot.failure(ioException, startMs, System.currentTimeMillis()));
                throw ioException;
            } catch (NoSuchElementException noSuchElementException) {
                reportRouteError(noSuchElementException);
                reportError(noSuchElementException);
                reportOutcome(chain, RequestSnapshot.failure(noSuchElementException, startMs, System.currentTimeMillis()));
                // Wrapped because IOException is the only checked type intercept may throw;
                // callers see "failed to route".
                throw new IOException("failed to route", noSuchElementException);
            } catch (Throwable throwable) {
                reportRouteError(throwable);
                reportError(throwable);
                reportOutcome(chain, RequestSnapshot.failure(throwable, startMs, System.currentTimeMillis()));
                // Any other throwable, Errors included, is reported and then wrapped in an
                // IOException as well.
                throw new IOException(throwable);
            }
        }

    }

    /**
     * Caches the result of createTrustConfig, whether it succeeded or not; a failed all-null
     * config stays until rebuildClient clears instance.
     */
    private static final class TrustConfig {

        /**
         * 双重校验锁式（DCL）单例
         */
        private static volatile TrustConfig instance;

        /**
         * Never reports errors; only rebuildClient calls load(true).
         */
        public static TrustConfig get() {
            return load(false);
        }

        public static TrustConfig load(boolean reportError) {
            if (instance == null) {
                synchronized (TrustConfig.class) {
                    if (instance == null) {
                        // The reportError flag of whichever call builds the config first is the
                        // one that applies.
                        instance = createTrustConfig(reportError);
                    }
                }
            }
            return instance;
        }

        /**
         * Either all three fields are set or all three are null.
         */
        @Nullable
        public final SSLContext sslContext;

        @Nullable
        public final SSLSocketFactory sslSocketFactory;

        @Nullable
        public final X509TrustManager trustManager;

        private TrustConfig(@Nullable SSLContext sslContext,
                            @Nullable SSLSocketFactory sslSocketFactory,
                            @Nullable X509TrustManager trustManager) {
            this.sslContext = sslContext;
            this.sslSocketFactory = sslSocketFactory;
            this.trustManager = trustManager;
        }

    }

}
