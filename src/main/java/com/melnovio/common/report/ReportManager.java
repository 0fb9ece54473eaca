/*
 * Keeps one process-wide manager that hands out lazily created report builders, stores pending log
 * records in the Report table through the nested LogStore, and uploads them through a
 * ReportSender2 instance. Callers wrap ReportData in a ReportSender (PatchedReport,
 * TransformedReport or the no-op EmptyReport), whose send() forwards once to saveReport or
 * sendReport, and those delegate to the uploader. Uploads run as RxJava chains on the io
 * scheduler. startConnectFlow sends up to 10 pending connect logs and, when asked, then starts
 * runRetryRounds, which pulls further pages from any store until its budget of 10 is spent or
 * nothing is pending. Helper methods fill request maps with common device, user, network and
 * attribution fields, and a locked event chain collects event names until it is drained.
 */
package com.melnovio.common.report;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import app.analytics.AttributionListener;
import app.analytics.ConfigListener;
import app.analytics.ConnectListener;
import app.analytics.HomePageListener;
import app.analytics.PurchaseEventHelper;
import app.analytics.PurchaseEventSink;
import app.analytics.ReconnectListener;
import app.analytics.RegisterPageListener;
import app.analytics.RewardListener;
import app.analytics.ThirdPayPendingOrderListener;
import app.analytics.TurboLinkListener;

import com.tordevio.core.FobApp;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.DeviceIdUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.ScreenUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.tordevio.core.util.StringUtils;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.analytics.AllAppLinks;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.analytics.InstallAttribution;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.ApiConfigManager;
import com.melnovio.common.api.ApiConstants;
import com.melnovio.common.api.IpAddressValidator;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.hibernate.AppDB;
import com.melnovio.common.hibernate.Report;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.overwrite.RxSchedulers;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.AppExitInfoUtils;
import com.melnovio.common.utils.DisposableUtils;
import com.melnovio.common.utils.RxErrorUtils;
import com.melnovio.common.utils.ServerDateUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.ObservableSource;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Instances come only from getInstance; every wrapper and builder reaches this single manager.
 */
public class ReportManager {

    // log store tags.
    static final String TEST_LOG_STORE = "test-log";
    /**
     * Each tag is written as Report.store for its rows; the connect log tag also gates the
     * add*Updates helpers below.
     */
    static final String CONNECT_LOG_STORE = "client_connect_log";
    static final String CLIENT_LOG_STORE = "client_log";
    static final String BANDWIDTH_STORE = "client_bandwidth";
    static final String CHECK_VPN_STORE = "client_check_vpn";
    static final String PACKAGE_STORE = "client_package";
    static final String AD_STORE = "client_ad";
    static final String AD_USER_EXP_STORE = "client_ad_user_exp";
    static final String HOST_RACING_STORE = "host_racing";
    static final String REVERSE_PROXY_RACING_STORE = "reverse_proxy_racing_log";
    static final String EVENT_STORE = "client_event";
    static final String ANDROID_ERROR_STORE = "android_error_log";
    static final String FEEDBACK_STORE = "client_feedback";

    /**
     * Filled by putGlobalParam from any thread and merged by addCommonParams; ConcurrentHashMap
     * lets writers and readers run without an extra lock.
     */
    private static final Map<String, String> globalParams = new ConcurrentHashMap<>();
    /**
     * Holds 0 until reportMainStartup2 first passes its check, then holds startNanos.
     */
    private static final AtomicLong startupReported = new AtomicLong(0);
    /**
     * Captured when the class is initialised, so each process start gets its own value.
     */
    private static final long startNanos = System.nanoTime();
    /**
     * Decimal text of startNanos, added as taskFlag by addTaskFlag so every record from one
     * process run carries the same value.
     */
    public static final String TASK_FLAG = String.valueOf(startNanos);
    /**
     * Volatile so a thread that sees a non-null instance in the unlocked check also sees it fully
     * constructed.
     */
    private static volatile ReportManager instance = null;

    /**
     * Removes the four hyphens from a random UUID, turning its 8-4-4-4-12 hex groups into one
     * unbroken hex string.
     */
    public static String randomId() {
        UUID uuid = UUID.randomUUID();
        String s = uuid.toString();// 36 chars
        return s.replace("-", "");// 32 chars
    }

    /**
     * Double-checked locking: the unlocked read keeps later calls free of the lock, and the second
     * check inside the lock stops two threads that both saw null from building two managers.
     */
    public static ReportManager getInstance() {
        if (instance == null) {
            synchronized (ReportManager.class) {
                if (instance == null) {
                    instance = new ReportManager();
                }
            }
        }
        return instance;
    }

    /**
     * The builder fields are created by their getters on first use and then reused for the life of
     * the manager.
     */
    private volatile ConnectBuilder connectBuilder;
    private volatile ErrorBuilder errorBuilder;
    private volatile PingBuilder pingBuilder;
    private volatile TrafficBuilder trafficBuilder;
    private volatile LiveCheckBuilder liveCheckBuilder;
    private volatile PackageBuilder packageBuilder;
    private volatile NetBuilder netBuilder;
    private volatile SniffingBuilder sniffingBuilder;
    /**
     * One AdBuilder per ad unit id; stays null until the first getAdBuilder call and is only
     * changed under the manager lock.
     */
    private Map<String, AdBuilder> adBuilders;
    /**
     * Created on demand by getCacheHolder under the manager lock.
     */
    private AdEventBuilder recordCache;
    private volatile AdClickBuilder adClickBuilder;

