/*
 * Probes candidate API endpoints to find a reachable route and records the winner through
 * BestUrlManager. Startup, returning to the app, connect errors, manual taps and progress
 * observers all go through testWithReason. Under lock, it gives one caller the testing flag, a
 * fresh latch and a new generation id; other callers wait on the latch or return false. A full
 * test ranks candidates, merges their probes on a dedicated OkHttp client, applies the first
 * success and reports every snapshot at the end. Side paths probe one host's IPs directly, run
 * config-driven sniffing batches, fetch a remote fallback config and count network-error streaks.
 */
package com.melnovio.common.api.host;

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
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.ApiConfigManager;
import com.melnovio.common.api.BestUrlManager;
import com.melnovio.common.api.DnsManager;
import com.melnovio.common.api.HttpClientManager;
import com.melnovio.common.api.RequestSnapshot;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.api.error.ExceptionHelper;
import com.melnovio.common.api.error.TikServerException;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.app.IpInfo;
import com.melnovio.common.connect.vpn.VpnState;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.available.TikAvailable;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.overwrite.RxHttpHelper;
import com.melnovio.common.overwrite.RxSchedulers;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.utils.DisposableUtils;
import com.melnovio.common.utils.RequestCounter;
import com.melnovio.common.utils.RxErrorUtils;
import com.melnovio.common.utils.TimedCache;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.Single;
import io.reactivex.internal.disposables.CancellableDisposable;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;
import io.reactivex.Observable;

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

import rxhttp.wrapper.entity.OkResponse;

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

import rxhttp.wrapper.cache.CacheMode;
import rxhttp.wrapper.exception.ParseException;
import rxhttp.wrapper.param.RxHttp;

import io.reactivex.functions.Predicate;

/**
 * 站点可用性测速器
 */
public class HostSpeedTester implements HostStatus {

