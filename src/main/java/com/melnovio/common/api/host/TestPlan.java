/*
 * Picks which API endpoint the app uses by running probe requests, each parsed as IP info, against
 * candidate endpoints and applying the first one that succeeds as the best host. A discovery
 * builds a ranked, de-duplicated candidate list from product URLs, line entries, remote-config
 * entries and, when needed, CDN backups. It probes them concurrently on IO threads and stops at
 * the first success, then reports the outcome and notifies the owner. Discoveries are started by
 * app startup, returning to the foreground, connect, repeated network failures, manual requests
 * and reset requests. Only one discovery runs at a time; other callers either wait on a shared
 * latch or get false. Side probes pin a product host to each of its resolved addresses, sniff line
 * entries in the background, and refresh the CDN backup config.
 */
package com.melnovio.common.api.host;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.ToastUtils;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.JsonSyntaxException;
import com.melnovio.common.analytics.Analytics;
import com.melnovio.common.api.RequestSnapshot;
import com.melnovio.common.api.TikDns;
import com.melnovio.common.api.TikHttp;
import com.melnovio.common.api.TikRemoteConfig;
import com.melnovio.common.api.TikRequest;
import com.melnovio.common.api.Url;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.api.error.ExceptionHelper;
import com.melnovio.common.api.error.TikServerException;
import com.melnovio.common.app.AppConfigHolder;
import com.melnovio.common.app.IpInfo;
import com.melnovio.common.connect.vpn.VpnRoutes;
import com.melnovio.common.line.LineRepository;
import com.melnovio.common.line.available.TikAvailable;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.overwrite.HttpRequests;
import com.melnovio.common.overwrite.RxHelper;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.utils.DisposableUtils;
import com.melnovio.common.utils.ErrorLogger;
import com.melnovio.common.utils.IntOps;
import com.melnovio.common.utils.IntervalThrottle;

import io.reactivex.functions.Consumer;

import io.reactivex.Observable;
import io.reactivex.ObservableConverter;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.internal.disposables.CancellableDisposable;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;

import okhttp3.Addons;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.FeaturesInterceptor;
import okhttp3.HttpException;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.OkHttpUtils;
import okhttp3.RecordConnectionNetworkInterceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import rxhttp.wrapper.entity.OkResponse;

import rxhttp.wrapper.cache.CacheMode;
import rxhttp.wrapper.exception.ParseException;
import rxhttp.wrapper.param.RxHttp;

/**
 * State is shared across RxJava IO threads and OkHttp callback threads, so flags and counters are
 * atomics, while the discovery flag, the progress observer and the fail memo are changed under
 * lockerState.
 */
public class TestPlan implements ITestPlan {

    /**
     * Supplies candidate entries, stats and stored config, and receives every pass and fail
     * notice; the constructor already calls it, so it cannot be null.
     */
    private final IHostOwner owner;

    private final OkHttpClient client;

    /**
     * Maps an address to the elapsed-realtime start of its in-flight pinned probe; an entry
     * younger than 10 s blocks a second probe of the same address.
     */
    private final Map<InetAddress, Long> testing = new ConcurrentHashMap<>();
    /**
     * Maps an address to the elapsed-realtime time of its last HTTP response, or to -1 after a
     * transport failure; a positive value younger than 10 minutes skips a new probe.
     */
    private final Map<InetAddress, Long> testsSuccessMs = new ConcurrentHashMap<>();

    /**
     * Gates performDefaultHostsTest to one run per 10 s, failure-triggered discovery to one per 60
     * s, and batch runs to one per 10 s.
     */
    private final IntervalThrottle minProductUrlTestInterval = new IntervalThrottle(TimeUnit.SECONDS.toMillis(10));
    private final IntervalThrottle minUrlFailTestInterval = new IntervalThrottle(TimeUnit.SECONDS.toMillis(60));
    private final IntervalThrottle minDiscoverInterval = new IntervalThrottle(TimeUnit.SECONDS.toMillis(10));
    /**
     * Plain spans compared by hand against lastManualTestTimeMs and lastPerformSniffingTimeMs,
     * since those marks are read and rolled back directly.
     */
    private final long minManualTestInterval = TimeUnit.MINUTES.toMillis(3);
    private final long minSniffingInterval = TimeUnit.SECONDS.toMillis(10);

    /**
     * The first gate limits refresh attempts to one per 3 minutes; the second limits actual
     * downloads to one per 10 minutes.
     */
    private final IntervalThrottle minFallbackTestInterval = new IntervalThrottle(TimeUnit.MINUTES.toMillis(3));
    private final IntervalThrottle fallbackFetchInterval = new IntervalThrottle(TimeUnit.MINUTES.toMillis(10));
    private final AtomicLong lastManualTestTimeMs = new AtomicLong(0);
    private volatile long lastPerformSniffingTimeMs = 0;
    private volatile TikRemoteConfig.CdnBackup fallbackConfigRuntime = null;

    /**
     * Holds the subscription of the latest manual run; recreate swaps in a new bin and disposes
     * the old one.
     */
    private final AtomicReference<Disposable> manualTestBin = new AtomicReference<>(null);
    private final AtomicReference<CompositeDisposable> performTestsBin = new AtomicReference<>(null);

    /**
     * testingStartup is true while the startup discovery runs and mutes failure-triggered
     * discovery; testedStartup makes only the first non-retry startup request run.
     */
    private final AtomicBoolean testingStartup = new AtomicBoolean(false);
    private final AtomicBoolean testedStartup = new AtomicBoolean(false);
    /**
     * Incremented for each discovery that owns the latch; batch steps compare their id with it and
     * give up once a newer id exists.
     */
    private final AtomicInteger discoverId = new AtomicInteger(0);
    private final AtomicBoolean isManuallyTesting = new AtomicBoolean(false);

    /**
     * failureCount counts consecutive network failures, reset by any success; activeHealthy tells
     * whether the server host last showed a network response.
     */
    private final AtomicInteger failureCount = new AtomicInteger(0);
    private final AtomicBoolean activeHealthy = new AtomicBoolean(false);
    /**
     * Latch of the discovery in progress, counted down when it ends; waiters in
     * waitDiscoverUnchecked await it.
     */
    private final AtomicReference<CountDownLatch> discoverLatch = new AtomicReference<>(null);

    /**
     * Each is non-null only while its run is active, and the runs claim it by compareAndSet from
     * null, so at most one sniffing run and one CDN refresh exist at a time.
     */
    private final AtomicReference<Disposable> sniffingBin = new AtomicReference<>(null);
    private final AtomicReference<Disposable> fallbackBin = new AtomicReference<>(null);

    /**
     * Set on a network error of a real request and cleared when a non-CDN candidate wins; while
     * set, the next discovery tests CDN backups first.
     */
    private final AtomicBoolean shouldJoinCdn = new AtomicBoolean(false);

    /**
     * Only read or written inside lockerState, which pairs it atomically with the latch and id
     * creation.
     */
    private volatile boolean isDiscoverTesting = false;
    private final Object lockerState = new Object();
    /**
     * Held weakly so the tracker never keeps a progress consumer alive on its own.
     */
    private WeakReference<Consumer<Double>> onProcessRef;
    /**
     * Key of an entry to its count of failed probes since its last success, capped at 11 by
     * saveToFailMemo and guarded by lockerState.
     */
    private final Map<String, Integer> neverSuccessMap = new HashMap<>();

    public TestPlan(IHostOwner owner) {
        this.owner = owner;

        // Dedicated probe client: no idle connections kept, 5 s connect, read and write timeouts,
        // no silent retry, no cache, and passive DNS. A slow or dead candidate therefore fails
        // fast, and every probe opens a fresh connection whose details
        // RecordConnectionNetworkInterceptor can capture.
        this.client = TikHttp.newFastDownBuilder("OkTestPlan")
                .connectionPool(new ConnectionPool(0, 1L, TimeUnit.SECONDS))
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .hostnameVerifier(owner.getHostnameVerifier())
                .addInterceptor(new TikHttp.UnexpectedExceptionInterceptor())
                .addInterceptor(new RequestRecording())
                .addInterceptor(TikHttp.createAdvancedFeaturesInterceptor())
                .addNetworkInterceptor(new RecordConnectionNetworkInterceptor())
                .dns(TikDns.get().createPassiveDns())
                .cache(null)
                .build();
    }

    /**
     * Adapts an OkHttp call to an RxJava Disposable so that pinned probes can be cancelled
     * together through one CompositeDisposable.
     */
    static class CallDisposable implements Disposable {

        private final Call call;

        CallDisposable(@NonNull Call call) {
            this.call = call;
        }

        @Override
        public void dispose() {
            call.cancel();
        }

        @Override
        public boolean isDisposed() {
            return call.isCanceled();
        }
    }

    private static void log(String message) {
    }

    private static long getNow() {
        return SystemClock.elapsedRealtime();
    }

    private static long getNowSysMs() {
        return System.currentTimeMillis();
    }

    /**
     * Treats as network errors only timeouts, refused connections, TLS failures and unknown hosts;
     * server, parse, HTTP and undeliverable errors return false even when their cause is a network
     * error. Callers therefore also check getCause themselves.
     */
    private static boolean isNetworkError(Throwable e) {
        if (e == null) {
            return false;
        }

        if (e instanceof TikServerException) {
            return false;
        }

        if (e instanceof JsonSyntaxException) {
            return false;
        }

        if (e instanceof ParseException) {
            return false;
        }

        if (e instanceof UndeliverableException) {
            return false;
        }

        if (e instanceof HttpException) {
            return false;
        }

        return e instanceof SocketTimeoutException
                || e instanceof TimeoutException
                || e instanceof ConnectException
                || e instanceof SSLException
                || e instanceof UnknownHostException;
    }

    /**
     * Progress consumers run inside Rx callbacks, so any throw is swallowed here to keep it from
     * failing the discovery stream.
     */
    private static <T> void safelyCall(Consumer<T> consumer, T value) {
        if (consumer == null) {
            return;
        }

        try {
            consumer.accept(value);
        } catch (Throwable ignore) {

        }
    }