    /**
     * Adds the error fields of a connect log to the given updates.
     *
     * @param updates     the map to fill with error-related updates
     * @param logData     the log bean the error data is read from
     * @param errorReason the error being applied
     * @param isNew       unused here
     */
    public static void addErrorUpdates(@NonNull Map<String, String> updates,
            @NonNull LogsBean logData,
            String errorReason,
            boolean isNew) {
        String store = logData.getStore();
        // Only connect-log records get error fields; for any other store the map is left
        // unchanged.
        if (CONNECT_LOG_STORE.equals(store)) {
            // ConnectBuilder reads the record's key-value list from ensureKvList and writes its
            // results into updates.
            ConnectBuilder.loadErrorUpdates(ReportSender2.ensureKvList(logData), errorReason, updates);
        }
    }

    private volatile EventBuilder eventBuilder;
    private volatile FeedbackBuilder feedbackBuilder;
    private volatile TestBuilder testBuilder;
    /**
     * One object that is returned as each of the listener and sink interfaces below, so all those
     * callbacks reach the same ModsBuilder.
     */
    private volatile ModsBuilder modsBuilder;

    /**
     * Set by setNetworkType; when empty, the getters query NetworkUtils again on each call and do
     * not store the result.
     */
    private volatile String networkType;
    private volatile String networkSubType;

    /**
     * Replaced with a fresh StringBuilder on each drain instead of being cleared, and only touched
     * while holding the manager lock.
     */
    private volatile StringBuilder eventChain = new StringBuilder();

    /**
     * Filled by the first getAppVersion call that gets a non-empty version name.
     */
    private volatile String cachedAppVersion;

    /**
     * elapsedRealtime of the latest startConnectFlow call; refreshIfStale compares against it so a
     * new pass starts only after 30 seconds.
     */
    private volatile long lastConnectTime = 0;
    /**
     * Holds only the flow started by startAutoUpload, which is disposed when that method runs
     * again or on cancelUploads; flows started elsewhere are not kept here.
     */
    private final AtomicReference<Disposable> connectDisposable = new AtomicReference<>(null);
    /**
     * Holds the ads and region-lines chain from startAutoUpload, so a later call can dispose the
     * earlier chain.
     */
    private final AtomicReference<Disposable> configDisposable = new AtomicReference<>(null);
    /**
     * Non-null while a retry run is active. scheduleRetry sets it by compare-and-set and
     * releaseRetry clears it, so at most one run exists at a time.
     */
    private final AtomicReference<Disposable> retryDisposable = new AtomicReference<>(null);

    /**
     * Uploader shared by every flow; the set passed in names the package, host racing and reverse
     * proxy racing stores, and what it does with them is decided inside ReportSender2.
     */
    private final ReportSender2 logUploader = new ReportSender2(
            new HashSet<>(Arrays.asList(
                    ReportManager.PACKAGE_STORE,
                    ReportManager.HOST_RACING_STORE,
                    ReportManager.REVERSE_PROXY_RACING_STORE)));
    /**
     * Immutable empty set that getStoreTags returns for every bean.
     */
    private final Set<String> emptyStores = Collections.emptySet();
    /**
     * Records IPs passed to markReachableIp; only whether a key is present is checked.
     */
    private final HashMap<String, Boolean> reachableIps = new HashMap<>();
    private final LogStorage logStore = new LogStore();

    /**
     * Each LogsBean is stored as JSON in one Report row, and that row's id goes into localDbId so
     * the row can later be deleted or marked pending again. A per-store row count held in memory
     * triggers a trim once it reaches 150, and separate 30-minute and one-hour clocks gate
     * table-wide trims.
     */
    private static class LogStore implements LogStorage {
        /**
         * Counts only rows added or deleted by this process, so rows left from earlier runs are
         * not included; every update holds the lock on this map.
         */
        private final Map<String, Long> storeCounts = new HashMap<>();
        /**
         * elapsedRealtime of the last claimed 30-minute trim window; lastHourlyTrim plays the same
         * role for the hourly window.
         */
        private volatile long lastTrimTime = 0;
        private volatile long lastHourlyTrim = 0;

        /**
         * Adds diff, which may be negative, to the store's count, starting from 0 when the store
         * is absent, and returns the new total; e.g. 140 plus 12 returns 152.
         */
        private long addStoreCount(String store, int diff) {
            synchronized (storeCounts) {
                Long count = storeCounts.get(store);
                long newValue = (count == null ? 0L : count) + diff;
                storeCounts.put(store, newValue);
                return newValue;
            }
        }

        // at most once an hour: caps the reverse proxy racing logs and trims the table
        private void trimReverseLog() {
            // The hour window is claimed before trimming, so a trim that throws is not tried again
            // until the next hour.
            if (shouldTrimHourly(TimeUnit.HOURS.toMillis(1))) {
                try {
                    // getStopCount sets the cap through depth * 2, e.g. 5 gives 10 rows for the
                    // reverse proxy racing store; zero or a negative value skips this cap.
                    int depth = ApiConfigManager.getInstance().getStopCount();
                    if (depth > 0) {
                        AppDB.getInstance().getReportDao().trimStore(REVERSE_PROXY_RACING_STORE, depth * 2);
                    }
                } catch (Throwable e) {
                    AnalyticsLogger.getInstance().recordException2(e);
                }
                // Kept in its own try so a failure in the capped trim above still lets
                // trimEachStore(200) run.
                try {
                    AppDB.getInstance().getReportDao().trimEachStore(200);
                } catch (Throwable e) {
                    AnalyticsLogger.getInstance().recordException2(e);
                }
            }
        }

        /**
         * Trims the table at most every 30 minutes.
         *
         * @return true if the trim ran and succeeded
         */
        private boolean trimLogs() {
            // The window is claimed before trimEachStore runs, so after an exception the next try
            // waits 30 minutes and false is returned, the same as when the window has not yet
            // passed.
            if (shouldTrimRecent(TimeUnit.MINUTES.toMillis(30))) {
                try {
                    AppDB.getInstance().getReportDao().trimEachStore(100);
                    return true;
                } catch (Throwable ignore) {
                }
            }
            return false;
        }

