/*
 * Turns ReportData builders into LogsBean records and uploads them through ApiClient as RxJava
 * chains on the schedulers from RxSchedulers.ioToIo. For a fresh report, createSendChain first
 * patches each log and may append it to the ReportManager store. It then uploads, drops the sent
 * logs when the upload succeeds, and marks and queues them as failed when it errors. reportBatch
 * resends logs that are already stored, updating or replacing their stored copies on success or
 * failure. Stores named in escapeStore are never appended, dropped or queued by the fresh-report
 * path. For client_connect_log, a LogsInterceptor rewrites the request body's logs from the
 * current in-memory records just before sending.
 */
package com.melnovio.common.report;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.log.LogUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.api.base.RequestInterceptor;
import com.melnovio.common.overwrite.RxSchedulers;

import io.reactivex.ObservableSource;
import io.reactivex.internal.functions.Functions;
import io.reactivex.Observable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

import rxhttp.wrapper.utils.GsonUtil;

/**
 * 日志上报
 */
public class ReportSender2 {

    public static final int TYPE_NONE = 0;
    /**
     * TYPE_PRIMARY and TYPE_SECONDARY are the two session behaviors checked by isSessionType. A
     * successful response whose ext behavior equals TYPE_PRIMARY also restarts auto upload.
     */
    public static final int TYPE_PRIMARY = 291;
    public static final int TYPE_SECONDARY = 292;
    /**
     * Store names skipped by appendLogs, dropSentLogs and queueFailedLogs on the fresh-report
     * path. The caller's set is kept by reference, so later changes to it take effect.
     */
    private final Set<String> escapeStore;

    public ReportSender2(@NonNull Set<String> escapeStore) {
        this.escapeStore = escapeStore;
    }

    /**
     * Sent logs are dropped under the same condition storeBeforeReport used to append them: saving
     * was requested and the store is not escaped. Only logs that were saved get removed. Auto
     * upload restarts on a successful primary response whether or not anything was saved, and
     * store errors are swallowed.
     */
    private void handleSendResult(boolean b, String store, List<LogsBean> logs, BaseResponse baseResponse) throws Exception {
        try {
            if (b && !escapeStore.contains(store) && baseResponse.isSuccess()) {
                ReportManager.getStore().dropSentLogs(store, logs);
            }
        } catch (Throwable ignore) {
        }

        if (baseResponse.isSuccess() && baseResponse.getExtBehavior() == ReportSender2.TYPE_PRIMARY) {
            ReportManager.getInstance().startAutoUpload();
        }

    }

    /**
     * Each log is unflagged as reporting, loses its store tag keys and gains error keys built from
     * the throwable's message. The shared map is cleared after each log so one log's updates never
     * reach the next. The logs are then queued as failed unless the store is escaped.
     */
    private void onSendFailure(String store, List<LogsBean> logs, Throwable throwable) throws Exception {
        // 正在上报的清除
        String message = throwable.getMessage();
        Map<String, String> kvs = new LinkedHashMap<>();
        for (LogsBean log : logs) {
            if (log == null) continue;
            log.isReporting = false;
            removeKeys(log, ReportManager.getStoreTags(log));
            ReportManager.addErrorUpdates(kvs, log, message, true);
            if (!kvs.isEmpty()) {
                mergeKeyValues(log, kvs);
                kvs.clear();
            }
        }

        try {
            if (!escapeStore.contains(store)) ReportManager.getStore().queueFailedLogs(store, logs);
        } catch (Throwable ignore) {
        }

    }

    /**
     * Logs are patched and possibly saved before the upload starts, so a failed upload can still
     * be queued from the store. The retry counter is created per chain. Because doOnNext and
     * doOnError sit after retry, they see only the final outcome.
     */
    private ObservableSource<? extends BaseResponse> createSendChain(boolean b, String store, List<LogsBean> logs) throws Exception {
        AtomicInteger retryCount = new AtomicInteger(0);
        // 1. 内部 patch 下必要字段
        return Observable.just(logs)
                // 存db
                .map(list -> storeBeforeReport(logs, b, store, list))   // 2. 持久化日志
                // 上报
                .flatMap(list -> requestUpload(logs, store, list)) // 3. 请求上报
                .retry(throwable -> shouldRetry(store, retryCount, throwable)) // 5, error handel 自动重试
                .doOnNext(baseResponse -> handleSendResult(b, store, logs, baseResponse))
                .doOnError(throwable -> onSendFailure(store, logs, throwable));
    }