    /**
     * Counts the latch all the way down so that every thread blocked on it is released whatever
     * count it started with; a null latch is ignored.
     */
    private static void unblock(CountDownLatch latch) {
        if (latch == null) {
            return;
        }

        try {
            while (latch.getCount() > 0) {
                latch.countDown();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops snapshots still in flight, such as probes cancelled when another candidate won, so the
     * report lists only finished results.
     */
    private static void removeUnfinished(Map<String, RequestSnapshot> map) {
        if (map == null || map.isEmpty()) {
            return;
        }

        final Iterator<Map.Entry<String, RequestSnapshot>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, RequestSnapshot> entry = iterator.next();
            final RequestSnapshot value = entry.getValue();

            if (!value.isFinished()) {
                iterator.remove();
            }
        }
    }

    static void disposeSafely(Disposable disposable) {
        DisposableUtils.dispose(disposable);
    }

    /**
     * Builds a success snapshot for the time window from start to end and copies connection
     * details from the call and response.
     */
    static RequestSnapshot takeOk(@NonNull Call call, long start, long end, @NonNull Response response) {
        final RequestSnapshot snapshot = RequestSnapshot.success(response, start, end);
        snapshot.takeInfoFrom(call, response);
        return snapshot;
    }

    /**
     * An HTTP error response is wrapped in HttpException; a response counts as network-backed only
     * when it has a network part, so a cache-only reply does not.
     */
    @SuppressWarnings("ConstantConditions")
    static RequestSnapshot takeFail(@Nullable Call call, long start, long end, @NonNull Response response) {
        return takeFail0(call, start, end, new HttpException(response), response.networkResponse() != null);
    }

    static RequestSnapshot takeFail(@Nullable Call call, long start, long end, BaseResponse response) {
        return takeFail(call, start, end, response, null);
    }

    /**
     * Application-level failures carry their code and status into an HttpException; network
     * backing is known only when the raw response is also given.
     */
    static RequestSnapshot takeFail(@Nullable Call call, long start, long end, BaseResponse response, Response httpResponse) {
        boolean hasNetworkResponse = httpResponse != null && httpResponse.networkResponse() != null;
        return takeFail0(call, start, end, new HttpException(response.getCode(), response.getStatus(), null), hasNetworkResponse);
    }

    static RequestSnapshot takeFail(@Nullable Call call, long start, long end, Throwable e) {
        return takeFail0(call, start, end, e, false);
    }

    /**
     * A call that was really cancelled, with no network response, is recorded as a plain
     * "cancelled" error so that cancellations are not counted as network failures downstream.
     */
    static RequestSnapshot takeFail0(@Nullable Call call, long start, long end, Throwable e, boolean hasNetworkResponse) {
        if (!hasNetworkResponse && call != null && OkHttpUtils.isReallyCanceled(call)) {
            e = new Exception("cancelled");
        }

        // When the flag is false but the error is a TikServerException, the exception's own
        // network-response flag is used instead.
        final RequestSnapshot snapshot = RequestSnapshot.fail(
                e,
                !hasNetworkResponse && (e instanceof TikServerException) ? ((TikServerException) e).hasNetworkResponse() : hasNetworkResponse,
                start, end);
        snapshot.takeInfoFrom(call);

        return snapshot;
    }

    private boolean performDiscoverForStartup() {
        return performDiscoverForStartup(null, false);
    }

    boolean performDiscoverForStartupRetry(TestMemo memo) {
        return performDiscoverForStartup(memo, true);
    }

    /**
     * The compareAndSet lets only the first non-retry call run, while a retry always runs. Returns
     * true when a discovery was started. testingStartup is cleared in doFinally, or right away if
     * building the stream throws.
     */
    private boolean performDiscoverForStartup(TestMemo memo, boolean isStartupRetry) {
        if (this.testedStartup.compareAndSet(false, true) || isStartupRetry) {
            this.testingStartup.set(true);
            try {
                if (memo == null) {
                    memo = new TestMemo();
                }

                memo.isStartup = true;
                memo.isRetry = isStartupRetry;

                // Allowed under VPN; the Startup reason skips the interval gate and goes straight
                // to the unconditional batch.
                createDiscover(TestReason.Startup, true, false, memo)
                        .doFinally(() -> this.testingStartup.set(false))
                        .as(ErrorLogger.observer());
            } catch (Throwable e) {
                e.printStackTrace();
                this.testingStartup.set(false);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Prefers the quick default-IP race only while the server host last showed healthy.
     */
    private void performDiscoverForUrlsFails() {
        performDiscoverFor(TestReason.Failure, isActiveHealthy());
    }

    public void performDiscoverForBackApp() {
        performDiscoverFor(TestReason.BackApp, isActiveHealthy());
    }

    private boolean isActiveHealthy() {
        return this.activeHealthy.get();
    }

    @Override
    public Single<Boolean> checkWaitDiscover() {
        return waitDiscover(false);
    }

    /**
     * With no discovery running, returns true at once or, when include is set, starts a connect
     * discovery; otherwise waits up to 8 s for the running one.
     */
    private Single<Boolean> waitDiscover(boolean include) {
        final int id = discoverId.get();

        if (!isDiscovering()) {
            if (include) {
                return createDiscoverForConnect();
            } else {
                return Single.just(true);
            }
        } else {
            return waitDiscoverUnchecked(TimeUnit.SECONDS.toMillis(8));
        }
    }

    /**
     * refresh urls by lines or api or urls
     *
     * @param reason
     * @return
     */
    @NonNull
    private Single<Boolean> createDiscover(TestReason reason,
                                           boolean allowTestWhenUnderVpn,
                                           boolean preferRacingTest) {
        return createDiscover(reason, allowTestWhenUnderVpn, preferRacingTest, null);
    }

    @Override
    public Single<Boolean> createDiscoverForConnect() {
        return createDiscover(TestReason.Connect, true, isActiveHealthy());
    }

    /**
     * Lazily runs one discovery. Whoever finds no discovery running claims the flag, creates the
     * latch and takes a new id in a single critical section; later callers either wait or get
     * false. The Single emits true when a candidate was applied or the racing probe succeeded.
     */
    @NonNull
    private Single<Boolean> createDiscover(TestReason reason,
                                           boolean allowTestWhenUnderVpn,
                                           boolean preferRacingTest,
                                           @Nullable TestMemo memo) {
        final AtomicReference<CountDownLatch> newLatchRef = new AtomicReference<>(null);

        return Single.just(Boolean.TRUE)
                .flatMap(allow -> {
                    // A connect request always tests even when a VPN is up; other reasons obey
                    // allowTestWhenUnderVpn.
                    final boolean forceTestWhenConnectVpn = reason == TestReason.Connect;
                    if (!forceTestWhenConnectVpn && !allowTestWhenUnderVpn && VpnRoutes.isVpnConnected()) {
                        return Single.just(Boolean.FALSE);
                    }

                    CountDownLatch latch;
                    int id;

                    // Flag, latch and id change together under lockerState, so two concurrent
                    // callers can never both own a discovery.
                    synchronized (lockerState) {
                        if (isDiscoverTesting) {
                            latch = null;
                            id = -1;
                        } else {
                            isDiscoverTesting = true;
                            latch = recreateLatch(this.discoverLatch);
                            newLatchRef.set(latch);
                            id = moveNextTestId();
                        }
                    }

                    // Joiners wait for the running discovery's latch: 8 s for Connect and 30 s for
                    // ResetTest, while every other reason gets false at once. The wait yields the
                    // await result, so a timed-out wait gives false.
                    if (latch == null) {
                        int waitSeconds;
                        if (reason == TestReason.Connect) {
                            waitSeconds = 8;
                        } else if (reason == TestReason.ResetTest) {
                            waitSeconds = 30;
                        } else {
                            return Single.just(Boolean.FALSE);
                        }
                        return waitDiscoverUnchecked(TimeUnit.SECONDS.toMillis(waitSeconds));
                    }

                    final Single<Boolean> testTask;
                    final int oldId = id;
                    // Racing needs both the caller's preference and a currently healthy server
                    // host.
                    final boolean preferRacing = preferRacingTest && isActiveHealthy();
                    if (reason == TestReason.Startup) {
                        testTask = batchTestAllUnchecked(id, reason, null, memo);
                    } else if (preferRacing) {
                        // Racing path: if the default IP request returns within 8 s, the current
                        // host is taken as good and true is emitted without a batch. Any error or
                        // timeout falls back to the gated batch with the id claimed above.
                        testTask = testDefaultIpApi()
                                .timeout(8, TimeUnit.SECONDS)
                                .compose(execOnIO())
                                .map(ipInfo -> true)
                                .singleOrError()
                                .onErrorResumeNext(e -> batchTestAll(oldId, reason, null, forceTestWhenConnectVpn));
                    } else {
                        testTask = batchTestAll(id, reason, null, forceTestWhenConnectVpn);
                    }

                    return testTask;
                })
                .doFinally(() -> {
                    final CountDownLatch latch = newLatchRef.get();
                    if (latch != null) {
                        synchronized (lockerState) {
                            isDiscoverTesting = false;
                        }
                        unblock(latch);
                    }
                });
    }

    /**
     * Emits progress pairs (fraction, false) while a reset discovery runs and a final (1.0,
     * result). Disposing the stream unregisters the progress observer and cancels the discovery
     * subscription.
     */
    @Override
    public Observable<Pair<Double, Boolean>> createFixTests() {
        return Observable.create(emitter -> {
            final Consumer<Double> onProcess = value -> emitter.onNext(new Pair<>(value, Boolean.FALSE));
            final AtomicReference<Consumer<Double>> processRef = new AtomicReference<>(onProcess);
            observeDiscoverProcess(onProcess);

            final CompositeDisposable bin = new CompositeDisposable();
            emitter.setDisposable(bin);
            // Removes the observer only if it is still this one, so it cannot clear an observer a
            // newer call registered.
            bin.add(new CancellableDisposable(() -> removeDiscoverProcessObserverIfMatch(onProcess)));
            bin.add(createDiscover(TestReason.ResetTest, false, false)
                    .doOnError(e -> emitter.onError(e))
                    .doOnSuccess(result -> emitter.onNext(new Pair<>(1.0, result)))
                    .doFinally(() -> processRef.set(null))
                    .as(ErrorLogger.observer()));
        });
    }

    private int moveNextTestId() {
        return discoverId.updateAndGet(IntOps.INCREMENT);
    }

    /**
     * Swaps a fresh bin into the reference and disposes whatever was there, so a new run cancels
     * the previous one.
     */
    private CompositeDisposable recreate(AtomicReference<Disposable> ref) {
        CompositeDisposable bin = new CompositeDisposable();
        disposeSafely(ref.getAndSet(bin));
        return bin;
    }

    /**
     * Releases any threads still waiting on the old latch before a new one takes its place, so no
     * waiter is left blocked.
     */
    private CountDownLatch recreateLatch(AtomicReference<CountDownLatch> ref) {
        CountDownLatch latch = new CountDownLatch(1);
        unblock(ref.getAndSet(latch));
        return latch;
    }

    /**
     * Blocks an IO thread on the current latch for up to millis. It succeeds with true when no
     * latch exists or it is already open, and with the await result otherwise, for example false
     * after 8 s with the discovery still running.
     */
    private Single<Boolean> waitDiscoverUnchecked(long millis) {
        return Single.create(emitter -> {
                    CountDownLatch latch = this.discoverLatch.get();
                    if (latch != null && latch.getCount() > 0) {
                        Boolean result = null;
                        try {
                            result = latch.await(millis, TimeUnit.MILLISECONDS);
                        } catch (Throwable e) {
                            emitter.tryOnError(e);
                        }
                        if (result != null) {
                            emitter.onSuccess(result);
                        }
                    } else {
                        emitter.onSuccess(true);
                    }
                })
                .onErrorReturnItem(true)
                .timeout(millis, TimeUnit.MILLISECONDS)
                .compose(execOnIO());
    }

    private void performDiscoverForConnect() {
        createDiscoverForConnect()
                .as(ErrorLogger.observer());
    }

    /**
     * Fire-and-forget; under VPN nothing is tested, because allowTestWhenUnderVpn is false and the
     * reason is never Connect.
     */
    private synchronized void performDiscoverFor(TestReason reason, boolean preferRacing) {
        createDiscover(reason, false, preferRacing)
                .as(ErrorLogger.observer());
    }

    private <T> RxHelper.Transformer<T> execOnIO() {
        return RxHelper.io();
    }


    /**
     * Runs the batch only when the VPN allows it, the id is still current and the 10 s discovery
     * throttle passes; otherwise emits false without testing.
     */
    private Single<Boolean> batchTestAll(int testId,
                                         TestReason reason,
                                         Throwable error,
                                         boolean forceTestWhenConnectVpn) {

        return Single.fromCallable(() -> {
                    if (owner == null) {
                        return false;
                    }

                    if ((forceTestWhenConnectVpn || !VpnRoutes.isVpnConnected())
                            && testId == discoverId.get()
                            && minDiscoverInterval.tryPass()) {
                        return true;
                    }

                    return false;
                })
                .flatMap(pass -> {
                    if (!pass) {
                        return Single.just(Boolean.FALSE);
                    } else {
                        return batchTestAllUnchecked(testId, reason, error, null/*NO memo provided*/);
                    }
                });
    }

    private Single<Boolean> batchTestAllUnchecked(int testId, TestReason reason, Throwable error, TestMemo memo) {
        return batchTestAllUnchecked(testId, reason, error, memo, null);
    }

    /**
     * An id that is no longer current means a newer discovery took over, so this one yields false
     * without side effects.
     */
    private Single<Boolean> batchTestAllUnchecked(int testId, TestReason reason, Throwable error, TestMemo memo, Consumer<Double> updateTask) {
        if (testId != discoverId.get()) {
            return Single.just(Boolean.FALSE);
        }

        return batchTestAllUnchecked0(testId, reason, error, memo, updateTask);
    }

    /**
     * One full batch: on subscription it builds the ranked inputs, probes them concurrently on IO
     * threads, applies the first success and stops the rest. The doFinally then reports and
     * notifies the owner unless the run had already expired. Emits true when some candidate
     * succeeded.
     */
    @SuppressLint("CheckResult")
    private Single<Boolean> batchTestAllUnchecked0(int testId,
                                                   TestReason reason,
                                                   Throwable error,
                                                   TestMemo memo,
                                                   Consumer<Double> updateTask) {
        owner.markNewTestsStarted(reason, error);

        // Per-run counters shared by the concurrent probes; progressCount and progressTotal drive
        // progress, and detectTargetTestCount becomes 1 when a candidate was applied.
        final AtomicInteger newTestCount = new AtomicInteger(0);
        final AtomicInteger detectTargetTestCount = new AtomicInteger(0);
        final AtomicInteger detectCompleteTestCount = new AtomicInteger(0);
        final AtomicInteger progressCount = new AtomicInteger(0);
        final AtomicInteger progressTotal = new AtomicInteger(0);
        final AtomicBoolean requestShotReported = new AtomicBoolean(false);
        // Results keyed by entry key, split into domain-like sources and the rest, both passed to
        // the report.
        final Map<String, RequestSnapshot> realtimeResult = new ConcurrentHashMap<>();
        final Map<String, RequestSnapshot> serverResult = new ConcurrentHashMap<>();
        final AtomicBoolean currentTestIdCheck = new AtomicBoolean(false);
        final AtomicReference<String> serverUrlAuthority = new AtomicReference<>("");

        final TestMemo finalMemo = memo != null ? memo : new TestMemo();

        // Local flag, distinct from the field of the same name, set by blockingGetFullTestInputs
        // when CDN candidates were added; it decides whether a total failure is blamed on the CDN
        // backups.
        final AtomicBoolean shouldJoinCdn = new AtomicBoolean(false);
        final AtomicLong prepareAdditionStartMs = new AtomicLong(0);
        final AtomicLong preparationStartMs = new AtomicLong(0);

        finalMemo.isStartup = reason == TestReason.Startup;

        // Runs on subscription; the id check repeats here because the Single may be subscribed
        // later than it was built.
        return Observable.fromCallable(() -> {
                    preparationStartMs.compareAndSet(0, SystemClock.elapsedRealtime());

                    currentTestIdCheck.set(testId == discoverId.get());
                    if (!currentTestIdCheck.get()) {
                        throw new IllegalStateException("Expired");
                    }
                    // Marks the throttle at the start of real work, so gated calls within the next
                    // 10 s are skipped.
                    minDiscoverInterval.markNow();
                    List<TestInput> aChecked = blockingGetFullTestInputs(reason, finalMemo, shouldJoinCdn);
                    newTestCount.set(aChecked.size());
                    progressCount.set(0);
                    progressTotal.set(aChecked.size());
                    serverUrlAuthority.set(Url.getServerUrlAuthority());
                    return aChecked;
                })
                .flatMap(Observable::fromIterable)
                .compose(execOnIO())
                .flatMap(entry -> {
                    final long start = getNow();

                    return testIpApiAndApply(entry, requestShotReported, finalMemo)
                            .doOnNext(ruleSync -> {
                                final int completedCount = progressCount.addAndGet(1);
                                postProgressBelow100Percent(progressTotal.get(), completedCount);

                                // Records each probe's outcome and advances progress; progress
                                // never reaches 1 here, the caller posts completion.
                                if (entry.isDomainLikeSource()) {
                                    realtimeResult.put(entry.entry.getKey(), ruleSync);
                                } else {
                                    serverResult.put(entry.entry.getKey(), ruleSync);
                                }
                            })
                            .doOnError(e -> {
                                e.printStackTrace();
                                final int completedCount = progressCount.addAndGet(1);
                                postProgressBelow100Percent(progressTotal.get(), completedCount);
                                final RequestSnapshot snapshot = RequestSnapshot.fail(e, start, getNow());
                                if (entry.isDomainLikeSource()) {
                                    realtimeResult.put(entry.entry.getKey(), snapshot);
                                } else {
                                    serverResult.put(entry.entry.getKey(), snapshot);
                                }
                                try {
                                    Analytics.getInstance().logException(e);
                                } catch (Throwable ignore) {

                                }
                            });
                })
                .as(detectStopWhenRequestShot(reason, detectCompleteTestCount, newTestCount, requestShotReported))
                .doOnSuccess(b -> {
                    if (b) {
                        detectTargetTestCount.addAndGet(1);
                    }
                })
                .doFinally(() -> {
                    prepareAdditionStartMs.compareAndSet(0, SystemClock.elapsedRealtime());
                    // A run that expired before building inputs reports nothing and does not
                    // notify the owner.
                    if (!currentTestIdCheck.get()) {
                        return;
                    }

                    int qualities = detectTargetTestCount.get();

                    // With no winner and CDN candidates in play, the owner is told all backups
                    // failed and a fresh backup file is requested.
                    if (qualities == 0) {
                        if (reason == TestReason.Connect) {
                            Analytics.getInstance().logEvent("net_discover_pre_conn_failed");
                        }

                        if (shouldJoinCdn.get()) {
                            owner.notifyCdnBackupsAllFailed();
                            refreshCdnBackups();
                        }
                    }

                    // Manual and reset runs are neither reported nor sent to notifyBatchTestEnd;
                    // other reasons get a report describing the trigger and the sample size.
                    if (reason != TestReason.Manually && reason != TestReason.ResetTest) {
                        String desc;
                        if (reason == TestReason.Startup) {
                            desc = "launch app";
                        } else if (reason == TestReason.BackApp) {
                            desc = "becomeActive";
                        } else if (reason == TestReason.Connect) {
                            desc = "connect";
                        } else if (reason == TestReason.Failure) {
                            desc = "failure";
                        } else {
                            desc = "";
                        }

                        String extra = "";
                        if (error != null) {
                            extra = error.getMessage();
                        } else if (finalMemo.isStartup && finalMemo.isRetry) {
                            extra = "Startup retry";
                        }

                        // Only server results are pruned of unfinished probes; domain-like results
                        // stay as recorded.
                        removeUnfinished(serverResult);

                        final Set<String> qualityReportList = owner.getQualityReportList();
                        onPreReportTestResult(realtimeResult, serverResult);

                        try {
                            ReportManager.getInstance().discoverReport()
                                    .start()
                                    .setReason(serverUrlAuthority.get(), desc, extra)
                                    .setSample(progressTotal.get(), progressCount.get())
                                    .setResult(realtimeResult, serverResult, qualityReportList, preparationStartMs.get(), prepareAdditionStartMs.get(), Url.getServerUrlAuthority())
                                    .report();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        owner.notifyBatchTestEnd(finalMemo, qualities);
                    }
                });
    }

    /**
     * Converts the snapshot stream into a Single that is true on the first successful snapshot,
     * applying it on the way; an empty or all-failed stream yields false.
     */
    protected ObservableConverter<RequestSnapshot, Single<Boolean>> detectStopWhenRequestShot(TestReason reason,
                                                                                              AtomicInteger detectCount,
                                                                                              AtomicInteger remains,
                                                                                              AtomicBoolean applied) {
        return upstream -> upstream.any(snapshot -> {
            if (snapshot.isSuccess()) {
                applyAcceptedValue(snapshot, applied);
                detectCount.addAndGet(1);
                return true;
            }
            return false;
        });
    }

    /**
     * Applies a winning snapshot as the new best host. The applied flag lets only the first
     * success in a run apply, and a snapshot missing its input or URL is skipped.
     */
    protected void applyAcceptedValue(RequestSnapshot snapshot, AtomicBoolean applied) {
        final TestInput acceptedInput = snapshot.getAcceptedInput();
        final HttpUrl acceptedHttpUrl = snapshot.getAcceptedHttpUrl();
        if (acceptedInput == null || acceptedHttpUrl == null || !applied.compareAndSet(false, true)) {
            return;
        }

        updateBestHostApiEntry(acceptedInput, acceptedHttpUrl, snapshot);
        snapshot.setPrimaryAccepted(true);

        if (snapshot.isPrimaryAccepted()) {
            // A non-CDN winner shows the regular endpoints are reachable again, so the next
            // discovery drops the CDN-first ordering.
            if (!acceptedInput.isFromCdn()) {
                shouldJoinCdn.set(false);
            }

            // The IP info returned by the winning probe is kept as the accepted one.
            if (snapshot.getPayload2() instanceof IpInfo) {
                AppConfigHolder.getInstance().setAcceptedIpInfo((IpInfo) snapshot.getPayload2());
            }
        }
    }

    /**
     * Updates the best URL from the probed host when the entry is a bare hostname, else from the
     * entry's authority. It then points VPN routing at the probed host and records the entry and
     * its elapsed time for the next startup ranking.
     */
    private void updateBestHostApiEntry(TestInput input, HttpUrl httpUrl, RequestSnapshot snapshot) {
        final boolean justHostname = input.entry.isJustHostname();
        if (justHostname) {
            Url.updateBestUrlFromUriAuthority(input.getSourceType(), httpUrl.host());
        } else {
            Url.updateBestUrlFromUriAuthority(input.getSourceType(), input.entry.getAuthority());
        }

        VpnRoutes.updateApiHost(httpUrl.host());
        owner.getStats().setLastStartupBestApiEntry(input.entry.getAuthority(), snapshot.getElapsedMs());

        if (justHostname) {
            AppConfigHolder.getInstance().onBestHostChanged();
        }

        onNewBestHostApplied();
    }

    /**
     * Errors from subscribers or the report are swallowed so applying a host cannot fail the
     * discovery stream.
     */
    protected void onNewBestHostApplied() {
        try {
            EventBus.getDefault().post(new HostOnceApplyEvent());
            ReportManager.getInstance().onBestHostApplied();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Hook that runs just before reporting, with pruned server results; empty here.
     */
    protected void onPreReportTestResult(Map<String, RequestSnapshot> hosts, Map<String, RequestSnapshot> authorities) {
    }

    /**
     * Adds 1 to the priority of each non-product entry whose hostname is the IP of a line with an
     * available score, expired scores included. Returns true only when at least one available line
     * IP was found, whether or not any entry matched.
     */
    private boolean updateForLines(List<TestInput> list) {
        if (list == null || list.isEmpty()) {
            return false;
        }

        final Set<Integer> lines = TikAvailable.get().getLastScoresDirectlyIncludeExpired().getAllAvailableLine();
        if (lines.isEmpty()) {
            return false;
        }

        final List<LineInfo> target = LineRepository.getInstance().getLines();
        if (target == null || target.isEmpty()) {
            return false;
        }

        final Set<String> resultIps = new HashSet<>();

        for (LineInfo lineInfo : target) {
            if (lines.contains(lineInfo.id)) {
                resultIps.add(lineInfo.ipaddr);
            }
        }

        if (resultIps.isEmpty()) {
            return false;
        }

        for (TestInput test : list) {
            if (test.isProductHost()) {
                continue;
            }

            if (resultIps.contains(test.entry.getHostname())) {
                // Guards against overflow; an entry already at Integer.MAX_VALUE keeps that top
                // rank.
                if (test.priority < Integer.MAX_VALUE) {
                    test.priority += 1;
                }
            }
        }
        return true;
    }

    /**
     * Gathers candidates for a discovery and returns them ranked and de-duplicated. Scene
     * priorities from the owner add to each type's primaryPriority, and a negative priority
     * excludes that type entirely. It may block on owner calls, so it runs on the discovery's IO
     * thread.
     */
    private List<TestInput> blockingGetFullTestInputs(TestReason reason,
                                                      @NonNull TestMemo memo,
                                                      AtomicBoolean excludeApiTest) {
        final Set<ApiEntry> lineTestInfoList = new LinkedHashSet<>();
        final List<String> productBaseUrls;

        final List<TestInput> cdnTestEntries = new ArrayList<>();
        final List<TestInput> rcHostEntries = new ArrayList<>();
        final List<TestInput> primaryHostEntries = new ArrayList<>();
        final List<TestInput> lineEntries = new ArrayList<>();

        // The scene depends on the reason and on whether this is a startup retry, with a fallback
        // scene passed alongside.
        final Map<String, Integer> testPriorities = owner.getRacingPrioritiesForScene(
                TestInput.getSceneFromReason(reason, memo.isRetry),
                TestInput.getSceneFallbackFromReason(reason, memo.isRetry));

        final Map<Integer, Integer> priorities = new HashMap<>();
        final Set<Integer> exclusions = new HashSet<>();

        if (testPriorities != null && !testPriorities.isEmpty()) {
            for (Map.Entry<String, Integer> priorityEntry : testPriorities.entrySet()) {
                if (priorityEntry.getValue() == null) {
                    continue;
                }

                final Integer parsedType = TestInput.getInputTypeFromKey(priorityEntry.getKey());
                if (parsedType != null) {
                    priorities.put(parsedType, priorityEntry.getValue());

                    // Example: a scene priority of -1 for the key of type 2 drops all line
                    // entries, while a priority of 5 only raises their primaryPriority.
                    if (priorityEntry.getValue() < 0) {
                        exclusions.add(parsedType);
                    }
                }
            }
        }

        // Type 2 marks line entries: initial ones at startup, realtime ones otherwise.
        if (!exclusions.contains(2)) {
            if (reason == TestReason.Startup) {
                lineTestInfoList.addAll(owner.blockingGetInitLinesApiEntries(memo));
            } else {
                lineTestInfoList.addAll(owner.blockingGetRealtimeLinesApiEntries(memo));
            }
        }

        if (exclusions.contains(1)) {
            productBaseUrls = Collections.emptyList();
        } else {
            productBaseUrls = owner.getProductBaseUrls();
        }

        final Set<ApiEntry> startupTestBases = new LinkedHashSet<>();
        final Set<ApiEntry> rcInitEntries = new LinkedHashSet<>();
        final Set<ApiEntry> rcRealtimeEntries = new LinkedHashSet<>();

        if (reason == TestReason.Startup) {
            if (!exclusions.contains(3)) {
                startupTestBases.addAll(owner.getInitRCApiAuthoritiesOfInputType(3, memo));
            }
            if (!exclusions.contains(4)) {
                rcInitEntries.addAll(owner.getInitRCApiAuthoritiesOfInputType(4, memo));
            }
            if (!exclusions.contains(5)) {
                rcRealtimeEntries.addAll(owner.getInitRCApiAuthoritiesOfInputType(5, memo));
            }
        } else {
            if (!exclusions.contains(3)) {
                startupTestBases.addAll(owner.getRealtimeRCApiAuthoritiesOfInputType(3, memo));
            }
            if (!exclusions.contains(4)) {
                rcInitEntries.addAll(owner.getRealtimeRCApiAuthoritiesOfInputType(4, memo));
            }
            if (!exclusions.contains(5)) {
                rcRealtimeEntries.addAll(owner.getRealtimeRCApiAuthoritiesOfInputType(5, memo));
            }
        }

        // A startup retry always includes CDN backups, even without prior network errors.
        boolean shouldJoinCdn = this.shouldJoinCdn.get();
        if (!shouldJoinCdn && reason == TestReason.Startup && memo.isRetry) {
            shouldJoinCdn = true;  //should +cdn if it is startup/retry
        }

        // Backups come from the stored config file; if parsing or loading throws, CDN candidates
        // are skipped and the exception is logged. Nothing is added when every CDN type is
        // excluded.
        if (shouldJoinCdn && !TestInput.containsAllCdnType(exclusions)) {
            try {
                final String file = owner.getCdnBackupConfig();
                TikRemoteConfig.CdnBackup backups = JsonUtils.fromJson(file, TikRemoteConfig.CdnBackup.class);

                if (backups != null) {
                    final List<TestInput> configCheckList = loadCdnTestInputs(backups, exclusions);
                    if (!configCheckList.isEmpty()) {
                        // Tells the caller that CDN candidates are in this run, so a total failure
                        // later refreshes the backups.
                        excludeApiTest.set(true);
                        cdnTestEntries.addAll(configCheckList);
                    }
                }
            } catch (Throwable e) {
                Analytics.getInstance().logException(e);
            }
        }

        /**
         * 获取其他来源的host
         */
        for (ApiEntry a : startupTestBases) {
            rcHostEntries.add(TestInput.fromEntry(a, 3));
        }

        for (ApiEntry a : rcInitEntries) {
            rcHostEntries.add(TestInput.fromEntry(a, 4));
        }

        for (ApiEntry a : rcRealtimeEntries) {
            rcHostEntries.add(TestInput.fromEntry(a, 5));
        }

        for (ApiEntry a : lineTestInfoList) {
            lineEntries.add(TestInput.fromEntry(a, 2));
        }

        // Product base URLs without an IP-test URL, or whose host the memo already excludes, are
        // dropped; the rest become type 1 candidates.
        for (String baseUrl : productBaseUrls) {
            final String ipTestUrl = Url.getIpTestUrlForBaseUrl(baseUrl);
            if (ipTestUrl == null) {
                continue;
            }
            final HttpUrl parsed = HttpUrl.parse(ipTestUrl);
            if (parsed == null
                    || memo.isExcluded(parsed.host())) {
                continue;
            }

            primaryHostEntries.add(TestInput.fromEntry(ApiEntry.fromHostname(parsed.host()), ipTestUrl, 1));
        }

        boolean anyPrimary = false;
        final List<List<TestInput>> inputGroups;

        // The group order sets the tie order after the stable sort: CDN first while joining the
        // CDN, otherwise product hosts first and CDN last.
        if (shouldJoinCdn) {
            inputGroups = Arrays.asList(cdnTestEntries, rcHostEntries, primaryHostEntries, lineEntries);
        } else {
            inputGroups = Arrays.asList(primaryHostEntries, rcHostEntries, lineEntries, cdnTestEntries);
        }

        final List<TestInput> singleEntryList = new ArrayList<>();

        // anyPrimary becomes true once any candidate's type has a scene priority, which switches
        // sortTests to primaryPriority-first ordering.
        for (List<TestInput> inputs : inputGroups) {
            for (TestInput input : inputs) {
                final Integer priority = priorities.get(input.getType());
                if (priority != null) {
                    input.primaryPriority += priority;
                    anyPrimary = true;
                }
                singleEntryList.add(input);
            }
        }

        sortTests(singleEntryList, reason == TestReason.Startup, anyPrimary);

        // Removes later duplicates by entry key after sorting, so the highest-ranked copy of each
        // entry survives.
        final Set<String> check = new HashSet<>();
        final Iterator<TestInput> lastIterator = singleEntryList.iterator();
        while (lastIterator.hasNext()) {
            final TestInput entry = lastIterator.next();
            final boolean added = check.add(entry.entry.getKey());
            if (!added) {
                lastIterator.remove();
            }
        }

        return singleEntryList;
    }

    /**
     * Ranks candidates in place, highest first. Line IPs, recent best entries, the last startup
     * winner and past failures adjust each priority before a stable sort, and no sort happens when
     * nothing changed and no primary priority exists.
     */
    @SuppressLint("SuspiciousIndentation")
    private void sortTests(List<TestInput> entryList, boolean isStartup, boolean hasPrimary) {
        if (entryList.isEmpty()) {
            return;
        }

        boolean hasUpdated = false;

        try {
            hasUpdated = updateForLines(entryList);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Recent best entries get ranks by iteration order; the last startup best, looked up only
        // at startup, ranks above all.
        final Set<String> bestList = owner.getStats().getPrimaryTestEntries();
        final String startupConnectBestList;
        if (isStartup) {
            startupConnectBestList = owner.getStats().getLastStartupBestApiEntry();
        } else {
            startupConnectBestList = null;
        }

        // Example: best entries a then b give a=1 and b=2, and a last startup best c gets
        // Integer.MAX_VALUE; an entry for b with priority 0 ends at 2 and one for c at MAX.
        if (!bestList.isEmpty()) {
            hasUpdated = true;
            int counter = 0;
            final Map<String, Integer> priorityMap = new HashMap<>();
            for (String entry : bestList) {
                priorityMap.put(entry, ++counter);
            }

            if (startupConnectBestList != null) {
                priorityMap.put(startupConnectBestList, Integer.MAX_VALUE);
            }

            for (TestInput entry : entryList) {
                // CDN candidates jump to the top rank whenever recent best entries exist; entries
                // already at MAX are left unchanged.
                if (entry.isFromCdn()) {
                    entry.priority = Integer.MAX_VALUE;  //cdn 会排在第一位
                } else if (!(entry.priority < Integer.MAX_VALUE)) {
                } else {
                    Integer priorityValue = priorityMap.get(entry.entry.getAuthority());
                    if (priorityValue != null && priorityValue > 0) {
                        // Overflow guard: if adding the rank would pass Integer.MAX_VALUE, the
                        // priority is clamped to MAX instead.
                        int delta = Integer.MAX_VALUE - priorityValue;
                        if (delta > entry.priority) {
                            entry.priority += priorityValue;
                        } else {
                            entry.priority = Integer.MAX_VALUE;
                        }
                    } else {
                        // Entries without a rank lose one point per remembered failure; for
                        // example 3 failed probes move priority 0 to -3.
                        int failCount = getAlwaysFailCount(entry);
                        if (failCount > 0) {
                            entry.priority -= failCount;
                        } else {
                            continue;
                        }
                    }
                }
            }

        } else if (startupConnectBestList == null) {
        } else {
            // Without recent best entries, only the last startup winner is promoted, and failure
            // penalties still apply to every entry.
            for (TestInput entry : entryList) {
                if (entry.priority < Integer.MAX_VALUE && startupConnectBestList.equals(entry.entry.getAuthority())) {
                    entry.priority = Integer.MAX_VALUE;
                    hasUpdated = true;
                }

                int failCount = getAlwaysFailCount(entry);
                if (failCount > 0) {
                    entry.priority -= failCount;
                    hasUpdated = true;
                }
            }
        }

        // With primary priorities present they decide first and priority breaks ties;
        // Collections.sort is stable, so equal entries keep their group order.
        if (hasUpdated || hasPrimary) {
            if (hasPrimary) {
                Collections.sort(entryList, (o1, o2) -> {
                    int diff = Integer.compare(o2.primaryPriority, o1.primaryPriority);
                    if (diff != 0) {
                        return diff;
                    }
                    return Integer.compare(o2.priority, o1.priority);
                });
            } else {
                Collections.sort(entryList, (o1, o2) -> Integer.compare(o2.priority, o1.priority));
            }
        }
    }

    /**
     * Replaces any previous observer; only one progress consumer receives updates at a time.
     */
    private void observeDiscoverProcess(Consumer<Double> task) {
        synchronized (lockerState) {
            onProcessRef = new WeakReference<>(task);
        }
    }

    /**
     * Compares identity outside the lock first, then re-checks the same reference inside it, so an
     * observer registered in between is not cleared.
     */
    private void removeDiscoverProcessObserverIfMatch(Consumer<Double> task) {
        final Reference<Consumer<Double>> ref = this.onProcessRef;
        if (ref == null || ref.get() != task) {
            return;
        }

        synchronized (lockerState) {
            if (ref == this.onProcessRef) {
                this.onProcessRef = null;
            }
        }
    }

    /**
     * Reads the reference once without locking; a cleared or collected consumer just drops the
     * update.
     */
    private void postProgress(double value) {
        final Reference<Consumer<Double>> ref = this.onProcessRef;
        if (ref == null) {
            return;
        }

        final Consumer<Double> task = ref.get();
        if (task == null) {
            return;
        }

        safelyCall(task, value);
    }

    /**
     * Posts target/total when it is below 1, for example 3 of 4 done gives 0.75, while 4 of 4
     * gives 1.0 and is not posted; a total of 0 posts 0.
     */
    private void postProgressBelow100Percent(int total, int target) {
        double progress;
        if (total <= 0) {
            progress = 0;
        } else {
            progress = ((double) target / total);
        }

        if (progress >= 1) {
            return;
        }

        postProgress(progress);
    }

    /**
     * Reads the flag under lockerState so it agrees with the critical section in createDiscover.
     */
    public boolean isDiscovering() {
        synchronized (lockerState) {
            return isDiscoverTesting;
        }
    }

    /**
     * Entries with an empty key have no failure history and count as 0.
     */
    private int getAlwaysFailCount(@NonNull TestInput input) {
        if (TextUtils.isEmpty(input.entry.getKey())) {
            return 0;
        }

        return getAlwaysFailCount(input.entry.getKey());
    }

    private int getAlwaysFailCount(@Nullable String entry) {
        if (entry == null) {
            return 0;
        }

        synchronized (lockerState) {
            Integer count = neverSuccessMap.get(entry);
            if (count == null) {
                count = 0;
            }

            return count;
        }
    }

    /**
     * Counts failures per entry key: a first failure stores 1, and increments continue while the
     * count is at most 10, so the count stops at 11.
     */
    private void saveToFailMemo(@NonNull TestInput entry) {
        final String key = entry.entry.getKey();

        synchronized (lockerState) {
            final Integer existCount = neverSuccessMap.get(key);
            if (existCount == null) {
                neverSuccessMap.put(key, 1);
            } else if (existCount <= 10) {
                neverSuccessMap.put(key, existCount + 1);
            }
        }
    }

    /**
     * One success wipes the entry's whole failure history, lifting its ranking penalty.
     */
    private void removeFromFailMemo(@NonNull TestInput entry) {
        synchronized (lockerState) {
            neverSuccessMap.remove(entry.entry.getKey());
        }

    }

    /**
     * Probes one candidate's full API URL through the probe client, parsing the body as IP info.
     * The outcome becomes a snapshot that never errors; then the fail memo, the run's exclusions
     * and the owner's pass or fail notices are updated.
     */
    private Observable<RequestSnapshot> testIpApiAndApply(final TestInput input,
                                                          final AtomicBoolean applied,
                                                          @NonNull final TestMemo memo) {
        return Observable.just(input.fullApiUrl)
                .flatMap(url -> {
                    final long start = getNow();
                    final HttpUrl httpUrl = HttpUrl.get(url);
                    final RxHttp builder = HttpRequests.newRequest(url)
                            .setCacheMode(CacheMode.ONLY_NETWORK);

                    // Hostnames and URLs with a username are tagged to record the connected
                    // address, which a bare IP host already shows.
                    if (!Patterns.IP_ADDRESS.matcher(httpUrl.host()).matches()
                            || !TextUtils.isEmpty(httpUrl.username())) {
                        builder.tag(Addons.class, Addons.create().recordAddress());
                    }

                    final RxHttpObs observable = RxHttpObs.asParser(client, builder, IpInfo.class, true);

                    return observable
                            .map((ParsedResponse result) -> {
                                final Response httpResponse = result.getResponse();
                                final IpInfo ipInfo = (IpInfo) result.getBody();
                                RequestSnapshot snapshot = null;

                                // Success needs a parsed body, a 2xx response and an IP info that
                                // reports success; a 2xx with a failing IP info is recorded from
                                // its code and status.
                                if (ipInfo != null
                                        && httpResponse != null
                                        && httpResponse.isSuccessful()
                                ) {
                                    if (ipInfo.isSuccess()) {
                                        snapshot = takeOk(observable.getCall(), start, getNow(), httpResponse);
                                    } else {
                                        snapshot = takeFail(observable.getCall(), start, getNow(), ipInfo);
                                    }
                                } else if (httpResponse == null) {
                                    snapshot = takeFail(observable.getCall(), start, getNow(), new IOException("no response"));
                                } else {
                                    snapshot = takeFail(observable.getCall(), start, getNow(), httpResponse);
                                }

                                // Payload1 keeps the probed URL and payload2 the parsed IP info,
                                // which applyAcceptedValue later reads back.
                                snapshot.setPayload1(httpUrl);
                                snapshot.setPayload2(ipInfo);

                                // Each successful probe stores its IP info, even when it does not
                                // win the race.
                                if (snapshot.isSuccess()) {
                                    AppConfigHolder.getInstance().setIpInfo(ipInfo);
                                    RxHelper.onIpInfoChanged();
                                }

                                snapshot.setSimplifyHostnamePort(input.entry.getSimplifyHostPort());
                                return snapshot;
                            })
                            .onErrorReturn(e -> {
                                RequestSnapshot snapshot = takeFail(observable.getCall(), start, getNow(), e);
                                snapshot.setPayload1(httpUrl);
                                snapshot.setSimplifyHostnamePort(input.entry.getSimplifyHostPort());
                                return snapshot;
                            })
                            .map(ruleSync -> {
                                if (input.isProductHost()) {
                                    if (ruleSync.isSuccess()) {
                                        ruleSync.recommend(input.getSourceType(), input, httpUrl);
                                        removeFromFailMemo(input);
                                        owner.notifyProductHostPass(input, httpUrl, ruleSync);
                                    } else {
                                        saveToFailMemo(input);
                                        memo.excludeNextWithHostAndAuthorityFrom(input.entry);
                                        owner.notifyProductHostFail(input, httpUrl, ruleSync);
                                    }
                                } else {
                                    final boolean isLine = input.isLocalLine();
                                    if (ruleSync.isSuccess()) {
                                        ruleSync.recommend(input.getSourceType(), input, httpUrl);
                                        removeFromFailMemo(input);
                                        owner.notifyThirdAuthorityPass(input, httpUrl, ruleSync, isLine);
                                    } else {
                                        saveToFailMemo(input);
                                        memo.excludeNextWithHostAndAuthorityFrom(input.entry);
                                        owner.notifyThirdAuthorityFail(input, httpUrl, ruleSync, isLine);
                                    }
                                }

                                return ruleSync;
                            });
                });

    }

    /**
     * Recommends the base URL built from the entry's authority, and only fires the best-host
     * events when the recommendation took effect.
     */
    private void recommendBestHostAuthority(TestInput input, RequestSnapshot snapshot) {
        final boolean recommended = Url.recommendBestUrlFromBaseUrl(input.getSourceType(), Url.getBaseUrlForAuthority(input.entry.getAuthority()));
        if (recommended) {
            onNewBestHostApplied();
        }
    }

    /**
     * Requests IP info through the shared request layer rather than the probe client; used as the
     * quick check in the racing path.
     */
    private Observable<IpInfo> testDefaultIpApi() {
        final TikRequest request = TikRequest.get();
        final Observable<IpInfo> observable = request.requestIp();
        return observable;
    }

    private Single<Boolean> replaceWithNewDiscover(TestReason reason, TestMemo memo, Consumer<Double> updateTask) {
        final int id = moveNextTestId();
        return batchTestAllUnchecked(id, reason, null, memo, updateTask);
    }

    public void stopDiscover() {
        disposeSafely(performTestsBin.getAndSet(null));
    }

    /**
     * Disposing the bin also runs the probe's stopAll through the CancellableDisposable added in
     * requestSniffing.
     */
    @SuppressLint("CheckResult")
    public void stopSniffing() {
        final Disposable bin = sniffingBin.getAndSet(null);
        if (bin != null) {
            disposeSafely(bin);
        }
    }

    /**
     * Recommends sniffing only outside a VPN, with no run active and at least 60 minutes since the
     * last start.
     */
    public boolean isSniffingRecommend() {
        if (VpnRoutes.isVpnConnected()) {
            return false;
        }

        if (sniffingBin.get() != null) {
            return false;
        }

        return getNow() - lastPerformSniffingTimeMs >= TimeUnit.MINUTES.toMillis(60);
    }

    /**
     * Starts a background probe of realtime line entries, honouring the config's thread count,
     * stop count and stop seconds. Every finished success is reported and joined to the good
     * lines, and only the first non-product success is recommended as best host. A null config
     * stops a running sniff instead.
     */
    @SuppressLint("CheckResult")
    public void requestSniffing(TestMemo memo, @Nullable TikRemoteConfig.AnSniffing cfg) {
        if (cfg == null) {
            disposeSafely(sniffingBin.getAndSet(null));
            return;
        } else if (sniffingBin.get() != null) {
            return;
        }

        if (VpnRoutes.isVpnConnected()) {
            return;
        }

        final long now = getNow();
        // Runs are at least 10 s apart, timed from when the last run started.
        if (now - lastPerformSniffingTimeMs < minSniffingInterval) {
            return;
        }

        final Integer threads = cfg.threads;
        final Integer seconds = cfg.stopSeconds;
        final Integer count = cfg.stopCount;
        // All three limits are required; a config missing any of them starts nothing.
        if (count == null
                || seconds == null
                || threads == null) {
            return;
        }

        final Set<String> ignoredHosts = new HashSet<>();

        if (cfg.ignoredHosts != null) {
            for (String host : cfg.ignoredHosts) {
                if (host != null
                        && !host.isEmpty()) {
                    ignoredHosts.add(host);
                }
            }
        }

        final CompositeDisposable bin = new CompositeDisposable();
        // Claiming the slot by compareAndSet lets only one of several racing callers start a run.
        if (!sniffingBin.compareAndSet(null, bin)) {
            return;
        }

        lastPerformSniffingTimeMs = now;

        final Map<String, RequestSnapshot> logMap = new LinkedHashMap<>();

        final TestMemo finalMemo = memo == null ? new TestMemo() : memo;

        bin.add(Observable.fromCallable(() -> {
                    final Map<String, TestInput> inputMap = new LinkedHashMap<>();
                    // Entries are keyed by authority, so of several entries sharing an authority
                    // only the last one is probed.
                    for (ApiEntry entry : new LinkedHashSet<>(owner.blockingGetSniffingRealtimeLinesApiEntries(finalMemo, ignoredHosts, Integer.MAX_VALUE))) {
                        inputMap.put(entry.getAuthority(), TestInput.fromEntry(entry, 2));
                    }
                    return new ArrayList<>(inputMap.values());
                })
                .doOnNext(entries -> {
                    // The run may be stopped before the entries load; a disposed bin then starts
                    // no probe.
                    if (bin.isDisposed()) {
                        return;
                    }

                    final ApiEntryProbe manager = new ApiEntryProbe(client, entries, count, seconds, threads);
                    final AtomicBoolean hasRecommendedBest = new AtomicBoolean(false);

                    bin.add(new CancellableDisposable(manager::stopAll));

                    // The first callback marks an entry as started with UNRESOLVED; the second
                    // records each result and skips updates while the connection is still in a
                    // proxy state.
                    manager.start(bin, input -> {
                                logMap.put(input.entry.getAuthority(), RequestSnapshot.UNRESOLVED);
                            }, (input, info) -> {
                                if (info.isInProxyConnection()) {
                                    return;
                                }

                                logMap.put(input.entry.getAuthority(), info);

                                if (info.isFinished()
                                        && info.isSuccess()) {

                                    if (!input.isProductHost()) {
                                        // The compareAndSet limits best-host recommendation to one
                                        // per run, while reporting and joining happen for every
                                        // success.
                                        if (hasRecommendedBest.compareAndSet(false, true)) {
                                            recommendBestHostAuthority(input, info);
                                        }
                                    }

                                    // Reports the host the request really went to when known, else
                                    // the entry's authority.
                                    final String host;
                                    {
                                        final String host1 = info.getRequestHost();
                                        if (TextUtils.isEmpty(host1)) {
                                            host = input.entry.getAuthority();
                                        } else {
                                            host = host1;
                                        }
                                    }

                                    ReportManager.getInstance().sniffingReport()
                                            .start()
                                            .setResult(host, info.getElapsedMs())
                                            .report();

                                    owner.joinGoodLinesApiEntry(input);
                                }

                            },
                            () -> {
                                // When the probe finishes, the slot is freed only if it still
                                // holds this run, so a newer run is not cleared.
                                if (sniffingBin.compareAndSet(bin, null)) {
                                    disposeSafely(bin);
                                }
                            });
                })
                .as(ErrorLogger.converter()));
    }

    /**
     * Downloads the CDN backup file when the stored one is out of date, at most one fetch at a
     * time, and saves it. Early exits free the slot and restore the throttle mark read before
     * tryPass, so checks that lead to no download do not start a new 3-minute wait.
     */
    public void refreshCdnBackups() {
        if (!minFallbackTestInterval.isReady()) {
            return;
        }

        final CompositeDisposable bin = new CompositeDisposable();
        if (!fallbackBin.compareAndSet(null, bin)) {
            return;
        }

        final long interval = minFallbackTestInterval.getLastMs();
        if (!minFallbackTestInterval.tryPass()) {
            fallbackBin.compareAndSet(bin, null);
            return;
        }

        final String fallbackApi = TikRemoteConfig.get().getCdnFileUrl();
        if (fallbackApi == null || TextUtils.isEmpty(fallbackApi)) {
            minFallbackTestInterval.setLastMs(interval);
            fallbackBin.compareAndSet(bin, null);
            return;
        }

        if (!owner.isCdnBackupOutOfDate()) {
            minFallbackTestInterval.setLastMs(interval);
            fallbackBin.compareAndSet(bin, null);
            return;
        }

        // The doFinally frees the slot only if it still holds this bin, after success, error or
        // dispose.
        bin.add(Observable.just(fallbackApi)
                .compose(execOnIO())
                .flatMap(url -> {
                    // Re-checked on the IO thread because the backup may have been refreshed since
                    // the caller checked, and the 10-minute download gate applies here.
                    if (!owner.isCdnBackupOutOfDate() || !fallbackFetchInterval.tryPass()) {
                        return Observable.empty();
                    }

                    // The retry covers up to 3 more attempts only for IOExceptions that are not
                    // HttpExceptions; HTTP errors and an empty or missing file fail at once.
                    return TikRequest.get().getResponse(url)
                            .map(response -> {
                                // A 404 or an empty body stores an empty JSON object, so the
                                // stored backup has no candidates, and then fails the stream with
                                // an HttpException.
                                if (response.code() == 404 || response.isSuccessful()) {
                                    byte[] data = null;
                                    if (response.code() != 404) {
                                        if (response.body() != null) {
                                            byte[] bytes = response.body().bytes();
                                            if (bytes.length > 0) {
                                                data = bytes;
                                            }
                                        }
                                    }

                                    if (data == null) {
                                        owner.saveCdnBackupConfig("{}");

                                        throw new HttpException(response);
                                    } else {
                                        // The file body is Base64 that decodes to UTF-8 JSON; it
                                        // is saved only when it parses as a backup config.
                                        final String json = new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
                                        TikRemoteConfig.CdnBackup configItem = JsonUtils.fromJson(json, TikRemoteConfig.CdnBackup.class);
                                        if (configItem != null) {
                                            owner.saveCdnBackupConfig(json);
                                        }
                                        return configItem;
                                    }
                                } else {
                                    throw new HttpException(response);
                                }
                            })
                            .retry(3, e ->
                                    !(e instanceof HttpException)
                                            && e instanceof IOException);
                })
                .doFinally(() -> fallbackBin.compareAndSet(bin, null))
                .as(ErrorLogger.converter())
        );
    }

    @Deprecated
    private void performFallbackTests() {
        if (!minFallbackTestInterval.isReady()) {
            return;
        }

        final CompositeDisposable bin = new CompositeDisposable();
        if (!fallbackBin.compareAndSet(null, bin)) {
            return;
        }

        final long interval = minFallbackTestInterval.getLastMs();
        if (!minFallbackTestInterval.tryPass()) {
            return;
        }

        final String fallbackApi = TikRemoteConfig.get().getCdnFileUrl();
        if (fallbackApi == null || TextUtils.isEmpty(fallbackApi)) {
            minFallbackTestInterval.setLastMs(interval);
            return;
        }

        bin.add(Observable.just(fallbackApi)
                .compose(execOnIO())
                .flatMap(url -> {
                            if (fallbackConfigRuntime != null
                                    && !fallbackFetchInterval.tryPass()) {
                                return Observable.just(fallbackConfigRuntime);
                            } else {
                                return TikRequest.get().getResponse(url)
                                        .map(response -> {

                                            if (response.code() == 404 || response.isSuccessful()) {
                                                byte[] data = null;

                                                if (response.code() != 404) {
                                                    if (response.body() != null) {
                                                        byte[] bytes = response.body().bytes();
                                                        if (bytes.length > 0) {
                                                            data = bytes;
                                                        }
                                                    }
                                                }

                                                if (data == null) {
                                                    fallbackConfigRuntime = TikRemoteConfig.CdnBackup.EMPTY;
                                                    owner.saveCdnBackupConfig("{}");
                                                    throw new HttpException(response);
                                                } else {
                                                    final String json = new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
                                                    owner.saveCdnBackupConfig(json);
                                                    TikRemoteConfig.CdnBackup configItem = JsonUtils.fromJson(json, TikRemoteConfig.CdnBackup.class);
                                                    fallbackConfigRuntime = configItem;
                                                    return configItem;
                                                }
                                            } else {
                                                throw new HttpException(response);
                                            }
                                        })
                                        .retry(3, e ->
                                                !(e instanceof HttpException)
                                                        && e instanceof IOException);
                            }
                        }
                )
                .onErrorReturn(e -> {
                    TikRemoteConfig.CdnBackup backup = fallbackConfigRuntime;
                    if (backup == null) {
                        final String file = owner.getCdnBackupConfig();
                        if (!TextUtils.isEmpty(file)) {
                            backup = JsonUtils.fromJson(file, TikRemoteConfig.CdnBackup.class);
                        }
                    }
                    return backup;
                })
                .map(config -> loadCdnTestInputs(config, Collections.emptySet()))
                .flatMap(configCheckList -> {
                    if (configCheckList.isEmpty()) {
                        return Observable.empty();
                    }

                    final AtomicInteger newTestCount = new AtomicInteger(0);
                    final AtomicInteger detectCompleteTestCount = new AtomicInteger(0);
                    final AtomicBoolean requestShotReported = new AtomicBoolean(false);
                    final AtomicBoolean isFallbackFetched = new AtomicBoolean(false);

                    final TestMemo memo = new TestMemo();
                    memo.isStartup = false;
                    isFallbackFetched.set(true);

                    return Observable.fromIterable(configCheckList)
                            .flatMap(entry -> testIpApiAndApply(entry, requestShotReported, memo))
                            .as(detectStopWhenRequestShot(TestReason.Failure, newTestCount, detectCompleteTestCount, requestShotReported))
                            .toObservable();
                })
                .as(ErrorLogger.converter())
        );

    }

    /**
     * Turns a backup config into type 6 candidates for its domains and type 7 for its raw IPs,
     * skipping empty strings and excluded types; a null config gives an empty list.
     */
    private List<TestInput> loadCdnTestInputs(TikRemoteConfig.CdnBackup backup,
                                              Set<Integer> exclusions) {
        final List<TestInput> result = new ArrayList<>();
        if (backup == null) {
            return result;
        }

        if (backup.domains != null && backup.domains.length > 0) {
            if (!exclusions.contains(6)) {
                for (String domain : backup.domains) {
                    if (!TextUtils.isEmpty(domain)) {
                        result.add(TestInput.fromEntry(ApiEntry.fromHostname(domain), 6));
                    }
                }
            }
        }
        if (backup.ips != null && backup.ips.length > 0) {
            if (!exclusions.contains(7)) {
                for (String ip : backup.ips) {
                    if (!TextUtils.isEmpty(ip)) {
                        result.add(TestInput.fromEntry(ApiEntry.fromRaw(ip), 7));
                    }
                }
            }
        }

        // The owner adjusts the new CDN candidates in place before they join the test list.
        owner.trustAll(result);

        return result;
    }

    /**
     * Errors are printed and swallowed so that address testing never breaks the caller's DNS path.
     */
    public void addTestResolvedAddressIfNotYet(String hostname, List<InetAddress> addrs) {
        if (addrs == null || addrs.isEmpty()) {
            return;
        }

        try {
            addTestResolvedAddressIfNotYet0(hostname, addrs);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void addTestResolvedAddressIfNotYet0(String hostname, List<java.net.InetAddress> addrs) {
        List<InetAddress> adAdrs = new ArrayList<>(addrs.size());

        // Addresses whose stats report a pass elapsed of at most 3000 ms are not probed again.
        final long mostFresh = TimeUnit.SECONDS.toMillis(3);
        for (InetAddress addr : addrs) {
            Long passMs = owner.getStats().getAddressTestPassElapsed(addr);
            if (passMs != null && passMs <= mostFresh) {
                continue;
            }

            adAdrs.add(addr);
        }

        if (!adAdrs.isEmpty()) {
            addTestResolvedAddress(hostname, adAdrs);
        }
    }

    public void addTestResolvedAddress(String hostname, List<InetAddress> addrs) {
        try {
            addTestResolvedAddress0(hostname, addrs);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Probes a product hostname pinned to each resolved address in turn and records the first
     * address that answers with success. The first success cancels the probes still in flight for
     * this batch.
     */
    private void addTestResolvedAddress0(String hostname, List<java.net.InetAddress> addrs) {
        if (addrs == null
                || addrs.isEmpty()
        ) {
            return;
        }

        // Only hostnames with a production IP-test URL are probed; others return at once.
        final String url = Url.getIpTestUrlForProductionHostOnly(hostname);
        if (url == null || TextUtils.isEmpty(url)) {
            return;
        }

        final long startTestTimeout = TimeUnit.SECONDS.toMillis(10);
        final long successExpired = TimeUnit.MINUTES.toMillis(10);
        final CompositeDisposable bin = new CompositeDisposable();
        for (InetAddress addr : addrs) {
            Long startMs = testing.get(addr);
            Long successMs = testsSuccessMs.get(addr);
            final long now = getNow();
            // Skips an address that responded within the last 10 minutes or whose probe started
            // less than 10 s ago; a -1 mark never counts as recent.
            if (successMs != null
                    && successMs > 0
                    && (now - successMs < successExpired)) {
                continue;
            } else if (startMs != null
                    && now - startMs < startTestTimeout) {
                continue;
            }

            // Addresses whose text form does not parse into an HTTPS URL are skipped.
            final HttpUrl httpUrl = HttpUrl.parse("https://" + addr.getHostAddress());
            if (httpUrl == null) {
                continue;
            }

            // Clears a previous failure mark before retesting so the address starts clean.
            if (successMs != null && successMs == -1) {
                testsSuccessMs.remove(addr);
            }
            testing.put(addr, now);

            final Request.Builder builder = new Request.Builder()
                    .url(url);

            final long start = now;
            // The request keeps the hostname in its URL while the connection is pinned to this
            // address through the client's DNS.
            FeaturesInterceptor.setResolveAddress(builder, client.dns(), hostname, addr);

            final Request request = builder.build();
            final Call call = client.newCall(request);
            // Registering every call in one bin lets the first success cancel the rest with one
            // dispose.
            bin.add(new CallDisposable(call));
            FirebasePerfOkHttpClient.enqueue(call, new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException exception) {
                    // Failure marks the address -1 whether or not the batch was cancelled, then
                    // skips reporting for cancelled batches.
                    testing.remove(addr);
                    testsSuccessMs.put(addr, -1L);

                    if (bin.isDisposed()) {
                        return;
                    }

                    RequestSnapshot snapshot = takeFail(call, start, getNow(), exception);
                    onProductHostResolvedIpFail(hostname, addr, snapshot);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    final long now = getNow();
                    testing.remove(addr);
                    // Any HTTP response, successful or not, counts as reachable and sets the
                    // 10-minute skip for this address.
                    testsSuccessMs.put(addr, getNow());

                    try {
                        if (!response.isSuccessful()) {
                            if (bin.isDisposed()) {
                                return;
                            }

                            RequestSnapshot snapshot = takeFail(call, start, now, response);

                            onProductHostResolvedIpFail(hostname, addr, snapshot);
                        } else {
                            if (bin.isDisposed()) {
                                return;
                            }

                            // Example: addresses A and B are probed and A answers 200 in 420 ms;
                            // disposing here cancels B, whose failure callback then returns early
                            // because the bin is disposed.
                            bin.dispose();

                            final long dur = now - start;
                            // Durations of 3 minutes or more are not recorded and the production
                            // URL is not recommended.
                            if (dur < TimeUnit.MINUTES.toMillis(3)) {
                                owner.getStats().setResolvedHostAddressPriority(hostname, addr, dur);
                                Url.recommendBestUrlFromBaseUrl(TestInput.getSourceType(1), Url.getBaseUrlForOnlyProductionHost(hostname));
                            }

                            RequestSnapshot snapshot = takeOk(call, start, now, response);

                            onProductHostResolvedIpPass(hostname, addr, snapshot);

                            // Reads the body only when no IP is stored yet; the finally closes the
                            // response either way.
                            convertIpInfoIfNecessary(response);
                        }
                    } finally {
                        response.close();
                    }
                }
            });
        }
    }

    /**
     * Tags the snapshot with host and address before the owner is notified.
     */
    private void onProductHostResolvedIpPass(String host,
                                             InetAddress address,
                                             RequestSnapshot snapshot) {
        snapshot.setTestAddress(host, address);

        if (owner == null) {
            return;
        }

        owner.notifyProductHostResolvedIpPass(host, address, snapshot);
    }

    private void onProductHostResolvedIpFail(String host,
                                             InetAddress address,
                                             RequestSnapshot snapshot) {
        snapshot.setTestAddress(host, address);

        if (owner == null) {
            return;
        }

        owner.notifyProductHostResolvedIpFail(host, address, snapshot);
    }

    private void onUriAuthorityPass(TestInput input, HttpUrl httpUrl, RequestSnapshot snapshot, boolean isLine) {
        if (owner == null) {
            return;
        }

        owner.notifyThirdAuthorityPass(input, httpUrl, snapshot, isLine);
    }

    private void onUriAuthorityFail(TestInput input, HttpUrl httpUrl, RequestSnapshot snapshot, boolean isLine) {
        if (owner == null) {
            return;
        }

        owner.notifyThirdAuthorityFail(input, httpUrl, snapshot, isLine);
    }

    /**
     * Fills the stored IP info from a successful pinned probe only when none with an IP exists; an
     * empty or unparsable body changes nothing.
     */
    private void convertIpInfoIfNecessary(Response response) {
        if (!response.isSuccessful()) {
            return;
        }

        final IpInfo current = AppConfigHolder.getInstance().getIpInfo();
        if (current != null && !TextUtils.isEmpty(current.getIp())) {
            return;
        }

        try {
            ResponseBody body = response.body();
            if (body == null) {
                return;
            }

            String json = body.string();
            if (TextUtils.isEmpty(json)) {
                return;
            }

            IpInfo ipInfo = JsonUtils.fromJson(json, IpInfo.class);
            if (ipInfo == null) {
                return;
            }

            AppConfigHolder.getInstance().setIpInfo(ipInfo);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Evicts idle pooled connections of the probe client; failures are logged to analytics rather
     * than thrown.
     */
    @Override
    public void cancelAllTestConnectionSafely() {
        try {
            client.connectionPool().evictAll();
        } catch (Throwable e) {
            Analytics.getInstance().logException(e);
        }
    }

    /**
     * Starts a connect discovery only when the device is online and the error or its cause is a
     * network error; returns true when one was requested.
     */
    public boolean onImportantRequestFailure(Throwable e) {
        if (!ExceptionHelper.isNetworkConnected(FobApp.getContext())) {
            return false;
        }

        if (!isNetworkError(e) && !isNetworkError(e.getCause())) {
            return false;
        }

        performDiscoverForConnect();
        return true;
    }

    /**
     * Synchronized with the 10 s throttle; the first call runs the startup discovery and later
     * calls run a failure discovery.
     */
    @Override
    public synchronized boolean performDefaultHostsTest() {
        if (VpnRoutes.isVpnConnected()) {
            return false;
        }

        if (!minProductUrlTestInterval.tryPass()) {
            LogUtils.i("skip url speed test due to delay.........");
            return false;
        }

        LogUtils.i("urlSpeedTest.........");
        owner.getStats().onRaiseHostTest();

        if (!performDiscoverForStartup()) {
            performDiscoverForUrlsFails();
        }
        return true;
    }

    /**
     * Fed the outcome of real requests. Results for the server host update activeHealthy, and any
     * success resets the failure streak. Every fifth consecutive network failure may trigger a
     * failure discovery. Returns true only when one was started.
     */
    public boolean performOnConnectionQuality(HttpUrl url, RequestSnapshot snapshot) {
        Boolean networkError = null;
        // Any network response from the server host marks it healthy, even an error status; a
        // network-level error marks it unhealthy.
        if (url != null && TextUtils.equals(Url.getServerUrlHostname(), url.host())) {
            if (snapshot.hasNetworkResponse()) {
                activeHealthy.set(true);
            } else if (!snapshot.isSuccess()) {
                final Throwable error = snapshot.getError();
                networkError = isNetworkError(error) || (error != null && isNetworkError(error.getCause()));
                if (Boolean.TRUE.equals(networkError)) {
                    activeHealthy.set(false);
                }
            }
        }

        if (snapshot.isSuccess()) {
            failureCount.set(0);
            return false;
        }

        if (snapshot.isCallCanceled() || snapshot.isSuccess()) {
            return false;
        }

        final Throwable error = snapshot.getError();
        if (error == null) {
            return false;
        }

        // IP lookup requests, offline periods and the startup discovery never count toward the
        // streak.
        if (Url.isGetIPUrl(url)) {
            return false;
        }

        if (!ExceptionHelper.isNetworkConnected(FobApp.getContext())) {
            return false;
        }

        if (testingStartup.get()) {
            return false;
        }

        final Boolean isNetError = networkError == null
                ? Boolean.valueOf(isNetworkError(error) || isNetworkError(error.getCause()))
                : networkError;
        // Each network error also turns on CDN-first ordering for the next discovery.
        if (Boolean.TRUE.equals(isNetError)) {
            shouldJoinCdn.set(true);
            // Example: the fifth consecutive failure resets the count to 0, and a discovery starts
            // only if 60 s have passed since the last failure discovery; otherwise the streak
            // starts over.
            if (failureCount.addAndGet(1) >= 5) {
                failureCount.set(0);
                if (minUrlFailTestInterval.tryPass()) {
                    performDiscoverForUrlsFails();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Starts a user-requested discovery at most once per 3 minutes and one at a time, with toasts
     * on the main thread. Returns false, with a toast, when refused.
     */
    @Override
    public synchronized boolean performTestManuallyIfCan() {
        final long now = getNow();
        if (now - lastManualTestTimeMs.get() < minManualTestInterval) {
            ToastUtils.show("too frequency");
            return false;
        }

        if (!isManuallyTesting.compareAndSet(false, true)) {
            ToastUtils.show("previous is processing");
            return false;
        }

        // Any previous manual subscription is disposed before this one starts.
        final CompositeDisposable bin = recreate(manualTestBin);

        // The old timestamp is kept so that a run that updates nothing can roll the 3-minute wait
        // back.
        final long startValue = lastManualTestTimeMs.getAndSet(now);
        bin.add(createDiscover(TestReason.Manually, true, true)
                .compose(execOnIO())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(updated -> {
                    ToastUtils.show(updated ? "Updated!" : "Try later");

                    // Rolls back only if no newer manual run has since moved the timestamp.
                    if (!updated) {
                        lastManualTestTimeMs.compareAndSet(now, startValue);
                    }
                })
                .doOnError(e -> {
                    String m = e.getMessage();
                    if (m == null) {
                        m = "fail";
                    }
                    ToastUtils.show(m);
                })
                .doFinally(() -> isManuallyTesting.set(false))
                .as(ErrorLogger.observer()));

        return true;
    }
}