        @NonNull
        private List<Report> toDbRecords(String store, @NonNull List<LogsBean> origin) {
            // Every record in one batch shares the same timestamp and starts with tries and status
            // set to 0.
            final List<Report> logs = new ArrayList<>();
            long time = System.currentTimeMillis();
            for (LogsBean bean : origin) {
                Report report = new Report();
                report.store = store;
                report.time = time;
                report.tries = 0;
                report.status = 0;
                report.data = JsonUtils.toJson(bean);
                logs.add(report);
            }
            return logs;
        }

        @NonNull
        private List<Long> collectDbIds(List<LogsBean> logDatas) {
            // Skips null beans and adds each id only once, keeping the order in which ids are
            // first seen.
            List<Long> dbIds = new ArrayList<>(logDatas.size());
            for (LogsBean bean : logDatas) {
                if (bean != null) {
                    long dbId = bean.localDbId;
                    if (!dbIds.contains(dbId)) {
                        dbIds.add(dbId);
                    }
                }
            }
            return dbIds;
        }

        private void writeLogs(String store, @NonNull List<LogsBean> logsBeans) {
            // deleteTwice records whether the 30-minute trim already ran in this call; if it did,
            // the count-based trim below is skipped so the table is not trimmed twice in one
            // write.
            boolean deleteTwice = trimLogs();
            final List<Report> logs = toDbRecords(store, logsBeans);
            // Relies on insertReports filling each Report.id and on logs matching logsBeans in
            // size and order, so bean i receives the row id of record i.
            AppDB.getInstance().getReportDao().insertReports(logs);

            int size = logs.size();
            for (int i = 0; i < size; i++) {
                logsBeans.get(i).localDbId = logs.get(i).id;
            }
            // E.g. a count of 145 plus 10 new rows gives 155, so trimStore is called with 100 and
            // the count drops to 105; if deleteTwice was set, the count stays at 155 and the next
            // write tries again.
            if (addStoreCount(store, logsBeans.size()) >= 150) {
                if (!deleteTwice) {
                    AppDB.getInstance().getReportDao().trimStore(store, 100);
                    addStoreCount(store, -50);
                }
            }
        }

        private void deleteLogs(String store, @NonNull List<LogsBean> logDatas) {
            // The count falls by logDatas.size(), which includes null beans and repeated ids that
            // collectDbIds skipped; when no id is found, neither the table nor the count changes.
            List<Long> dbIds = collectDbIds(logDatas);
            if (!dbIds.isEmpty()) {
                AppDB.getInstance().getReportDao().deleteByIds(dbIds);
                addStoreCount(store, -logDatas.size());
            }
        }

        /**
         * Under the LogStore lock, returns true and stamps the time only when more than delta ms
         * have passed since the last claim. lastHourlyTrim starts at 0 and elapsedRealtime counts
         * from boot, so the first call claims unless the device booted less than delta ago.
         */
        private boolean shouldTrimHourly(long delta) {
            synchronized (this) {
                long time = SystemClock.elapsedRealtime();
                if (time - lastHourlyTrim > delta) {
                    lastHourlyTrim = time;
                    return true;
                }
            }
            return false;
        }

        /**
         * Same check as shouldTrimHourly and under the same lock, but with its own timestamp, so
         * the two windows run independently.
         */
        private boolean shouldTrimRecent(long delta) {
            synchronized (this) {
                long time = SystemClock.elapsedRealtime();
                boolean trimmed = time - lastTrimTime > delta;
                if (trimmed) {
                    lastTrimTime = time;
                }
                return trimmed;
            }
        }

        @NonNull
        private List<LogsBean> toLogBeans(@NonNull List<Report> dbLogs) {
            List<LogsBean> beans = new ArrayList<>();
            for (Report report : dbLogs) {
                LogsBean bean = JsonUtils.fromJson(report.data, LogsBean.class);
                if (bean != null) {
                    bean.localDbId = report.id;
                    beans.add(bean);
                }
            }
            return beans;
        }

        @Override
        public void dropSentLogs(String store, @NonNull List<LogsBean> logs) {
            deleteLogs(store, logs);
        }

        @Nullable
        @Override
        public List<LogsBean> queryLogs(String logStore, int limit) {
            trimReverseLog();
            List<Report> dbLogs = AppDB.getInstance().getReportDao().fetchBatchForStore(logStore, limit);
            if (dbLogs == null || dbLogs.isEmpty()) {
                return null;
            }
            return toLogBeans(dbLogs);
        }

        @Override
        public void appendLogs(String store, @NonNull List<LogsBean> logDatas) {
            writeLogs(store, logDatas);
        }

        @Override
        public void replaceLogs(String store, @NonNull List<LogsBean> logDatas) {
            List<Long> dbIds = collectDbIds(logDatas);
            if (!dbIds.isEmpty()) {
                trimLogs();
                AppDB.getInstance().getReportDao().markAsPending(dbIds);
            }
        }

        @Override
        public void queueFailedLogs(String store, @NonNull List<LogsBean> logDatas) {
            writeLogs(store, logDatas);
        }

        @Override
        public void updateLogs(String store, @NonNull List<LogsBean> logDatas) {
            deleteLogs(store, logDatas);
        }

        @Nullable
        @Override
        public Pair<String, List<LogsBean>> queryLogPage(int limit) {
            trimReverseLog();
            Pair<String, List<Report>> result = AppDB.getInstance().getReportDao().fetchNextBatch(limit);
            if (result != null && result.second != null) {
                return new Pair<>(result.first, toLogBeans(result.second));
            }
            return null;
        }
    }

    /**
     * Shared no-op sender, returned when there is no data, so callers can call send() without a
     * null check.
     */
    private static class EmptyReport implements ReportSender {
        public static final ReportSender EMPTY = new EmptyReport();

