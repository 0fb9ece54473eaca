/*
 * Coordinates line-availability testing and the network checks that follow a connection, as one
 * lazily created instance. It caches the latest line-quality snapshot from GOAvailable, a latch
 * that lets a caller block briefly until a background test reports, per-line latencies, and line
 * ids judged bad. checkAfterConnected schedules delayed jobs: a public IP comparison, a package
 * upload report, a status-code probe and a main HTTP check. The HTTP check passes its own result
 * and the probe's values to a callback. The deprecated group tests start Available and
 * UdpingAvailable objects on a private pool and count finished tests per group through EventBus
 * AvailableEvent posts. Secondary-region tests reuse that group path and run at most once per 30
 * seconds.
 */
package com.melnovio.common.line.available;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.core.util.Supplier;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.StringUtils;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.HttpClientManager;
import com.melnovio.common.api.entity.ReqConnectionInfo;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.connect.ConnectInfo;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.vpn.TimeoutDns;
import com.melnovio.common.connect.vpn.VpnManager;
import com.melnovio.common.line.CountryRegionLines;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.line.ping.PingBean;
import com.melnovio.common.line.ping.PingManager;
import com.melnovio.common.line.ping.PingTask;
import com.melnovio.common.overwrite.RxSchedulers;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.RequestCounter;
import com.melnovio.common.utils.RxErrorUtils;

