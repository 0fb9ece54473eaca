/*
 * Keeps the app's single current VPN connection and obtains it from the server's /line endpoints.
 * Each connect method builds a PUT request, runs a blocking line-quality check on a new thread,
 * adds the chosen available and excluded line ids, posts the request, and stores the response
 * through setCurrentConnection, which replaces connectInfo and connectState together. A final map
 * step then adjusts Trojan configs. tryBetaConnect instead builds configs locally from resolved
 * region data, decrypting and parsing URI entries. disconnect reports usage statistics, sends
 * disconnect requests and clears both fields. Statistics that fail to submit are kept in
 * preferences and resent by restoreConnectionInfo.
 */
package com.melnovio.common.connect;

import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import android.annotation.SuppressLint;

import d6.ClashProvider;
import d6.ConnectData;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.tordevio.core.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.LinkedTreeMap;
import com.dralarex.shadowsocks.trojan.TrojanInfo;
import com.melnovio.clash.ConfigKeyWriter;
import com.melnovio.common.AppConstants;
import com.melnovio.common.BaseApp;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.api.ApiConfigManager;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.DnsManager;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.api.entity.ReqConnectionInfo;
import com.melnovio.common.api.host.HttpsDnsResolver;
import com.melnovio.common.connect.entity.BoostInfo;
import com.melnovio.common.connect.entity.CheckVpnResult;
import com.melnovio.common.connect.vpn.ConnectAttempt;
import com.melnovio.common.connect.vpn.VpnManager;
import com.melnovio.common.connect.vpn.VpnState;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.line.available.ILineQuality;
import com.melnovio.common.line.available.TikAvailable;
import com.melnovio.common.line.available.UdpingResult;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.overwrite.RxHttpHelper;
import com.tordevio.core.util.NetworkUtils;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.AesCipher;
import com.melnovio.common.utils.NetWorkSpeedUtils;
import com.melnovio.common.utils.StepTracer;

import com.melnovio.common.api.error.ApiError;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import rxhttp.wrapper.param.RxHttpJsonParam;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Dns;
import okhttp3.Response;

public class ConnectManager {
    /**
     * Log tag taken from the runtime class name; onSubmitFailure and getCachedConnectInfo log
     * under it.
     */
    final String tag = getClass().getSimpleName();
    private static final int MAX_RETRY = 4;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile ConnectManager instance;
    /**
     * Set from outside this class; clearConnectionInfo resets it to null after a report is
     * accepted by the server.
     */
    public CheckVpnResult checkVpnResult;
    /**
     * Written by response handlers on Rx threads and read from callers' threads, so readers copy
     * it to a local before checking it for null. clearConnection resets it to null.
     */
    private volatile ConnectInfo connectInfo;
    /**
     * Always replaced together with connectInfo. It is null when there is no connection, so every
     * reader checks for null before use.
     */
    private volatile ConnectState connectState;
    /**
     * Receives connection and speed updates; bindNotifyBinder replaces it, and the notify methods
     * skip the call while it is null.
     */
    private volatile ConnectNotifier notifyBinder;
    /**
     * Sent as available_proto by the single-line, region and free connect requests.
     */
    private final String[] availableProtos = {"SS", "GTS", "SSW", "Trojan", "VLESS"};
    /**
     * Used only by connectMultiple, so a multi-line request never offers GTS or SSW.
     */
    private final String[] availableProtosNoGts = {"SS", "Trojan", "VLESS"};
    /**
     * Running statistics for the current connection. reportDisconnectStats and updateReportInfo
     * fill it, and clearConnectionInfo resets its fields after a successful submit. It is replaced
     * wholesale by restoreConnectionInfo.
     */
    public ReqConnectionInfo connectReport = new ReqConnectionInfo();
    /**
     * Milliseconds of server time at which the last connect response was stored; durations are
     * measured from it in whole seconds.
     */
    public long connectTime = 0;
    /**
     * One-shot flag: reportDisconnectStats only submits while it is true and clears it before
     * submitting, so a second disconnect does not report again.
     */
    public boolean needReport = false;

    private ConnectManager() {
    }

    /**
     * Mode details for the current connection. setCurrentConnection creates a fresh instance for
     * every new connection, so autoMode, boostInfo and delayMs never carry over from a previous
     * one.
     */
    private static class ConnectState {
        public boolean multiMode;
        public boolean autoMode;
        public String[] cipherMethods;
        public BoostInfo boostInfo; // 多连接模式记录选中的行
        /**
         * Written together with boostInfo by updateDelay, and only while in multi mode.
         */
        public int delayMs;

        /**
         * True for a server-side multi connection (multiMode, set when the stored config is a
         * MultiConnectInfo) or when setMultiMode switched autoMode on. updateDelay and
         * fillConnectionTarget act only in that case.
         */
        public boolean isMultiMode() {
            return multiMode || autoMode;
        }
    }

    /**
     * Double-checked locking: the unsynchronized first check avoids taking the lock once the
     * instance exists, and the second check inside the lock stops two racing threads from each
     * creating one.
     */
    public static ConnectManager getInstance() {
        if (instance == null) {
            synchronized (ConnectManager.class) {
                if (instance == null) {
                    instance = new ConnectManager();
                }
            }
        }
        return instance;
    }

    public boolean supportsBT() {
        // The volatile field is read once into a local so a concurrent clearConnection cannot null
        // it between the check and the field access; the accessors below follow the same pattern.
        ConnectInfo connection = connectInfo;
        return connection != null && connection.supportBT;
    }

    public ConnectInfo.Proto getBoostProto() {
        ConnectInfo connection = connectInfo;
        // Falls back to ss when no connection is stored, instead of returning null.
        return connection == null ? ConnectInfo.Proto.ss : connection.getBoostProto();
    }

    public boolean isSs() {
        ConnectInfo connection = connectInfo;
        return connection != null && connection.isSs();
    }

    public boolean isTrojan() {
        ConnectInfo connection = connectInfo;
        return connection != null && connection.isTrojan();
    }

    public boolean isCurrentLine(LineInfo line) {
        ConnectInfo connection = connectInfo;
        // Matches by line id only, and is false when either the line or the stored connection is
        // missing.
        return line != null && connection != null && line.id == connection.lineID;
    }

    public boolean isWs() {
        ConnectInfo connection = connectInfo;
        return connection != null && connection.isWs();
    }

    public boolean isVpnRunning() {
        return VpnState.isRunning();
    }

    @SuppressLint("CheckResult")
    public void disconnect() {
        // Does nothing when no connection is stored. Statistics are reported first because
        // reportDisconnectStats and fillConnectionTarget read connectInfo and connectState, which
        // clearConnection nulls at the end.
        ConnectInfo connectionCached = connectInfo;
        if (connectionCached != null) {
            reportDisconnectStats();
            CompositeDisposable compositeDisposable = new CompositeDisposable();
            // Shell connections built by onMultiConnectResponse have no single server line to
            // release, so only their sessions are sent.
            if (!connectionCached.isShell) {
                compositeDisposable.add(disconnectLine(connectionCached.lineID, connectionCached.session));
            }

            // These are the values setCurrentConnection copied from
            // MultiConnectInfo.boostSessions; for a single-line connection the array is null and
            // no session request is sent.
            String[] methods = getCurrentCiphers();
            if (methods != null && methods.length > 0) {
                compositeDisposable.add(disconnectSessions(methods));
            }
            clearConnection();
        }
    }

    public String getCurrentSession(String session) {
        // Returns the caller's value unchanged when no connection is stored.
        ConnectInfo connection = connectInfo;
        return connection != null ? connection.session : session;
    }

    /**
     * Only has an effect on the first call per report, because updateReportInfo requires server_id
     * to still be 0.
     */
    public void resetConnectionInfo() {
        updateReportInfo();
    }

    @SuppressLint("CheckResult")
    public void resubmitConnectionInfo() {
        submitConnectionInfo(connectReport);
    }