        @Override
        public void send() {
        }
    }

    /**
     * Forwards to saveReport at most once: the compare-and-set lets only the first send() through,
     * even across threads.
     */
    private static class PatchedReport implements ReportSender {
        private final AtomicBoolean sent = new AtomicBoolean(false);
        private final ReportData data;
        private final DataPatcher patcher;
        /**
         * Passed on as saveReport's fixedReportTime argument.
         */
        private final boolean saveBeforeReport;

        private PatchedReport(ReportData data, DataPatcher patcher, boolean saveBeforeReport) {
            this.data = data;
            this.patcher = patcher;
            this.saveBeforeReport = saveBeforeReport;
        }

        @Override
        public void send() {
            if (sent.compareAndSet(false, true)) {
                ReportManager.getInstance().saveReport(data, patcher, saveBeforeReport);
            }
        }
    }

    /**
     * Works like PatchedReport but forwards once to sendReport, together with the transform and
     * its count.
     */
    private static class TransformedReport implements ReportSender {
        private final AtomicBoolean sent = new AtomicBoolean(false);
        private final ReportData data;
        private final DataPatcher patcher;
        /**
         * Passed as sendReport's index argument.
         */
        private final int transformCount;
        private final ReportTransform transform;
        private final boolean saveBeforeReport;

        private TransformedReport(
                ReportData data,
                DataPatcher patcher,
                int transformCount,
                ReportTransform transform,
                boolean saveBeforeReport) {
            this.data = data;
            this.patcher = patcher;
            this.transformCount = transformCount;
            this.transform = transform;
            this.saveBeforeReport = saveBeforeReport;
        }

        @Override
        public void send() {
            if (sent.compareAndSet(false, true)) {
                ReportManager.getInstance().sendReport(data, patcher, transformCount, transform, saveBeforeReport);
            }
        }
    }

    private ReportManager() {
    }

    /**
     * The null check skips work while a run is active. The compare-and-set then lets only one of
     * several concurrent callers install its container and start 10 retry rounds with the given
     * behavior flag.
     */
    private void scheduleRetry(int behavior) {
        if (retryDisposable.get() == null) {
            CompositeDisposable disposables = new CompositeDisposable();
            if (retryDisposable.compareAndSet(null, disposables)) {
                runRetryRounds(disposables, 10, behavior);
            }
        }
    }

    /**
     * Ignores the bean and returns the same empty immutable set every time.
     */
    public static Set<String> getStoreTags(@NonNull LogsBean logs) {
        return getInstance().emptyStores;
    }

    /**
     * Adds the name to the event chain without sending an event.
     */
    public static void recordEvent(String eventName) {
        getInstance().appendEventName(eventName);
    }

    @NonNull
    public static LogStorage getStore() {
        return getInstance().logStore;
    }

    /**
     * Adds the name to the chain and also sends a client event through the shared EventBuilder.
     */
    public static void reportEvent(String eventName) {
        getInstance().appendEventName(eventName);
        getInstance().getEventBuilder().start().event(eventName).report();
    }

    /**
     * Same as reportEntrancePayload with null data.
     */
    public static void reportEntrance(String eventName, String entrance) {
        reportEntrancePayload(eventName, entrance, null);
    }

    public static void reportEntrancePayload(String eventName, String entrance, String data) {
        getInstance().appendEventName(eventName);
        getInstance().getEventBuilder().start().event(eventName, entrance, data).report();
    }

    /**
     * Returns the same EventBuilder that the static event helpers use.
     */
    public EventBuilder getEarnReporter() {
        return getEventBuilder();
    }

    private EventBuilder getEventBuilder() {
        if (eventBuilder == null) {
            eventBuilder = new EventBuilder();
        }
        return eventBuilder;
    }

    /**
     * Stamps lastConnectTime before subscribing, then on the io scheduler loads and uploads one
     * page of connect logs and passes the response to onConnectResult. Errors go to
     * RxErrorUtils.MISSING_ERROR_CONSUMER, and the returned Disposable cancels the chain.
     */
    private Disposable startConnectFlow(boolean startup, boolean retryDrop, int connectFlag) {
        lastConnectTime = SystemClock.elapsedRealtime();
        return Observable.just(CONNECT_LOG_STORE)
                .flatMap(store -> loadPendingConnect(startup, connectFlag, store))
                .subscribeOn(Schedulers.io())
                .subscribe(connectQueryResult -> onConnectResult(startup, connectFlag, retryDrop, connectQueryResult),
                        RxErrorUtils.MISSING_ERROR_CONSUMER,
                        Functions.EMPTY_ACTION);
    }

    /**
     * Reads up to 10 stored connect logs. When there are none, it emits a BaseResponse with code 0
     * so that onConnectResult still runs and can start retries.
     */
    private ObservableSource<BaseResponse> loadPendingConnect(boolean startup, int connectFlag, String store) throws Exception {
        List<LogsBean> logs = getStore().queryLogs(store, 10);
        if (logs != null && !logs.isEmpty()) {
            return logUploader.reportBatch(store, logs, startup, connectFlag);
        }
        BaseResponse baseResponse = new BaseResponse();
        baseResponse.setCode(0);
        return Observable.just(baseResponse);
    }

    /**
     * The response is not examined. Retry rounds start only when retryDrop is set and either this
     * is the startup flow or isSessionType accepts connectFlag; e.g. startStartupFlow schedules
     * whenever a response arrives, while the pass from refreshIfStale never does here.
     */
    private void onConnectResult(boolean startup, int connectFlag, boolean retryDrop, BaseResponse baseResponse)
            throws Exception {
        if (startup || ReportSender2.isSessionType(connectFlag)) {
            if (retryDrop) {
                scheduleRetry(connectFlag);
            }
        }
    }