import app.executor.TaskPoster;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import linetest.LineTestTrigger;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TikAvailable {

    // 静态常量
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Pool sizes scale with processor count: with 4 processors the pool keeps 5 core threads and
     * can grow to 9.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    /**
     * Seconds that threads above the core size may stay idle before they end.
     */
    private static final int KEEP_ALIVE = 5;
    /**
     * Delay in milliseconds before the IP, status-code and HTTP check jobs in checkAfterConnected
     * start.
     */
    public static final int CHECK_NET_DELAY = 2000;
    final String TAG = this.getClass().getSimpleName();

    /**
     * Preferences key under which saveRecommendLine stores the last recommended line id and its
     * save time as JSON.
     */
    private final String SHARES_KEY_RECOMMEND_TIME = "SHARES_KEY_RECOMMEND_TIME";

    /**
     * Latest quality snapshot. It starts as an AvailableService.Result and is replaced by
     * updateLineQuality and by the getLast...Directly methods.
     */
    private ILineQuality quality;

    /**
     * Non-null only while a background quality test is pending. raiseLineTestBackground sets it,
     * and a final updateLineQuality or raiseBlockingQualityCheckAndGet clears it. All reads and
     * writes happen inside synchronized(this).
     */
    private CountDownLatch qualityLatch;
    /**
     * Line id mapped to its last ping time, written by updateLineLatency and read through
     * copyLatency and getLatencyOfLineId.
     */
    private final Map<Integer, Long> latencyMap = new ConcurrentHashMap<>();

    /**
     * Starts at Integer.MIN_VALUE and is advanced through RequestCounter.UPDATER each time a
     * quality test completes.
     */
    private final AtomicInteger qualityVersion = new AtomicInteger(Integer.MIN_VALUE);
    
    /**
     * Group name mapped to its pending-test counter. While an entry exists, startTestGroup ignores
     * another request with the same name.
     */
    private Map<String, AvailableCallBack> groupMap;
    private List<BaseAvailable> availableList;

    /**
     * A list, so the same id can appear more than once. isBadLine only tests membership, and
     * getBestLines skips any line found here.
     */
    private List<Integer> mBadLines;
    private OkHttpClient mWsOkHttp;

    /**
     * Lets only one caller at a time run the scheduling loop in testAvailableByPing.
     * testAvailableTime records when that loop last ended.
     */
    private final AtomicBoolean calling = new AtomicBoolean(false);
    private long testAvailableTime = 0;
    
    private static volatile TikAvailable singleton;

    /**
     * Used only by the deprecated checkAvailable path. Its 500-slot queue drops the oldest queued
     * task when it is full.
     */
    @Deprecated
    private ExecutorService availableExecutor;

    /**
     * Releases one count on the latch, ignoring a null latch and any throwable, so callers need no
     * state checks first.
     */
    private void countDownSafely(@Nullable CountDownLatch latch){
        if (latch == null){
            return;
        }
        try {
            latch.countDown();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Double-checked lazy creation. The volatile field makes the unsynchronized first read see a
     * fully built instance.
     */
    public static TikAvailable get() {
        if (singleton == null) {
            synchronized (TikAvailable.class) {
                if (singleton == null) {
                    singleton = new TikAvailable();
                }
            }
        }
        return singleton;
    }

    private TikAvailable() {

        quality = new AvailableService.Result();// 初始化

        // Registering here lets onAvailableResult receive AvailableEvent posts for as long as the
        // singleton lives.
        EventBus.getDefault().register(this);
        LinkedBlockingQueue<Runnable> sPoolWorkQueue =
                new LinkedBlockingQueue<>(500);
        ThreadFactory mFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(@NonNull Runnable r) {
                return new Thread(r, "PingTask #" + mCount.getAndIncrement());
            }
        };

        // Threads beyond the core size start only after the 500-slot queue fills. Once
        // MAXIMUM_POOL_SIZE is also reached, DiscardOldestPolicy drops the oldest queued task.
        availableExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS, sPoolWorkQueue, mFactory, new ThreadPoolExecutor.DiscardOldestPolicy());

        // These collections are concurrent because the EventBus callback on the main thread and
        // the callers of the test methods both modify them.
        groupMap = new ConcurrentHashMap<>();
        availableList = new CopyOnWriteArrayList<>();
        mBadLines = new CopyOnWriteArrayList<>();
    }

    @Deprecated
    private void checkAvailable(@NonNull String groupName, LineInfo lineInfo) {
        // Tracks each started test so cancelAll can close it; onAvailableResult removes it again
        // when it reports.
        BaseAvailable available = new Available(lineInfo, groupName, availableExecutor);
        available.connect();
        availableList.add(available);

        // A second, UDP-based test runs only for lines whose udpingPort is positive.
        if (lineInfo.udpingPort > 0) {
            UdpingAvailable availableUDp = new UdpingAvailable(lineInfo, groupName, availableExecutor);
            availableUDp.connect();
            availableList.add(availableUDp);
        }

    }

    /**
     * 更新质量版本，刷新线路质量并清空国家和区域的最佳延迟
     */
    public void notifyQualityAvailableDone() {
        this.qualityVersion.updateAndGet(RequestCounter.UPDATER);
        // flushLineQuality pulls the current snapshot without touching the latch. The call with
        // false then releases and clears any pending latch, so a blocked
        // raiseBlockingQualityCheckAndGet returns at once.
        flushLineQuality();
        updateLineQuality(quality, false);

        List<CountryRegionLines.Country> list = LineManager.getInstance().getCountries();
        if (CollectionUtils.isNotEmpty(list)) {
            for (CountryRegionLines.Country country : list) {
                if (country == null) {
                    continue;
                }
                // Cached best latencies are dropped so they are worked out again from the new
                // results.
                country.bestLatency = null;
                List<RegionList.Region> tmp = country.getRegions();
                if (CollectionUtils.isNotEmpty(tmp)) {
                    for (RegionList.Region region : tmp) {
                        if (region == null) {
                            continue;
                        }
                        region.bestLatency = null;
                    }
                }
            }
        }


    }

    public boolean isBadLine(int lineId) {
        return mBadLines.contains(lineId);
    }

    /**
     * r is called at several points to get the report record that the DNS, ping and HTTP results
     * are written into, and it may return null. The callback runs once, from the HTTP check job.
     */
    public void checkAfterConnected(Supplier<ReqConnectionInfo> r, ConnectAvailableCallback callback) {

        // After the delay, compares the public IP returned by the API with the one stored in
        // AppConfigManager. If both are non-empty and they differ, the new IP is excluded from the
        // VPN and a ConnectIpEvent is posted.
        TaskPoster.postRunnableDelayed(() -> {
            ApiClient.getInstance().getIpInfo().observeOn(AndroidSchedulers.mainThread())
                    .subscribe(RxErrorUtils.createObserver(ret -> {
                        if (ret != null && !StringUtils.isEmpty(ret.getIp()) && !StringUtils.isEmpty(AppConfigManager.getInstance().getIpInfo().getIp())) {
                            if (!ret.getIp().equals(AppConfigManager.getInstance().getIpInfo().getIp())) {
                                VpnManager.getInstance().excludeAddress(ret.getIp());
                                EventBus.getDefault().post(new ConnectIpEvent(ret.getIp()));
                            }
                        }
                    }));
        }, CHECK_NET_DELAY);

        TaskPoster.postRunnableDelayed(() -> {
            ReportManager.getInstance().getPackageBuilder()
                    .startUploadPackage()
                    .build().send();
        }, 5000L);

        // value holds the probe's status code: -1 after a failed attempt and -2 when the URL is
        // missing. rcvTime holds the probe's elapsed milliseconds, and latch lets the main check
        // wait for the probe.
        AtomicInteger value = new AtomicInteger(-1);
        AtomicLong rcvTime = new AtomicLong(0);
        CountDownLatch latch = new CountDownLatch(1);
        // One client serves both probes. It is built on the calling thread, so its proxy choice
        // reflects the connection state at call time.
        OkHttpClient client = createHttpClient();
        TaskPoster.postRunnableDelayed(() -> {
            RxSchedulers.resetIoScheduler();
            String url = AppConfigManager.getInstance().getAppInfo().connect_check204_url;
            // This return skips latch.countDown, so any later safelyAwait returns only on its
            // timeout and reports -2.
            if (TextUtils.isEmpty(url) || HttpUrl.parse(url) == null) {
                value.set(-2);// 空值
                return;
            }
            long startTime = System.currentTimeMillis();
            long httpCheckTimeout = AppConfigManager.getInstance().getAppInfo().http_check_timeout;
            // Makes up to five attempts and stops at the first response of any status. After a
            // failure it also stops once http_check_timeout has passed: with 6000 ms, a failure at
            // 6500 ms ends the loop.
            for (int i = 0; i < 5; i++) {
                try (Response response = client.newCall(requestHttpGet(url)).execute()) {
                    value.set(response.code());
                    break;
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    value.set(-1);
                    if (System.currentTimeMillis() - startTime >= httpCheckTimeout) {
                        break;
                    }
                }
            }
            long endTime = System.currentTimeMillis();
            // Covers all attempts, from the first request to the last result.
            rcvTime.set(endTime - startTime);
            latch.countDown();
        }, CHECK_NET_DELAY);
        TaskPoster.postRunnableDelayed(() -> {
            RxSchedulers.resetIoScheduler();
            String urlGoogle = AppConfigManager.getInstance().getAppInfo().connect_check_url;
            AtomicLong sTime = new AtomicLong(System.currentTimeMillis());
            List<Closeable> responses = new ArrayList<>();
            try {
                // On restricted devices below Android N, the HTTP check is skipped. The job waits
                // for the probe (at least 6 s) and reports -1, and the finally block still runs.
                if (AppUtils.isRestrictedDevice() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    if (callback != null) {
                        LogUtils.i("api not allow ignore ");
                        safelyAwait(latch, Math.max(AppConfigManager.getInstance().getAppInfo().http_check_timeout, 6000));
                        callback.connectResult(-1, "api not allow ignore", 0, "0", 0, value.get(), rcvTime.get());
                    }
                    return;
                }
                // On a Gts connection, the gateway is pinged in parallel on PingManager's
                // executor. A result is recorded only when it succeeded and has a non-zero RTT or
                // loss.
                if (ConnectManager.getInstance().isGtsConnected()) {
                    ConnectInfo connectInfo = ConnectManager.getInstance().getCurrentConnect();
                    if (connectInfo != null) {
                        String ip = connectInfo.config.gtsConf.gateway;
                        LogUtils.i("gts net  => " + ip);
                        PingTask gtsPing = new PingTask(ip, null, "gtsPing", 60, 10, 10.f, new PingTask.Callback() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onResult(PingBean obj) {
                                LogUtils.i("gtsping ==> " + obj);
                                if (obj.isSuccess() && (obj.getRttAvg() != 0f || obj.getLossRate() != 0f)) {
                                    if (ReportManager.getInstance().getConnectBuilder().hasAfterCheckData()) {
                                        ReportManager.getInstance().getConnectBuilder()
                                                .gtsPing(obj.getRttAvg(), obj.getLossRate())
                                                .build().send();
                                    } else {
                                        ReportManager.getInstance().getConnectBuilder()
                                                .gtsPing(obj.getRttAvg(), obj.getLossRate())
                                                .build().send();
                                    }
                                    // Ping figures go into the report record only, never to the
                                    // callback.
                                    ReqConnectionInfo connectionInfo = r.get();
                                    if (connectionInfo != null) {
                                        connectionInfo.icmp_delay = (int) obj.getRttAvg();
                                        connectionInfo.icmp_loss = obj.getLossRate();
                                    }
                                }
                            }
                        });
                        PingManager.getInstance().getExecutor().execute(gtsPing);
                    }
                }
                long startDnsTime = System.currentTimeMillis();
                String hostName = "www.google.com";
                // The lookup is asynchronous, so the DNS fields may be written after the callback
                // below has already run. A non-empty result counts as success.
                VpnManager.getInstance().resolveHostAsync2(hostName, ret -> {
                    long dnsCost = 0;
                    boolean success = false;
                    if (!StringUtils.isEmpty(ret)) {
                        success = true;
                    } else {
                        dnsCost = -1;
                    }
                    long stopTime = System.currentTimeMillis();
                    // On success the cost is the elapsed time, for example a start at 1000 and a
                    // stop at 1250 give 250 ms. On failure it stays -1.
                    dnsCost = dnsCost != -1 ? (stopTime - startDnsTime) : dnsCost;
                    ReqConnectionInfo connectionInfo = r.get();
                    if (connectionInfo != null) {
                        connectionInfo.dns_success = success;
                        connectionInfo.dns_duration = dnsCost;
                    }
                });

                long gap = 0;
                sTime.set(System.currentTimeMillis());

                Request request = requestHttpGet(urlGoogle);

                Response response = null;

                long noNetTime = SystemClock.elapsedRealtime();
                // The retry window is half of http_check_timeout, but at least 2 s: 6000 gives
                // 3000 ms and 3000 gives 2000 ms.
                long httpCheckTime = Math.max(
                        AppConfigManager.getInstance().getAppInfo().http_check_timeout / 2,
                        TimeUnit.SECONDS.toMillis(2)
                );
                IOException cachedIOException = null;
                // retry until a response arrives or the check time runs out
                while (true) {
                    if (response != null) {
                        break;
                    }

                    // elapsedRealtime keeps the window unaffected by changes to the wall clock.
                    if (SystemClock.elapsedRealtime() - noNetTime >= httpCheckTime) {
                        break;
                    }

                    long start = SystemClock.elapsedRealtime();
                    try {
                        response = client.newCall(request).execute();
                        // The response is kept so the finally block closes it. The continue
                        // returns to the loop head, which breaks because response is now set.
                        responses.add(response);
                        continue;
                    } catch (IOException e) {
                        cachedIOException = e;
                    }
                    long gapTime2 = SystemClock.elapsedRealtime() - start;
                    // An attempt that failed in under 200 ms is followed by a 500 ms pause. Slower
                    // failures retry immediately.
                    if (gapTime2 < 200) {
                        SystemClock.sleep(500);
                    }
                }
                // When the window ends with no response, the last IOException or a generic one is
                // thrown into the catch block below.
                if (response == null) {
                    if (cachedIOException != null) {
                        throw cachedIOException;
                    } else {
                        throw new IOException("No network response");
                    }
                }
                long gapTime = 0;
                String lHeader = "";
                // The file length comes from the network response's Content-Length header. When
                // that is empty, the body is read and its character count is used.
                if (response.networkResponse() != null) {
                    lHeader = response.networkResponse().header("Content-Length");
                }
                if (TextUtils.isEmpty(lHeader) && response.body() != null) {
                    lHeader = String.valueOf(response.body().string().length());
                }
                // gapTime is OkHttp's send-to-receive time for the final request. gap counts from
                // sTime, so it includes the retries.
                gapTime = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
                LogUtils.i("connect google success");
                gap = System.currentTimeMillis() - sTime.get();
                ReqConnectionInfo connectionInfo = r.get();
                if (connectionInfo != null) {
                    connectionInfo.http_duration = gap;
                }
                // The result is 1 when the total time is within http_check_timeout, otherwise 0
                // with a message. This path does not wait on the latch, so the probe values may
                // still be -1 and 0.
                if (callback != null && gap <= AppConfigManager.getInstance().getAppInfo().http_check_timeout) {
                    callback.connectResult(1, null, gapTime, lHeader, gap, value.get(), rcvTime.get());
                } else if (callback != null) {
                    callback.connectResult(0, "httpcheck succeed but more than httpCheckTime", gapTime, lHeader, gap, value.get(), rcvTime.get());
                }
            } catch (Exception e) {
                // Any exception here marks the current line bad and records DNS as failed,
                // whatever the async lookup reported.
                LogUtils.w("checkNet Exception error = > " + e);
                if (ConnectManager.getInstance().getCurrentConnect() != null) {
                    int id = ConnectManager.getInstance().getCurrentConnect().lineID;
                    LogUtils.w("add bad line id = > " + id);
                    mBadLines.add(id);
                }
                long gap = System.currentTimeMillis() - sTime.get();
                ReqConnectionInfo connectionInfo = r.get();
                if (connectionInfo != null) {
                    connectionInfo.dns_success = false;
                    connectionInfo.dns_duration = -1;
                    connectionInfo.http_duration = gap;
                }
                // Waits up to 2 s for the probe so its values can be included in the failure
                // report.
                safelyAwait(latch, TimeUnit.SECONDS.toMillis(2));
                if (callback != null) {
                    callback.connectResult(0, e.getMessage(), 0, "0", gap, value.get(), rcvTime.get());
                }
            } finally {
                LogUtils.i("check available finally set GtsBypass");
                // The finally block runs on every path, including the early return for restricted
                // devices.
                VpnManager.getInstance().bypassProcessNetworkIfNeeded();
                try {
                    // Pooled connections are evicted and every kept response is closed. Failures
                    // in both steps are ignored.
                    client.connectionPool().evictAll();
                } catch (Throwable throwable) {
                }
                for (Closeable closeable : responses) {
                    try {
                        closeable.close();
                    } catch (Throwable throwable) {
                    }
                }
            }
        }, CHECK_NET_DELAY);
    }

    /**
     * 在后台开始测线路质量
     */
    public void raiseLineTestBackground(Context context) {
        // Releases any earlier waiter before installing a fresh latch, so only the newest test is
        // waited on.
        synchronized (this) {
            countDownSafely(qualityLatch);
            qualityLatch = new CountDownLatch(1);
        }
        flushLineQuality();
        LineTestTrigger.Companion.getInstance()
                .getTestSubject().onNext(true);// 通知底层测试
    }

    public void raiseSecondaryLineTestBackground() {
        if (shouldSecondaryDoAvailableTest()) {
            testAvailableByPing();
        }
    }

    /**
     * A null quality leaves everything unchanged. With lastTestQuality true the snapshot is only
     * stored; with false the pending latch is also released and cleared.
     */
    void updateLineQuality(ILineQuality quality, boolean lastTestQuality) {
        if (quality == null) {
            return;
        }
        this.quality = quality;
        if (lastTestQuality) {
            return;
        }
        synchronized (this) {
            countDownSafely(qualityLatch);
            qualityLatch = null;
        }
    }

    /**
     * 执行所有http测速
     */
    @Deprecated
    public void startAllTest(List<LineInfo> lineInfoList
            , PingManager.PingCallback callback) {
        // Runs the deprecated group test with every line under the fixed group name "allLines".
        startTestGroup("allLines", lineInfoList, callback);
    }

    /**
     * 执行组http测速
     *
     * @param groupName    测速组
     * @param lineInfoList 组内线路
     */
    @Deprecated
    public void startTestGroup(@NonNull String groupName, List<LineInfo> lineInfoList, PingManager.PingCallback callback) {
        // Nothing starts while the VPN runs, for an empty list, or while a group of the same name
        // is still pending.
        if (ConnectManager.getInstance().isVpnRunning()) {
            return;
        }
        if (CollectionUtils.isEmpty(lineInfoList)) {
            return;
        }
        AvailableCallBack availableCallBack = groupMap.get(groupName);
        if (availableCallBack != null) {
            return;
        }
        // The counter starts at the number of lines, and removeGroup lowers it once per
        // AvailableEvent.
        availableCallBack = new AvailableCallBack(lineInfoList, callback, lineInfoList.size());

        groupMap.put(groupName, availableCallBack);
        List<LineInfo> cacheInfoList = new ArrayList<>();
        //判断带测的线路id是否有缓存，无缓存优先检测
        for (LineInfo lineInfo : lineInfoList) {
            if (!lineInfo.hasTestCache) {
                checkAvailable(groupName, lineInfo);
            } else {
                cacheInfoList.add(lineInfo);
            }
        }
        // Lines with a cached result are submitted after the uncached ones, so the uncached ones
        // reach the pool first.
        for (LineInfo lineInfo : cacheInfoList) {
            checkAvailable(groupName, lineInfo);
        }
    }

    /**
     * Returns the current snapshot at once if no test is pending. Otherwise it asks GOAvailable to
     * stop the TCP test after 2500 ms, waits up to 3 s for the latch, then refreshes the snapshot
     * and returns it.
     */
    public ILineQuality raiseBlockingQualityCheckAndGet() {
        CountDownLatch latch;
        synchronized (this) {
            latch = this.qualityLatch;
        }
        if (latch == null) {// 在后台测速区域，线路测速有值，快速返回
            flushLineQuality();
            return quality;
        }

        try {
            GOAvailable.Companion.getShared().stopTcpTestWithDelayMs(2500);
        } catch (Throwable throwable) {
            AnalyticsLogger.getInstance().recordException2(throwable);
        }
        try {
            latch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        synchronized (this) {
            // The identity check keeps a newer latch, installed meanwhile by
            // raiseLineTestBackground, from being cleared.
            if (this.qualityLatch == latch) {
                this.qualityLatch = null;
            }
        }
        flushLineQuality();
        return quality;
    }

    /**
     * Passes true so the snapshot is replaced without releasing the pending latch.
     */
    private void flushLineQuality() {
        ILineQuality value = GOAvailable.Companion.getShared().getTestLinesNow();
        updateLineQuality(value, true);
    }

    /**
     * Returns the cached snapshot without asking GOAvailable.
     */
    @NonNull
    public ILineQuality getLastTest() {
        return quality;
    }

    /**
     * Replaces the cached snapshot with GOAvailable's current one, with no null check, unlike
     * updateLineQuality.
     */
    public ILineQuality getLastTestDirectly() {
        quality = GOAvailable.Companion.getShared().getTestLinesNow();
        return quality;
    }

    public ILineQuality getLastScoresDirectlyIncludeExpired() {
        quality = GOAvailable.Companion.getShared().getTestScoresIncludeExpired();
        return quality;
    }


    /**
     * Returns the ids of at most top lines from getBestLines. A top of 0 or less returns an empty
     * set, and top 3 with only 2 eligible lines returns 2 ids.
     */
    public Set<Integer> getTopBestLineIds(int top) {
        if (top <= 0) {
            return Collections.emptySet();
        }
        List<LineInfo> list = getBestLines(LineManager.getInstance().getAllLines(), top);
        Set<Integer> availableId = new HashSet<>();
        for (LineInfo lineInfo : list) {
            availableId.add(lineInfo.getId());
        }
        return availableId;
    }

    /**
     * Gives the configured secondary pick size only in a secondary quality region with three or
     * fewer ids, otherwise 0. For example, 5 ids always give 0.
     */
    public int getPatchAvailableLinesSize(Collection<Integer> linesSize) {
        if (linesSize.size() <= 3 && AppConfigManager.getInstance().isSecondaryQualityRegion()) {
            return AppConfigManager.getInstance().getAppInfo().secondary_quality_src_pick_size;
        } else {
            return 0;
        }
    }

    @Nullable
    public String getTcpTestBestGraph() {
        return GOAvailable.Companion.getShared().getTcpTestBestGraph();
    }
    
    /**
     * Runs on the main thread once for each finished test, updating its group counter and dropping
     * the test from tracking.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAvailableResult(AvailableEvent item) {

        removeGroup(item);
        availableList.remove(item.available);

    }

    /**
     * Decrements the group's counter. At zero it calls onFinish once and removes the group. For an
     * unknown group the remove changes nothing.
     */
    private void removeGroup(AvailableEvent item) {
        AvailableCallBack b = groupMap.get(item.groupName);
        if (b != null) {
            if (--b.size == 0) {
                if (b.callback != null) {
                    b.callback.onFinish();
                }
                groupMap.remove(item.groupName);
            }
        } else {
            groupMap.remove(item.groupName);
        }
    }

    /**
     * Per-group state. size changes only in removeGroup, which runs on the main thread.
     */
    private static class AvailableCallBack {

        List<LineInfo> lines;
        PingManager.PingCallback callback;
        int size;
        
        AvailableCallBack(List<LineInfo> lines, PingManager.PingCallback callback,
                     int size) {
            this.lines = lines;
            this.callback = callback;
            this.size = size;
        }

    }

    /**
     * connect is 1 for success within the timeout, 0 for a failure or a slow success, and -1 when
     * the check was skipped. statusCode and statusCodeTime come from the status-code probe.
     */
    public interface ConnectAvailableCallback {
        void connectResult(int connect, String msg, long responseTime, String fileLength, long time, long statusCode, long statusCodeTime);
    }

    public void updateLineLatency(@NonNull LineInfo lineInfo, long pingTime) {
        latencyMap.put(lineInfo.getId(), Long.valueOf(pingTime));
    }

    /**
     * Returns a copy, so callers can iterate it while pings keep writing to latencyMap.
     */
    public Map<Integer, Long> copyLatency() {
        return new HashMap<>(latencyMap);
    }

    public void addHttpExcludeManually(int id) {
        GOAvailable.Companion.getShared().setHttpExcludeLines(id);
    }


    /**
     * Returns -1 when no latency has been recorded for the id.
     */
    public long getLatencyOfLineId(int id) {
        Long l = latencyMap.get(id);
        return l == null ? -1 : l.longValue();
    }

    /**
     * When the stored record parses and was saved less than 5 minutes ago, its line is marked bad.
     * Saved 3 minutes ago it is added; saved 6 minutes ago it is not.
     */
    public void checkLastLineIsBad() {
        String json = (String) PrefsUtils.get(SHARES_KEY_RECOMMEND_TIME, "");
        RecommendLine recommendLine = JsonUtils.fromJson(json, RecommendLine.class);
        if (recommendLine != null) {
            LogUtils.i("last recommendLine ip is => " + recommendLine.lineId);
            long gap = System.currentTimeMillis() - recommendLine.time;
            if (gap < 5 * DateUtils.MINUTE_IN_MILLIS) {
                mBadLines.add(recommendLine.lineId);
                LogUtils.w("add " + " " + recommendLine.lineId + " to bad lines");
            }
        }
    }

    /**
     * Overwrites the previous record with this id and the current time, for checkLastLineIsBad to
     * read.
     */
    public void saveRecommendLine(int host) {
        LogUtils.i("recommend");
        String ret = JsonUtils.toJson(new RecommendLine(host, System.currentTimeMillis()));
        PrefsUtils.put(SHARES_KEY_RECOMMEND_TIME, ret);
    }

    /**
     * Requires both a secondary quality region and a positive pick size.
     */
    public boolean shouldSecondaryDoAvailableTest() {
        return AppConfigManager.getInstance().isSecondaryQualityRegion() && AppConfigManager.getInstance().getAppInfo().secondary_quality_src_pick_size > 0;
    }

    /**
     * Closes every tracked test and drops all groups. Events that arrive later find no group, so
     * onFinish is not called for the cleared groups.
     */
    public void cancelAll() {
        for (BaseAvailable available : availableList) {
            if (available != null) {
                available.close();
            }
        }
        availableList.clear();
        groupMap.clear();
    }

    /**
     * Lazily builds a client with 2 s connect and read timeouts. It is built without
     * synchronization.
     */
    private OkHttpClient getWsOkHttp() {
        if (mWsOkHttp == null) {
            mWsOkHttp = HttpClientManager.newBaseBuilder()
                    .connectTimeout(2, TimeUnit.SECONDS)
                    .readTimeout(2, TimeUnit.SECONDS)
                    .build();
        }
        return mWsOkHttp;
    }

    /**
     * Connect, read, write and DNS timeouts are http_check_timeout in whole seconds, so 6500 ms
     * becomes 6 s. Retries on connection failure and the cache are turned off.
     */
    @NonNull
    private static OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = HttpClientManager.newBaseBuilder()
                .addInterceptor(new HttpClientManager.TrackingInterceptor())
                .connectTimeout(AppConfigManager.getInstance().getAppInfo().http_check_timeout / 1000, TimeUnit.SECONDS)
                .readTimeout(AppConfigManager.getInstance().getAppInfo().http_check_timeout / 1000, TimeUnit.SECONDS)
                .writeTimeout(AppConfigManager.getInstance().getAppInfo().http_check_timeout / 1000, TimeUnit.SECONDS)
                .dns(new TimeoutDns(AppConfigManager.getInstance().getAppInfo().http_check_timeout / 1000))
                .cache(null)
                .retryOnConnectionFailure(false);
        // From Android N on, unless Gts is connected, requests go through a SOCKS proxy at the VPN
        // session's proxy host and local port. The proxy is also passed to
        // HttpClientManager.setProxies.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (!ConnectManager.getInstance().isGtsConnected()) {
                LogUtils.i("support vpn");
                String address = VpnManager.getInstance().getSession2().getProxyHost();
                Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(address, VpnManager.getInstance().getSession2().getLocalPort()));
                HttpClientManager.setProxies(Collections.singletonList(proxy));
                builder.proxy(proxy);

            }
        }
        OkHttpClient client = builder.build();
        // Caps concurrent requests at 10 overall and 10 per host.
        client.dispatcher().setMaxRequestsPerHost(10);
        client.dispatcher().setMaxRequests(10);
        return client;
    }

    /**
     * Waits up to timeoutMs and ignores interruption, so callers continue either way.
     */
    private static void safelyAwait(CountDownLatch latch, long timeoutMs) {
        try {
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A GET with no-cache, so every check has to reach the network.
     */
    private static Request requestHttpGet(String url) {
        return new Request.Builder()
                .url(url)
                .get()
                .cacheControl(new CacheControl.Builder().noCache().build())
                .build();
    }

    /**
     * Copies the list, then skips paid lines for non-VIP users and bad lines. It keeps lines with
     * a positive getAnyTestPassTime, sorts them in ascending order and takes the first s. With
     * latencies 120, 0 and 80 and s=2, it returns the 80 line, then the 120 line.
     */
    private List<LineInfo> getBestLines(List<LineInfo> list, int s) {
        List<LineInfo> infoList = new ArrayList<>(list);
        List<Pair<Long, LineInfo>> ret = new ArrayList<Pair<Long, LineInfo>>();
        for (LineInfo lineInfo : infoList) {
            if (!UserManager.getInstance().isVip() && !lineInfo.isFree) {
                continue;
            }
            if (get().isBadLine(lineInfo.id)) {
                continue;
            }

            long latency = lineInfo.getAnyTestPassTime();
            if (latency > 0) {
                ret.add(new Pair<>(latency, lineInfo));
            }
        }
        Collections.sort(ret, Comparator.comparingLong(value -> value.first));
        List<LineInfo> retFinal = new ArrayList<>();
        for (int i = 0; i < ret.size() && i < s; i++) {
            Pair<Long, LineInfo> item = ret.get(i);
            retFinal.add(item.second);
        }
        return retFinal;
    }


    /**
     * Runs only when more than 30 s have passed since the last run and no other run is active. It
     * starts one group test per non-system region from getRegions2. The tests themselves run
     * asynchronously, so the flag covers only their scheduling.
     */
    private void testAvailableByPing() {
        long inv = System.currentTimeMillis() - testAvailableTime;
        LogUtils.i("testAvailable gapTime = " + inv);
        if (inv > 30 * 1000) {
            if (calling.compareAndSet(false, true)) {
                List<RegionList.Region> secondLines = LineManager.getInstance().getRegions2();
                for (RegionList.Region region : secondLines) {
                    if (!region.isSystem()) {
                        get()
                                .startTestGroup(region.name, region.lines, null);
                    }
                }
                calling.compareAndSet(true, false);
                testAvailableTime = System.currentTimeMillis();
            }
        }

    }

}
