/*
 * Builds analytics log records through per-kind builders and uploads them to named log stores
 * through ReportApi. A caller gets a lazily created builder from the singleton and resets it with
 * start(), which fills the shared device and user fields; ErrorBuilder follows this path. The
 * caller adds fields, then build() makes the builder current and report() sends a copy of it.
 * Failed uploads to the connection-flow store are queued in errorLogs and saved as JSON through
 * SPUtils. The constructor reloads that queue, keeping only connection-flow entries, and
 * reportErrorLogs() resends it.
 */
package com.melnovio.common.report;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.tordevio.core.FobApp;
import com.tordevio.core.util.DeviceIdUtils;
import com.tordevio.core.util.DeviceUtils;
import com.tordevio.core.util.GsonUtils;
import com.tordevio.core.util.SPUtils;
import com.tordevio.core.util.ScreenUtils;
import com.tordevio.core.entity.MacInfo;
import com.tordevio.core.log.LogUtils;
import com.google.gson.reflect.TypeToken;
import com.melnovio.common.api.ApiConstants;
import com.melnovio.common.api.NetUtils;
import com.melnovio.common.api.ReportApi;
import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.app.AppState;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.RegionUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TikReport {

    // 上传日志的 logstore名字
    // 联通性检测日志
    static final String testLogStore = "test-log";

    // 连接流程日志
    static final String connectLogStore = "client_connect_log";

    // 客户端日志
    static final String clientLogStore = "client_log";

    // 连接过程带宽日志
    static final String bandwidthStore = "client_bandwidth";

    // 前置检测日志
    static final String checkVpnStore = "client_check_vpn";

    // 安装包日志
    static final String packageStore = "client_package";

    // 广告日志
    static final String adStore = "client_ad";

    // 广告用户体验日志
    static final String adUserExpStore = "client_ad_user_exp";

    // 错误日志
    static final String errorLogStore = "android_error_log";

    // 反馈日志
    static final String feedbackStore = "client_feedback";

    /**
     * Preference key that holds errorLogs as one JSON array; it is rewritten whole by saveErrorLog
     * and after a successful resend.
     */
    private final String errorLogKey = "key_error_log";
    /**
     * Queue of unsent connection-flow records; writes to it go through methods synchronized on
     * this instance.
     */
    private List<LogsBean> errorLogs;

    // 单例对象
    private static volatile TikReport instance;

    // 当前正在使用的builder
    private ReportBuilder currentBuilder;

    // 存放所有builder
    private ConnectBuilder connectBuilder;
    private PingBuilder pingBuilder;
    private LiveCheckBuilder liveCheckBuilder;
    private ErrorBuilder errorBuilder;
    private PackageBuilder packageBuilder;
    /**
     * One AdBuilder per placement id, created on first request and reused after that.
     */
    private Map<String, AdBuilder> adBuilders;
    private AdClickBuilder adClickBuilder;
    private TrafficBuilder trafficBuilder;
    private FeedbackBuilder feedbackBuilder;

    // 各种状态flag
    private HashMap<String, Boolean> flags;

    /**
     * Double-checked locking: the volatile field plus the second null check inside the lock keep
     * two threads from each building an instance.
     */
    public static TikReport getInstance() {
        if (instance == null) {
            synchronized (TikReport.class) {
                if (instance == null) {
                    instance = new TikReport();
                }
            }
        }

        return instance;
    }

    private TikReport() {
        // The TypeToken keeps the ArrayList<LogsBean> element type, which a plain class literal
        // would lose to erasure, so Gson can build LogsBean entries.
        Type type = new TypeToken<ArrayList<LogsBean>>() {
        }.getType();
        errorLogs = (List<LogsBean>) GsonUtils.fromJson((String) SPUtils.get(errorLogKey, ""), type);

        // 只保留连接流程日志
        if (errorLogs == null) {
            // A null parse result becomes an empty list, so later add, isEmpty and removeAll calls
            // need no null checks.
            errorLogs = new ArrayList<>();
        } else {
            for (Iterator<LogsBean> iterator = errorLogs.iterator(); iterator.hasNext(); ) {
                LogsBean bean = iterator.next();
                // Null entries and connection-flow entries stay; the trimmed list is not written
                // back here, only at the next save or successful resend.
                if (bean != null && !connectLogStore.equals(bean.getStore())) {
                    LogUtils.d("remove logbean store is = " + bean.getStore());
                    iterator.remove();
                }
            }
        }

        // Only key presence matters: setFlag always stores TRUE and hasFlag checks containsKey, so
        // a flag cannot be cleared through these methods.
        flags = new HashMap<>();
    }


    /**
     * ConcurrentHashMap rejects null keys, so a null placementId throws here.
     */
    public AdBuilder getAdBuilder(String placementId) {
        if (adBuilders == null) {
            adBuilders = new ConcurrentHashMap<>();
        }

        AdBuilder builder = adBuilders.get(placementId);
        if (builder == null) {
            builder = new AdBuilder();
            adBuilders.put(placementId, builder);
        }

        return builder;
    }

    public AdClickBuilder getAdClickBuilder() {
        if (adClickBuilder == null) {
            adClickBuilder = new AdClickBuilder();
        }
        return adClickBuilder;
    }


    public ConnectBuilder getConnectBuilder() {
        if (connectBuilder == null) {
            connectBuilder = new ConnectBuilder();
        }
        return connectBuilder;
    }

    public ErrorBuilder getErrorBuilder() {
        if (errorBuilder == null) {
            errorBuilder = new ErrorBuilder();
        }
        return errorBuilder;
    }

    // 上传错误日志
    @SuppressLint("CheckResult")
    public synchronized void reportErrorLogs() {
        // With an empty queue no request is made; on a failed request nothing is removed, so
        // entries stay queued for the next call.
        if (!errorLogs.isEmpty()) {
            LogUtils.w("failAutoReport", "errorLogs size = " + errorLogs.size());
            // The callback passed here removes the sent entries from the in-memory queue and
            // rewrites the stored copy. Entries added after the request was sent are kept.
            final List<LogsBean> sending = new ArrayList<>(errorLogs);
            // The request carries a snapshot, so records added by saveErrorLog while it is in
            // flight are not in this batch.
            ReportApi.getInstance().report(sending, connectLogStore).subscribe(response -> {
                synchronized (TikReport.this) {
                    errorLogs.removeAll(sending);
                    SPUtils.put(errorLogKey, errorLogs.isEmpty() ? "" : GsonUtils.toJson(errorLogs));
                }
            });
        }
    }

    public FeedbackBuilder getFeedbackBuilder() {
        if (feedbackBuilder == null) {
            feedbackBuilder = new FeedbackBuilder();
        }
        return feedbackBuilder;
    }


    boolean hasFlag(String key) {
        return flags.containsKey(key);
    }

    void setFlag(String key) {
        flags.put(key, Boolean.TRUE);
    }

    public LiveCheckBuilder getLiveCheckBuilder() {
        if (liveCheckBuilder == null) {
            liveCheckBuilder = new LiveCheckBuilder();
        }
        return liveCheckBuilder;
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

    public TrafficBuilder getTrafficBuilder() {
        if (trafficBuilder == null) {
            trafficBuilder = new TrafficBuilder();
        }
        return trafficBuilder;
    }

    /**
     * Adds the fields common to every record. Existing keys with the same names are overwritten;
     * nickName is added only when the email is non-empty.
     */
    public void fillCommonParams(Map<String, String> map) {
        // 公共参数
        if (UserManager.getInstance().isVip()) {
            map.put("isVIP", "1");
        } else {
            map.put("isVIP", "0");
        }
        String nickName = UserManager.getInstance().getUserInfo().email;
        if (!TextUtils.isEmpty(nickName)) {
            map.put("nickName", nickName);
        }
        map.put("userId", String.valueOf(UserManager.getInstance().getUserId()));
        map.put("appVersion", DeviceUtils.getVersionName(FobApp.getContext()));
        map.put("device", ApiConstants.DEVICE);
        map.put("model", DeviceUtils.getModel());
        map.put("hardWare", DeviceUtils.getHardware());
        map.put("oSBrand", DeviceUtils.getBrand());
        map.put("osVersion", DeviceUtils.getOsVersion());
        map.put("network", DeviceUtils.getNetworkType(FobApp.getContext()));
        map.put("mac", MacInfo.getInstance().mac);

        map.put("channel", DeviceUtils.getChannel());
        map.put("region", getRegion());
        map.put("screen", ScreenUtils.getScreenWidth(FobApp.getContext()) + "x" + ScreenUtils.getScreenHeight(FobApp.getContext()));
        // 唯一id
        map.put("uuid", DeviceIdUtils.getUuid(FobApp.getContext()));

        // 包名
        map.put("bundleId", DeviceUtils.getPackageName());

        // 填充时间（秒）
        map.put("__time__", String.valueOf(System.currentTimeMillis() / 1000));

        // 填充ip
        String ip = AppState.getInstance().getIpInfo().getIp();
        // local_ip is put even when empty, but is_local_ipv6 is added only for a non-empty
        // address.
        map.put("local_ip", ip);
        if (!TextUtils.isEmpty(ip)) {
            map.put("is_local_ipv6", NetUtils.isIpv6(ip) ? "1" : "0");
        }
    }

    /**
     * Uses the country code from the IP info unless it is empty or any case of "unknown", in which
     * case RegionUtils supplies the default.
     */
    private String getRegion() {
        String region = AppState.getInstance().getIpInfo().getCountry_code();
        if (TextUtils.isEmpty(region) || "unknown".equalsIgnoreCase(region)) {
            region = RegionUtils.getDefaultRegion();
        }
        return region;
    }

    /**
     * A record is sent only when the builder exists, has at least one field, and was started and
     * not yet consumed by a report.
     */
    private boolean isBuilderReady(ReportBuilder builder) {
        return builder != null
                && !builder.map.isEmpty()
                && builder.isStart;
    }

    /**
     * Sends the current builder once. The clone is taken before currentBuilder.isStart is cleared,
     * so the copy keeps the started state for the readiness check. A second call without a new
     * start() fails that check.
     */
    @SuppressLint("CheckResult")
    public void report() {
        if (currentBuilder == null) {
            return;
        }

        // 复制当前builder再使用，避免数据错乱
        ReportBuilder builder = currentBuilder.clone();

        // 标记为未开始，防止多次调用
        currentBuilder.isStart = false;

        // 检查是不是满足上报条件
        if (!isBuilderReady(builder)) {
            // ping 不打印日志
            if (builder instanceof PingBuilder) {
                // Ping builders that are not ready are dropped silently to keep them out of the
                // log.
                return;
            }

            // 改回状态，以便可以继续使用
            builder.isStart = false;
            // Logs the builder that failed the check, for example one whose map was cleared in
            // ErrorBuilder.build.
            LogUtils.i("report but builder not valid = " + builder);
            return;
        }

        // 改回状态，以便可以继续使用
        builder.isStart = false;

        // Only the field map goes into ReportContent; the store is set separately because the
        // upload API also takes it as a parameter.
        LogsBean mLog = buildLog(builder.map);
        mLog.setStore(builder.store);

        // Success needs no action; failures go to ReportErrorHandler, which holds this instance,
        // the builder copy and the record.
        ReportApi.getInstance().report(Collections.singleton(mLog), builder.store)
                .subscribe(
                        response -> {
                        },
                        new ReportErrorHandler(this, builder, mLog));


    }

    /**
     * Only records for the connection-flow store are saved for a later retry; failures for every
     * other store are dropped.
     */
    public void onReportError(ReportBuilder builder, LogsBean mLogsBean, ApiError e) throws Exception {
        if (connectLogStore.equals(builder.store)) {
            // 保存到本地，稍后再次上报
            saveErrorLog(mLogsBean);
            LogUtils.w("report error store is = > " + builder.store);
        }
    }

    /**
     * Shares the monitor with reportErrorLogs, so a record cannot be added while a resend callback
     * is removing entries and rewriting the preference.
     */
    private synchronized void saveErrorLog(LogsBean log) {
        errorLogs.add(log);
        SPUtils.put(errorLogKey, GsonUtils.toJson(errorLogs));
    }

    /**
     * Turns the field map into a LogsBean through ReportContent, with the store still unset.
     */
    private LogsBean buildLog(Map<String, String> map) {
        ReportContent content = new ReportContent(map);
        return content.getLog();
    }

    /**
     * Returns the singleton so build() can chain into report(), as in
     * getErrorBuilder().start().setError(e).build().report().
     */
    TikReport setBuilder(ReportBuilder builder) {
        currentBuilder = builder;
        return instance;
    }

    /**
     * Builder for records bound for the error log store; the builder is shared, so start() must
     * come before fields are set.
     */
    public static class ErrorBuilder extends ReportBuilder {

        public TikReport build() {
            // The condition holds exactly when isStart is false. Clearing the map then makes
            // report() reject the builder, since isBuilderReady needs a non-empty map.
            if ((map.isEmpty() || !isStart)
                    && !isStart) {
                map.clear();
                LogUtils.w("Error Report is not started");
            }
            return getInstance().setBuilder(this);
        }

        /**
         * A null error is stored as the value; the map type decides whether that is allowed.
         */
        public ErrorBuilder setError(String error) {
            map.put("error", error);
            return this;
        }

        /**
         * Clears first so fields from an earlier record do not carry over, then sets the store and
         * started flag and adds the common fields.
         */
        public ErrorBuilder start() {
            // 先置空
            map.clear();

            store = errorLogStore;
            isStart = true;
            getInstance().fillCommonParams(map);
            return this;
        }
    }

}