    /**
     * Emits TRUE when regions are already loaded, otherwise fetches the country region lines; the
     * ads info itself is not read.
     */
    private static ObservableSource<?> checkLineReady(AdsInfo info) throws Exception {
        if (LineManager.getInstance().hasRegions()) {
            return Observable.just(Boolean.TRUE);
        } else {
            return ApiClient.getInstance().getCountryRegionLines();
        }
    }

    /**
     * Fetches up to 10 logs from whichever store queryLogPage picks and uploads them with startup
     * false. When nothing is pending it completes empty, which ends the retry chain without an
     * error.
     */
    private ObservableSource<BaseResponse> loadRetryBatch(int behavior, Integer integer) throws Exception {
        Pair<String, List<LogsBean>> pair = getStore().queryLogPage(10);
        if (pair == null) {
            return Observable.empty();
        }
        String storeTag = pair.first;
        List<LogsBean> logs = pair.second;
        return logUploader.reportBatch(storeTag, logs, false, behavior);
    }

    /**
     * Counts down the shared budget. While the count stays above zero it fails with the sentinel,
     * so retry subscribes again and loads another page. At zero it emits the response and the
     * chain completes. With a budget of 10, nine pages cause retries and the tenth ends the run,
     * so at most 10 pages are uploaded.
     */
    private static ObservableSource<BaseResponse> retryOrStop(AtomicInteger numRetries, Callable cancellation, BaseResponse baseResponse)
            throws Exception {
        if (numRetries.addAndGet(-1) > 0) {
            return Observable.<BaseResponse>error(cancellation);
        }
        return Observable.just(baseResponse);
    }

    /**
     * The callable returns the same exception object every time, so the identity check lets only
     * the sentinel from retryOrStop cause a retry; any other error reaching retry ends the run.
     */
    private static boolean isRetryCancelled(Callable cancellation, Throwable throwable) throws Exception {
        return throwable == cancellation.call();
    }

    /**
     * Clears the field only if it still holds this run's container and then disposes that
     * container, so a finished run cannot clear a newer one.
     */
    private void releaseRetry(CompositeDisposable disposables) throws Exception {
        if (retryDisposable.compareAndSet(disposables, null)) {
            DisposableUtils.dispose(disposables);
        }
    }

    private void runRetryRounds(CompositeDisposable retryDisposable, int numRetries, int behavior) {
        AtomicInteger remaining = new AtomicInteger(numRetries);
        // One exception object per run serves as the sentinel; its message plays no part, because
        // matching is by identity.
        Callable cancellation = Functions.justCallable(new RuntimeException(String.valueOf(0)));

        // Each retry subscribes again from just(numRetries), so every round queries storage anew.
        // doFinally releases the slot on completion, error or disposal, and the subscription is
        // added to the container so that it is disposed there.
        Disposable disposable = Observable.just(numRetries)
                .subscribeOn(Schedulers.io())
                .flatMap(integer -> loadRetryBatch(behavior, integer))
                .flatMap(baseResponse -> retryOrStop(remaining, cancellation, baseResponse))
                .retry(throwable -> isRetryCancelled(cancellation, throwable))
                .doFinally(() -> releaseRetry(retryDisposable))
                .as(RxErrorUtils.noopSingleTransformer());
        retryDisposable.add(disposable);
    }

    /**
     * Created on first call; every listener and sink getter below returns this object.
     */
    private ModsBuilder getModsBuilder() {
        if (modsBuilder == null) {
            modsBuilder = ModsBuilder.newInstance();
        }
        return modsBuilder;
    }

    /**
     * ConcurrentHashMap rejects nulls, so a null key or value throws NullPointerException.
     */
    public static void putGlobalParam(String key, String value) {
        globalParams.put(key, value);
    }

    /**
     * The separator goes only between names, so the chain never starts with '>'; e.g. 'open' then
     * 'connect' gives 'open>connect'.
     */
    private void appendEventName(String s) {
        synchronized (this) {
            if (eventChain.length() > 0) {
                eventChain.append(">");
            }
            eventChain.append(s);
        }
    }

    public static void reportSnsEvent(String type, String eventName) {
        getInstance().appendEventName(eventName);
        getInstance().getEventBuilder().start().sns(type).event(eventName).report();
    }

    /**
     * For connect logs only, sets firebase_flavor first and then lets ConnectBuilder add its
     * realtime fields to the same map.
     */
    public static void addFirebaseFlavor(@NonNull Map<String, String> updates, @NonNull LogsBean logData) {
        String store = logData.getStore();
        if (CONNECT_LOG_STORE.equals(store)) {
            updates.put("firebase_flavor", ApiConfigManager.getInstance().getFlavor());
            ConnectBuilder.loadRealtimeUpdatesInto(updates);
        }
    }

    /**
     * Realtime fields go in before the retry fields, so a key present in both ends with the retry
     * value.
     */
    public static void addRetryUpdates(@NonNull Map<String, String> updates, @NonNull LogsBean logData,
            boolean fromStartup, boolean usePsr) {
        String store = logData.getStore();
        if (CONNECT_LOG_STORE.equals(store)) {
            ConnectBuilder.loadRealtimeUpdatesInto(updates);
            ConnectBuilder.loadRetryUpdates(ReportSender2.ensureKvList(logData), fromStartup, usePsr, updates);
        }
    }

    /**
     * Connect logs only; ConnectBuilder reads the record's key-value list and writes rebuild
     * fields into updates.
     */
    public static void addRebuildUpdates(@NonNull Map<String, String> updates, @NonNull LogsBean logData, boolean usePsr) {
        String store = logData.getStore();
        if (CONNECT_LOG_STORE.equals(store)) {
            ConnectBuilder.loadRebuildUpdates(ReportSender2.ensureKvList(logData), usePsr, updates);
        }
    }