    public void restoreConnectionInfo() {
        // Reads the report JSON that updateReportInfo or onSubmitFailure stored. The parsed value
        // replaces connectReport before the null check, and it is resubmitted when present. Any
        // failure while reading or parsing is printed and ignored.
        try {
            String reqInfoText = (String) PrefsUtils.get(BaseApp.getAppContext2(), "connect_info_key", "");
            if (!StringUtils.isEmpty(reqInfoText)) {
                ReqConnectionInfo reqInfo = JsonUtils.fromJson(reqInfoText, ReqConnectionInfo.class);
                ConnectManager.getInstance().connectReport = reqInfo;
                if (reqInfo != null) {
                    //提交上次没有提交成功的上报数据
                    submitConnectionInfo(reqInfo);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public boolean isGtsConnected() {
        return getCurrentConnect() != null && getCurrentConnect().isGts();
    }

    @NonNull
    public Pair<String, String> getConnectSource(@Nullable ConnectData request) {
        // When the request is missing or carries no protocol name, both values come from the
        // user's settings. The source is then forced to "user" even if the request had one, e.g. a
        // request with source "push" and an empty proto yields ("user", current LineManager proto
        // name).
        String source;
        String proto;
        if (request != null) {
            source = request.getSource();
            proto = request.getProtoName();
        } else {
            source = null;
            proto = null;
        }
        if (TextUtils.isEmpty(proto)) {
            proto = LineManager.getInstance().getProto().getName();
            source = "user";
        }
        return new Pair<>(source, proto);
    }

    @NonNull
    public ProtoState buildLineMode(String source, RegionList.Region region) {
        // 根据场景配置确定本次连接使用的协议
        ConnectInfo.Proto systemBootBoostType = LineManager.getInstance().getProto();
        // An auto protocol counts as the "default" source, any explicit choice as "manually"; the
        // scene's coverSources list is matched against this text.
        String systemSource = systemBootBoostType == ConnectInfo.Proto.auto ? "default" : "manually";
        String systemProtocol = systemBootBoostType.getName().toLowerCase(Locale.ROOT);
        String systemBootBoostCore;
        // Classical ss gets a "_c" suffix and core "c", so a scene can target it separately; e.g.
        // a name lowercasing to "ss" becomes "ss_c".
        if (systemBootBoostType == ConnectInfo.Proto.ss && LineManager.getInstance().isSsClassical()) {
            systemProtocol = String.format("%s_%s", systemProtocol, "c");
            systemBootBoostCore = "c";
        } else {
            systemBootBoostCore = "";
        }

        Pair<String, ApiConfigManager.SceneConfig> sceneConfig = ApiConfigManager.getInstance().getSceneEntry(source);
        ApiConfigManager.SceneConfig _sceneConfig = sceneConfig == null ? null : sceneConfig.second;
        int regionId = region.regionId;
        // With a preferred line the region id is replaced by Integer.MAX_VALUE, so the scene then
        // matches only through serverOnAll or a serverRegions list holding that value.
        if (region.getPreferredLineId() != null) {
            regionId = Integer.MAX_VALUE;
        }
        ConnectInfo.Proto forceBootBoostType = systemBootBoostType;
        String forceBootBoostCore = systemBootBoostCore;
        // Example: the user chose classical ss (source "manually", protocol "ss_c"); a scene that
        // is enabled, has serverOnAll, and whose coverSources holds "manually" and coverProtocols
        // holds "ss_c" replaces the protocol with its own and reports the scene key as source.
        if (_sceneConfig != null && _sceneConfig.enabled && (_sceneConfig.serverOnAll || (_sceneConfig.serverRegions != null && _sceneConfig.serverRegions.contains(regionId)))) {
            if (_sceneConfig.coverSources != null && _sceneConfig.coverSources.contains(systemSource) &&
                    _sceneConfig.coverProtocols != null &&
                    _sceneConfig.coverProtocols.contains(systemProtocol)) {
                forceBootBoostType = _sceneConfig.toProto();
                systemSource = sceneConfig.first;
                forceBootBoostCore = _sceneConfig.core;
            }
        }
        return new ProtoState(systemBootBoostType, systemBootBoostCore, forceBootBoostType, forceBootBoostCore, systemSource);
    }

    @Nullable
    public ConnectConfig createBetaConnectInfo(ConnectAttempt connect, boolean newBoostCoreCfa) {
        if (connect != null && newBoostCoreCfa) {
            RegionList.Region region = new RegionList.Region();
            region.categoryId = 0;
            region.regionId = -2;
            StepTracer steps = new StepTracer();
            return tryBetaConnect(1001, connect, region, new ProtoState(ConnectInfo.Proto.auto,
                    "", ConnectInfo.Proto.auto, "", ""), true, steps);
        }
        return null;
    }

    private ConnectInfo getCachedConnectInfo(ConnectInfo connectInfo) {
        // A stored connection is reused for at most 3600000 ms (one hour), measured on the same
        // ServerTimeUtils.getTimeErrorRange clock the response handlers use for setCacheTime.
        if (connectInfo != null && ServerTimeUtils.getTimeErrorRange() - connectInfo.getCacheTime() < 3600000) {
            LogUtils.i(tag, "use connect cache + " + connectInfo.toString());
            return connectInfo;
        }
        return null;
    }

    public void updateDelay(BoostInfo boostInfo, int udpDelay) {
        // Ignored unless the current connection is in multi mode; the stored boostInfo later
        // replaces the server ip and protocol in reported statistics.
        ConnectState cc = connectState;
        if (cc != null && cc.isMultiMode()) {
            cc.boostInfo = boostInfo;
            cc.delayMs = udpDelay;
        }
    }

    /**
     * OkHttp Dns that delegates every lookup to DnsManager's current resolver. Failures are
     * printed and rethrown unchanged, so the caller still sees UnknownHostException.
     */
    private static class DnsLookup implements Dns {
        @Override
        @NonNull
        public List<InetAddress> lookup(@NonNull String hostname) throws UnknownHostException {
            // 传进来的可能是ip
            try {
                Dns dns = DnsManager.getInstance().getDns();
                return dns.lookup(hostname);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    public String getServerIp() {
        // Returns the VpnState.getLastError() text when it is non-empty. Otherwise it returns the
        // server host of VpnManager's getSession2(), or the empty value again when that host is
        // null.
        String ip = VpnState.getLastError();
        if (StringUtils.isEmpty(ip)) {
            String address = VpnManager.getInstance().getSession2().getServerHost();
            if (address != null) {
                return address;
            }
        }
        return ip;
    }

    /**
     * 地区连接（固定模式）
     */
    public Observable<ConnectInfo> connectRegion(RegionList.Region region, @NonNull ProtoState boostInfoType) {
        // Passes retry as false, so the request asks for the recommended line on auto regions and
        // carries no DevRedirection header.
        return connectRegionWithRetry(region, boostInfoType, false);
    }

    /**
     * Connects to the region's best line for the protocol. The retry flag both drops the
     * recommendLine request and, through connectWithParams, adds the DevRedirection header;
     * excluded lines are always sent.
     */
    public Observable<ConnectInfo> connectRegionWithRetry(RegionList.Region region, @NonNull ProtoState boostInfoType, boolean retry) {
        // 地区连接
        String protocol = protoName(boostInfoType.currentProto);
        LogUtils.i("region => " + region.name + " protocol => " + protocol);
        LineInfo recommendLine = region.getBestConnectLine(protocol);
        boolean recommendLineFirst = region.isAuto();

        String requestAddress = String.format(Locale.US, "/line/connect/%d", recommendLine != null ? recommendLine.id : 0);
        RxHttpJsonParam cp = RxHttpHelper.put(requestAddress).setDomainToLinesIfAbsent()
                .add("proto", protocol)
                .add("available_proto", availableProtos)
                .add("userID", UserManager.getInstance().getUserId())
                .add("methods", getCipherMethods(protocol))
                .add("recommendLine", recommendLineFirst && !retry)
                .add("enableMpx", true);
        // onConnectResponse stores the connection and caches the returned line as recommended only
        // for auto regions; the transformer then applies the Trojan adjustments.
        return connectWithParams(region, retry, cp)
                .flatMap(info -> onConnectResponse(recommendLineFirst, protocol, info))
                .compose(connectInfoTransformer());
    }

    /**
     * Connects to one given line. It always sends the DevRedirection header and never asks for a
     * recommended line, and without a region the region filtering step is skipped.
     */
    public Observable<ConnectInfo> connectLine(int lineId, @NonNull ProtoState boostInfoType) {
        String protocol = protoName(boostInfoType.currentProto);
        String requestAddress = String.format(Locale.US, "/line/connect/%d", lineId);
        RxHttpJsonParam cp = RxHttpHelper.put(requestAddress).setDomainToLinesIfAbsent()
                .add("proto", protocol)
                .add("available_proto", availableProtos)
                .add("userID", UserManager.getInstance().getUserId())
                .add("methods", getCipherMethods(protocol))
                .add("recommendLine", false)
                .add("enableMpx", true);
        return connectWithParams(null, true, cp)
                .flatMap(info -> onConnectByIdResponse(protocol, info))
                .compose(connectInfoTransformer());
    }

    public Observable<ConnectInfo> connectRegionDefault(RegionList.Region region, @NonNull ProtoState boostInfoType) {
        // First attempt through /line/connectregion: excluded lines are sent and no DevRedirection
        // header is added.
        return getRegionConnect(region, boostInfoType, false);
    }

    public Observable<ConnectInfo> connectRegionRetry(RegionList.Region region, @NonNull ProtoState boostInfoType) {
        // Retry through /line/connectregion: excluded lines are omitted and the DevRedirection
        // header is added, since getRegionConnect passes retry for both flags.
        return getRegionConnect(region, boostInfoType, true);
    }

    public void notifyConnectionState(boolean run) {
        // Sends the running flag and then the selected label. A RemoteException from the notifier
        // is printed and ignored, and nothing is sent while no notifier is bound.
        ConnectNotifier binder = this.notifyBinder;
        if (binder != null) {
            try {
                binder.onConnectedChanged(run);
                binder.onNameChanged(LineManager.getInstance().getSelectedLabel());
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void setMultiMode(boolean value) {
        // Has no effect without a current connection; the next connection gets a fresh
        // ConnectState with autoMode false.
        ConnectState cc = connectState;
        if (cc != null) {
            cc.autoMode = value;
        }
    }

    public void notifySpeed(String speedInfo) {
        // A RemoteException is only printed; any other exception is printed and also logged as a
        // "disconnect_click" analytics event.
        ConnectNotifier binder = this.notifyBinder;
        if (binder != null) {
            try {
                binder.onSpeedUpdate(speedInfo);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
                AnalyticsLogger.getInstance().logEvent("disconnect_click");
            }
        }
    }

    @Nullable
    public ConnectInfo getCurrentConnect() {
        return connectInfo;
    }

    public Observable<ConnectInfo> connectFreeRegion(RegionList.Region region, @NonNull ProtoState boostInfoType) {
        // First attempt: no DevRedirection header is added.
        return connectFree(region, boostInfoType, false);
    }

    public Observable<ConnectInfo> connectFree(RegionList.Region region, @NonNull ProtoState boostInfoType, boolean retry) {
        // Clears the region's previous results before its udping results are read. linePerformance
        // is sent only when that map is not empty, and this request names the user field "userId".
        region.resetResult();
        String protocol = protoName(boostInfoType.currentProto);
        RxHttpJsonParam cp = RxHttpHelper.put("/line/connectfree").setDomainToLinesIfAbsent();
        Map<Integer, UdpingResult> performance = region.getUdpingResult();
        if (!performance.isEmpty()) {
            cp.add("linePerformance", performance);
        }
        // onFreeConnectResponse always caches the returned line as recommended, unlike region
        // connects where that depends on an auto region.
        return connectWithParams(region, retry, cp
                .add("userId", UserManager.getInstance().getUserId())
                .add("proto", protocol)
                .add("available_proto", availableProtos)
                .add("methods", getCipherMethods(protocol))
                .add("enableMpx", true))
                .flatMap(info -> onFreeConnectResponse(protocol, info))
                .compose(connectInfoTransformer());
    }

    public void bindNotifyBinder(ConnectNotifier binder) {
        // Replaces any earlier notifier and immediately pushes the current running state, so a
        // newly bound notifier does not wait for the next change.
        this.notifyBinder = binder;
        // 再notify一次状态
        boolean run = getInstance().isVpnRunning();
        notifyConnectionState(run);
    }

    public Observable<ConnectInfo> connectSmartun(String region, String protocol) {
        // A null protocol becomes "auto" and region "-1" becomes "0". Integer.parseInt throws
        // NumberFormatException for any other non-numeric region before a request is built.
        if (protocol == null) {
            protocol = "auto";
        }
        String smartunRegionId = !"-1".equals(region) ? region : "0";
        final String _proto = protocol;
        // The raw OkHttp response is taken instead of a typed one, because onSmartunResponse
        // extracts only the smartunConfig object and stores it as JSON text.
        return RxHttpHelper.put("/line/connectsmartun").setDomainToLinesIfAbsent()
                .add("proto", protocol)
                .add("regionID", Integer.parseInt(smartunRegionId))
                .asOkResponse()
                .flatMap(response -> onSmartunResponse(_proto, response))
                .compose(connectInfoTransformer());
    }

    /**
     * Asks the server for lineCount lines at once and offers only the protocols in
     * availableProtosNoGts. It skips the DevRedirection header and always sends excluded lines. A
     * successful answer becomes a shell connection in onMultiConnectResponse, and applyMultiDoh
     * then processes it.
     */
    public Observable<MultiConnectInfo> connectMultiple(RegionList.Region region, @NonNull ProtoState boostInfoType, int lineCount) {
        String protocol = protoName(boostInfoType.currentProto);
        boolean recommendLineFirst = region.isAuto(); // true连接推荐线路
        RxHttpJsonParam cp = RxHttpHelper.put("/line/connectmultiple").setDomainToLinesIfAbsent()
                .add("lineCount", lineCount)
                .add("proto", protocol)
                .add("available_proto", availableProtosNoGts)
                .add("userID", UserManager.getInstance().getUserId())
                .add("methods", getCipherMethods(protocol))
                .add("recommendLine", recommendLineFirst)
                .add("enableMpx", true);
        // Auto regions send no regionID and leave the choice to the server's recommendation.
        if (!region.isAuto()) {
            cp.add("regionID", region.regionId);
        }
        return connectMultipleWithQuality(region, cp)
                .flatMap(info -> onMultiConnectResponse(protocol, recommendLineFirst, info))
                .compose(multiConnectInfoTransformer());
    }

    @Nullable
    public ConnectConfig tryBetaConnect(int pid, @NonNull ConnectAttempt settings, @NonNull RegionList.Region region, @NonNull ProtoState protocol, boolean upgrade, StepTracer metrics) {
        if (!region.isInternalBeta()) {
            return null;
        }
        if (!com.melnovio.common.app.AppConfigManager.getInstance().isAllowRegion()) {
            metrics.record("il");
            return null;
        }
        metrics.record("beta");
        try {
            // Aborts when there is no network other than the VPN itself; an exception from the
            // check is reported to analytics and also aborts.
            if (!NetworkUtils.isNetworkConnectedExcludingVpn(FobApp.getAppContext())) {
                metrics.record("off");
                return null;
            }
        } catch (Throwable ex) {
            AnalyticsLogger.getInstance().recordException2(ex);
            return null;
        }

        // Serves as an out-parameter: resolveRegion writes an error text into it, and any
        // non-empty value aborts with that text recorded as the step.
        AtomicReference<String> error = new AtomicReference<>("");
        Pair<String, Pair<String, String>> connectInfo = null;
        try {
            connectInfo = ApiConfigManager.getInstance().resolveRegion(pid, region.regionId, error);
        } catch (Exception ex) {
            metrics.record("err");
            return null;
        }

        if (!TextUtils.isEmpty(error.get())) {
            metrics.record(error.get());
            return null;
        }
        if (connectInfo == null) {
            metrics.record("empty");
            return null;
        }

        // The first value of the resolved pair is recorded as-is, or as "?" when empty; it does
        // not change the decoding below.
        String isEncrypt = connectInfo.first;
        if (TextUtils.isEmpty(isEncrypt)) {
            metrics.record("?");
        } else {
            metrics.record(isEncrypt);
        }
        // data.first is the MultiConnectInfo JSON and data.second an optional Base64 IV; without
        // JSON nothing can be built.
        Pair<String, String> data = connectInfo.second;
        if (data == null || TextUtils.isEmpty(data.first)) {
            metrics.record("empty");
            return null;
        }

        metrics.record("parse");
        MultiConnectInfo connect = null;
        try {
            connect = JsonUtils.fromJson(data.first, MultiConnectInfo.class);
        } catch (Throwable ignore) {
        }
        // A parse error is swallowed so it lands here: the JSON must yield at least one of configs
        // or configsV2.
        if (connect == null || (connect.configs == null && connect.configsV2 == null)) {
            metrics.record("invalid");
            return null;
        }

        byte[] key = AppConstants.encodedBytes;
        byte[] ivParameterSpecBytes = null;
        // The IV is needed only for encrypted entries. Without it decryptConfig returns each entry
        // unchanged, and a Base64 decoding failure aborts the whole build.
        if (!TextUtils.isEmpty(data.second)) {
            try {
                ivParameterSpecBytes = Base64.decode(data.second.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            } catch (Throwable ignore) {
                metrics.record("invalidsec");
                return null;
            }
        }

        // Plain configs come first; decoded configsV2 entries are appended after them.
        List<ConnectInfo.Config> configs = new ArrayList<>();
        if (connect.configs != null && !connect.configs.isEmpty()) {
            configs.addAll(connect.configs);
        }

        String[] encodedConfigV2s = connect.configsV2;
        // Cleared so the returned object carries decoded entries only in configs.
        connect.configsV2 = null;

        Map<String, String> chunks = new HashMap<>();
        Map<String, String> rawChunks = connect.getBootChunks();
        if (rawChunks != null) {
            chunks.putAll(rawChunks);
        }
        // With no boot chunks, the boost secret becomes the single chunk under key "fp"; with
        // neither, the map stays empty and payloads are not prefixed.
        if (chunks.isEmpty()) {
            String initialFingerprint = connect.getBoostSecret();
            if (!TextUtils.isEmpty(initialFingerprint)) {
                chunks.put("fp", initialFingerprint);
            }
        }

        if (encodedConfigV2s != null && encodedConfigV2s.length > 0) {
            // Only one chunk name is used to prefix payloads; with several chunks it is whichever
            // key the HashMap yields first, which is not a defined order.
            String defaultChunk = chunks.isEmpty() ? null : chunks.keySet().iterator().next();
            for (String encodedConfig : encodedConfigV2s) {
                if (TextUtils.isEmpty(encodedConfig)) {
                    continue;
                }
                // Empty or undecryptable entries are skipped. Each entry is parsed inside its own
                // try, so one bad URI is reported to analytics without dropping the others.
                String config = decryptConfig(encodedConfig, key, ivParameterSpecBytes);
                if (TextUtils.isEmpty(config)) {
                    continue;
                }
                try {
                    Uri uri = Uri.parse(config);
                    if (uri != null) {
                        // The URI scheme selects the config type; a null result means the scheme
                        // is not recognised and the entry is skipped.
                        ConnectInfo.Config cfg = ConnectInfo.Config.fromUriScheme(uri, uri.getScheme());
                        if (cfg != null) {
                            parseConfigUri(cfg, uri, config, defaultChunk);
                            configs.add(cfg);
                        }
                    }
                } catch (Throwable ex) {
                    AnalyticsLogger.getInstance().recordException2(ex);
                }
            }
        }
        boolean needDoh = false;
        // Removes null configs and those without a valid active protocol config. Any remaining
        // Trojan config triggers copyCoreToDisk once at the end, and an empty result aborts as
        // "invalid".
        Iterator<ConnectInfo.Config> it = configs.iterator();
        while (it.hasNext()) {
            ConnectInfo.Config cfg = it.next();
            if (cfg == null || !cfg.isValidConfExist()) {
                it.remove();
                continue;
            }
            if (cfg.isTrojan() && !needDoh) {
                needDoh = true;
            }
        }
        if (configs.isEmpty()) {
            metrics.record("invalid");
            return null;
        }
        // Stores the merged chunk map, including the "fp" fallback, on the returned object.
        connect.setBoostChunks(chunks);
        connect.configs = configs;
        metrics.record("end");
        if (needDoh) {
            copyCoreToDisk();
        }
        return connect;
    }

    private String decryptConfig(@NonNull String encoded, @NonNull byte[] key, @Nullable byte[] iv) {
        // Decrypts Base64 text with AES using the given key and IV and decodes the result as
        // UTF-8. It returns null when decryption yields nothing, which the caller skips. On an
        // exception, or without an IV, it returns the input unchanged, so the caller parses it as
        // a plain URI.
        if (iv != null && iv.length > 0) {
            try {
                Charset charset = StandardCharsets.UTF_8;
                byte[] decrypted = AesCipher.decryptBytes(key, Base64.decode(encoded.getBytes(charset), Base64.DEFAULT), iv);
                return decrypted == null ? null : new String(decrypted, charset);
            } catch (Throwable ex) {
                AnalyticsLogger.getInstance().recordException2(ex);
                return encoded;
            }
        }
        return encoded;
    }

    private void parseConfigUri(@NonNull ConnectInfo.Config cfg, @NonNull Uri uri, String fragment, @Nullable String defaultChunk) {
        // Fills the BoostInfo for the config's active protocol from the URI. The branch order
        // matters: adaptive configs are handled before the VLESS, SS/WS, Trojan and GTS checks.
        BoostInfo boostInfo = cfg.getActiveConfigBaseOnProto();
        if (boostInfo == null) {
            return;
        }
        // 非层级uri，不作修改
        if (!uri.isHierarchical()) {
            return;
        }
        if (cfg.isFromAdaptive()) {
            fillBoostFromUri(boostInfo, uri, null);

            // parse target info
            boostInfo.isAdaptiveMode = true;
            boostInfo.inPayload = uri.getQueryParameter("d");
            boostInfo.inPayloadVersion = parseIntQuery(uri, "v", 1);
            boostInfo.isRequireCa = uri.getBooleanQueryParameter("ca", false);
            boostInfo.inExtension = uri.getQueryParameter("e");
            // Payload versions 3 and 31 get the default chunk name as a prefix unless one is
            // already there, e.g. chunk "fp" and payload "abc" become "$fp$:abc"; a payload
            // starting with '$' is kept as is.
            if ((boostInfo.inPayloadVersion == 3 || boostInfo.inPayloadVersion == 31) &&
                    !TextUtils.isEmpty(defaultChunk) &&
                    !TextUtils.isEmpty(boostInfo.inPayload) &&
                    boostInfo.inPayload.charAt(0) != '$') {
                boostInfo.inPayload = String.format("$%s$:%s", defaultChunk, boostInfo.inPayload);
            }
        } else if (cfg.isVless()) {
            fillBoostFromUri(boostInfo, uri, null);

            boostInfo.isAdaptiveMode = true;
            // VLESS keeps the whole decoded URI text as its payload, version 1.
            boostInfo.inPayload = fragment; // # payload data
            boostInfo.inPayloadVersion = 1; // payload version
            boostInfo.isRequireCa = false;
        } else if (cfg.isSs() || cfg.isWs()) {
            // User info must be "cipher:password" with something after the colon, e.g.
            // "aes-256-gcm:pw" gives cipher "aes-256-gcm" and password "pw". Without such a colon,
            // nothing at all is filled, not even the server.
            String userInfo = uri.getUserInfo();
            if (!TextUtils.isEmpty(userInfo)) {
                int index = userInfo.indexOf(":");
                if (index >= 0 && index < userInfo.length() - 1) {
                    String cipher = userInfo.substring(0, index);
                    String password = userInfo.substring(index + 1);
                    fillBoostFromUri(boostInfo, uri, password);

                    // parse target info
                    if (TextUtils.isEmpty(boostInfo.method)) {
                        boostInfo.method = cipher;
                    }
                    // For WS, mpx can only switch multiplexing on, never off, and the user query
                    // is used only when no username is set.
                    if (cfg.isWs()) {
                        if (!boostInfo.enableMpx) {
                            boostInfo.enableMpx = uri.getBooleanQueryParameter("mpx", false);
                        }
                        if (TextUtils.isEmpty(boostInfo.username)) {
                            boostInfo.username = uri.getQueryParameter("user");
                        }
                    }
                }
            }
        } else if (cfg.isTrojan()) {
            // Trojan takes the whole user info as its password, and a json query value replaces
            // any earlier trojanJson.
            fillBoostFromUri(boostInfo, uri, uri.getUserInfo());

            boostInfo.trojanJson = uri.getQueryParameter("json");
        } else if (cfg.isGts()) {
            // GTS takes the user info as password and reads its transport settings from short
            // query keys; mtu and encrypt default to 0 when missing or not numeric.
            fillBoostFromUri(boostInfo, uri, uri.getUserInfo());

            boostInfo.header_key = uri.getQueryParameter("hk");
            boostInfo.token = uri.getQueryParameter("tk");
            boostInfo.mtu = parseIntQuery(uri, "mtu", 0);
            boostInfo.net = uri.getQueryParameter("net");
            boostInfo.encrypt = parseIntQuery(uri, "encrypt", 0);
            boostInfo.gateway = uri.getQueryParameter("gw");
            // gts json
            boostInfo.gtsJson = uri.getQueryParameter("json");
        }
    }

    private void fillBoostFromUri(@NonNull BoostInfo boost, @NonNull Uri uri, @Nullable String password) {
        // Values already in the BoostInfo win over the URI for server, host, port and password;
        // host falls back to the server.
        if (TextUtils.isEmpty(boost.server)) {
            boost.server = uri.getHost();
        }
        if (TextUtils.isEmpty(boost.host)) {
            boost.host = boost.server;
        }
        // Android's Uri.getPort returns -1 when the URI has no port, so a zero port then becomes
        // -1.
        if (boost.port == 0) {
            boost.port = uri.getPort();
        }
        if (TextUtils.isEmpty(boost.password) && !TextUtils.isEmpty(password)) {
            boost.password = password;
        }
        String udpOnText = uri.getQueryParameter("udp");
        // Accepts "true"/"false" in any case or "1"/"0"; any other text leaves udpOn as it was.
        if (!TextUtils.isEmpty(udpOnText)) {
            if (Boolean.TRUE.toString().equalsIgnoreCase(udpOnText) || String.valueOf(1).equals(udpOnText)) {
                boost.udpOn = true;
            } else if (Boolean.FALSE.toString().equalsIgnoreCase(udpOnText) || String.valueOf(0).equals(udpOnText)) {
                boost.udpOn = false;
            }
        }
        // Unlike the fields above, these three are always overwritten, with 0 when the key is
        // missing or not an integer.
        boost.fastFloor = parseIntQuery(uri, "fsFl", 0);
        boost.fastCost = parseIntQuery(uri, "fsCs", 0);
        boost.fastCostZone = parseIntQuery(uri, "fsCz", 0);
    }

    /**
     * Collects the server-or-host of each config's active BoostInfo; being a set, two configs on
     * the same host count once.
     */
    private Set<String> collectServerHosts(MultiConnectInfo multiConnectInfo) {
        Set<String> serverHosts = new HashSet<>();
        if (multiConnectInfo != null && multiConnectInfo.configs != null) {
            for (ConnectInfo.Config config : multiConnectInfo.configs) {
                if (config == null) {
                    continue;
                }
                BoostInfo boostInfo = config.getActiveConfigBaseOnProto();
                if (boostInfo == null) {
                    continue;
                }
                serverHosts.add(boostInfo.getServerOrHost());
            }
        }
        return serverHosts;
    }

    @Nullable
    private static Uri parseUri(String text) {
        try {
            Uri uri = Uri.parse(text);
            if (uri != null) {
                return uri;
            }
            throw new Exception("uri format");
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Returns the default for a missing, empty or non-integer value, and also when the URI is
     * opaque, e.g. "mtu=1400" gives 1400 and "mtu=abc" the default.
     */
    private static int parseIntQuery(@NonNull Uri uri, @NonNull String key, int defaultValue) {
        try {
            String value = uri.getQueryParameter(key);
            if (TextUtils.isEmpty(value)) {
                return defaultValue;
            }
            return Integer.parseInt(value);
        } catch (Throwable ex) {
            return defaultValue;
        }
    }

    /**
     * Both fields are nulled together so no reader sees a connection state without its connection.
     */
    private void clearConnection() {
        connectInfo = null;
        connectState = null;
    }

    @Nullable
    private String[] getCurrentCiphers() {
        ConnectState cc = this.connectState;
        return cc == null ? null : cc.cipherMethods;
    }

    @Nullable
    private BoostInfo findActiveConfig(MultiConnectInfo multiConnectInfo) {
        // Returns the first active BoostInfo that has a non-empty server or host, skipping null
        // configs; it returns null when there is none.
        if (multiConnectInfo == null || multiConnectInfo.configs == null) {
            return null;
        }
        for (ConnectInfo.Config config : multiConnectInfo.configs) {
            if (config == null) {
                continue;
            }
            BoostInfo boostInfo = config.getActiveConfigBaseOnProto();
            if (boostInfo == null || TextUtils.isEmpty(boostInfo.getServerOrHost())) {
                continue;
            }
            return boostInfo;
        }
        return null;
    }

    /**
     * SS, SSW and auto (case-insensitive) offer the three AEAD ciphers; every other protocol, e.g.
     * "Trojan", gets only aes-256-cfb.
     */
    private String[] getCipherMethods(String protocol) {
        if ("SSW".equalsIgnoreCase(protocol) || "SS".equalsIgnoreCase(protocol) || "auto".equalsIgnoreCase(protocol)) {
            return new String[]{"chacha20-ietf-poly1305", "aes-256-gcm", "aes-128-gcm"};
        }
        return new String[]{"aes-256-cfb"};
    }

    private String protoName(@Nullable ConnectInfo.Proto protocol) {
        // Null means auto. The returned names are what availableProtos and getCipherMethods
        // compare against.
        if (protocol == null) {
            return ConnectInfo.Proto.auto.getName();
        } else if (protocol == ConnectInfo.Proto.trojan) {
            // trojan协议使用驼峰命名
            return "Trojan";
        }
        return protocol.getName();
    }

    /**
     * 地区连接
     */
    private Observable<ConnectInfo> getRegionConnect(RegionList.Region region, @NonNull ProtoState boostInfoType, boolean retry) {
        // Unlike connectRegionWithRetry, it passes retry for both onlyAvailable and the
        // DevRedirection header, so a retry sends no exclude_line. It identifies the target by
        // categoryID and regionID and sends no userID.
        region.resetResult();
        String proto = protoName(boostInfoType.currentProto);
        // 地区连接
        LogUtils.i("getConnectRegion region => " + region.name + " is SupportWs => " + region.supportWs());
        RxHttpJsonParam cp = RxHttpHelper.put("/line/connectregion").setDomainToLinesIfAbsent();
        Map<Integer, UdpingResult> performance = region.getUdpingResult();
        if (!performance.isEmpty()) {
            cp.add("linePerformance", performance);
        }
        return connectInternal(retry, retry, region, cp
                .add("proto", proto)
                .add("available_proto", availableProtos)
                .add("methods", getCipherMethods(proto))
                .add("categoryID", region.categoryId)
                .add("regionID", region.regionId)
                .add("enableMpx", true))
                .flatMap(info -> onRegionConnectResponse(proto, info))
                .compose(connectInfoTransformer());
    }

    private Observable<ConnectInfo> connectWithParams(@Nullable RegionList.Region region, boolean addDevParam, RxHttpJsonParam cp) {
        // onlyAvailable is false, so excluded lines are sent.
        return connectInternal(false, addDevParam, region, cp);
    }

    private Observable<ConnectInfo> connectRecommended(@Nullable RegionList.Region region, boolean addDevParam, RxHttpJsonParam cp) {
        // onlyAvailable is true, so only available lines are sent and exclude_line is left out.
        return connectInternal(true, addDevParam, region, cp);
    }

    private Observable<ConnectInfo> connectInternal(boolean onlyAvailable, boolean addDevParam, @Nullable RegionList.Region region, RxHttpJsonParam cp) {
        // The header goes on the shared request before the asynchronous quality check.
        // connectWithQuality later adds the line lists to the same request object.
        if (addDevParam) {
            cp.addHeader("DevRedirection", String.valueOf(true), true);
        }
        return checkLineQuality(cp)
                .flatMap(quality -> connectWithQuality(region, cp, onlyAvailable, quality));
    }

    private Observable<ILineQuality> checkLineQuality(RxHttpJsonParam cp) {
        // Starts from a dummy value and switches to a new thread, so the blocking quality check
        // never runs on the subscriber's thread.
        return Observable.just(0).observeOn(Schedulers.newThread())
                .map(ConnectManager::checkBlockingQuality);
    }

    private ObservableSource<ConnectInfo> connectWithQuality(RegionList.Region region, RxHttpJsonParam cp, boolean onlyAvailable, ILineQuality quality) throws Exception {
        // Records the quality in the connect report and the health tracker before filtering;
        // filterAvailableLines then changes the two sets in place before they are sent.
        com.melnovio.common.report.ReportManager.getInstance().getConnectBuilder().setAvailableLines(quality);
        LineHealthTracker.getInstance().applyQuality(quality);
        Set<Integer> availableLines = quality.getReleaseAvailable();
        Set<Integer> excludeLines = quality.getReleaseExclude();
        filterAvailableLines(region, availableLines, excludeLines);
        if (!availableLines.isEmpty()) {
            // 传给服务端可用线路
            cp.add("available_line", availableLines.toArray());
        }
        // An empty available set leaves available_line off the request, and exclude_line is also
        // left off when only available lines are requested.
        if (!excludeLines.isEmpty() && !onlyAvailable) {
            // 传给服务端黑名单线路
            cp.add("exclude_line", excludeLines.toArray());
        }
        return cp.asResponse(ConnectInfo.class)
                .doOnNext(info -> recordHitLine(quality, info));
    }

    private Observable<MultiConnectInfo> connectMultipleWithQuality(@Nullable RegionList.Region region, RxHttpJsonParam cp) {
        return checkLineQuality(cp)
                .flatMap(quality -> connectMultiWithQuality(region, cp, quality));
    }

    private ObservableSource<MultiConnectInfo> connectMultiWithQuality(RegionList.Region region, RxHttpJsonParam cp, ILineQuality quality) throws Exception {
        // Same steps as connectWithQuality, except excluded lines are always sent because multi
        // connects have no onlyAvailable flag.
        com.melnovio.common.report.ReportManager.getInstance().getConnectBuilder().setAvailableLines(quality);
        LineHealthTracker.getInstance().applyQuality(quality);
        Set<Integer> availableLines = quality.getReleaseAvailable();
        Set<Integer> excludeLines = quality.getReleaseExclude();
        filterAvailableLines(region, availableLines, excludeLines);
        if (!availableLines.isEmpty()) {
            // 传给服务端可用线路
            cp.add("available_line", availableLines.toArray());
        }
        if (!excludeLines.isEmpty()) {
            // 传给服务端黑名单线路
            cp.add("exclude_line", excludeLines.toArray());
        }
        return cp.asResponse(MultiConnectInfo.class)
                .doOnNext(multiConnectInfo -> markHitLines(quality, multiConnectInfo));
    }

    private void markHitLines(ILineQuality quality, MultiConnectInfo multiConnectInfo) throws Exception {
        // Maps the returned server hosts back to known line ids by matching each line's ipaddr. A
        // matched host is removed, so it counts once, and the scan stops when none remain. Errors
        // are printed so reporting cannot fail the connect stream.
        try {
            // 记录服务端返回的线路
            Set<String> serverHosts = collectServerHosts(multiConnectInfo);
            List<Integer> hitLines = new ArrayList<>();
            if (!serverHosts.isEmpty()) {
                List<LineInfo> lineList = LineManager.getInstance().getAllLines();
                for (LineInfo line : lineList) {
                    if (serverHosts.remove(line.ipaddr)) {
                        hitLines.add(line.getId());
                        if (serverHosts.isEmpty()) {
                            break;
                        }
                    }
                }
            }
            com.melnovio.common.report.ReportManager.getInstance().getConnectBuilder().setHitLine(quality, hitLines);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void recordHitLine(ILineQuality quality, ConnectInfo info) throws Exception {
        // A failed response marks its line in the health tracker before the hit line is reported;
        // a reporting error is only printed.
        if (!info.isSuccess()) {
            LineHealthTracker.getInstance().markFailed(info.getLineId());
        }
        try {
            com.melnovio.common.report.ReportManager.getInstance().getConnectBuilder().setHitLine(quality, info.lineID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static ILineQuality checkBlockingQuality(Integer integer) throws Exception {
        // The emitted integer is ignored; the call blocks until TikAvailable has a quality result.
        return TikAvailable.get().raiseBlockingQualityCheckAndGet();
    }

    private void filterAvailableLines(@Nullable RegionList.Region region, Set<Integer> availableLines, Set<Integer> excludeLines) {
        // 处理免费线路
        Set<Integer> availableLinesNonFree = new HashSet<>(availableLines);
        // For a non-VIP user, paid lines are removed from the copy only; the available set itself
        // is not reduced.
        if (!UserManager.getInstance().isVip()) {
            List<LineInfo> lineList = LineManager.getInstance().getAllLines();
            if (lineList != null && !lineList.isEmpty()) {
                for (LineInfo line : lineList) {
                    if (!line.isFree) {
                        availableLinesNonFree.remove(line.id);
                    }
                }
            }
        }
        // Example: a non-VIP user whose available lines are all paid ends with an empty copy, so
        // every exclusion is dropped.
        if (availableLinesNonFree.isEmpty()) {
            // 经过免费线路过滤，没有可用的线路
            excludeLines.clear();
        }

        // When TikAvailable reports a positive count for the free-filtered set, that many
        // top-ranked lines are added as available and taken off the exclude list.
        int remainSize = TikAvailable.get().getPatchAvailableLinesSize(availableLinesNonFree);
        if (remainSize > 0) {
            // 获取优选线路
            Set<Integer> hintedSelections = TikAvailable.get().getTopBestLineIds(remainSize);
            if (hintedSelections != null && !hintedSelections.isEmpty()) {
                availableLines.addAll(hintedSelections);
                excludeLines.removeAll(hintedSelections);
            }
        }

        // 剔除不适合连接的线路
        List<Integer> excludedRecommendLines = LineHealthTracker.getInstance().getAvailableLines(availableLines, region);
        if (excludedRecommendLines != null && !excludedRecommendLines.isEmpty()) {
            excludeLines.addAll(excludedRecommendLines);
        }

        // System regions, a missing region and regions without lines skip the last step.
        if (region == null || region.isSystem() || region.lines == null || region.lines.isEmpty()) {
            return;
        }

        Set<Integer> availableNonFreeLines = new LinkedHashSet<>();
        int nonFreeCnt = 0;
        boolean vip = UserManager.getInstance().isVip();
        // Counts the lines the user may use (free, or any line for VIP) that are not excluded, and
        // collects those that are excluded.
        for (LineInfo line : region.lines) {
            if (line.isFree || vip) {
                if (excludeLines.contains(line.id)) {
                    availableNonFreeLines.add(line.id);
                } else {
                    nonFreeCnt++;
                }
            }
        }

        if (availableNonFreeLines.isEmpty()) {
            return;
        }

        // 地区内可用线路都被排除时，取消对这些线路的排除
        if (nonFreeCnt <= 0) {
            excludeLines.removeAll(availableNonFreeLines);
        }
    }

    private ObservableSource<ConnectInfo> onConnectResponse(boolean recommendFirst, String protocol, ConnectInfo info) throws Exception {
        // The cache time uses the same clock getCachedConnectInfo compares against. The connection
        // is stored whether or not the response reports success.
        info.setCacheTime(ServerTimeUtils.getTimeErrorRange());
        if (recommendFirst) {
            // 缓存推荐线路
            TikAvailable.get().saveRecommendLine(info.lineID);
        }
        setConnection(info, protocol);
        connectTime = ServerTimeUtils.getCurrentTime();
        return Observable.just(info);
    }

    private ObservableSource<ConnectInfo> onConnectByIdResponse(String protocol, ConnectInfo info) throws Exception {
        // Same as onConnectResponse but never caches a recommended line.
        info.setCacheTime(ServerTimeUtils.getTimeErrorRange());
        setConnection(info, protocol);
        connectTime = ServerTimeUtils.getCurrentTime();
        return Observable.just(info);
    }

    private ObservableSource<ConnectInfo> onRegionConnectResponse(String protocol, ConnectInfo info) throws Exception {
        // Same as onConnectByIdResponse; region connects do not cache a recommended line either.
        info.setCacheTime(ServerTimeUtils.getTimeErrorRange());
        setConnection(info, protocol);
        connectTime = ServerTimeUtils.getCurrentTime();
        return Observable.just(info);
    }

    private ObservableSource<MultiConnectInfo> onMultiConnectResponse(String protocol, boolean recommendFirst, MultiConnectInfo multiConnectInfo) throws Exception {
        // A failed response passes through without touching the stored connection. On success a
        // shell ConnectInfo stands for the group, and isShell makes disconnect skip the
        // single-line request.
        if (multiConnectInfo.isSuccess()) {
            ConnectInfo shell = new ConnectInfo();
            shell.isShell = true;
            shell.protocol = firstNonEmpty(multiConnectInfo.protocol, protocol);
            shell.protoName = firstNonEmpty(multiConnectInfo.protoName, protocol);
            // The first boost session becomes the shell's session, or a random UUID when none is
            // given, so the session is never empty.
            if (multiConnectInfo.boostSessions != null && multiConnectInfo.boostSessions.length > 0) {
                shell.session = multiConnectInfo.boostSessions[0];
            }
            if (TextUtils.isEmpty(shell.session)) {
                shell.session = UUID.randomUUID().toString();
            }
            String lineName = multiConnectInfo.lineName;
            // Without a server-supplied name, the first usable config gives "host-port", e.g. host
            // h with port 443 gives "h-443"; with no usable config the name is "error server".
            if (TextUtils.isEmpty(lineName)) {
                BoostInfo activeBoostInfo = findActiveConfig(multiConnectInfo);
                if (activeBoostInfo != null) {
                    lineName = activeBoostInfo.getServerOrHost() + "-" + activeBoostInfo.port;
                } else {
                    lineName = "error server";
                }
            }
            shell.lineName = lineName;
            // A missing line id becomes -1, which also keeps the recommended-line cache below from
            // being written unless attachLineIds finds a line.
            shell.setLineId(multiConnectInfo.lineID == null ? -1 : multiConnectInfo.lineID);
            shell.setCacheTime(ServerTimeUtils.getTimeErrorRange());
            if (multiConnectInfo.configs != null && !multiConnectInfo.configs.isEmpty()) {
                shell.setConfig(multiConnectInfo.configs.get(0));
                // attachLineIds may replace the line id and name set above with a known line whose
                // ipaddr matches a config host.
                attachLineIds(multiConnectInfo, shell);
                // 缓存推荐线路
                if (recommendFirst && shell.getLineId() > 0) {
                    TikAvailable.get().saveRecommendLine(shell.getLineId());
                }
            }
            // Stored as a multi connection, so connectState gets multiMode and the boost sessions
            // that disconnect later releases.
            setMultiConnection(shell, multiConnectInfo, protocol);
            connectTime = ServerTimeUtils.getCurrentTime();
        }
        return Observable.just(multiConnectInfo);
    }

    private ObservableSource<ConnectInfo> onSmartunResponse(String protocol, Response response) throws Exception {
        // Both type tokens describe Map<String, Object>, so the deserializer registered under the
        // first applies to the parse made with the second, including nested objects, which it
        // converts recursively.
        String responseBodyText = response.body().string();
        GsonBuilder builder = new GsonBuilder();
        Type type = new ConfigMapTypeToken(this).getType();
        builder.registerTypeAdapter(type, new MapJsonDeserializer());
        Gson gson = builder.create();

        type = new ResponseMapTypeToken(this).getType();
        Map<String, Object> respDataMap = gson.fromJson(responseBodyText, type);
        // Only the smartunConfig object is kept, re-serialised as JSON. Whole numbers stay Long in
        // the map, so they are written back as integers rather than as Gson's default double form,
        // e.g. 3 instead of 3.0.
        Object smartunConfig = respDataMap.get("smartunConfig");
        String json = gson.toJson(smartunConfig);
        ConnectInfo connectInfo = new ConnectInfo();
        connectInfo.setCacheTime(ServerTimeUtils.getTimeErrorRange());
        connectInfo.smartunConfig = json;
        setConnection(connectInfo, protocol);
        // Returns the field that setConnection has just set, i.e. the new ConnectInfo.
        return Observable.just(ConnectManager.this.connectInfo);
    }

    private Observable<ConnectInfo> onFreeConnectResponse(String protocol, ConnectInfo info) throws Exception {
        // Always caches the returned line as recommended, whatever the region.
        info.setCacheTime(ServerTimeUtils.getTimeErrorRange());
        // 缓存推荐线路
        TikAvailable.get().saveRecommendLine(info.lineID);
        setConnection(info, protocol);
        connectTime = ServerTimeUtils.getCurrentTime();
        return Observable.just(info);
    }

    private static void attachLineIds(MultiConnectInfo multiConnectInfo, ConnectInfo shell) {
        // Matches config hosts against every known line's ipaddr across all regions. Each match is
        // collected in scan order, and the last match decides the shell's line id and name.
        List<RegionList.Region> regionList = LineManager.getInstance().getRegions2();
        if (regionList == null || regionList.isEmpty()) {
            return;
        }
        Map<String, ConnectInfo.Config> hostToConfig = new HashMap<>();
        for (ConnectInfo.Config config : multiConnectInfo.configs) {
            // Configs without a host cannot be matched and are skipped; two configs with the same
            // host keep the later one.
            if (TextUtils.isEmpty(config.host)) {
                continue;
            }
            hostToConfig.put(config.host, config);
        }
        Set<Integer> lineIds = new LinkedHashSet<>();
        for (RegionList.Region region : regionList) {
            if (region.lines == null) {
                continue;
            }
            for (LineInfo lineInfo : region.lines) {
                if (hostToConfig.containsKey(lineInfo.ipaddr)) {
                    lineIds.add(lineInfo.id);
                    shell.setLineId(lineInfo.id);
                    shell.lineName = lineInfo.name;
                }
            }
        }
        // 如果服务端没有返回lineids，那么客户端补充上
        if (multiConnectInfo.lineIds == null || multiConnectInfo.lineIds.isEmpty()) {
            multiConnectInfo.lineIds = new ArrayList<>(lineIds);
        }
    }

    private static String firstNonEmpty(String first, String second) {
        return TextUtils.isEmpty(first) ? second : first;
    }

    /**
     * Transforms each emitted connection, after its response handler has stored it.
     */
    private static ObservableTransformer<ConnectInfo, ConnectInfo> connectInfoTransformer() {
        return ConnectManager::applyConnectTransform;
    }

    private static ObservableSource<ConnectInfo> applyConnectTransform(Observable<ConnectInfo> z1) {
        return z1.map(ConnectManager::applyTrojanDohIfNeeded);
    }

    private static ConnectInfo applyTrojanDohIfNeeded(ConnectInfo info) throws Exception {
        // Only a Trojan connection with a config is adjusted. A failure is reported to the test
        // report, and the key file is rewritten whenever adjustment was attempted, even if it
        // failed.
        if (info.getConfig() == null) {
            return info;
        }
        boolean updatedConfig = false;
        try {
            if (info.isTrojan()) {
                updatedConfig = true;
                applyTrojanDoh(info.getConfig(), null, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ReportManager.getInstance().getTestBuilder().reportTrojanDohFailed(ex);
        }
        if (updatedConfig) {
            copyCoreToDisk();
        }
        return info;
    }

    private static ObservableTransformer<MultiConnectInfo, MultiConnectInfo> multiConnectInfoTransformer() {
        return ConnectManager::multiConnectTransform;
    }

    private static ObservableSource<MultiConnectInfo> multiConnectTransform(Observable<MultiConnectInfo> z1) {
        return z1.map(ConnectManager::applyMultiDoh);
    }

    private static MultiConnectInfo applyMultiDoh(MultiConnectInfo multiConnectInfo) throws Exception {
        // Only successful responses with configs are processed. hosts is replaced with an empty
        // map so addresses resolved by an earlier run are dropped, and each Trojan config is
        // handled in its own try so one failure does not stop the rest.
        if (multiConnectInfo.isSuccess() && multiConnectInfo.configs != null && !multiConnectInfo.configs.isEmpty()) {
            boolean updatedConfig = false;
            // 重置一下
            multiConnectInfo.hosts = new HashMap<>();
            for (ConnectInfo.Config config : multiConnectInfo.configs) {
                try {
                    if (config.isTrojan()) {
                        updatedConfig = true;
                        applyTrojanDoh(config, multiConnectInfo.hosts, true);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ReportManager.getInstance().getTestBuilder().reportTrojanDohFailed(ex);
                }
            }
            if (updatedConfig) {
                copyCoreToDisk();
            }
        }
        return multiConnectInfo;
    }

    private static void applyTrojanDoh(ConnectInfo.Config config, Map<String, List<String>> receiver, boolean multi) {
        // Adjusts one Trojan config in two ways. If ApiConfigManager knows an SNI group for the
        // server and the JSON has no sni, it sets sni and verification. With manual resolution
        // enabled in the app info, it also resolves the server name, either into the shared map or
        // in place.
        BoostInfo boostInfo = config.trojanConf;
        if (boostInfo == null) {
            return;
        }

        boolean isTrojanManualDoh = com.melnovio.common.app.AppConfigManager.getAppInfoOrDefault().trojan_manually_doh;
        String sniResolved = null;
        if (!TextUtils.isEmpty(boostInfo.server)) {
            sniResolved = ApiConfigManager.getInstance().findTrojanSniGroup(boostInfo.server);
        }
        // 没有sni站点也不需要忽略证书，则可以跳过证书设置
        if (!isTrojanManualDoh && TextUtils.isEmpty(sniResolved)) {
            return;
        }

        boolean needCopyCore = false;
        boolean updatedSslConfig = false;

        // JSON supplied with the config replaces the boost's trojanJson; needCopyCore then makes
        // the rewritten JSON go back to config.inJson, so both stay the same.
        if (!TextUtils.isEmpty(config.inJson)) {
            needCopyCore = true;
            // 上游传来的json优先
            boostInfo.trojanJson = config.inJson;
        }
        // 根据json决策sni信息
        TrojanInfo trojanInfo = null;
        // An unparsable JSON leaves trojanInfo null, which skips the SNI step and the write-back
        // below.
        if (!TextUtils.isEmpty(boostInfo.trojanJson)) {
            try {
                trojanInfo = JsonUtils.fromJson(boostInfo.trojanJson, TrojanInfo.class);
            } catch (Throwable ignore) {
            }
        }

        if (trojanInfo != null && !TextUtils.isEmpty(sniResolved)) {
            if (trojanInfo.getSsl() == null) {
                trojanInfo.setSsl(new TrojanInfo.SslBean());
            }
            // An sni already present in the JSON is kept. A newly set one also turns verification
            // on.
            if (TextUtils.isEmpty(trojanInfo.getSsl().getSni())) {
                String sni = ApiConfigManager.getInstance().findTrojanSniGroup(boostInfo.server);
                if (!TextUtils.isEmpty(sni)) {
                    updatedSslConfig = true;
                    trojanInfo.getSsl().setSni(sni);
                    // 证书站点不忽略证书
                    trojanInfo.getSsl().setVerify(true);
                }
            }
        }

        if (isTrojanManualDoh) {
            try {
                Dns dns = new DnsLookup();
                // Multi mode collects addresses in the shared map and leaves server untouched;
                // single mode replaces server with its first resolved address. Lookup errors are
                // ignored, so the config keeps its host name.
                if (multi && receiver != null) {
                    resolveTrojanHosts(dns, boostInfo, trojanInfo, receiver);
                } else {
                    updatedSslConfig = resolveTrojanServer(dns, boostInfo, trojanInfo) || updatedSslConfig;
                }
            } catch (Throwable ignore) {
            }
        }

        // The JSON is rewritten only after an SNI change; resolution alone never sets this flag.
        if (updatedSslConfig) {
            String newJson = JsonUtils.toJson(trojanInfo);
            boostInfo.trojanJson = newJson;
            if (needCopyCore) {
                config.inJson = newJson;
            }
        }
    }

    private static void resolveSswHost(Dns dns, ConnectInfo info) throws UnknownHostException {
        // Replaces the SSW host (or server, when host is empty) with its first resolved address,
        // unless IpUtils.isValidIpv4 already accepts it.
        BoostInfo sswConf = info.getConfig().sswConf;
        if (sswConf == null) {
            return;
        }
        String host = sswConf.host;
        if (TextUtils.isEmpty(host)) {
            host = sswConf.server;
        }
        if (IpUtils.isValidIpv4(host)) {
            return;
        }
        String ipAddr = firstHostAddress(dns.lookup(host));
        if (!TextUtils.isEmpty(ipAddr)) {
            sswConf.host = ipAddr;
        }
    }

    private static boolean resolveTrojanServer(@NonNull Dns dns, @NonNull BoostInfo trojanConf, @Nullable TrojanInfo pjson) throws UnknownHostException {
        // Replaces a non-IPv4 server with its first resolved address, which may itself be IPv6.
        // pjson is not read, and every normal exit returns false.
        String server = trojanConf.server;
        if (!IpUtils.isValidIpv4(server)) {
            String ipAddr = firstHostAddress(dns.lookup(server));
            if (!TextUtils.isEmpty(ipAddr)) {
                trojanConf.server = ipAddr;
            }
        }
        return false;
    }

    private static void resolveTrojanHosts(@NonNull Dns dns, @NonNull BoostInfo boostInfo, @Nullable TrojanInfo pjson, @NonNull Map<String, List<String>> hosts) {
        // Only the server name is looked up, and only when IpUtils.isValidIpv4 rejects it. The
        // list is created before the lookup, so a failed lookup leaves an empty list for that
        // host, and two configs with the same server append to the same list.
        Set<String> hosts2lookup = new HashSet<>();
        if (!IpUtils.isValidIpv4(boostInfo.server)) {
            hosts2lookup.add(boostInfo.server);
        }

        for (String host : hosts2lookup) {
            try {
                List<String> hostAddrs = hosts.get(host);
                if (hostAddrs == null) {
                    hostAddrs = new ArrayList<>();
                    hosts.put(host, hostAddrs);
                }
                hostAddrs.addAll(resolveAddresses(dns.lookup(host)));
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    private static List<String> resolveAddresses(List<InetAddress> list) {
        // Converts each address to its text form; a null or empty list gives an empty result.
        List<String> addresses = new ArrayList<>();
        if (list != null && !list.isEmpty()) {
            for (InetAddress addr : list) {
                addresses.add(addr.getHostAddress());
            }
        }
        return addresses;
    }

    private static String firstHostAddress(List<InetAddress> list) {
        // Returns the text of the first address, or null for an empty list or an empty address
        // text.
        String addr1 = null;
        if (list.isEmpty()) {
            return addr1;
        }
        if (!TextUtils.isEmpty(list.get(0).getHostAddress())) {
            addr1 = list.get(0).getHostAddress();
        }
        return addr1;
    }

    /**
     * Reads the whole stream from BaseApp.openChannelStream into memory in 4096-byte chunks and
     * hands the bytes to ConfigKeyWriter.writeEncryptedKey. Both streams are closed by
     * try-with-resources, and any failure is only printed.
     */
    private static void copyCoreToDisk() {
        try {
            try (InputStream in = BaseApp.openChannelStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                int len = 0;
                byte[] buf = new byte[4096];
                while ((len = in.read(buf, 0, buf.length)) != -1) {
                    out.write(buf, 0, len);
                }
                ConfigKeyWriter.writeEncryptedKey(BaseApp.getAppContext2(), out.toByteArray());
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Parses one decimal IPv4 part into a byte. Values above 255 and leading zeros are rejected,
     * e.g. "255" gives (byte) 0xFF, while "256" and "010" throw NumberFormatException.
     */
    private static byte parseIpOctet(String segment) {
        byte ipByte;
        ipByte = (byte) (0xff & Integer.parseInt(segment));
        if (Integer.parseInt(segment) > 255 || (segment.startsWith("0") && segment.length() > 1)) {
            throw new NumberFormatException();
        }
        return ipByte;
    }

    private static byte[] parseIpv4(String ipv4) {
        // The limit of 5 keeps any fifth part, so five parts give length 5 and return null. Empty
        // parts survive too, e.g. a trailing dot gives four parts whose last is "", which fails
        // parseInt and returns null.
        String[] octets = ipv4.split("\\.", 5);
        if (octets.length != 4) {
            return null;
        }

        byte[] ip = new byte[4];
        try {
            for (int i = 0; i < 4; i++) {
                ip[i] = parseIpOctet(octets[i]);
            }
        } catch (NumberFormatException ignore) {
            return null;
        }
        return ip;
    }

    public void onVpnConnected(ClashProvider provider, boolean connected) {
        // Records the running state with its provider; a new connection also resets
        // HttpsDnsResolver's tests.
        VpnState.setRunning(provider, connected);
        if (connected) {
            HttpsDnsResolver.INSTANCE.resetTests();
        }
    }

    /**
     * Converts a JSON tree into plain Java values: arrays to ArrayList, objects to Gson's
     * insertion-ordered LinkedTreeMap, strings and booleans to String and Boolean, numbers by the
     * rule below. JSON null and anything else become null.
     */
    private static class MapJsonDeserializer implements JsonDeserializer<Map<String, Object>> {
        @Override
        public Map<String, Object> deserialize(JsonElement json, Type type, JsonDeserializationContext context)
                throws JsonParseException {
            return (Map<String, Object>) convertJson(json);
        }

        public Object convertJson(JsonElement json) {
            if (json.isJsonArray()) {
                List<Object> list = new ArrayList<>();
                JsonArray array = json.getAsJsonArray();
                for (JsonElement element : array) {
                    list.add(convertJson(element));
                }
                return list;
            } else if (json.isJsonObject()) {
                Map<String, Object> map = new LinkedTreeMap<>();
                JsonObject obj = json.getAsJsonObject();
                Set<Map.Entry<String, JsonElement>> entrySet = obj.entrySet();
                for (Map.Entry<String, JsonElement> entry : entrySet) {
                    map.put(entry.getKey(), convertJson(entry.getValue()));
                }
                return map;
            } else if (json.isJsonPrimitive()) {
                JsonPrimitive prim = json.getAsJsonPrimitive();
                if (prim.isBoolean()) {
                    return prim.getAsBoolean();
                } else if (prim.isString()) {
                    return prim.getAsString();
                } else if (prim.isNumber()) {
                    Number num = prim.getAsNumber();
                    // Whole numbers become Long and fractions stay Double; 3 gives 3L, while 2.5
                    // (long 2) gives 2.5.
                    if (num.doubleValue() == num.longValue()) {
                        return num.longValue();
                    } else {
                        return num.doubleValue();
                    }
                }
            }
            return null;
        }
    }

    @SuppressLint("CheckResult")
    private void submitConnectionInfo(ReqConnectionInfo report) {
        // On success clearConnectionInfo resets the report; errors go to ControllerObserver, which
        // is given this manager.
        ApiClient.getInstance().reportConnectionInfo(report)
                .subscribe(this::clearConnectionInfo, new ControllerObserver(this));
    }

    private void clearConnectionInfo(BaseResponse baseResponse) throws Exception {
        // Resets the current connectReport, whichever report was submitted. server_id returns to 0
        // so updateReportInfo fills it again, dns_duration goes to -1, and the stored copy in
        // preferences is emptied.
        ReqConnectionInfo connectionReport = this.connectReport;
        if (connectionReport != null) {
            connectionReport.user_ip = "";
            connectionReport.server_id = 0;
            connectionReport.server_ip = "";
            connectionReport.proto = "";
            connectionReport.total_duration = 0;
            connectionReport.http_success = false;
            connectionReport.http_duration = 0;
            connectionReport.icmp_delay = 0;
            connectionReport.bandwidth = 0;
            connectionReport.dns_success = false;
            connectionReport.dns_duration = -1;

            checkVpnResult = null;
            PrefsUtils.put(BaseApp.getAppContext2(), "connect_info_key", "");
        }
    }

    public void reportDisconnectStats() {
        // Sends only when a connection is stored, needReport is set and VpnManager is not pending.
        // The flag is cleared first, so a later disconnect does not report twice.
        if (connectInfo != null && needReport && !VpnManager.getInstance().pending) {
            // 上报一次,已上报，断开连接不要重复上报
            needReport = false;
            String user_ip = com.melnovio.common.app.AppConfigManager.getInstance().getIpInfo().getIp();
            String server_ip = getServerIp();
            String protocol = connectInfo.protoName;
            // Whole seconds since the connect response was stored, e.g. 90500 ms gives 90.
            long sec = (ServerTimeUtils.getCurrentTime() - connectTime) / 1000;
            long bandwidth = NetWorkSpeedUtils.getInstance().getCurrentRate();
            ReqConnectionInfo connectReport = this.connectReport;
            connectReport.user_ip = user_ip;
            connectReport.server_ip = server_ip;
            connectReport.proto = protocol;
            connectReport.bandwidth = bandwidth;
            connectReport.total_duration = sec;
            connectReport.server_id = connectInfo.lineID;
            // In multi mode this replaces server_ip and proto with the line chosen through
            // updateDelay.
            fillConnectionTarget(this.connectReport);
            submitConnectionInfo(this.connectReport);
        }
    }

    private boolean fillConnectionTarget(ReqConnectionInfo report) {
        // Returns false without a report or outside multi mode. In multi mode it returns true, but
        // changes the report only when updateDelay has stored a BoostInfo.
        if (report == null) {
            return false;
        }
        ConnectState state = connectState;
        if (state == null || !state.isMultiMode()) {
            return false;
        }
        if (state.boostInfo != null) {
            report.server_ip = state.boostInfo.getServerOrHost();
            report.proto = ConnectInfo.getProtoNameOf(state.boostInfo);
        }
        return true;
    }

    private void updateReportInfo() {
        //只在第一次准备连接修改状态  防止重连的时候更新
        if (connectReport != null && connectReport.server_id == 0 && connectInfo != null && isVpnRunning()) {
            connectReport.user_ip = com.melnovio.common.app.AppConfigManager.getInstance().getIpInfo().getIp();
            connectReport.server_id = connectInfo.lineID;
            connectReport.server_ip = getServerIp();
            connectReport.proto = connectInfo.protoName;
            connectReport.total_duration = (ServerTimeUtils.getCurrentTime() - connectTime) / 1000;
            connectReport.bandwidth = NetWorkSpeedUtils.getInstance().getCurrentRate();
            fillConnectionTarget(connectReport);
            PrefsUtils.put(BaseApp.getAppContext2(), "connect_info_key", JsonUtils.toJson(connectReport));
        }
    }

    private Disposable disconnectLine(int lineId, String session) {
        // Releases one line's session; the response is ignored and errors go to ConsumerAdapter.
        String requestAddress = String.format(Locale.US, "/line/disconnect/%d", lineId);
        return RxHttpHelper.put(requestAddress)
                .setDomainToLinesIfAbsent()
                .add("boostSession", session)
                .asResponse(BaseResponse.class)
                .subscribe(this::onDisconnectResponse, new ConsumerAdapter(this));
    }

    private Disposable disconnectSessions(String[] methods) {
        // Line id 0 with the session array releases the sessions of a multi connection in one
        // request.
        String requestAddress = String.format(Locale.ROOT, "/line/disconnect/%d", 0);
        return RxHttpHelper.put(requestAddress)
                .setDomainToLinesIfAbsent()
                .add("boostSessions", methods)
                .asResponse(BaseResponse.class)
                .subscribe(this::onDisconnectSessionsResponse, new ResultConsumer(this));
    }

    private void onDisconnectResponse(BaseResponse response) throws Exception {
        // nothing to do
    }

    private void onDisconnectSessionsResponse(BaseResponse response) throws Exception {
        // nothing to do
    }

    private void onConnectErrorHandled(ApiError error) throws Exception {
        // nothing to do
    }

    private void onMultiErrorHandled(ApiError error) throws Exception {
        // nothing to do
    }

    /**
     * Saves the current report JSON so restoreConnectionInfo can submit it again later; nothing is
     * saved when connectReport is null.
     */
    private void onSubmitFailure(ApiError error) throws Exception {
        // submit report failed
        LogUtils.w(tag, "summitConnectionInfo() error -> " + error);
        // 缓存当前上报数据，下次重新上报
        if (connectReport != null) {
            PrefsUtils.put(BaseApp.getAppContext2(), "connect_info_key", JsonUtils.toJson(connectReport));
        }
    }

    public static void handleConnectError(ConnectManager connectManager, ApiError error) {
        // Static entry point that forwards to the private handler and rethrows anything it throws
        // unchecked and unwrapped.
        try {
            connectManager.onConnectErrorHandled(error);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static void handleSubmitFailure(ConnectManager connectManager, ApiError error) {
        try {
            connectManager.onSubmitFailure(error);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static void handleMultiError(ConnectManager connectManager, ApiError error) {
        try {
            connectManager.onMultiErrorHandled(error);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // 不包装地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private void setConnection(ConnectInfo info, String protocol) {
        // The ConnectInfo also serves as its own config, so the multi-mode branch in
        // setCurrentConnection applies only when that object is a MultiConnectInfo.
        setCurrentConnection(info, info, protocol);
    }

    private void setCurrentConnection(ConnectInfo info, ConnectConfig config, String protocol) {
        // The protocol name sent in the request is stored on the connection. A new ConnectState
        // then drops any autoMode, boostInfo and delay kept for the previous connection.
        connectInfo = info;
        connectInfo.setProtocol(protocol);
        ConnectState cc = new ConnectState();
        if (config instanceof MultiConnectInfo) {
            cc.multiMode = true;
            // The boost sessions kept here are what disconnect sends through disconnectSessions.
            cc.cipherMethods = ((MultiConnectInfo) config).boostSessions;
        }
        connectState = cc;
    }

    private void setMultiConnection(ConnectInfo info, MultiConnectInfo config, String protocol) {
        // Passes the MultiConnectInfo as the config, so connectState gets multiMode and the boost
        // sessions while connectInfo holds the shell.
        setCurrentConnection(info, config, protocol);
    }

}