    private void handleError(Throwable throwable, String store, Integer sessionId) {
    }

    /**
     * An invalid PingBuilder is dropped without a trace. Any other invalid builder is marked not
     * started and logged. A valid one is expanded into count logs by reportCopies.
     */
    public void report(ReportData builder, DataPatcher patcher, int count, ReportManager.ReportTransform transform, boolean saveBeforeReport) {
        if (!isBuilderValid(builder)) {

            if (builder instanceof PingBuilder) {
                return;
            }

            builder.setStart(false);
            LogUtils.i("report but builder not valid = " + builder);
            return;
        }

        Integer sessionId = findSessionId(builder);

        reportCopies(builder, patcher, count, transform, saveBeforeReport, sessionId);
    }

    /**
     * TYPE_NONE and any other value are not session types.
     */
    public static boolean isSessionType(int type) {
        return type == TYPE_SECONDARY || type == TYPE_PRIMARY;
    }

    /**
     * 添加 patcher 后上报
     */
    public void reportWithPatch(ReportData builder, DataPatcher patcher, boolean saveBeforeReport) {
        if (!isBuilderValid(builder)) {
            if ("client_log".equals(builder.getStore())) {
                return;
            }
            builder.setStart(false);
            LogUtils.i("report but builder not valid = " + builder);
            return;
        }

        // Unlike report, a valid builder is marked not started before its single log is built.
        // Also unlike report, an invalid builder is dropped quietly only when its store is
        // client_log rather than when it is a ping.
        builder.setStart(false);

        Integer sessionId = findSessionId(builder);

        reportNow(builder, patcher, saveBeforeReport, sessionId);
    }

    /**
     * After a batch resend succeeds, the stored copies are updated rather than dropped, and store
     * errors are ignored.
     */
    private static void onRetrySuccess(String store, List<LogsBean> logs, BaseResponse response) throws Exception {
        try {
            ReportManager.getStore().updateLogs(store, logs);
        } catch (Throwable ignore) {

        }
    }

    /**
     * Mirrors onSendFailure, except that store tag keys are kept, the error update is built with
     * false, and the logs replace their stored copies whatever escapeStore holds.
     */
    private static void onRetryFailure(String store, List<LogsBean> logs, Throwable throwable) throws Exception {
        LogUtils.w("retry report error store is = > " + store);

        String message = throwable.getMessage();
        Map<String, String> kvs = new LinkedHashMap<>();
        for (LogsBean log : logs) {
            if (log == null) continue;
            log.isReporting = false;
            ReportManager.addErrorUpdates(kvs, log, message, false);
            if (!kvs.isEmpty()) {
                mergeKeyValues(log, kvs);
                kvs.clear();
            }
        }

        try {
            ReportManager.getStore().replaceLogs(store, logs);
        } catch (Throwable ignore) {

        }
    }

    /**
     * Logs are changed in place and the same list is returned, so the caller and downstream steps
     * share the patched objects.
     */
    private static List<LogsBean> applyKeyValues(boolean startup, boolean isSession, List<LogsBean> logs) throws Exception {
        Map<String, String> kvs = new LinkedHashMap<>();
        for (LogsBean log : logs) {
            if (log == null) continue;
            ReportManager.addRetryUpdates(kvs, log, startup, isSession);
            if (!kvs.isEmpty()) {
                mergeKeyValues(log, kvs);
                kvs.clear();
            }
        }
        return logs;
    }