    public TestBuilder getTestBuilder() {
        if (testBuilder == null) {
            testBuilder = new TestBuilder();
        }
        return testBuilder;
    }

    public ConnectBuilder getConnectBuilder() {
        if (connectBuilder == null) {
            connectBuilder = new ConnectBuilder();
        }
        return connectBuilder;
    }

    /**
     * Like the other listener getters, this returns the shared ModsBuilder.
     */
    public ThirdPayPendingOrderListener getThirdPayPendingOrderListener() {
        return getModsBuilder();
    }

    public ConnectListener getConnectListener() {
        return getModsBuilder();
    }

    public TrafficBuilder getTrafficBuilder() {
        if (trafficBuilder == null) {
            trafficBuilder = new TrafficBuilder();
        }
        return trafficBuilder;
    }

    public ErrorBuilder getErrorBuilder() {
        if (errorBuilder == null) {
            errorBuilder = new ErrorBuilder();
        }
        return errorBuilder;
    }

    public TurboLinkListener getTurboLinkListener() {
        return getModsBuilder();
    }

    public FeedbackBuilder getFeedbackBuilder() {
        if (feedbackBuilder == null) {
            feedbackBuilder = new FeedbackBuilder();
        }
        return feedbackBuilder;
    }

    public HomePageListener getHomePageListener() {
        return getModsBuilder();
    }

    /**
     * Swaps in an empty chain under the same lock as appendEventName, so each name is handed out
     * by exactly one drain. Returns null, not an empty string, when nothing was recorded since the
     * last drain.
     */
    @Nullable
    public String drainEventChain() {
        synchronized (this) {
            if (eventChain.length() > 0) {
                String json = eventChain.toString();
                eventChain = new StringBuilder();
                return json;
            }
        }
        return null;
    }

    /**
     * A null or empty version name is not cached, so the lookup repeats on the next call.
     */
    public String getAppVersion() {
        String version = cachedAppVersion;
        if (TextUtils.isEmpty(version)) {
            version = ServerDateUtils.getVersionName(FobApp.getAppContext());
            cachedAppVersion = version;
        }
        return version;
    }

    /**
     * Falls back to AppUtils.getCountry when the IP info's code is empty or equals 'unknown' in
     * any letter case, e.g. 'UNKNOWN'.
     */
    public String getRegionCode() {
        String region = AppConfigManager.getInstance().getIpInfo().getCountry_code();
        if (TextUtils.isEmpty(region) || "unknown".equalsIgnoreCase(region)) {
            region = AppUtils.getCountry();
        }
        return region;
    }

    /**
     * Uses the second element of the NetworkUtils pair when nothing has been set, without storing
     * it; getNetworkType does the same with the first element.
     */
    public String getNetworkSubType() {
        String subtype = this.networkSubType;
        if (TextUtils.isEmpty(subtype)) {
            subtype = NetworkUtils.getNetworkNamePair(FobApp.getAppContext()).second;
        }
        return subtype;
    }

    public String getNetworkType() {
        String type = this.networkType;
        if (TextUtils.isEmpty(type)) {
            type = NetworkUtils.getNetworkNamePair(FobApp.getAppContext()).first;
        }
        return type;
    }

    boolean isReachableIp(String ipaddr) {
        return reachableIps.containsKey(ipaddr);
    }

    public LiveCheckBuilder getLiveCheckBuilder() {
        if (liveCheckBuilder == null) {
            liveCheckBuilder = new LiveCheckBuilder();
        }
        return liveCheckBuilder;
    }

    /**
     * The second null check inside the manager lock makes concurrent first calls share one
     * NetBuilder; getSniffingBuilder works the same way.
     */
    public NetBuilder getNetBuilder() {
        if (netBuilder == null) {
            synchronized (this) {
                if (netBuilder == null) {
                    netBuilder = new NetBuilder();
                }
            }
        }
        return netBuilder;
    }

    /**
     * Only the first call per process passes the compare-and-set. It reports only when the last
     * exit info is available, and a later call does not try again even if that info was null.
     */
    public void reportMainStartup2() {
        // 防止多次上报
        if (startupReported.compareAndSet(0, startNanos)) {
            AppExitInfoUtils.ExitInfo fix = AppExitInfoUtils.getLastExitInfo();
            if (fix != null) {
                this.getTestBuilder().reportMainStartup(fix);
            }
        }
    }

    public PackageBuilder getPackageBuilder() {
        if (packageBuilder == null) {
            packageBuilder = new PackageBuilder();
        }
        return packageBuilder;
    }

    public PingBuilder getPingBuilder() {
        if (pingBuilder == null) {
            pingBuilder = new PingBuilder();
        }
        return pingBuilder;
    }

    /**
     * The lookup and insert both run under the manager lock, so two callers with the same unit id
     * get the same builder. A null unitId throws NullPointerException from ConcurrentHashMap.
     */
    public AdBuilder getAdBuilder(String unitId) {
        synchronized (this) {
            if (adBuilders == null) {
                adBuilders = new ConcurrentHashMap<>();
            }
            AdBuilder builder = adBuilders.get(unitId);
            if (builder == null) {
                builder = new AdBuilder();
                adBuilders.put(unitId, builder);
            }
            return builder;
        }
    }

    public PurchaseEventSink getPurchaseEventSink() {
        return getModsBuilder();
    }

    public AdClickBuilder getAdClickBuilder() {
        if (adClickBuilder == null) {
            adClickBuilder = new AdClickBuilder();
        }
        return adClickBuilder;
    }

    /**
     * Locked so concurrent first calls share one AdEventBuilder.
     */
    public AdEventBuilder getCacheHolder() {
        synchronized (this) {
            if (recordCache == null) {
                recordCache = new AdEventBuilder();
            }
            return recordCache;
        }
    }