    /**
     * Holds the manual test started by isRunning; swapDisposable hands the previous one to
     * disposeQuietly when a new manual test begins.
     */
    private final AtomicReference<io.reactivex.disposables.Disposable> testDisposable = new AtomicReference<>(null);
    /**
     * Only read by cancelTimer, which disposes whatever it holds and leaves it null.
     */
    private final AtomicReference<io.reactivex.disposables.CompositeDisposable> startupDisposable = new AtomicReference<>(null);
    private final HostManager listener;
    /**
     * Rate gate with a 10-minute interval for downloading the remote fallback config;
     * fetchRemoteConfig and fetchConfig both consult it, so they share one window.
     */
    private final TimedCache configFetchGate = new TimedCache(TimeUnit.MINUTES.toMillis(10));
    /**
     * Elapsed-realtime stamp of the last accepted manual test; onUpdated rolls it back when the
     * test returns false, so a failed attempt does not impose the 3-minute wait.
     */
    private final AtomicLong lastManualTestTime = new AtomicLong(0);
    private final AtomicBoolean startupRunning = new AtomicBoolean(false);  // 启动测试进行中标记
    private final AtomicBoolean startupStarted = new AtomicBoolean(false);  // 启动测试只开启一次（重试除外）
    /**
     * Generation id of the latest full test. Each pipeline captures the value it was issued and
     * checks it again before probing, so a newer test makes older pending ones resolve to false or
     * fail as expired.
     */
    private final AtomicInteger currentTestId = new AtomicInteger(0);
    private final AtomicBoolean manualRunning = new AtomicBoolean(false);
    /**
     * Network-error snapshots in a row, reset by any success; reaching 5 in onSnapshotReceived can
     * trigger a Failure test.
     */
    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);
    /**
     * Set when a request to the current best host got a network response, cleared when it failed
     * with a network error. While set, Connect, BackApp, Failure and manual tests first try the
     * IP-info request before probing candidates.
     */
    private final AtomicBoolean defaultTestPreferred = new AtomicBoolean(false);
    /**
     * Weakly held progress consumer of the newest observeLatency subscriber; reads happen without
     * the lock, writes under it.
     */
    private WeakReference<io.reactivex.functions.Consumer<Double>> progressCallbackRef;
    /**
     * Latch owned by the running full test. swapLatch installs a fresh one per test and
     * releaseLatch drains it at the end, which wakes callers blocked in awaitLatch.
     */
    private final AtomicReference<CountDownLatch> latchRef = new AtomicReference<>(null);
    /**
     * Composite of the running config-driven sniffing batch; non-null means a batch is active,
     * which blocks applyConfig and canTestNow.
     */
    private final AtomicReference<io.reactivex.disposables.Disposable> scheduledTestRef = new AtomicReference<>(null);
    /**
     * Composite of the in-flight remote config fetch; compareAndSet from null lets only one fetch
     * run at a time.
     */
    private final AtomicReference<io.reactivex.disposables.Disposable> remoteTestRef = new AtomicReference<>(null);
    /**
     * Set when a network error is counted in onSnapshotReceived and cleared when a non-CDN probe
     * succeeds with data; while set, collectInputs adds the CDN fallback candidates and probes
     * them first.
     */
    private final AtomicBoolean cdnRetryNeeded = new AtomicBoolean(false);
    /**
     * True while a full test owns the latch; read and written under lock.
     */
    private volatile boolean testing = false;
    private final Object lock = new Object();
    /**
     * Per-IP start time of an in-flight direct probe in resolveAddresses; both callbacks remove
     * it, and while present it suppresses a repeat probe of that IP for 10 seconds.
     */
    private final Map<InetAddress, Long> lastConnectTimes = new ConcurrentHashMap<>();
    /**
     * Per-IP stamp written when a direct probe finishes: the current time on any HTTP response, or
     * -1 on an I/O failure. Only positive stamps under 10 minutes old suppress a new probe, so -1
     * lets the IP be retried at once.
     */
    private final Map<InetAddress, Long> lastFailureTimes = new ConcurrentHashMap<>();
    /**
     * Failure count per candidate raw text, capped at 11 by penalizeHost and removed on success;
     * guarded by lock because it is a plain HashMap.
     */
    private final Map<String, Integer> hostPenalties = new HashMap<>();
    private final OkHttpClient probeClient;
    /**
     * 60-second gate so a streak of five network errors starts at most one Failure test per
     * minute.
     */
    private final TimedCache frequencyGate = new TimedCache(TimeUnit.SECONDS.toMillis(60));
    /**
     * Gate with a 10-second interval: shouldRunTest requires tryUpdate to pass, and prepareTest
     * calls update at the start of every full test, including startup ones.
     */
    private final TimedCache probeGate = new TimedCache(TimeUnit.SECONDS.toMillis(10));
    private final long retryIntervalMillis = TimeUnit.MINUTES.toMillis(3);
    private final long minTestIntervalMillis = TimeUnit.SECONDS.toMillis(10);
    /**
     * Elapsed-realtime stamp of the last sniffing batch started by applyConfig; canTestNow
     * requires 60 minutes since it.
     */
    private volatile long lastTestTimeMillis = 0;
    /**
     * Last config parsed by parseConfig, or EMPTY after an empty or 404 response; fetchConfig
     * serves it while configFetchGate is closed and fallbackConfig returns it on errors.
     */
    private volatile ApiConfigManager.DomainIpSet cachedConfig = null;
    /**
     * 3-minute gate for remote config fetches; scheduleRemoteTest restores its previous stamp when
     * it bails out after claiming it.
     */
    private final TimedCache remoteTestGate = new TimedCache(TimeUnit.MINUTES.toMillis(3));
    /**
     * 10-second gate so isConnected starts at most one speed test per window.
     */
    private final TimedCache speedTestGate = new TimedCache(TimeUnit.SECONDS.toMillis(10));

    public HostSpeedTester(HostManager listener) {
        this.listener = listener;
        // Dedicated probe client: a pool keeping no idle connections, 5-second timeouts per phase,
        // no automatic retry so one attempt measures one route, and no cache so every result comes
        // from the network. It uses plain DNS; resolveAddresses pins a specific IP per request
        // through FeaturesInterceptor.
        this.probeClient = HttpClientManager.newNamedBuilder("OkTestPlan")
                .connectionPool(new ConnectionPool(0, 1, TimeUnit.SECONDS))
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .hostnameVerifier(listener.getHostnameVerifier())
                .addInterceptor(new HttpClientManager.TrackingInterceptor())
                .addInterceptor(new TimingInterceptor())
                .addInterceptor(HttpClientManager.newFeaturesInterceptor())
                .addNetworkInterceptor(new RecordConnectionNetworkInterceptor())
                .dns(DnsManager.getInstance().getPlainDns())
                .cache(null)
                .build();
    }

    private static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    private static void debugLog(String message) {
    }

    /**
     * 是否优先使用默认测试路径
     */
    private boolean isDefaultPreferred() {
        return defaultTestPreferred.get();
    }

    /**
     * 分配新的测试批次号
     */
    private int nextTestId() {
        // Atomically advances the generation with RequestCounter.NEXT_ID and returns the new
        // value, which later steps compare against currentTestId.
        return currentTestId.updateAndGet(RequestCounter.NEXT_ID);
    }

    /**
     * 设置进度回调（弱引用，不阻止外部回收）
     */
    private void setProgressCallback(io.reactivex.functions.Consumer<Double> callback) {
        // Replaces any previous subscriber's callback, so only the newest observer receives
        // progress.
        synchronized (lock) {
            progressCallbackRef = new WeakReference<>(callback);
        }
    }

    /**
     * Timeouts, refused connections, TLS failures and unresolved hosts count as network errors.
     * The server, parse, undeliverable and HTTP error types are rejected first, so they never
     * count even if one also extends an accepted type. Null returns false, which lets callers pass
     * getCause() directly.
     */
    private static boolean isNetworkError(Throwable throwable) {
        if (throwable == null) return false;
        if (throwable instanceof TikServerException
                || throwable instanceof JsonSyntaxException
                || throwable instanceof ParseException
                || throwable instanceof UndeliverableException
                || throwable instanceof HttpException) return false;
        return throwable instanceof SocketTimeoutException
                || throwable instanceof TimeoutException
                || throwable instanceof ConnectException
                || throwable instanceof SSLException
                || throwable instanceof UnknownHostException;
    }

    /**
     * Gate for deferred tests, evaluated at subscription: false when the listener is absent, when
     * a VPN runs and force is false, when a newer generation exists, or when probeGate refuses.
     */
    private Boolean shouldRunTest(boolean force, int generation) throws Exception {
        if (listener == null) return false;
        if (!force && VpnState.isRunning()) return false;
        if (generation != currentTestId.get()) return false;
        if (!probeGate.tryUpdate()) {
            return false;
        }
        return true;
    }

    /**
     * A false gate result resolves to false without probing; otherwise the full test starts for
     * the same generation.
     */
    private SingleSource<Boolean> runIfValid(int generation, TestReason reason, Throwable reasonError, Boolean shouldRun) throws Exception {
        if (!shouldRun) {
            return Single.just(false);
        }
        return scheduleTest(generation, reason, reasonError, null);
    }

    /**
     * Failure or non-success path of a direct-IP probe; the snapshot is tagged with the IP before
     * the listener check, so it carries the address either way.
     */
    private void notifySnapshot(String requestKey, InetAddress ip, RequestSnapshot snapshot) {
        snapshot.setResolvedAddress(requestKey, ip);
        if (listener == null) return;
        listener.testAddress(requestKey, ip, snapshot);
    }

    /**
     * Runs once when the test stream is subscribed, and sets the start time only on the first
     * call. If a newer generation was issued meanwhile, it throws Expired, which leaves prepared
     * false so reportResult skips reporting. Otherwise it refreshes probeGate, ranks candidates,
     * hands them to the listener and resets the progress counters; sampleSize and totalRequests
     * both equal the candidate count.
     */
    private List<ProbeRequest> prepareTest(
            AtomicLong testStartTimeMillis,
            AtomicBoolean prepared,
            int generation,
            TestReason reason,
            HostBlocklist startupBlocklist,
            AtomicBoolean usedDefaultCandidates,
            AtomicInteger totalRequests,
            AtomicInteger completedRequests,
            AtomicInteger sampleSize,
            AtomicReference keyReference
    ) throws Exception {
        testStartTimeMillis.compareAndSet(0, SystemClock.elapsedRealtime());
        prepared.set(generation == currentTestId.get());
        if (!prepared.get()) {
            throw new IllegalStateException("Expired");
        }
        probeGate.update();
        List<ProbeRequest> requests = collectInputs(reason, startupBlocklist, usedDefaultCandidates);
        listener.setRoutes(requests);
        totalRequests.set(requests.size());
        completedRequests.set(0);
        sampleSize.set(requests.size());
        keyReference.set(BestUrlManager.getAuthority());
        return requests;
    }

    /**
     * Success path of a direct-IP probe; failures go through notifySnapshot.
     */
    private void notifyHostSnapshot(String requestKey, InetAddress ip, RequestSnapshot snapshot) {
        snapshot.setResolvedAddress(requestKey, ip);
        if (listener == null) return;
        listener.testInetAddress(requestKey, ip, snapshot);
    }

    /**
     * Counts a finished probe, pushes progress, and files the snapshot by raw text: host or domain
     * entries go to the host map, others to the authority map.
     */
    private void recordSuccess(
            AtomicInteger completedRequests,
            AtomicInteger sampleSize,
            ProbeRequest input,
            Map hostSnapshots,
            Map authoritySnapshots,
            RequestSnapshot snapshot
    ) throws Exception {
        int completed = completedRequests.addAndGet(1);
        updateProgress(sampleSize.get(), completed);
        if (input.isHostOrDomain()) {
            hostSnapshots.put(input.entry.getRawText(), snapshot);
        } else {
            authoritySnapshots.put(input.entry.getRawText(), snapshot);
        }
    }

    private void notifyConnect(ProbeRequest input, HttpUrl actualUrl, RequestSnapshot snapshot, boolean isLine) {
        if (listener == null) return;
        listener.reportRoute(input, actualUrl, snapshot, isLine);
    }

    /**
     * Probe request failures normally arrive as snapshots through onErrorReturn in probeUrl, so
     * this runs for errors raised outside it, such as HttpUrl.get rejecting a malformed URL or
     * applyResult throwing. The failure still counts toward progress, its snapshot spans
     * startElapsed to now, and analytics errors are swallowed so they cannot replace the probe
     * error.
     */
    private void recordFailure(
            AtomicInteger completedRequests,
            AtomicInteger sampleSize,
            long startElapsed,
            ProbeRequest input,
            Map hostSnapshots,
            Map authoritySnapshots,
            Throwable throwable
    ) throws Exception {
        throwable.printStackTrace();
        int completed = completedRequests.addAndGet(1);
        updateProgress(sampleSize.get(), completed);
        RequestSnapshot snapshot = RequestSnapshot.failure(throwable, startElapsed, elapsedRealtime());
        if (input.isHostOrDomain()) {
            hostSnapshots.put(input.entry.getRawText(), snapshot);
        } else {
            authoritySnapshots.put(input.entry.getRawText(), snapshot);
        }
        try {
            AnalyticsLogger.getInstance().recordException2(throwable);
        } catch (Throwable ignored) {
        }
    }

    private void notifyYield(ProbeRequest input, HttpUrl actualUrl, RequestSnapshot snapshot, boolean isLine) {
        if (listener == null) return;
        listener.reportRouteResult(input, actualUrl, snapshot, isLine);
    }

    /**
     * Wraps one candidate probe with bookkeeping; startElapsed is taken when flatMap reaches this
     * candidate and is used only for a failure snapshot.
     */
    private ObservableSource<RequestSnapshot> probeAndCollect(
            AtomicBoolean applied,
            HostBlocklist startupBlocklist,
            AtomicInteger completedRequests,
            AtomicInteger sampleSize,
            Map hostSnapshots,
            Map authoritySnapshots,
            ProbeRequest input
    ) throws Exception {
        long startElapsed = elapsedRealtime();
        return probeSingle(input, applied, startupBlocklist)
                .doOnNext(snapshot -> recordSuccess(completedRequests, sampleSize, input, hostSnapshots, authoritySnapshots, snapshot))
                .doOnError(throwable -> recordFailure(
                        completedRequests,
                        sampleSize,
                        startElapsed,
                        input,
                        hostSnapshots,
                        authoritySnapshots,
                        throwable
                ));
    }

    /**
     * Subscribes a non-forced test and ignores its result.
     */
    private synchronized void runTest(TestReason reason, boolean preferDefaultTest) {
        testWithReason(reason, false, preferDefaultTest)
                .as(RxErrorUtils.noopSingleTransformer());
    }

    /**
     * Receives the single Boolean from the any() detector, so successCount ends at 0 or 1.
     */
    private static void countSuccess(AtomicInteger successCount, Boolean success) throws Exception {
        if (success) {
            successCount.addAndGet(1);
        }
    }

    /**
     * Runs in doFinally, so success, error and disposal all reach it; the end time is set once and
     * expired tests return early. With no winner, a Connect test logs an analytics event. If CDN
     * fallbacks were probed, the listener state is also cleared and a remote config fetch is
     * scheduled. Manual and reset tests stop after that. Other reasons map to a report label,
     * invalid authority snapshots are dropped, hosts and timing are reported, and markStatus gets
     * the blocklist and success count.
     */
    void reportResult(
            AtomicLong testEndTimeMillis,
            AtomicBoolean prepared,
            AtomicInteger successCount,
            TestReason reason,
            AtomicBoolean usedDefaultCandidates,
            Throwable error,
            HostBlocklist startupBlocklist,
            Map authoritySnapshots,
            Map hostSnapshots,
            AtomicReference keyReference,
            AtomicInteger sampleSize,
            AtomicInteger completedRequests,
            AtomicLong testStartTimeMillis
    ) throws Exception {
        testEndTimeMillis.compareAndSet(0, SystemClock.elapsedRealtime());
        if (!prepared.get()) {
            return;
        }
        int successByReason = successCount.get();
        if (successByReason == 0) {
            if (reason == TestReason.Connect) {
                AnalyticsLogger.getInstance().logEvent("net_discover_pre_conn_failed");
            }
            if (usedDefaultCandidates.get()) {
                listener.clearState();
                scheduleRemoteTest();
            }
        }
        if (reason == TestReason.Manually || reason == TestReason.ResetTest) {
            return;
        }
        String reasonName = "";
        if (reason == TestReason.Startup) {
            reasonName = "launch app";
        } else if (reason == TestReason.BackApp) {
            reasonName = "becomeActive";
        } else if (reason == TestReason.Connect) {
            reasonName = "connect";
        } else if (reason == TestReason.Failure) {
            reasonName = "failure";
        }
        // The trigger is the error that prompted the test; without one, a startup retry (host and
        // authority both blocked) is labelled as such, otherwise it stays empty.
        String trigger = "";
        if (error != null) {
            trigger = error.getMessage();
        } else if (startupBlocklist.hostBlocked && startupBlocklist.authorityBlocked) {
            trigger = "Startup retry";
        }
        pruneSnapshots(authoritySnapshots);
        Set<String> allHosts = listener.getTestedHosts();
        onHostsUpdated(hostSnapshots, authoritySnapshots);
        // Reporting errors are printed and swallowed so markStatus below still runs.
        try {
            ReportManager.getInstance().getNetBuilder()
                    .start()
                    .setReason((String) keyReference.get(), reasonName, trigger)
                    .setSample(sampleSize.get(), completedRequests.get())
                    .setResult(hostSnapshots,
                            authoritySnapshots,
                            allHosts,
                            testStartTimeMillis.get(),
                            testEndTimeMillis.get(),
                            BestUrlManager.getAuthority())
                    .report();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        listener.markStatus(startupBlocklist, successByReason);
    }

    /**
     * Starts a Connect test and discards its outcome.
     */
    private void scheduleDefaultRetry() {
        checkAvailable()
                .as(RxErrorUtils.noopSingleTransformer());
    }

    private static Boolean alwaysTrue(IpInfo info) throws Exception {
        return Boolean.TRUE;
    }

    /**
     * Succeeds only the first time; after that isConnected falls back to a Failure test.
     */
    private boolean tryStartup() {
        return startStartupTest(null, false);
    }

    private SingleSource<Boolean> retryConnect(int generation, TestReason reason, boolean throughVpn, Throwable throwable) throws Exception {
        return deferredTest(generation, reason, null, throughVpn);
    }

    /**
     * 启动一轮启动测试；非重试时一个生命周期只启动一次
     */
    private boolean startStartupTest(HostBlocklist preserveStartupScope, boolean startupRetry) {
        // compareAndSet sets startupStarted on the first call, and a retry proceeds even when it
        // was already set. The blocklist is marked host-blocked, and authority-blocked only for
        // retries; that makes collectInputs add CDN fallbacks and reportResult label the trigger
        // as a startup retry. startupRunning stays true until the test ends, muting failure-streak
        // counting meanwhile.
        if (!startupStarted.compareAndSet(false, true) && !startupRetry) {
            return false;
        }
        startupRunning.set(true);
        HostBlocklist startupBlocklist = (preserveStartupScope != null ? preserveStartupScope : new HostBlocklist());
        startupBlocklist.hostBlocked = true;
        startupBlocklist.authorityBlocked = startupRetry;
        // mustFullTest is true so a running VPN does not stop the startup test; if building or
        // subscribing throws, the running flag is cleared here because doFinally never runs.
        try {
            testWithReason(TestReason.Startup, true, false, startupBlocklist)
                    .doFinally(this::clearRunning)
                    .as(RxErrorUtils.noopSingleTransformer());
        } catch (Throwable t) {
            t.printStackTrace();
            startupRunning.set(false);
        }
        return true;
    }

    /**
     * Only one full test runs at a time. Under lock, the first caller sets testing, installs a
     * fresh latch, stores it in testLatchHolder so releaseLatch knows it is the owner, and takes a
     * new generation. Later callers get no latch: Connect waits up to 8 seconds and ResetTest up
     * to 30 for the running test, and every other reason returns false at once. The VPN check is
     * skipped for Connect and forced tests.
     */
    private SingleSource<Boolean> acquireAndTest(TestReason reason, boolean mustFullTest, AtomicReference testLatchHolder, boolean preferDefaultTest, HostBlocklist startupBlocklist, Boolean shouldRun) throws Exception {
        boolean isConnect = reason == TestReason.Connect;
        if (!isConnect && !mustFullTest && VpnState.isRunning()) {
            return Single.just(false);
        }
        int generation;
        CountDownLatch ownedLatch;

        synchronized (lock) {
            if (testing) {
                generation = -1;
                ownedLatch = null;
            } else {
                testing = true;
                ownedLatch = swapLatch(latchRef);
                testLatchHolder.set(ownedLatch);
                generation = nextTestId();
            }
        }

        // 已有测试在进行：等待其结束
        if (ownedLatch == null) {
            int timeoutSec;
            if (reason == TestReason.Connect) {
                timeoutSec = 8;
            } else if (reason == TestReason.ResetTest) {
                timeoutSec = 30;
            } else {
                return Single.just(false);
            }
            return timeoutTest(TimeUnit.SECONDS.toMillis(timeoutSec));
        }

        // Startup probes at once, bypassing shouldRunTest. With the default path preferred, an
        // IP-info request that succeeds within 8 seconds counts as success without probing. An
        // error, timeout or empty result falls back to the deferred test. Otherwise the deferred
        // test runs, forced past the VPN check only for Connect.
        boolean useDefaultTest = preferDefaultTest && isDefaultPreferred();
        if (reason == TestReason.Startup) {
            return scheduleTest(generation, reason, null, startupBlocklist);
        } else if (useDefaultTest) {
            int gen2 = generation;
            return fetchIpInfo()
                    .timeout(8, TimeUnit.SECONDS)
                    .compose(observeScheduler())
                    .map(HostSpeedTester::alwaysTrue)
                    .singleOrError()
                    .onErrorResumeNext(throwable -> retryConnect(gen2, reason, isConnect, throwable));
        } else {
            return deferredTest(generation, reason, null, isConnect);
        }
    }

    /**
     * Bypasses the once-only guard and marks the authority side blocked, which brings in CDN
     * fallbacks; a preserved blocklist keeps entries added by earlier attempts.
     */
    boolean retryStartup(HostBlocklist preserveStartupScope) {
        return startStartupTest(preserveStartupScope, true);
    }

    /**
     * Runs in doFinally of every testWithReason chain, but only the chain that acquired the latch
     * finds it in holder, so a waiter never clears the owner's testing flag. Draining wakes every
     * awaitLatch caller.
     */
    private void releaseLatch(AtomicReference holder) throws Exception {
        CountDownLatch ownedLatch = (CountDownLatch) holder.get();
        if (ownedLatch != null) {
            synchronized (lock) {
                testing = false;
            }
            drainLatch(ownedLatch);
        }
    }

    private void runFailureTest() {
        runTest(TestReason.Failure, isDefaultPreferred());
    }

    /**
     * Seeds hostSnapshots with an EMPTY entry for a candidate; handleSnapshot later overwrites it
     * with a real result.
     */
    private static void placeCounter(Map map, ProbeRequest input) throws Exception {
        map.put(input.entry.getRaw(), RequestSnapshot.EMPTY);
    }

    private void dismissObserver(io.reactivex.functions.Consumer callback) throws Exception {
        clearObserver(callback);
    }

    /**
     * Handles one sniffing result: placeholders are ignored, any other snapshot replaces the
     * entry, and only valid successes go further. The first success from a non-hosts candidate may
     * switch the best URL. Every success is reported to sniffing stats under its report key, or
     * the raw entry when that is empty, and its route is removed from the listener.
     */
    private void handleSnapshot(Map snapshotMap, AtomicBoolean appliedFlag, ProbeRequest input, RequestSnapshot snapshot) throws Exception {
        if (snapshot.isPlaceholder()) {
            return;
        }
        snapshotMap.put(input.entry.getRaw(), snapshot);
        if (!snapshot.isValid()) {
            return;
        }
        if (!snapshot.isSuccess()) {
            return;
        }
        if (!input.isHosts() && appliedFlag.compareAndSet(false, true)) {
            maybeRefreshIp(input, snapshot);
        }
        String reportKey = snapshot.getReportKey();
        if (TextUtils.isEmpty(reportKey)) {
            reportKey = input.entry.getRaw();
        }
        ReportManager.getInstance().getSniffingBuilder()
                .start()
                .setResult(reportKey, snapshot.getElapsedMs())
                .report();
        listener.removeRoute(input);
    }

    /**
     * Clears the progress callback only if it still belongs to this subscriber. The referent check
     * runs without the lock, and the Reference object is compared again under lock, so a callback
     * installed by a newer subscriber in between is kept.
     */
    private void clearObserver(io.reactivex.functions.Consumer<Double> callback) {
        Reference snapshot = progressCallbackRef;
        if (snapshot != null && snapshot.get() == callback) {
            synchronized (lock) {
                if (snapshot == progressCallbackRef) {
                    progressCallbackRef = null;
                }
            }
        }
    }

    /**
     * Final item of a progress stream: progress 1.0 paired with the test result.
     */
    private static void emitResult(ObservableEmitter<Pair<Double, Boolean>> emitter, Boolean success) throws Exception {
        emitter.onNext(new Pair<>(1.0, success));
    }

    /**
     * Reads the weak reference once into a local so a concurrent clear cannot null it mid-call;
     * nothing is sent once the subscriber has gone or been collected.
     */
    private void dispatchProgress(double progress) {
        Reference ref = progressCallbackRef;
        if (ref == null) return;
        io.reactivex.functions.Consumer callback = (io.reactivex.functions.Consumer) ref.get();
        if (callback == null) return;
        emitToConsumer(callback, progress);
    }

    /**
     * Each subscription joins a running test by waiting up to 30 seconds, or starts a ResetTest.
     * Progress items pair the ratio with false. The AtomicReference keeps the consumer strongly
     * reachable until the test ends, since progressCallbackRef only holds it weakly. Disposing the
     * subscription unregisters the consumer and disposes the test.
     */
    private void subscribeProgress(ObservableEmitter<Pair<Double, Boolean>> emitter) throws Exception {
        io.reactivex.functions.Consumer<Double> captured = progress -> emitProgress(emitter, progress);
        AtomicReference<io.reactivex.functions.Consumer<Double>> ref = new AtomicReference<>(captured);
        setProgressCallback(captured);
        io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
        emitter.setDisposable(disposables);
        disposables.add(new CancellableDisposable(() -> dismissObserver(captured)));
        disposables.add(testWithReason(TestReason.ResetTest, false, false)
                .doOnError(throwable -> emitter.onError(throwable))
                .doOnSuccess(result -> emitResult(emitter, result))
                .doFinally(() -> clearRef(ref))
                .as(RxErrorUtils.noopSingleTransformer()));
    }

    private static void emitProgress(ObservableEmitter<Pair<Double, Boolean>> emitter, Double progress) throws Exception {
        emitter.onNext(new Pair<>(progress, Boolean.FALSE));
    }

    /**
     * Example: 3 of 4 done gives 0.75, which is dispatched; 4 of 4 gives 1.0, which is held back
     * because emitResult sends the final 1.0 with the result. A zero total yields 0.0.
     */
    private void updateProgress(int totalCount, int doneCount) {
        double ratio = (totalCount <= 0) ? 0.0 : (double) doneCount / totalCount;
        if (ratio < 1.0) {
            dispatchProgress(ratio);
        }
    }

    private Observable<IpInfo> fetchIpInfo() {
        return ApiClient.getInstance().getIpInfo();
    }

    /**
     * Drops the strong reference so the progress consumer can be collected once the test ends.
     */
    private static void clearRef(AtomicReference ref) throws Exception {
        ref.set(null);
    }

    /**
     * 从所有来源收集候选 URL，按类型覆盖值调整后排序并去重
     */
    private List<ProbeRequest> collectInputs(TestReason reason, @NonNull HostBlocklist blocklist, AtomicBoolean outDefaultCandidates) {
        // Candidates come from up to seven numbered types: 1 from getFailedHosts turned into
        // IP-check URLs, 2 listener addresses, 3 to 5 ranked or picked addresses, 6 CDN domains
        // and 7 CDN IPs from the stored host config.
        Set<HostAddress> hostEntries = new LinkedHashSet<>();
        List<ProbeRequest> cdnSeed = new ArrayList<>();
        List<ProbeRequest> hostLineSeed = new ArrayList<>();
        List<ProbeRequest> httpSeed = new ArrayList<>();
        List<ProbeRequest> hostSeed = new ArrayList<>();

        // Per-type overrides keyed by name; typeForKey maps a key to a type number and unknown
        // keys are dropped. Each override is later added to that type's attempts, and a negative
        // one also removes the type from collection. Example: an override of -1 under the key of
        // type 2 skips listener addresses altogether.
        Map<String, Integer> intervals = listener.getCounts(ProbeRequest.reasonName(reason, blocklist.authorityBlocked), ProbeRequest.startupTag(reason, blocklist.authorityBlocked));
        Map<Integer, Integer> mainOverridesByType = new HashMap<>();
        Set<Integer> skipSources = new HashSet<>();
        List<String> sharedList = Collections.emptyList();

        if (intervals != null && !intervals.isEmpty()) {
            for (Map.Entry<String, Integer> entry : intervals.entrySet()) {
                if (entry.getValue() == null) continue;
                Integer type = ProbeRequest.typeForKey(entry.getKey());
                if (type == null) continue;
                mainOverridesByType.put(type, entry.getValue());
                // 覆盖值为负表示跳过该类型
                if (entry.getValue() < 0) {
                    skipSources.add(type);
                }
            }
        }

        boolean scanInput = !skipSources.contains(2);
        if (scanInput) {
            // Startup uses filterAddresses and rankAddresses, other reasons getAddresses and
            // pickAddresses; all receive the blocklist.
            if (reason == TestReason.Startup) {
                hostEntries.addAll(listener.filterAddresses(blocklist));
            } else {
                hostEntries.addAll(listener.getAddresses(blocklist));
            }
        }
        if (!skipSources.contains(1)) {
            sharedList = listener.getFailedHosts();
        }

        Set<HostAddress> basicImputedEntries = new LinkedHashSet<>();
        Set<HostAddress> customImputedEntries = new LinkedHashSet<>();
        Set<HostAddress> dynamicImputedEntries = new LinkedHashSet<>();

        if (reason == TestReason.Startup) {
            if (!skipSources.contains(3)) {
                basicImputedEntries.addAll(listener.rankAddresses(3, blocklist));
            }
            if (!skipSources.contains(4)) {
                customImputedEntries.addAll(listener.rankAddresses(4, blocklist));
            }
            if (!skipSources.contains(5)) {
                dynamicImputedEntries.addAll(listener.rankAddresses(5, blocklist));
            }
        } else {
            if (!skipSources.contains(3)) {
                basicImputedEntries.addAll(listener.pickAddresses(3, blocklist));
            }
            if (!skipSources.contains(4)) {
                customImputedEntries.addAll(listener.pickAddresses(4, blocklist));
            }
            if (!skipSources.contains(5)) {
                dynamicImputedEntries.addAll(listener.pickAddresses(5, blocklist));
            }
        }

        // CDN fallbacks join when a network error has been counted since the last non-CDN success,
        // or on a startup retry. They come from the stored host config JSON; parse errors are
        // logged and the test proceeds without them.
        boolean addFallback = cdnRetryNeeded.get();
        if (!addFallback && reason == TestReason.Startup) {
            if (blocklist.authorityBlocked) {
                addFallback = true;
            }
        }

        if (addFallback && !ProbeRequest.isCdnPair(skipSources)) {
            try {
                ApiConfigManager.DomainIpSet config = JsonUtils.fromJson(
                        listener.getCurrentHost(),
                        ApiConfigManager.DomainIpSet.class
                );
                if (config != null) {
                    // usedDefaultCandidates is set only when at least one CDN candidate was
                    // produced; reportResult then schedules a remote config fetch after a test
                    // with no winner.
                    List<ProbeRequest> cdnOwned = parseFallback(config, skipSources);
                    if (!cdnOwned.isEmpty()) {
                        outDefaultCandidates.set(true);
                        cdnSeed.addAll(cdnOwned);
                    }
                }
            } catch (Throwable t) {
                AnalyticsLogger.getInstance().recordException2(t);
            }
        }

        for (HostAddress entry : basicImputedEntries) {
            hostLineSeed.add(ProbeRequest.forEntry(entry, 3));
        }
        for (HostAddress entry : customImputedEntries) {
            hostLineSeed.add(ProbeRequest.forEntry(entry, 4));
        }
        for (HostAddress entry : dynamicImputedEntries) {
            hostLineSeed.add(ProbeRequest.forEntry(entry, 5));
        }
        for (HostAddress entry : hostEntries) {
            hostSeed.add(ProbeRequest.forEntry(entry, 2));
        }
        // Each host becomes an IP-check URL; hosts without one, unparsable URLs and blocklisted
        // hosts are skipped.
        for (String line : sharedList) {
            String authority = BestUrlManager.buildIpCheckUrl(line);
            if (authority == null) continue;
            HttpUrl parsed = HttpUrl.parse(authority);
            if (parsed != null && !blocklist.containsKey(parsed.host())) {
                httpSeed.add(ProbeRequest.of(HostAddress.parse(HostAddress.extractHost(parsed)), authority, 1));
            }
        }

        // Seed lists are joined in priority order: with fallbacks the CDN list comes first,
        // otherwise type 1 first and CDN last. Collections.sort is stable, so this order settles
        // ties after sortInputs, and the dedup below keeps the first occurrence.
        List<ProbeRequest> inputs = new ArrayList<>();
        boolean containsDefaultCandidates = false;
        Iterator seedIterator;
        if (addFallback) {
            seedIterator = Arrays.asList(cdnSeed, hostLineSeed, httpSeed, hostSeed).iterator();
        } else {
            seedIterator = Arrays.asList(httpSeed, hostLineSeed, hostSeed, cdnSeed).iterator();
        }
        while (seedIterator.hasNext()) {
            List<ProbeRequest> seeds = (List<ProbeRequest>) seedIterator.next();
            for (ProbeRequest input : seeds) {
                Integer thresholdOverride = mainOverridesByType.get(input.getType());
                if (thresholdOverride != null) {
                    // Overrides add onto attempts; any override present switches sorting to
                    // attempts first.
                    input.attempts += thresholdOverride;
                    containsDefaultCandidates = true;
                }
                inputs.add(input);
            }
        }

        sortInputs(inputs, reason == TestReason.Startup, containsDefaultCandidates);

        // 按 entry 去重，保留排序靠前者
        Set<String> seen = new HashSet<>();
        // Uses the same getRawText key as penalties and snapshot maps.
        Iterator<ProbeRequest> itor = inputs.iterator();
        while (itor.hasNext()) {
            ProbeRequest current = itor.next();
            if (!seen.add(current.entry.getRawText())) {
                itor.remove();
            }
        }
        return inputs;
    }

    /**
     * 按可用线路、常用站点和失败惩罚调整优先级后排序
     */
    private void sortInputs(List<ProbeRequest> inputs, boolean startup, boolean hasPrimaryPriority) {
        // Higher failures values sort earlier, so the field acts as a priority score.
        // markAvailableLines adds 1 for available-line addresses and preferred hosts add their
        // rank. CDN candidates and the last primary entry are raised to Integer.MAX_VALUE, and
        // penalties subtract. Sorting is skipped only when nothing changed and no override
        // applied.
        if (inputs.isEmpty()) {
            return;
        }
        int changes;
        // An exception while reading line availability only loses that boost; ranking continues.
        try {
            changes = markAvailableLines(inputs) ? 1 : 0;
        } catch (Throwable t) {
            t.printStackTrace();
            changes = 0;
        }
        Set<String> preferredHosts = listener.getSelector().getTopHosts();
        String lastHost;
        if (startup) {
            lastHost = listener.getSelector().getLastPrimaryEntry();
        } else {
            lastHost = null;
        }
        // Ranks follow getTopHosts iteration order from 1, so later hosts get a larger boost. With
        // top hosts A, B, C, an input for C at 0 becomes 3 and one for A becomes 1. The last
        // primary entry gets Integer.MAX_VALUE as its rank, and unranked candidates lose their
        // penalty instead.
        if (!preferredHosts.isEmpty()) {
            Map<String, Integer> ranks = new HashMap<>();
            int rank = 1;
            for (String host : preferredHosts) {
                ranks.put(host, rank);
                rank++;
            }
            if (lastHost != null) {
                ranks.put(lastHost, Integer.MAX_VALUE);
            }
            for (ProbeRequest input : inputs) {
                if (input.isCdn()) {
                    input.failures = Integer.MAX_VALUE;
                } else {
                    if (input.failures >= Integer.MAX_VALUE) {
                        continue;
                    }
                    Integer bonus = ranks.get(input.entry.getRaw());
                    if (bonus != null && bonus > 0) {
                        int headroom = Integer.MAX_VALUE - bonus;
                        int current = input.failures;
                        // Adds the bonus without overflow by checking headroom first. Example:
                        // current -2 with bonus MAX gives headroom 0 > -2, so the score becomes
                        // MAX - 2; current 0 with the same bonus is clamped to MAX.
                        if (headroom > current) {
                            input.failures = current + bonus;
                        } else {
                            input.failures = Integer.MAX_VALUE;
                        }
                    } else {
                        int penalty = penaltyFor(input);
                        if (penalty <= 0) {
                            continue;
                        }
                        input.failures -= penalty;
                    }
                }
                changes++;
            }
            // Counts the ranking pass itself, so the list is always sorted when preferred hosts
            // exist.
            changes++;
        } else if (lastHost != null) {
            for (ProbeRequest input : inputs) {
                if (input.failures < Integer.MAX_VALUE && lastHost.equals(input.entry.getRaw())) {
                    input.failures = Integer.MAX_VALUE;
                    changes++;
                }
                int penalty = penaltyFor(input);
                if (penalty > 0) {
                    input.failures -= penalty;
                    changes++;
                }
            }
        }
        // Attempts-first order when an override applied, failures-only order otherwise; both
        // descending.
        if (changes > 0 || hasPrimaryPriority) {
            if (hasPrimaryPriority) {
                Collections.sort(inputs, HostSpeedTester::compareByAttempts);
            } else {
                Collections.sort(inputs, HostSpeedTester::compareByFailures);
            }
        }
    }

    /**
     * Shows the error message, or "fail" when it has none, for a failed manual test.
     */
    private static void logError(Throwable error) throws Exception {
        String message = error.getMessage();
        ToastUtils.showAppMessage(message == null ? "fail" : message);
    }

    private void resetRunning() throws Exception {
        manualRunning.set(false);
    }

    /**
     * Retry predicate: I/O errors other than HttpException are retried, so HTTP status errors and
     * the empty-body HttpException fail at once.
     */
    private static boolean isIoErrorRemote(Throwable error) throws Exception {
        return !(error instanceof HttpException)
                && error instanceof IOException;
    }

    /**
     * Non-success statuses other than 404 fail. A 404 or empty body passes "{}" to
     * listener.removeHost and fails with HttpException, which the retry predicate does not retry.
     * Otherwise the body is Base64, decoded to UTF-8 JSON. The JSON goes to removeHost only when
     * it parses to a config, and that config is returned.
     */
    private ApiConfigManager.DomainIpSet parseConfigResponse(Response response) throws Exception {
        // 404 不视为错误
        if (response.code() != 404 && !response.isSuccessful()) {
            throw new HttpException(response);
        }
        int code = response.code();
        byte[] data = null;
        if (code != 404 && response.body() != null) {
            byte[] body = response.body().bytes();
            if (body.length > 0) {
                data = body;
            }
        }
        if (data == null) {
            listener.removeHost("{}");
            throw new HttpException(response);
        }

        String json = new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
        ApiConfigManager.DomainIpSet config = JsonUtils.fromJson(json, ApiConfigManager.DomainIpSet.class);
        if (config != null) {
            listener.removeHost(json);
        }
        return config;
    }

    /**
     * Emits nothing when the listener is disabled or configFetchGate refuses; otherwise downloads
     * and parses, retrying I/O failures up to 3 times.
     */
    private ObservableSource<ApiConfigManager.DomainIpSet> fetchRemoteConfig(String remoteConfigUrl) throws Exception {
        if (!listener.isEnabled() || !configFetchGate.tryUpdate()) {
            return Observable.empty();
        }
        return ApiClient.getInstance().downloadFile(remoteConfigUrl)
                .map(this::parseConfigResponse)
                .retry(3, HostSpeedTester::isIoErrorRemote);
    }

    /**
     * Probes each IP of one host against the host's IP-check URL, pinning the request to that IP,
     * and keeps the first success. An IP is skipped while a probe to it is in flight and under 10
     * seconds old, while its positive response stamp is under 10 minutes old, or when it does not
     * form a valid https URL. All calls share one composite, so the first success cancels the rest
     * and later callbacks report nothing.
     */
    private void resolveAddresses(String requestKey, List<InetAddress> addresses) {
        if (addresses == null || addresses.isEmpty()) return;
        final String ipCheckUrl = BestUrlManager.buildIpCheckUrlForHost(requestKey);
        if (ipCheckUrl == null || TextUtils.isEmpty(ipCheckUrl)) return;

        long successTtlMillis = TimeUnit.SECONDS.toMillis(10);
        long failureTtlMillis = TimeUnit.MINUTES.toMillis(10);
        io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
        for (final InetAddress ip : addresses) {
            Long lastSuccessTime = lastConnectTimes.get(ip);
            Long lastFailureTime = lastFailureTimes.get(ip);
            final long now = elapsedRealtime();
            if (lastFailureTime != null && lastFailureTime > 0L && now - lastFailureTime < failureTtlMillis) continue;
            if (lastSuccessTime != null && now - lastSuccessTime < successTtlMillis) continue;
            if (HttpUrl.parse("https://" + ip.getHostAddress()) == null) continue;

            // A -1 stamp from an earlier I/O failure is dropped before the new attempt.
            if (lastFailureTime != null && lastFailureTime == -1L) {
                lastFailureTimes.remove(ip);
            }
            // Marks the probe as in flight; both callbacks remove the mark.
            lastConnectTimes.put(ip, now);
            Request.Builder reqBuilder = new Request.Builder().url(ipCheckUrl);
            FeaturesInterceptor.setResolveAddress(reqBuilder, probeClient.dns(), requestKey, ip);
            Request request = reqBuilder.build();

            final Call call = probeClient.newCall(request);
            final CallDisposable callDisposable = new CallDisposable(call);
            disposables.add(callDisposable);
            FirebasePerfOkHttpClient.enqueue(
                    call,
                    new Callback() {
                        @Override
                        public void onFailure(@NonNull Call call, @NonNull IOException e) {
                            // An I/O failure stores -1, which never blocks the next attempt,
                            // unlike a response stamp.
                            lastConnectTimes.remove(ip);
                            lastFailureTimes.put(ip, -1L);

                            // 如果已经取消，则忽略
                            if (disposables.isDisposed()) return;
                            notifySnapshot(requestKey, ip, errorSnapshot(call, now, elapsedRealtime(), e));
                        }

                        @Override
                        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                            try {
                                long end = elapsedRealtime();
                                lastConnectTimes.remove(ip);
                                // Any HTTP response, successful or not, stamps the IP with the
                                // current time, so it is skipped for the next 10 minutes.
                                lastFailureTimes.put(ip, elapsedRealtime());

                                if (!response.isSuccessful()) {
                                    if (disposables.isDisposed()) return;
                                    notifySnapshot(requestKey, ip, responseSnapshot(call, now, end, response));
                                    return;
                                }

                                if (disposables.isDisposed()) return;
                                // 成功，取消其他请求
                                disposables.delete(callDisposable);
                                disposables.dispose();
                                // Latency runs from just before enqueue to the start of
                                // onResponse, in elapsed-realtime milliseconds; alongside
                                // recording it, the host's URL becomes the best URL for type 1.
                                long delay = end - now;
                                if (delay < TimeUnit.MINUTES.toMillis(3)) {
                                    // 延时小于3分钟的请求，记录下 IP 及延时
                                    listener.getSelector().recordLatency(requestKey, ip, delay);
                                    BestUrlManager.setBestUrl(ProbeRequest.keyForType(1), BestUrlManager.findUrlForHost(requestKey));
                                }
                                notifyHostSnapshot(requestKey, ip, okResponseSnapshot(call, now, end, response));
                                // Reads the body only when no IP is stored yet; the finally block
                                // closes the response afterwards.
                                updateIpInfo(response);
                            } finally {
                                response.close();
                            }
                        }
                    });
        }
    }

    private static boolean isIoError(Throwable error) throws Exception {
        return !(error instanceof HttpException)
                && error instanceof IOException;
    }

    /**
     * Called on a successful probe so the candidate starts clean in later rankings.
     */
    private void removePenalty(ProbeRequest input) {
        synchronized (lock) {
            hostPenalties.remove(input.entry.getRawText());
        }
    }

    /**
     * Same parsing as parseConfigResponse, but the result is cached: EMPTY after a 404 or empty
     * body, otherwise whatever JSON parsing returns. The decoded JSON goes to removeHost before
     * parsing.
     */
    private ApiConfigManager.DomainIpSet parseConfig(Response response) throws Exception {
        // 404 不视为错误
        if (response.code() != 404 && !response.isSuccessful()) {
            throw new HttpException(response);
        }
        int code = response.code();
        byte[] encodedData = null;
        if (code != 404 && response.body() != null) {
            byte[] body = response.body().bytes();
            if (body.length > 0) {
                encodedData = body;
            }
        }
        if (encodedData == null) {
            cachedConfig = ApiConfigManager.DomainIpSet.EMPTY;
            listener.removeHost("{}");
            throw new HttpException(response);
        }
        String json = new String(Base64.decode(encodedData, Base64.DEFAULT), StandardCharsets.UTF_8);
        listener.removeHost(json);
        return cachedConfig = JsonUtils.fromJson(json, ApiConfigManager.DomainIpSet.class);
    }

    /**
     * Serves the cache while configFetchGate refuses; with no cache it downloads regardless, since
     * the short-circuit leaves the gate untouched.
     */
    private ObservableSource<ApiConfigManager.DomainIpSet> fetchConfig(String requestUrl) throws Exception {
        if (cachedConfig != null && !configFetchGate.tryUpdate()) {
            return Observable.just(cachedConfig);
        }
        return ApiClient.getInstance().downloadFile(requestUrl)
                .map(this::parseConfig)
                .retry(3, HostSpeedTester::isIoError);
    }

    /**
     * Drops, in place, every entry whose snapshot reports itself invalid, before the snapshots are
     * reported.
     */
    private static void pruneSnapshots(Map<String, RequestSnapshot> snapshotMap) {
        if (snapshotMap == null || snapshotMap.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<String, RequestSnapshot>> iterator = snapshotMap.entrySet().iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().getValue().isValid()) {
                iterator.remove();
            }
        }
    }

    /**
     * On a fetch error, uses the cached config, else the stored host JSON; null when neither
     * exists.
     */
    private ApiConfigManager.DomainIpSet fallbackConfig(Throwable throwable) throws Exception {
        ApiConfigManager.DomainIpSet fallback = cachedConfig;
        if (fallback == null) {
            String buffer = listener.getCurrentHost();
            if (!TextUtils.isEmpty(buffer)) {
                fallback = JsonUtils.fromJson(buffer, ApiConfigManager.DomainIpSet.class);
            }
        }
        return fallback;
    }

    /**
     * Takes a new generation directly, skipping the latch and the testing flag.
     */
    private Single<Boolean> testWithMemo(TestReason reason, HostBlocklist blocklist, io.reactivex.functions.Consumer<Double> callback) {
        return scheduleTestWithCallback(nextTestId(), reason, null, blocklist, callback);
    }

    /**
     * 可用线路对应地址的候选提高优先级
     */
    private boolean markAvailableLines(List<ProbeRequest> inputs) {
        // Finds line ids that TikAvailable reports available, including expired scores, and maps
        // them to line addresses through LineManager. Each non-hosts candidate whose hostname is
        // one of those addresses gains 1. Returns true once it gets that far even if nothing
        // matched, which makes sortInputs sort.
        if (inputs == null || inputs.isEmpty()) return false;
        Set<Integer> availableIds = TikAvailable.get().getLastScoresDirectlyIncludeExpired().getAllAvailableLine();
        if (availableIds.isEmpty()) return false;
        List<LineInfo> lines = LineManager.getInstance().getAllLines();
        if (lines == null || lines.isEmpty()) return false;
        Set<String> availableAddresses = new HashSet<>();
        for (LineInfo line : lines) {
            if (availableIds.contains(line.id)) {
                availableAddresses.add(line.ipaddr);
            }
        }
        if (availableAddresses.isEmpty()) return false;
        for (ProbeRequest input : inputs) {
            if (input.isHosts()) continue;
            if (!availableAddresses.contains(input.entry.getHostname())) continue;
            if (input.failures < Integer.MAX_VALUE) {
                input.failures++;
            }
        }
        return true;
    }

    /**
     * Defers URL handling into flatMap so exceptions from probeUrl surface as errors of this
     * stream.
     */
    private Observable<RequestSnapshot> probeSingle(ProbeRequest input, AtomicBoolean applied, @NonNull HostBlocklist blocklist) {
        return Observable.just(input.url)
                .flatMap(url -> probeUrl(input, blocklist, url));
    }

    private List<ProbeRequest> buildCandidates(ApiConfigManager.DomainIpSet domainIpSet) throws Exception {
        return parseFallback(domainIpSet, Collections.emptySet());
    }

    /**
     * Probes fetched CDN candidates as a Failure-reason detection without a generation, latch or
     * report; any() applies the first success and disposes the remaining probes.
     */
    private ObservableSource<?> probeFetchedList(List<ProbeRequest> inputs) throws Exception {
        if (inputs.isEmpty()) {
            return Observable.empty();
        }
        listener.setRoutes(inputs);
        AtomicInteger detectCount = new AtomicInteger(0);
        AtomicInteger remains = new AtomicInteger(0);
        AtomicBoolean applied = new AtomicBoolean(false);
        AtomicBoolean prepared = new AtomicBoolean(false);
        final HostBlocklist blocklist = new HostBlocklist();
        blocklist.hostBlocked = false;
        prepared.set(true);
        return ((Single) Observable.fromIterable(inputs)
                .flatMap(input -> probeInput(applied, blocklist, input))
                .as(detectTransformer(TestReason.Failure, detectCount, remains, applied)))
                .toObservable();
    }

    private ObservableSource<RequestSnapshot> probeInput(AtomicBoolean applied, HostBlocklist blocklist, ProbeRequest input) throws Exception {
        return probeSingle(input, applied, blocklist);
    }

    /**
     * Consumer errors are swallowed so a failing subscriber cannot break the probe pipeline that
     * reports progress.
     */
    private static <T> void emitToConsumer(io.reactivex.functions.Consumer<T> consumer, T value) {
        if (consumer == null) return;
        try {
            consumer.accept(value);
        } catch (Throwable t) {
        }
    }

    static void disposeQuietly(io.reactivex.disposables.Disposable d) {
        DisposableUtils.dispose(d);
    }

    /**
     * Increments while the count is at most 10, so it stops at 11; each point lowers the
     * candidate's score by one in sortInputs.
     */
    private void penalizeHost(ProbeRequest input) {
        String key = input.entry.getRawText();
        synchronized (lock) {
            Integer count = hostPenalties.get(key);
            if (count == null || count <= 10) {
                hostPenalties.put(key, count != null ? count + 1 : 1);
            }
        }
    }

    private static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    private int penaltyFor(@NonNull ProbeRequest input) {
        if (TextUtils.isEmpty(input.entry.getRawText())) return 0;
        return penaltyValue(input.entry.getRawText());
    }

    private int penaltyValue(@Nullable String key) {
        if (key == null) return 0;
        synchronized (lock) {
            Integer count = hostPenalties.get(key);
            return count == null ? 0 : count;
        }
    }

    /**
     * Completes true at once when no test holds a latch. Otherwise it blocks the subscribing
     * thread up to timeoutMs: true when the test finished, false on timeout. Cancelling marks
     * released so nothing is emitted afterwards; an interruption is reported as an error unless
     * already cancelled.
     */
    private void awaitLatch(long timeoutMs, SingleEmitter<Boolean> emitter) throws Exception {
        CountDownLatch latch = latchRef.get();
        AtomicBoolean released = new AtomicBoolean(false);
        if (latch == null || latch.getCount() <= 0) {
            emitter.onSuccess(true);
            return;
        }
        emitter.setCancellable(() -> markApplied(released));
        Boolean acquired;
        try {
            acquired = latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Throwable throwable) {
            if (released.get()) {
                return;
            }
            emitter.tryOnError(throwable);
            acquired = null;
        }
        if (released.get()) {
            return;
        }
        if (acquired != null) {
            emitter.onSuccess(acquired);
        }
    }

    private static void markApplied(AtomicBoolean flag) throws Exception {
        flag.set(true);
    }

    /**
     * Builds type 6 candidates from the config domains and type 7 from its IPs, skipping empty
     * strings and any type contained in force, which holds the types to leave out.
     */
    private List<ProbeRequest> parseFallback(ApiConfigManager.DomainIpSet config, Set<Integer> force) {
        final List<ProbeRequest> results = new ArrayList<>();
        if (config == null) return results;

        // CDN 域名
        if (config.domains != null && config.domains.length > 0 && !force.contains(6)) {
            for (String domain : config.domains) {
                if (!TextUtils.isEmpty(domain)) {
                    results.add(ProbeRequest.forEntry(HostAddress.createFromHost(domain), 6));
                }
            }
        }

        // CDN IP
        if (config.ips != null && config.ips.length > 0 && !force.contains(7)) {
            for (String ip : config.ips) {
                if (!TextUtils.isEmpty(ip)) {
                    results.add(ProbeRequest.forEntry(HostAddress.parse(ip), 7));
                }
            }
        }

        return results;
    }

    /**
     * Read under lock for a view consistent with acquireAndTest.
     */
    public boolean isTesting() {
        synchronized (lock) {
            return testing;
        }
    }

    /**
     * Runs a Connect test only when the network is connected and the error or its cause is
     * a network error. Returns whether a test was scheduled.
     */
    public boolean handleConnectError(Throwable throwable) {
        // The Connect test is subscribed and its result dropped; true means a test was requested,
        // not that a route was found.
        if (!ExceptionHelper.isNetworkConnected(FobApp.getAppContext())) return false;
        if (!isNetworkError(throwable) && !isNetworkError(throwable.getCause())) return false;
        scheduleDefaultRetry();
        return true;
    }

    /**
     * True when no VPN runs, no sniffing batch is active and an hour has passed since applyConfig
     * last started one; while lastTestTimeMillis is 0, the hour counts from boot because elapsed
     * realtime is compared.
     */
    public boolean canTestNow() {
        if (VpnState.isRunning()) return false;
        if (scheduledTestRef.get() != null) return false;
        return elapsedRealtime() - lastTestTimeMillis >= TimeUnit.MINUTES.toMillis(60);
    }

    /**
     * Posts a HostPlaceholder event and refreshes reports; errors are printed so they never reach
     * the probe pipeline.
     */
    protected void notifyConfigChanged() {
        try {
            EventBus.getDefault().post(new HostPlaceholder());
            ReportManager.getInstance().refreshIfStale();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void resolveHost(String requestKey, List<InetAddress> addresses) {
        try {
            resolveAddresses(requestKey, addresses);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void cancelTimer() {
        disposeQuietly(startupDisposable.getAndSet(null));
    }

    /**
     * 取消当前的嗅探测试
     */
    public void cancelPending() {
        // Disposes the active sniffing batch, which cancels its HostProbeTask, and frees the slot
        // for applyConfig.
        io.reactivex.disposables.Disposable existing = scheduledTestRef.getAndSet(null);
        if (existing != null) {
            disposeQuietly(existing);
        }
    }

    public void resolveHostList(String host, List<InetAddress> ipList) {
        if (ipList == null || ipList.isEmpty()) return;
        try {
            probeHosts(host, ipList);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 跳过延迟已知且不超过 3 秒的地址
     */
    private void probeHosts(String requestKey, List<InetAddress> addresses) {
        // Example: with the 3000 ms threshold, an IP measured at 2500 ms is skipped, while one at
        // 3500 ms or never measured is probed.
        List<InetAddress> queue = new ArrayList<>(addresses.size());
        long thresholdMillis = TimeUnit.SECONDS.toMillis(3);
        for (InetAddress address : addresses) {
            Long connectTime = listener.getSelector().getLatency(address);
            if (connectTime == null || connectTime > thresholdMillis) {
                queue.add(address);
            }
        }
        if (!queue.isEmpty()) {
            resolveHost(requestKey, queue);
        }
    }

    /**
     * Called from reportResult after invalid authority snapshots are pruned and before the report
     * is built.
     */
    protected void onHostsUpdated(Map<String, RequestSnapshot> hostSnapshots, Map<String, RequestSnapshot> authoritySnapshots) {
        // 供子类覆盖
    }

    /**
     * Applies only the first success of a test, guarded by applied. Snapshots without an input or
     * URL return before the guard, so they cannot use it up. A non-CDN success with data clears
     * the CDN retry flag, and IP info in the data is stored.
     */
    protected void applySnapshot(RequestSnapshot result, AtomicBoolean applied) {
        ProbeRequest input = result.getInput();
        HttpUrl protocolUrl = result.getUrl();
        if (input == null || protocolUrl == null) {
            return;
        }
        if (!applied.compareAndSet(false, true)) {
            return;
        }
        recordHostResult(input, protocolUrl, result);
        result.setApplied(true);
        if (result.hasData()) {
            if (!input.isCdn()) {
                cdnRetryNeeded.set(false);
            }
            if (result.getData() instanceof IpInfo) {
                AppConfigManager.getInstance().setIpInfo((IpInfo) result.getData());
            }
        }
    }

    /**
     * For hostnames and URLs carrying a username, an Addons tag records the address the connection
     * used; bare IP hosts skip it. Request errors become failure snapshots via onErrorReturn, so
     * one failed candidate does not end the merged test stream. Every snapshot then passes through
     * applyResult.
     */
    private ObservableSource<RequestSnapshot> probeUrl(ProbeRequest input, HostBlocklist blocklist, final String targetUrl) throws Exception {
        long startElapsed = elapsedRealtime();
        final HttpUrl protocolUrl = HttpUrl.get(targetUrl);
        RxHttp request = RxHttpHelper.get(targetUrl).setCacheMode(CacheMode.ONLY_NETWORK);
        if (!Patterns.IP_ADDRESS.matcher(protocolUrl.host()).matches() || !TextUtils.isEmpty(protocolUrl.username())) {
            request.tag(Addons.class, Addons.create().recordAddress());
        }
        RxHttpObs<IpInfo> responseObs = RxHttpObs.createWithMode(probeClient, request, IpInfo.class, true);
        return responseObs.map((io.reactivex.functions.Function<OkResponse, RequestSnapshot>) result -> mapFetchResult(responseObs, startElapsed, protocolUrl, input, result))
                .onErrorReturn(throwable -> mapFetchError(responseObs, startElapsed, protocolUrl, input, throwable))
                .map(snapshot -> applyResult(input, protocolUrl, blocklist, snapshot));
    }

    private Single<Boolean> testWithReason(TestReason reason, boolean mustFullTest, boolean preferDefaultTest) {
        return testWithReason(reason, mustFullTest, preferDefaultTest, null);
    }

    /**
     * The latch holder is created per call, so releaseLatch in doFinally only releases a latch
     * this call acquired; nothing runs until subscription.
     */
    private Single<Boolean> testWithReason(
            TestReason reason,
            boolean mustFullTest,
            boolean preferDefaultTest,
            @Nullable HostBlocklist preserveStartupScope
    ) {
        AtomicReference testLatchHolder = new AtomicReference<CountDownLatch>(null);
        return Single.just(true)
                .flatMap(shouldRun -> acquireAndTest(reason, mustFullTest, testLatchHolder, preferDefaultTest, preserveStartupScope, shouldRun))
                .doFinally(() -> releaseLatch(testLatchHolder));
    }

    private Single<Boolean> scheduleTest(int generation, TestReason reason, Throwable reasonError, HostBlocklist preserveStartupScope) {
        return scheduleTestWithCallback(generation, reason, reasonError, preserveStartupScope, null);
    }

    /**
     * Returns false without probing when another test has taken the generation since it was
     * issued.
     */
    private Single<Boolean> scheduleTestWithCallback(
            int generation,
            TestReason reason,
            Throwable reasonError,
            HostBlocklist preserveStartupScope,
            io.reactivex.functions.Consumer<Double> completionCallback
    ) {
        if (generation != currentTestId.get()) {
            return Single.just(Boolean.FALSE);
        }

        return runTestInternal(generation, reason, reasonError, preserveStartupScope, completionCallback);
    }

    /**
     * One full test: prepare and rank candidates, merge all their probes with flatMap, and resolve
     * true on the first success, after which any() disposes the remaining probes. Counters and
     * snapshot maps are local to this run and shared by its callbacks. reportResult runs in
     * doFinally whether the test succeeded, failed, expired or was disposed.
     */
    private Single<Boolean> runTestInternal(
            int generation,
            TestReason reason,
            Throwable reasonError,
            HostBlocklist preserveStartupScope,
            io.reactivex.functions.Consumer<Double> completionCallback
    ) {
        listener.recordFailure(reason, reasonError);

        final AtomicInteger successCount = new AtomicInteger(0);
        final AtomicInteger detectCount = new AtomicInteger(0);
        final AtomicInteger totalRequests = new AtomicInteger(0);
        final AtomicInteger completedRequests = new AtomicInteger(0);
        final AtomicInteger sampleSize = new AtomicInteger(0);
        final AtomicBoolean hasWinner = new AtomicBoolean(false);
        final Map hostSnapshots = new ConcurrentHashMap<String, RequestSnapshot>();
        final Map authoritySnapshots = new ConcurrentHashMap<String, RequestSnapshot>();
        final AtomicBoolean prepared = new AtomicBoolean(false);
        final AtomicReference keyReference = new AtomicReference<>("");

        final HostBlocklist startupBlocklist = (preserveStartupScope != null ? preserveStartupScope : new HostBlocklist());
        final AtomicBoolean usedCdnCandidates = new AtomicBoolean(false);
        final AtomicLong testStartTimeMillis = new AtomicLong(0);
        final AtomicLong testEndTimeMillis = new AtomicLong(0);

        // Startup tests always mark the host side blocked and other tests clear it, even on a
        // preserved blocklist.
        startupBlocklist.hostBlocked = (reason == TestReason.Startup);

        return Observable.fromCallable(() -> prepareTest(
                        testStartTimeMillis,
                        prepared,
                        generation,
                        reason,
                        startupBlocklist,
                        usedCdnCandidates,
                        totalRequests,
                        completedRequests,
                        sampleSize,
                        keyReference
                ))
                .flatMap(Observable::fromIterable)
                .compose(observeScheduler())
                .flatMap(input -> probeAndCollect(
                        hasWinner,
                        startupBlocklist,
                        completedRequests,
                        sampleSize,
                        hostSnapshots,
                        authoritySnapshots,
                        input
                ))
                .as(detectTransformer(reason, detectCount, totalRequests, hasWinner))
                .doOnSuccess((io.reactivex.functions.Consumer<Boolean>) result -> countSuccess(successCount, result))
                .doFinally(() -> reportResult(
                        testEndTimeMillis,
                        prepared,
                        successCount,
                        reason,
                        usedCdnCandidates,
                        reasonError,
                        startupBlocklist,
                        authoritySnapshots,
                        hostSnapshots,
                        keyReference,
                        sampleSize,
                        completedRequests,
                        testStartTimeMillis
                ));
    }

    /**
     * For simple entries, the best URL for the key becomes the probed URL's host; for others, the
     * raw entry. The host is registered with VpnState and the entry saved as last primary with its
     * latency. Simple entries also trigger async host resolution.
     */
    private void recordHostResult(ProbeRequest input, HttpUrl result, RequestSnapshot snapshot) {
        boolean isHost = input.entry.isSimple();
        if (isHost) {
            BestUrlManager.setBestUrlForAuthority(input.getKey(), result.host());
        } else {
            BestUrlManager.setBestUrlForAuthority(input.getKey(), input.entry.getRaw());
        }
        VpnState.addAddress(result.host());

        listener.getSelector().saveLastPrimary(input.entry.getRaw(), snapshot.getElapsedMs());

        if (isHost) {
            AppConfigManager.getInstance().resolveHostAsync();
        }

        notifyConfigChanged();
    }

    /**
     * Sorts a response into three outcomes. A missing body, missing response or non-2xx status is
     * an error snapshot, and a body whose isSuccess is true is a success. Any other body is an API
     * failure built from its code and status. The parsed body is attached in every case and
     * offered to AppConfigManager.
     */
    private static RequestSnapshot mapFetchResult(RxHttpObs responseObs, long startElapsed, HttpUrl protocolUrl, ProbeRequest input, OkResponse result) throws Exception {
        Response response = result.raw();
        IpInfo data = (IpInfo) result.body();
        final RequestSnapshot snapshot;
        if (data == null || response == null || !response.isSuccessful()) {
            snapshot = (response == null)
                    ? errorSnapshot(responseObs.getCall(), startElapsed, elapsedRealtime(), new IOException("no response"))
                    : responseSnapshot(responseObs.getCall(), startElapsed, elapsedRealtime(), response);
        } else if (data.isSuccess()) {
            snapshot = okResponseSnapshot(responseObs.getCall(), startElapsed, elapsedRealtime(), response);
        } else {
            snapshot = failedSnapshot(responseObs.getCall(), startElapsed, elapsedRealtime(), data);
        }
        snapshot.setUrl(protocolUrl);
        snapshot.setData(data);
        AppConfigManager.getInstance().setIpInfoIfValid(data);

        RxSchedulers.resetIoScheduler();
        snapshot.setDisplayName(input.entry.getDisplayName());
        return snapshot;
    }

    /**
     * Timing and URL are kept so failed probes still show latency and target in reports.
     */
    private static RequestSnapshot mapFetchError(RxHttpObs responseObs, long startElapsed, HttpUrl protocolUrl, ProbeRequest input, Throwable throwable) throws Exception {
        RequestSnapshot snapshot = errorSnapshot(responseObs.getCall(), startElapsed, elapsedRealtime(), throwable);
        snapshot.setUrl(protocolUrl);
        snapshot.setDisplayName(input.entry.getDisplayName());
        return snapshot;
    }

    static RequestSnapshot failedSnapshot(@Nullable Call call, long startMs, long endMs, BaseResponse response) {
        return apiErrorSnapshot(call, startMs, endMs, response, null);
    }

    /**
     * Wraps the API code and status in an HttpException; failedSnapshot passes no response, so the
     * result counts as having no network response.
     */
    static RequestSnapshot apiErrorSnapshot(@Nullable Call call, long startMs, long endMs, BaseResponse apiResponse,
            Response response) {
        boolean hasNetworkResponse = response != null && response.networkResponse() != null;
        return buildErrorSnapshot(call, startMs, endMs,
                new HttpException(apiResponse.getCode(), apiResponse.getStatus(), null), hasNetworkResponse);
    }

    static RequestSnapshot errorSnapshot(@Nullable Call call, long startMs, long endMs, Throwable ex) {
        return buildErrorSnapshot(call, startMs, endMs, ex, false);
    }

    /**
     * A non-2xx response becomes an HttpException; whether a network response exists sets the
     * snapshot's network-response flag.
     */
    static RequestSnapshot responseSnapshot(@Nullable Call call, long startMs, long endMs, @NonNull Response response) {
        Response networkResponse = response.networkResponse();
        return buildErrorSnapshot(call, startMs, endMs, new HttpException(response), networkResponse != null);
    }

    /**
     * When no network response is known and the error is a TikServerException, that exception's
     * own network-response flag is used instead.
     */
    static RequestSnapshot buildErrorSnapshot(@Nullable Call call, long startMs, long endMs, Throwable ex,
            boolean hasNetworkResponse) {
        // 未收到网络响应且请求已被取消时，以取消作为错误原因
        Throwable error = !hasNetworkResponse && call != null && OkHttpUtils.isReallyCanceled(call)
                ? new Exception("cancelled") : ex;
        RequestSnapshot snapshot = RequestSnapshot.error(error,
                !hasNetworkResponse && error instanceof TikServerException
                        ? ((TikServerException) error).hasNetworkResponse()
                        : hasNetworkResponse, startMs, endMs);
        snapshot.setCall(call);
        return snapshot;
    }

    static RequestSnapshot okResponseSnapshot(@NonNull Call call, long startMs, long endMs, @NonNull Response response) {
        RequestSnapshot snapshot = RequestSnapshot.fromResponse(response, startMs, endMs);
        snapshot.setCallAndResponse(call, response);
        return snapshot;
    }

    /**
     * Success attaches key, input and URL to the snapshot and clears the candidate's penalty;
     * failure adds a penalty and puts the entry on the blocklist. Hosts-type candidates report
     * through the request callbacks, others through the route callbacks with their line flag.
     */
    private RequestSnapshot applyResult(ProbeRequest input, HttpUrl result, HostBlocklist blocklist, RequestSnapshot snapshot) throws Exception {
        if (input.isHosts()) {
            if (snapshot.isSuccess()) {
                snapshot.attach(input.getKey(), input, result);
                removePenalty(input);
                listener.reportRequestResult(input, result, snapshot);
            } else {
                penalizeHost(input);
                blocklist.addEntry(input.entry);
                listener.reportRequest(input, result, snapshot);
            }
        } else {
            boolean isLine = input.isLines();
            if (snapshot.isSuccess()) {
                snapshot.attach(input.getKey(), input, result);
                removePenalty(input);
                listener.reportRouteResult(input, result, snapshot, isLine);
            } else {
                penalizeHost(input);
                blocklist.addEntry(input.entry);
                listener.reportRoute(input, result, snapshot, isLine);
            }
        }
        return snapshot;
    }

    /**
     * Builds a URL from the raw entry and sets it as best for the candidate's key; listeners are
     * notified only when setBestUrl reports a change.
     */
    private void maybeRefreshIp(ProbeRequest input, RequestSnapshot result) {
        if (BestUrlManager.setBestUrl(input.getKey(), BestUrlManager.buildUrlFromAuthority(input.entry.getRaw()))) {
            notifyConfigChanged();
        }
    }

    /**
     * Predicate for any(): any success ends detection, but the shared applied flag lets only the
     * first be applied.
     */
    private boolean applyIfReady(AtomicBoolean applied, AtomicInteger detectCount, RequestSnapshot result) throws Exception {
        if (result.isSuccess()) {
            applySnapshot(result, applied);
            detectCount.addAndGet(1);
            return true;
        }
        return false;
    }

    /**
     * Clears scheduledTestRef only if it still holds this batch, so a batch finishing late cannot
     * cancel one started after it.
     */
    private void releaseDisposable(io.reactivex.disposables.CompositeDisposable disposables) throws Exception {
        if (scheduledTestRef.compareAndSet(disposables, null)) {
            disposeQuietly(disposables);
        }
    }

    /**
     * Disposes whatever the holder had, which cancels an earlier manual test still running.
     */
    private io.reactivex.disposables.CompositeDisposable swapDisposable(AtomicReference<io.reactivex.disposables.Disposable> ref) {
        io.reactivex.disposables.CompositeDisposable current = new io.reactivex.disposables.CompositeDisposable();
        disposeQuietly(ref.getAndSet(current));
        return current;
    }

    /**
     * Runs a config-driven sniffing batch: HostProbeTask gets the probe client, candidates, stop
     * count, stop seconds and thread count. Disposing the composite cancels the task, and the last
     * callback releases the composite.
     */
    private void runFast(io.reactivex.disposables.CompositeDisposable disposables, Integer budget, Integer windowSecs, Integer batch, Map hostSnapshots, ArrayList<ProbeRequest> inputs) throws Exception {
        if (disposables.isDisposed()) {
            return;
        }

        listener.setRoutes(inputs);

        HostProbeTask task = new HostProbeTask(probeClient, inputs, budget, windowSecs, batch);

        final AtomicBoolean hasWinner = new AtomicBoolean(false);
        disposables.add(new CancellableDisposable(task::cancel));

        task.start(disposables,
                input -> placeCounter(hostSnapshots, input),
                (input, snapshot) -> handleSnapshot(hostSnapshots, hasWinner, input, snapshot),
                () -> releaseDisposable(disposables));
    }

    private Single<Boolean> detectAndApply(AtomicBoolean applied, AtomicInteger detectCount, Observable<RequestSnapshot> upstream) {
        return upstream.any((Predicate<RequestSnapshot>) result -> applyIfReady(applied, detectCount, result));
    }

    /**
     * Protected so subclasses can change how a probe stream becomes the test result; this default
     * ignores reason and remains.
     */
    protected io.reactivex.ObservableConverter<RequestSnapshot, Single<Boolean>> detectTransformer(TestReason reason, AtomicInteger detectCount, AtomicInteger remains, AtomicBoolean applied) {
        return upstream -> detectAndApply(applied, detectCount, upstream);
    }

    /**
     * Any latch left from an earlier test is fully counted down, releasing its waiters, before the
     * new one is installed.
     */
    private CountDownLatch swapLatch(AtomicReference<CountDownLatch> holder) {
        CountDownLatch newLatch = new CountDownLatch(1);
        drainLatch(holder.getAndSet(newLatch));
        return newLatch;
    }

    /**
     * Counts down to zero so every waiter wakes whatever the latch's initial count.
     */
    private static void drainLatch(CountDownLatch latch) {
        if (latch == null) return;
        try {
            while (latch.getCount() > 0) {
                latch.countDown();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void clearRunning() throws Exception {
        startupRunning.set(false);
    }

    /**
     * Descending by attempts, then by failures score; right and left are swapped so high values
     * come first.
     */
    private static int compareByAttempts(ProbeRequest left, ProbeRequest right) {
        int diff = Integer.compare(right.attempts, left.attempts);
        if (diff != 0) {
            return diff;
        }
        return Integer.compare(right.failures, left.failures);
    }

    private static int compareByFailures(ProbeRequest left, ProbeRequest right) {
        return Integer.compare(right.failures, left.failures);
    }

    /**
     * Gates are checked at subscription time, not when the Single is built.
     */
    private Single<Boolean> deferredTest(int generation, TestReason reason, Throwable reasonError, boolean throughVpn) {
        return Single.fromCallable(() -> shouldRunTest(throughVpn, generation))
                .flatMap(shouldRun -> runIfValid(generation, reason, reasonError, shouldRun));
    }

    /**
     * Waits for the running test. onErrorReturnItem maps errors from awaitLatch to true but sits
     * before timeout, so a TimeoutException from the Rx timer still surfaces as an error. The
     * timer and the await use the same duration, and whichever fires first decides.
     */
    private Single<Boolean> timeoutTest(long timeoutMs) {
        return Single.<Boolean>create(emitter -> awaitLatch(timeoutMs, emitter))
                .onErrorReturnItem(true)
                .timeout(timeoutMs, TimeUnit.MILLISECONDS)
                .compose(observeScheduler());
    }

    private <T> RxSchedulers.RxTransformer<T> observeScheduler() {
        return RxSchedulers.ioToIo();
    }

    /**
     * With no test running, answers true, or runs a Connect test when insistTest is set; during a
     * test, waits up to 8 seconds for it.
     */
    private Single<Boolean> testIfNeeded(boolean insistTest) {
        currentTestId.get();
        if (!isTesting()) {
            if (insistTest) {
                return checkAvailable();
            }
            return Single.just(true);
        }
        // 正在测试中：等本轮结束
        return timeoutTest(TimeUnit.SECONDS.toMillis(8));
    }

    /**
     * Watches ordinary request results. For the current best host, a network response turns on the
     * IP-info default path and a network error turns it off. Success resets the streak, and a
     * qualifying network error sets the CDN retry flag and extends the streak. On the fifth, the
     * streak resets even if the 60-second gate blocks the test, so the next Failure test needs
     * five more errors. Returns true only when a Failure test was started.
     */
    public boolean onSnapshotReceived(HttpUrl url, RequestSnapshot snapshot) {
        Boolean isConnectionError = null;
        if (url != null && TextUtils.equals(BestUrlManager.getHost(), url.host())) {
            if (snapshot.hasNetworkResponse()) {
                defaultTestPreferred.set(true);
            } else if (!snapshot.isSuccess()) {
                Throwable t = snapshot.getError();
                isConnectionError = isNetworkError(t) || (t != null && isNetworkError(t.getCause()));
                if (Boolean.TRUE.equals(isConnectionError)) {
                    defaultTestPreferred.set(false);
                }
            }
        }

        if (snapshot.isSuccess()) {
            consecutiveFailures.set(0);
            return false;
        }
        // Cancelled calls end here without counting toward the streak.
        if (snapshot.isCallCanceled() || snapshot.isSuccess()) {
            return false;
        }
        Throwable throwable = snapshot.getError();
        if (throwable == null) return false;
        // Results from IP-check URLs, results while the network is down, and results
        // during a startup test never count toward the streak.
        if (BestUrlManager.isIpCheckUrl(url)) return false;
        if (!ExceptionHelper.isNetworkConnected(FobApp.getAppContext())) {
            return false;
        }
        if (startupRunning.get()) {
            return false;
        }
        if (isConnectionError == null) {
            isConnectionError = isNetworkError(throwable) || isNetworkError(throwable.getCause());
        }
        if (Boolean.TRUE.equals(isConnectionError)) {
            cdnRetryNeeded.set(true);
            // 连续 5 次网络错误触发一次失败测试
            if (consecutiveFailures.addAndGet(1) >= 5) {
                consecutiveFailures.set(0);
                if (frequencyGate.tryUpdate()) {
                    runFailureTest();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Older remote path: fetches the config or reuses the cached one, falls back to stored JSON on
     * errors, turns its domains and IPs into CDN candidates and probes them for the first
     * reachable one.
     */
    @Deprecated
    private void scheduleCdnTest() {
        if (!remoteTestGate.isDue()) return;
        io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
        if (!remoteTestRef.compareAndSet(null, disposables)) return;
        long lastUpdate = remoteTestGate.getLastUpdate();
        if (!remoteTestGate.tryUpdate()) return;

        String remoteConfigUrl = ApiConfigManager.getInstance().getSharedActionInfoUrl();
        if (remoteConfigUrl == null || TextUtils.isEmpty(remoteConfigUrl)) {
            remoteTestGate.restore(lastUpdate);
            return;
        }

        disposables.add(
                Observable.just(remoteConfigUrl)
                        .compose(observeScheduler())
                        .flatMap(this::fetchConfig)
                        .onErrorReturn(this::fallbackConfig)
                        .map(this::buildCandidates)
                        .flatMap(this::probeFetchedList)
                        .as(RxErrorUtils.noopSingleTransformer())
        );
    }

    /**
     * Claims the 3-minute gate and the in-flight slot before fetching. On any bail-out after
     * claiming, the gate stamp is restored and the slot freed, so a missing URL or a disabled
     * listener does not block a later attempt for three minutes. doFinally frees the slot when the
     * fetch ends.
     */
    public void scheduleRemoteTest() {
        if (!remoteTestGate.isDue()) return;
        io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
        if (!remoteTestRef.compareAndSet(null, disposables)) return;
        long lastUpdate = remoteTestGate.getLastUpdate();
        if (!remoteTestGate.tryUpdate()) {
            remoteTestRef.compareAndSet(disposables, null);
            return;
        }

        String remoteConfigUrl = ApiConfigManager.getInstance().getSharedActionInfoUrl();
        if (remoteConfigUrl == null || TextUtils.isEmpty(remoteConfigUrl)) {
            remoteTestGate.restore(lastUpdate);
            remoteTestRef.compareAndSet(disposables, null);
            return;
        }

        if (!listener.isEnabled()) {
            remoteTestGate.restore(lastUpdate);
            remoteTestRef.compareAndSet(disposables, null);
            return;
        }

        disposables.add(
                Observable.just(remoteConfigUrl)
                        .compose(observeScheduler())
                        .flatMap(this::fetchRemoteConfig)
                        .doFinally(() -> remoteTestRef.compareAndSet(disposables, null))
                        .as(RxErrorUtils.noopSingleTransformer())
        );
    }

    /**
     * Skipped when a VPN runs or another test is active; otherwise the BackApp test result is only
     * reported.
     */
    public void onBackApp() {
        runTest(TestReason.BackApp, isDefaultPreferred());
    }

    /**
     * Skipped while a VPN runs or within 10 seconds of the last run. The first call in the
     * tester's life starts the startup test, and later calls request a Failure test. True means a
     * test was requested, not that a route is reachable.
     */
    @Override
    public synchronized boolean isConnected() {
        if (VpnState.isRunning()) {
            return false;
        }
        if (!speedTestGate.tryUpdate()) {
            LogUtils.i("skip url speed test due to delay.........");
            return false;
        }
        LogUtils.i("urlSpeedTest.........");
        listener.getSelector().incrementCounter();

        if (!tryStartup()) {
            runFailureTest();
        }
        return true;
    }

    /**
     * 清空测速连接池
     */
    @Override
    public void refresh() {
        // Failures are recorded to analytics and swallowed.
        try {
            probeClient.connectionPool().evictAll();
        } catch (Throwable throwable) {
            AnalyticsLogger.getInstance().recordException2(throwable);
        }
    }

    /**
     * 观察测试进度
     */
    @Override
    public Observable<Pair<Double, Boolean>> observeLatency() {
        // Each subscription registers its own progress consumer, replacing any previous one, and
        // starts or joins a ResetTest.
        return Observable.create(this::subscribeProgress);
    }

    /**
     * Connect test forced past the VPN check; if another test is running, it yields true once that
     * test ends within 8 seconds, false on timeout.
     */
    @Override
    public Single<Boolean> checkAvailable() {
        return testWithReason(TestReason.Connect, true, isDefaultPreferred());
    }

    /**
     * 按服务器下发的嗅探配置启动一轮探测
     */
    public void applyConfig(HostBlocklist preserveStartupScope, @Nullable ApiConfigManager.SniffingSettings config) {
        // A null config cancels the active batch. Otherwise a batch starts only if none is active,
        // no VPN runs, 10 seconds have passed since the last one, and stop count, stop seconds and
        // threads are all set. The compareAndSet claims the slot before the time stamp moves, so
        // concurrent calls start at most one batch.
        if (config == null) {
            disposeQuietly(scheduledTestRef.getAndSet(null));
            return;
        }
        if (scheduledTestRef.get() != null) return;
        if (VpnState.isRunning()) return;
        long now = elapsedRealtime();
        if (now - lastTestTimeMillis < minTestIntervalMillis) return;

        Integer budget = config.stopCount;
        Integer windowSecs = config.stopSeconds;
        Integer batch = config.threads;
        if (budget == null || windowSecs == null || batch == null) return;

        final Set<String> ignored = new HashSet<>();
        String[] list = config.ignoredHosts;
        if (list != null) {
            for (String entry : list) {
                if (entry != null && !entry.isEmpty()) {
                    ignored.add(entry);
                }
            }
        }

        io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
        if (!scheduledTestRef.compareAndSet(null, disposables)) {
            return;
        }

        lastTestTimeMillis = now;
        Map hostSnapshot = new LinkedHashMap<String, RequestSnapshot>();

        final HostBlocklist intentStartupBlocklist = (preserveStartupScope != null ? preserveStartupScope : new HostBlocklist());
        disposables.add(
                Observable.fromCallable(() -> buildCandidateList(intentStartupBlocklist, ignored))
                        .doOnNext(inputs -> runFast(disposables, budget, windowSecs, batch, hostSnapshot, inputs))
                        .as(RxErrorUtils.noopSingleTransformer())
        );
    }

    /**
     * Asks the listener for addresses without a count limit. Keying by raw text drops duplicates
     * while keeping the listener's order, and every candidate is type 2.
     */
    private ArrayList<ProbeRequest> buildCandidateList(HostBlocklist blocklist, Set ignored) throws Exception {
        Map<String, ProbeRequest> candidates = new LinkedHashMap<>();
        Set<HostAddress> targets = new LinkedHashSet<>(listener.selectAddresses(blocklist, ignored, Integer.MAX_VALUE));
        for (HostAddress address : targets) {
            candidates.put(address.getRaw(), ProbeRequest.forEntry(address, 2));
        }
        return new ArrayList<>(candidates.values());
    }

    /**
     * Answers true at once when idle, otherwise waits up to 8 seconds for the running test; it
     * never starts one.
     */
    @Override
    public Single<Boolean> checkReachable() {
        return testIfNeeded(false);
    }

    /**
     * 手动触发测试（点击延迟入口）
     */
    @Override
    public synchronized boolean isRunning() {
        // Refused within 3 minutes of the last accepted manual test or while one is still running.
        // The stamp moves forward before the test starts and back if the test returns false, so a
        // false result does not impose the wait. Results and errors are shown on the main thread,
        // and manualRunning is cleared when the chain ends.
        long now = elapsedRealtime();
        if (now - lastManualTestTime.get() < retryIntervalMillis) {
            ToastUtils.showAppMessage("too frequency");
            return false;
        }
        if (!manualRunning.compareAndSet(false, true)) {
            ToastUtils.showAppMessage("previous is processing");
            return false;
        }
        long previous = lastManualTestTime.getAndSet(now);
        swapDisposable(testDisposable)
                .add(testWithReason(TestReason.Manually, true, true)
                        .compose(observeScheduler())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnSuccess(result -> onUpdated(now, previous, result))
                        .doOnError(HostSpeedTester::logError)
                        .doFinally(this::resetRunning)
                        .as(RxErrorUtils.noopSingleTransformer()));
        return true;
    }

    /**
     * compareAndSet restores the earlier stamp only if no newer manual test has replaced it.
     */
    private void onUpdated(long saved, long previous, Boolean result) throws Exception {
        ToastUtils.showAppMessage(result ? "Updated!" : "Try later");
        if (result) return;
        lastManualTestTime.compareAndSet(saved, previous);
    }

    /**
     * Fills IP info from a successful direct probe only when none with an IP is stored yet; read
     * errors are printed and ignored.
     */
    private void updateIpInfo(Response response) {
        if (!response.isSuccessful()) {
            return;
        }
        IpInfo current = AppConfigManager.getInstance().getIpInfo();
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
            IpInfo info = JsonUtils.fromJson(json, IpInfo.class);
            if (info == null) {
                return;
            }
            AppConfigManager.getInstance().setIpInfoIfValid(info);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapts an OkHttp Call to Disposable so a CompositeDisposable can cancel outstanding direct
     * probes; the disposed state is the call's cancelled state.
     */
    static class CallDisposable implements io.reactivex.disposables.Disposable {
        private final Call call;

        CallDisposable(@NonNull Call call) {
            this.call = call;
        }

        @Override
        public boolean isDisposed() {
            return call.isCanceled();
        }

        @Override
        public void dispose() {
            call.cancel();
        }
    }
}