    /**
     * In reportBatch, logs and list are the same list. The success and failure hooks therefore see
     * exactly the records that were uploaded.
     */
    private ObservableSource<BaseResponse> sendBatch(String store, boolean psr, boolean primary, List<LogsBean> logs, List<LogsBean> list) throws Exception {
        return uploadLogs(list, store, psr, primary)
                // 5. rm成功日志
                .doOnNext(response -> onRetrySuccess(store, logs, response))
                // 5. 请求失败增加日志记录
                .doOnError(throwable -> onRetryFailure(store, logs, throwable));
    }

    private static LogsBean buildLog(ReportData builder, DataPatcher patcher) {
        LogsBean log = createLog(resolveMap(builder.getMap(), patcher));
        log.setStore(builder.getStore());
        return log;
    }

    @NonNull
    private static Map<String, String> resolveMap(Map<String, String> map, DataPatcher patcher) {
        if (patcher == null) {
            return map == null ? new HashMap<>() : map;
        }

        Map<String, String> kvs = patchToMap(patcher);

        if (kvs == null || kvs.isEmpty()) {
            return map == null ? new HashMap<>() : map;
        }

        if (map != null) {
            kvs.putAll(map);
        }

        return kvs;
    }

    /**
     * A builder must be non-null, hold data and still be flagged as started.
     */
    private static boolean isBuilderValid(ReportData reportBuilder) {
        return reportBuilder != null && reportBuilder.isDataNotEmpty() && reportBuilder.isStart();
    }

    @Nullable
    private static Map<String, String> patchToMap(@Nullable DataPatcher patcher) {
        if (patcher != null) {
            Map<String, String> kvs = new LinkedHashMap<>();
            // A fresh LinkedHashMap keeps the order in which the patcher puts its keys.
            patcher.apply(kvs);
            return kvs;
        } else {
            return null;
        }
    }

    private static LogsBean createLog(Map<String, String> kvs) {
        return new ReportContent(kvs).getLog();
    }

    private static final class LogsInterceptor implements RequestInterceptor {

        private final String logStore;
        private final Collection<LogsBean> logs;

        private LogsInterceptor(String logStore, Collection<LogsBean> logs) {
            this.logStore = logStore;
            this.logs = logs;
        }

        @Override
        public Request.Builder configure(Request.Builder builder, Request request) throws IOException {
            RequestBody body = request.body();
            if (body != null) {
                MediaType mediaType = body.contentType();
                if (mediaType != null && "json".equalsIgnoreCase(mediaType.subtype())) {
                    Buffer sink = new Buffer();
                    body.writeTo(sink);
                    String json = sink.readString(StandardCharsets.UTF_8);

                    Gson g = GsonUtil.buildGson();
                    Map<String, Object> paramMap = g.fromJson(json, new TypeToken<Map<String, Object>>() {
                    }.getType());
                    Object store = paramMap.get("logstore");
                    if (store instanceof String && TextUtils.equals(logStore, (String) store) && paramMap.containsKey("logs")) {

                        Map<String, String> kvs = new LinkedHashMap<>();
                        for (LogsBean log : logs) {
                            if (log == null) continue;

                            ReportManager.addRebuildUpdates(kvs, log, true);
                            if (!kvs.isEmpty()) {
                                mergeKeyValues(log, kvs);
                                kvs.clear();
                            }
                        }

                        paramMap.put("logs", logs);

                        String newJson = g.toJson(paramMap);

                        builder = builder.method(request.method(), RequestBody.create(newJson.getBytes(StandardCharsets.UTF_8), mediaType));
                    }
                }
            }
            return builder;
        }
    }

    /**
     * 合并kv对，新的kv对值在旧的kv对中不存在直接添加，存在则覆盖，新值为空则删除
     *
     * @param log  日志
     * @param kvs2 传入的新kv对
     */
    private static void mergeKeyValues(@NonNull LogsBean log, Map<String, String> kvs2) {
        if (kvs2 == null || kvs2.isEmpty()) return;
        List<LogsBean.KvBean> kvs = ensureKvList(log);
        Iterator<LogsBean.KvBean> iterator = kvs.iterator();
        while (iterator.hasNext()) {
            LogsBean.KvBean kv = iterator.next();
            if (kvs2.containsKey(kv.getKey())) {
                // remove as exist
                String value = kvs2.remove(kv.getKey());
                if (TextUtils.isEmpty(value)) {
                    iterator.remove();
                } else {
                    kv.setValue(value);
                }
                if (kvs2.isEmpty()) break;
            }
        }

        for (Map.Entry<String, String> entry : kvs2.entrySet()) {
            if (TextUtils.isEmpty(entry.getKey())) continue;
            if (TextUtils.isEmpty(entry.getValue())) continue;
            kvs.add(new LogsBean.KvBean(entry.getKey(), entry.getValue()));
        }

    }