    /**
     * Writes into params and overwrites keys already present. globalParams are merged after the
     * first group of fields, so they can replace those, but region, screen, uuid, bundleId,
     * __time__ and the fields from ipv6, userLasting and adTrack are written afterwards and win
     * over them.
     */
    public void addCommonParams(@NonNull Map<String, String> params) {
        Context context = FobApp.getAppContext();
        // isVIP is sent as '1' or '0', never left out.
        if (UserManager.getInstance().isVip()) {
            params.put("isVIP", "1");
        } else {
            params.put("isVIP", "0");
        }
        final String email = UserManager.getInstance().getUserInfoOrEmpty().email;
        // nickName is added only when the email is non-empty.
        if (!TextUtils.isEmpty(email)) {
            params.put("nickName", email);
        }
        params.put("userId", UserManager.getInstance().getUserIdText());
        params.put("appVersion", getAppVersion());
        params.put("device", ApiConstants.DEVICE);
        params.put("model", AppUtils.getDeviceModel());
        params.put("hardWare", AppUtils.getHardware());
        params.put("oSBrand", AppUtils.getOsBrand());
        params.put("osVersion", AppUtils.getOsVersion());
        params.put("network", getNetworkType());

        params.put("mac", AppConfigManager.getMacInfo().macAddress);
        params.put("channel", AppUtils.getChannel());
        if (!globalParams.isEmpty()) {
            params.putAll(globalParams);
        }
        params.put("region", getRegionCode());
        // device
        int[] size = ScreenUtils.getScreenSize(context);
        // The first two array entries are joined with 'x', e.g. {1080, 2400} gives '1080x2400'.
        params.put("screen", size[0] + "x" + size[1]);
        params.put("uuid", DeviceIdUtils.getDeviceId(context));
        params.put("bundleId", AppUtils.getBundleId());
        // Integer division by 1000 drops the remainder, e.g. 12345 gives '12'.
        params.put("__time__", String.valueOf(ServerTimeUtils.getTimeErrorRange() / 1000));
        ipv6(params);
        userLasting(params);
        adTrack(params);
    }

    /**
     * local_ip is always written, holding the IP from the IP info or an empty string when that IP
     * is null or blank. is_local_ipv6 is added only for a non-empty IP, so a whitespace-only IP
     * gets local_ip '' but is still tested.
     */
    private void ipv6(Map<String, String> params) {
        String ipv6;
        final String ip = AppConfigManager.getInstance().getIpInfo().getIp();
        if (!StringUtils.isBlank(ip)) {
            ipv6 = ip;
        } else {
            ipv6 = "";
        }
        params.put("local_ip", ipv6);

        // IPv6网络标记
        if (!TextUtils.isEmpty(ip)) {
            params.put("is_local_ipv6", IpAddressValidator.isValidIpv6Address(ip) ? "1" : "0");
        }
    }

    /**
     * newUser is '1' or '0'; installDay is the day count from AppConfigManager as decimal text.
     */
    private void userLasting(Map<String, String> params) {
        params.put("newUser", UserManager.isNewUser() ? "1" : "0");
        // installDay
        params.put("installDay", String.valueOf(AppConfigManager.getInstance().getDaysSinceInstall()));
    }

    /**
     * Deferred link values win over the install attribution values for utm_source and
     * utm_campaign. Each key is added only when its value is non-empty, so missing data leaves no
     * key instead of an empty one.
     */
    private void adTrack(Map<String, String> params) {
        // 广告监测数据补充
        String utm_source = AllAppLinks.getDeferredSource();
        if (TextUtils.isEmpty(utm_source)) {
            utm_source = InstallAttribution.getInstance().getMediaSource();
        }
        String utm_campaign = AllAppLinks.getDeferredCampaign();
        if (TextUtils.isEmpty(utm_campaign)) {
            utm_campaign = InstallAttribution.getInstance().getAppVersion();
        }
        final String track_url = InstallAttribution.getInstance().getReferrer();

        final String install_network = InstallAttribution.getInstance().getUserId();
        final Long install_timestamp = InstallAttribution.getInstance().getSessionTime();
        final String utm_campaign_id = InstallAttribution.getInstance().getCampaign();
        if (!TextUtils.isEmpty(utm_source)) {
            params.put("utm_source", utm_source);
        }
        if (!TextUtils.isEmpty(utm_campaign)) {
            params.put("utm_campaign", utm_campaign);
        }
        if (!TextUtils.isEmpty(utm_campaign_id)) {
            params.put("utm_campaign_id", utm_campaign_id);
        }
        if (!TextUtils.isEmpty(install_network)) {
            params.put("install_network", install_network);
        }
        // install_timestamp is a boxed Long, so the null check must come before the comparison to
        // avoid unboxing null; zero or negative values are also left out.
        if (install_timestamp != null && install_timestamp > 0) {
            params.put("install_timestamp", String.valueOf(install_timestamp));
        }
        if (!TextUtils.isEmpty(track_url)) {
            params.put("track_url", track_url);
        }
    }

    /**
     * Marks the address so that isReachableIp returns true for it from then on.
     */
    void markReachableIp(String ipaddr) {
        reachableIps.put(ipaddr, Boolean.TRUE);
    }

    /**
     * plan is whatever PurchaseEventHelper.getPlanEventName gives for the user's device group.
     */
    public void addPlanParam(Map<String, String> params) {
        final String planDays = PurchaseEventHelper.getPlanEventName(UserManager.getInstance().getDeviceGroup());
        params.put("plan", planDays);
    }

    public void addSystemParams(Map<String, String> params) {
        params.put("language", AppUtils.getLanguage());
        params.put("systemVer", String.valueOf(Build.VERSION.SDK_INT));
    }

    public AttributionListener getAttributionListener() {
        return getModsBuilder();
    }

    /**
     * Adds language and systemVer as well, then the per-process taskFlag.
     */
    public void addTaskFlag(Map<String, String> params) {
        this.addSystemParams(params);
        params.put("taskFlag", TASK_FLAG);
    }

    public ConfigListener getConfigListener() {
        return getModsBuilder();
    }

    public ReconnectListener getReconnectListener() {
        return getModsBuilder();
    }

    public RegisterPageListener getRegisterPageListener() {
        return getModsBuilder();
    }

    /**
     * Wraps the data as it is, with no patcher and fixedReportTime false; null data yields the
     * shared no-op sender.
     */
    ReportSender wrapReport(ReportData data) {
        return createReport(data, null, false);
    }

    /**
     * Null data is ignored. Any Throwable from the uploader is recorded through AnalyticsLogger
     * and not rethrown, so a wrapper's send() does not fail because of it.
     */
    public void saveReport(ReportData data, DataPatcher patcher, boolean fixedReportTime) {
        if (data != null) {
            try {
                logUploader.reportWithPatch(data, patcher, fixedReportTime);
            } catch (Throwable e) {
                AnalyticsLogger.getInstance().recordException2(e);
            }
        }
    }

    ReportSender wrapReportPatched(ReportData value, DataPatcher patcher) {
        return createReport(value, patcher, false);
    }

    /**
     * Callback passed to ReportSender2.report together with an int index; it receives a request
     * map and that index.
     */
    public interface ReportTransform {

        void apply(Map<String, String> req, int index);

    }

    /**
     * Unlike saveReport, failures here are only printed as a stack trace and not recorded by
     * AnalyticsLogger.
     */
    public void sendReport(ReportData data, DataPatcher patcher, int index, ReportTransform transform, boolean fixedReportTime) {
        if (data != null) {
            try {
                logUploader.report(data, patcher, index, transform, fixedReportTime);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the given ReportData itself, whereas wrapTaken and createTransformReport hold the
     * result of takeForReport.
     */
    ReportSender createReport(ReportData data, DataPatcher patcher, boolean fixedReportTime) {
        if (data != null) {
            return new PatchedReport(data, patcher, fixedReportTime);
        } else {
            return EmptyReport.EMPTY;
        }
    }

    public RewardListener getRewardListener() {
        return getModsBuilder();
    }

    /**
     * Same as createReport with no patcher.
     */
    ReportSender wrapReportSaved(ReportData builder, boolean fixedReportTime) {
        return createReport(builder, null, fixedReportTime);
    }

    public void setNetworkType(String name, String subName) {
        this.networkType = name;
        this.networkSubType = subName;
    }

    ReportSender wrapTakeReport(ReportData builder) {
        return wrapTaken(builder, null);
    }

    public SniffingBuilder getSniffingBuilder() {
        if (sniffingBuilder == null) {
            synchronized (this) {
                if (sniffingBuilder == null) {
                    sniffingBuilder = new SniffingBuilder();
                }
            }
        }
        return sniffingBuilder;
    }

    /**
     * builder must be non-null because takeForReport is called on it without a check; a null
     * result from takeForReport yields the no-op sender.
     */
    ReportSender wrapTaken(ReportData builder, DataPatcher patcher) {
        ReportData copy = builder.takeForReport();
        if (copy != null) {
            return new PatchedReport(copy, patcher, false);
        } else {
            return EmptyReport.EMPTY;
        }
    }

    /**
     * Same as createTransformReport with fixedReportTime false.
     */
    ReportSender wrapTransform(ReportData builder, DataPatcher patcher, int index, ReportTransform transform) {
        return createTransformReport(builder, patcher, index, transform, false);
    }

    /**
     * Starts a connect pass with retry enabled and flag 292 and disposes the earlier auto-upload
     * pass held in connectDisposable. It also starts an ads fetch that makes sure region lines are
     * loaded, replacing and disposing any earlier fetch.
     */
    public void startAutoUpload() {
        Disposable p = startConnectFlow(false, true, 292);// 0b0001_0010_0100
        Disposable s = connectDisposable.getAndSet(p);
        DisposableUtils.dispose(s);
        Disposable disposable = ApiClient.getInstance().getAds().subscribeOn(RxSchedulers.ioSchedulerCompat()).flatMap(info -> ReportManager.checkLineReady(info)).as(RxErrorUtils.noopSingleTransformer());
        DisposableUtils.dispose(configDisposable.getAndSet(disposable));
    }

    /**
     * Like wrapTaken, but the sender forwards through sendReport with the transform and index.
     */
    ReportSender createTransformReport(ReportData builder, DataPatcher patcher, int index, ReportTransform transform, boolean fixedReportTime) {
        ReportData copy = builder.takeForReport();
        if (copy != null) {
            return new TransformedReport(copy, patcher, index, transform, fixedReportTime);
        } else {
            return EmptyReport.EMPTY;
        }
    }

    /**
     * Starts a pass without retry only when more than 30 seconds have passed since the last pass
     * began; e.g. last at 100000 ms and now 125000 ms means no new pass. It then asks for retry
     * rounds anyway, which does nothing while a run is active.
     */
    public void refreshIfStale() {
        if (SystemClock.elapsedRealtime() - lastConnectTime > TimeUnit.SECONDS.toMillis(30)) {
            startConnectFlow(false, false, 0);
        }
        scheduleRetry(0);
    }

    /**
     * Disposes the stored auto-upload pass, then at once starts a new pass with retry enabled and
     * flag 0 that is not stored, so uploading goes on after the cancel.
     */
    public void cancelUploads() {
        DisposableUtils.dispose(connectDisposable.getAndSet(null));
        startConnectFlow(false, true, 0);
    }

    /**
     * With startup set, onConnectResult schedules retry rounds as soon as the first connect
     * response arrives.
     */
    public void startStartupFlow() {
        startConnectFlow(true, true, 0);
    }
}