    /**
     * Unlike mergeKeyValues, an empty value is stored as is rather than deleting the key. Only an
     * empty key is ignored.
     */
    private static void putKeyValue(List<LogsBean.KvBean> kvs, String key, String value) {
        if (TextUtils.isEmpty(key)) return;

        boolean find = false;
        for (LogsBean.KvBean kv : kvs) {
            if (key.equals(kv.getKey())) {
                find = true;
                kv.setValue(value);
                break;
            }
        }

        if (!find) {
            kvs.add(new LogsBean.KvBean(key, value));
        }
    }

    /**
     * Only client_connect_log builders carry a session id. The sys_next_via_sid entry is removed
     * from the builder's data even when it fails to parse: "42" gives 42, and "x" or an empty
     * value gives null.
     */
    private Integer findSessionId(ReportData builder) {
        if (!"client_connect_log".equals(builder.getStore())) {
            return null;
        }
        String viaSid = builder.removeDataByKey("sys_next_via_sid");
        if (TextUtils.isEmpty(viaSid)) {
            return null;
        }

        try {
            return Integer.parseInt(viaSid);
        } catch (Throwable t) {
            return null;
        }
    }

    private static void recycleBuilder(ReportData builder) {
        try {
            // This runs after the builder's map has been read into the log. A recycle failure is
            // recorded rather than thrown, so the built log is still sent.
            builder.onRequestRecycleForReuse();
        } catch (Throwable t) {
            AnalyticsLogger.getInstance().recordException2(t);
        }
    }

    private static void removeKeys(@NonNull LogsBean log, Set<String> removals) {
        if (removals == null || removals.isEmpty()) return;
        List<LogsBean.KvBean> items = ensureKvList(log);
        Iterator<LogsBean.KvBean> iterator = items.iterator();
        while (iterator.hasNext()) {
            LogsBean.KvBean kv = iterator.next();
            if (removals.contains(kv.getKey())) {
                iterator.remove();
            }
        }
    }

    private Observable<BaseResponse> uploadLogs(Collection<LogsBean> logs, String store, boolean session, boolean primary) {
        RequestInterceptor interceptor = null;
        // The interceptor is attached only for primary session uploads to client_connect_log. It
        // shares the same log objects, so updates made before sending show up in the rewritten
        // body.
        if (session && primary && "client_connect_log".equals(store)) {
            // 发送前用当前日志内容重写请求体中的 logs
            interceptor = new LogsInterceptor(store, logs);
        }

        return ApiClient.getInstance().uploadLogsWithPsr(logs, store, session, primary, interceptor);
    }

    @NonNull
    public static List<LogsBean.KvBean> ensureKvList(@NonNull LogsBean log) {
        List<LogsBean.KvBean> kvs = log.getKvX();
        if (kvs == null) {
            log.setKvX(kvs = new ArrayList<>());
        }
        return kvs;
    }

    private void reportNow(ReportData builder, DataPatcher patcher, boolean b, Integer sessionId) {
        // The 3-second timeout covers building the single log. A timeout goes to handleError like
        // any other error.
        Observable<List<LogsBean>> o = Observable.just(builder)
                .map(builder1 -> fetchBean(patcher, builder1))
                .timeout(3L, TimeUnit.SECONDS);

        subscribeReport(builder.getStore(), o, b, sessionId);
    }

    private static List<LogsBean> fetchBean(DataPatcher patcher, ReportData builder1) throws Exception {
        LogsBean log = buildLog(builder1, patcher);
        recycleBuilder(builder1);
        return Collections.singletonList(log);
    }

    private void reportCopies(ReportData builder, DataPatcher patcher, int count, ReportManager.ReportTransform transform, boolean b, Integer sessionId) {
        String store = builder.getStore();
        // builder and builder1 are the same object, because just emits the builder passed in.
        Observable<List<LogsBean>> o = Observable.just(builder)
                .map(builder1 -> buildCopies(patcher, count, transform, store, builder, builder1));

        subscribeReport(store, o, b, sessionId);
    }

    /**
     * One origin map is reused for every copy, and transform changes it with the index before each
     * log is created. Changes therefore build up: count 3 calls transform with 0, 1 and 2 and
     * yields three logs. A count of zero or less gives an empty list, but the builder is still
     * recycled.
     */
    private static List<LogsBean> buildCopies(DataPatcher patcher, int count, ReportManager.ReportTransform transform, String store, ReportData builder, ReportData builder1) throws Exception {
        List<LogsBean> logs = new ArrayList<>();
        // 原始内容，便于多次追加后续的内容
        Map<String, String> origin = resolveMap(builder1.getMap(), patcher);

        for (int i = 0; i < count; i++) {
            // new index
            transform.apply(origin, i);
            LogsBean log = createLog(origin);
            log.setStore(store);

            // add log to list
            logs.add(log);
        }

        recycleBuilder(builder);

        return logs;
    }

    private void subscribeReport(String store, Observable<List<LogsBean>> o, boolean b, Integer sessionId) {
        // Results are discarded. Any error that escapes the chain, including a build failure or
        // timeout, goes to handleError with the store and session id.
        o.compose(RxSchedulers.ioToIo())
                .flatMap(logs -> createSendChain(b, store, logs))
                .subscribe(Functions.emptyConsumer(), throwable -> handleError(throwable, store, sessionId), Functions.EMPTY_ACTION);
    }

    /**
     * Flavor keys are merged into every log before saving, so the stored and uploaded copies
     * match. Saving happens only when requested and when the store is not escaped, and store
     * errors are swallowed.
     */
    private List<LogsBean> storeBeforeReport(List<LogsBean> logs, boolean b, String store, List<LogsBean> list1) throws Exception {
        //存储到db
        // 0. 补齐数据
        Map<String, String> localKvs = new LinkedHashMap<>();
        for (LogsBean log : logs) {
            if (log == null) continue;
            ReportManager.addFirebaseFlavor(localKvs, log);
            if (!localKvs.isEmpty()) {
                mergeKeyValues(log, localKvs);
                localKvs.clear();
            }
        }

        // 1. 入store
        try {
            //是否需要存db
            if (b && !escapeStore.contains(store)) {
                ReportManager.getStore().appendLogs(store, logs);
            }
        } catch (Throwable ignore) {

        }
        return list1;
    }

    private ObservableSource<? extends BaseResponse> requestUpload(List<LogsBean> logs, String store, List<LogsBean> list) throws Exception {
        // The session flag is true only for client_connect_log and primary is always true, so only
        // that store gets the rewriting interceptor.
        return uploadLogs(logs, store, "client_connect_log".equals(store), true);
    }

    private static boolean shouldRetry(String store, AtomicInteger retryCount, Throwable throwable) throws Exception {
        // For client_connect_log, false is returned without touching the counter.
        if (!"client_connect_log".equals(store)) {
            return retryCount.addAndGet(1) < 0;
        }
        return false;
    }

    /**
     * Behavior 291 gives session and primary, 292 gives session only, and 0 gives neither. The
     * Observable is cold, so nothing is sent until the caller subscribes.
     */
    public Observable<BaseResponse> reportBatch(String logStore, @NonNull List<LogsBean> logs, boolean initStartup, int initBehavior) {
        boolean isSession = isSessionType(initBehavior);
        boolean isPrimary = isSession && initBehavior == ReportSender2.TYPE_PRIMARY;

        return Observable.just(logs)
                .compose(RxSchedulers.ioToIo())
                .map(list -> applyKeyValues(initStartup, isSession, list))
                .flatMap(list -> sendBatch(logStore, isSession, isPrimary, logs, list));
    }
}
