/*
 * Collects one connection attempt into a report stored as client_connect_log, built by chained
 * calls between start() and build(). start() resets the data, the action path and both timers.
 * Each step method records the milliseconds since the previous step through setMap, which also
 * appends the step name to the path and moves lastTime forward, while plain setters add fields
 * without touching the timer. build() adds link status, duration, best line, the path and the
 * event chain, then hands the builder to ReportManager. Static helpers format delay lists and fill
 * retry, host and racing fields; the racing fields live in one class-wide map shared under the
 * class lock.
 */
package com.melnovio.common.report;

import android.text.TextUtils;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.DeviceUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.melnovio.common.DeviceInfo;
import com.melnovio.common.api.ApiConfigManager;
import com.melnovio.common.api.BestUrlManager;
import com.melnovio.common.api.EventListenerHolder;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.connect.ConnectInfo;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.MultiConnectInfo;
import com.melnovio.common.connect.entity.BoostInfo;
import com.melnovio.common.connect.vpn.VpnManager;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.available.ILineQuality;
import com.melnovio.common.line.available.TikAvailable;
import com.melnovio.common.line.available.UdpingResult;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.utils.ServerDateUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import d6.ConnectData;

public class ConnectBuilder extends ReportData {

    /**
     * Class-wide racing results, written by saveRacingUpdates and read by getHostRacingUpdates;
     * both touch it only while holding the ConnectBuilder class lock, since HashMap itself is not
     * thread-safe.
     */
    private static final Map<String, String> SESSION_VALUES = new HashMap<>();

    /**
     * 连接建立过程耗时
     */
    public long duration;
    //开始建立连接的时间
    private long startTime = 0;
    //上一个过程结束的时间
    private long lastTime = 0;
    /**
     * Action path such as start->getLines->connect-start; start() replaces it and build() writes
     * it as actionPath.
     */
    private StringBuffer stringBuffer = new StringBuffer();

    /**
     * Milliseconds since the last recorded step, as text; it does not move lastTime, so setMap
     * does that after this value is taken.
     */
    private String calculateTime() {
        return String.valueOf(ServerTimeUtils.getCurrentTime() - lastTime);
    }

    /**
     * Writes the five API host fields into the given map; both onPatch and recaptureHost use it,
     * so they put the same keys.
     */
    private void captureHostInfo(Map<String, String> result) {
        final String hostRacingPayload = AppConfigManager.getInstance().getHostCheckResult();
        result.put("dns", hostRacingPayload);
        result.put("host", BestUrlManager.getAuthority());
        result.put("hostSource", BestUrlManager.getSource());
        result.put("hostTestTime", String.valueOf(BestUrlManager.getRttMs()));
        result.put("urlTestTimes", String.valueOf(BestUrlManager.getPriority()));
    }

    /**
     * Adds common and task parameters plus device and host fields. The root, adb and emulator keys
     * are only written when their check is true, so an absent key means false, and an empty
     * Android ID is sent as the word empty.
     */
    @Override
    protected void onPatch(Map<String, String> result) {

        ReportManager.getInstance().addCommonParams(result);
        ReportManager.getInstance().addTaskFlag(result);

        result.put("killSwitch", AppConfigManager.getInstance().isKillSwitch()?"1":"0");
        result.put("selectMode",LineManager.getInstance().getProto().getName());
        result.put("deviceName", DeviceInfo.getInstance().getDeviceModel());
        result.put("deviceCode", DeviceInfo.getInstance().getDeviceName());
        String aId = ServerDateUtils.getAndroidId();
        if (TextUtils.isEmpty(aId)) {
            aId = "empty";
        }
        result.put("androidId", aId);

        if (DeviceUtils.isRooted()) {
            result.put("root", String.valueOf(1));
        }
        if (ServerDateUtils.isAdbEnabled()) {
            result.put("adb", String.valueOf(1));
        }
        if (DeviceUtils.isEmulator()) {
            result.put("emulator", String.valueOf(1));
        }
        captureHostInfo(result);
    }

    /**
     * Must come first: it clears earlier data, starts a new path, sets startTime and lastTime to
     * the same instant and marks the report started, which build() and currentApiHostIp check.
     * Calling it again begins a fresh report on the same instance.
     */
    public ConnectBuilder start() {
        clearData();
        stringBuffer = new StringBuffer();
        setStore("client_connect_log");
        stringBuffer.append("start");
        startTime = ServerTimeUtils.getCurrentTime();
        lastTime = ServerTimeUtils.getCurrentTime();
        duration = 0;
        setStart(true);
        invokePatch();
        return this;
    }

    /**
     * 读取用户配置
     */
    public ConnectBuilder setupProfile() {
        // Time since the previous step; like every setMap call it also appends the key to the path
        // and restarts the step timer.
        setMap("setupProfile", String.valueOf(ServerTimeUtils.getCurrentTime() - lastTime));
        return this;
    }

    /**
     * The sid is recorded only on an error resume; otherwise nothing is written.
     */
    public ConnectBuilder openErrorResumeViaSid(boolean isErrorResume, int sid) {
        if (isErrorResume) {
            putData("sys_next_via_sid", String.valueOf(sid));
        }
        return this;
    }

    /**
     * Central step recorder: appends -> and the key to the path, stores the value, then resets
     * lastTime. Callers compute the elapsed value before calling it, so the reset must stay last.
     * Example: start at 1000, getLines at 1250 stores 250, then connectStart at 1400 stores 150
     * and the path reads start->getLines->connect-start.
     */
    private void setMap(String key, String value) {
        stringBuffer.append("->");
        stringBuffer.append(key);
        putData(key, value);
        updateLastTime();
    }

    private void updateLastTime() {
        lastTime = ServerTimeUtils.getCurrentTime();
    }

    /**
     * 当前是否为离线模式
     */
    public ConnectBuilder setOffline(boolean has) {
        // Only true is written, as 1; false leaves the key absent.
        if (has) {
            putData("offline", String.valueOf(1));
        }
        return this;
    }

    public ConnectBuilder setStrategy(boolean isAuto) {
        if (isAuto) {
            putData("strategy", "auto");
        } else {
            putData("strategy", "current");
        }
        return this;
    }

    public ConnectBuilder setRegisterRegion(String region) {
        putData("registerRegion", region);
        return this;
    }

    public ConnectBuilder setRegion(String region) {
        putData("selectRegion", region);
        return this;
    }

    /**
     * Records the IP as redirectHost only when it is non-empty and differs from the host field
     * that captureHostInfo wrote.
     */
    public ConnectBuilder setConnectionHostIfNotEquals(String ip) {
        if (!TextUtils.isEmpty(ip) && !TextUtils.equals(getDataByKey("host"), ip)) {
            putData("redirectHost", ip);
        }
        return this;
    }

    public ConnectBuilder setConnectMethod(String method) {
        putData("method", method);
        return this;
    }

    public ConnectBuilder setRuleName(String ruleName) {
        // An empty rule name is turned into null before it is stored.
        if (TextUtils.isEmpty(ruleName)) {
            ruleName = null;
        }
        putData("rules", ruleName);
        return this;
    }

    public ConnectBuilder getLines() {
        setMap("getLines", String.valueOf(ServerTimeUtils.getCurrentTime() - lastTime));
        return this;
    }

    /**
     * With a proxy, records its address, a name that falls back to ip-port when line_id is empty,
     * and the ping as both server_delay and ping; available is 1 for a ping below 65535 and 0
     * otherwise, so 120 gives 1. Delays are added from getDelaysText only when that text is
     * non-empty, whether or not the proxy is null.
     */
    public ConnectBuilder setActiveBoostInfo(BoostInfo poxy, int ping, Map<BoostInfo, Integer> delays) {
        if (poxy != null) {
            String ip = extraIp(poxy);
            String name = poxy.line_id;
            if (TextUtils.isEmpty(name)) {
                name = ip + "-" + poxy.port;
            }
            putData("server_ip", ip);
            putData("server_name", name);
            putData("server_delay", String.valueOf(ping));
            putData("ping", String.valueOf(ping));
            putData("available", String.valueOf((ping < 65535) ? 1 : 0));
        }

        final String delaysText = getDelaysText(delays);
        if (!TextUtils.isEmpty(delaysText)) {
            putData("delays", delaysText);
        }
        return this;
    }

    public ConnectBuilder connectOn() {
        setMap("connect-on", String.valueOf(ServerTimeUtils.getCurrentTime() - lastTime));
        // Stores the step time, then the total since startTime; the assignment also sets the
        // duration field, which build() keeps instead of recomputing once connect-on exists.
        putData("duration", String.valueOf(duration = ServerTimeUtils.getCurrentTime() - startTime));
        return this;
    }

    /**
     * 真正开始连接错误，尝试重启
     */
    public ConnectBuilder retry(String retryMessage) {
        // Records the elapsed time as a step and marks the retry together with its message.
        setMap("retry", String.valueOf(ServerTimeUtils.getCurrentTime() - lastTime));
        putData("retry", String.valueOf(1));
        putData("retry-error", retryMessage);
        return this;
    }

    /**
     * 要连接的核心线路
     */
    public ConnectBuilder setConnectLineInfo(LineInfo line, MultiConnectInfo multiConnectInfo) {

        // Three paths. With a line, its quality fields are stored and the method returns at once.
        // Without one, a multi-connect info adds the udp flag and a JSON map of line id to TCP
        // latency, then control still falls through to the current connection, whose fields use -1
        // for loss, ping and availability. With no current connection, server_name becomes error
        // server.
        if (line != null) {
            Long tcpPing = TikAvailable.get().getLatencyOfLineId(line.id);
            putData("packetLoss", String.valueOf(line.getLost()));
            putData("ping", String.valueOf(line.getAvgRttMs()));
            // A null latency from TikAvailable is stored as the text null, since String.valueOf
            // takes the Object overload.
            putData("tcpPing", String.valueOf(tcpPing));
            putData("server_ip", line.ipaddr);
            putData("server_name", line.name);
            putData("available", String.valueOf(line.available));
            UdpingResult udpingResult = line.udpingResult;
            if (udpingResult != null) {
                putData("udp_avg", String.valueOf(udpingResult.avgRtt));
                putData("udp_loss", String.valueOf(line.udpingResult.loss));
            }
            // The udp relay flag is only recorded for lines that are not game lines.
            if (!line.isGameLine()) {
                putData("udp", AppConfigManager.getInstance().isUdpRelayEnabled() ? String.valueOf(1) : String.valueOf(0));
            }
            return this;
        }
        if (multiConnectInfo != null) {
            putData("udp", AppConfigManager.getInstance().isUdpRelayEnabled() ? String.valueOf(1) : String.valueOf(0));
            List<Integer> lineIds = multiConnectInfo.lineIds;
            if (lineIds != null && !lineIds.isEmpty()) {
                // LinkedHashMap keeps the ids in lineIds order so the JSON follows it; null ids
                // are skipped.
                Map<String, Long> outMap = new LinkedHashMap<>();
                for (Integer integer : lineIds) {
                    if (integer == null) continue;
                    Long tcpPing = TikAvailable.get().getLatencyOfLineId(integer);
                    outMap.put(String.valueOf(integer), tcpPing);
                }
                putData("tcpPings", JsonUtils.toJson(outMap));
            }
        }
        LogUtils.i("setConnectLineInfo but lineInfo is null");
        ConnectInfo connectInfo = ConnectManager.getInstance().getCurrentConnect();
        if (connectInfo != null) {
            putData("packetLoss", String.valueOf(-1));
            putData("ping", String.valueOf(-1));
            // The server IP comes from the ss config first, else the gts config; with neither, no
            // server_ip is written here.
            if (connectInfo.config != null) {
                if (connectInfo.config.ssConf != null) {
                    putData("server_ip", connectInfo.config.ssConf.server);
                } else if (connectInfo.config.gtsConf != null) {
                    putData("server_ip", connectInfo.config.gtsConf.server);
                }
            }
            putData("server_name", connectInfo.lineName);
            putData("available", String.valueOf(-1));
        } else {
            putData("server_name", "error server");
        }
        return this;
    }

    /**
     * 连接后，验证连接是否生效
     */
    public ConnectBuilder setAfterConnect(int code, String msg, long ttfb, String httpResp, long cost, long http204, long useHttpTime) {
        ServerTimeUtils.getCurrentTime();
        // Stores the check cost and result code; the checkVpn key is what hasAfterCheckData tests.
        putData("checkVpnTime", String.valueOf(cost));
        putData("checkVpn", String.valueOf(code));
        if (!TextUtils.isEmpty(msg)) {
            putData("checkVpnMsg", msg);
        }

        putData("ttfb", String.valueOf(ttfb));
        putData("contextLength", httpResp);

        // The current session is added, with session lost passed to ConnectManager as the fallback
        // text.
        putData("session", ConnectManager.getInstance().getCurrentSession("session lost"));
        return this;
    }

    public ConnectBuilder setSystemNetworkLog() {
        // Writes 1 when the app context is on a VPN network and null otherwise.
        putData("networkTransport", VpnManager.isVpnNetwork(FobApp.getAppContext()) ? String.valueOf(1) : null);
        return this;
    }

    public ConnectBuilder collectSystemProps() {
        return this;
    }

    public ConnectBuilder setConnectMode(String mode) {
        putData("connectMode", mode);
        return this;
    }

    public ConnectBuilder setProcess() {
        putData("rawPid", String.valueOf(android.os.Process.myPid()));
        return this;
    }

    public ConnectBuilder setRequestMode(String source, String mode) {
        putData("requestModeSource", source);
        putData("requestMode", mode);
        return this;
    }

    public ConnectBuilder setAvailableLines(ILineQuality availableTikLine) {
        // Each line set is serialized as a JSON array, the two totals are stored as text, and
        // aliveReviews is only added when TikAvailable returns a non-empty graph.
        putData("aliveLines", JsonUtils.toJson(availableTikLine.getAllAvailableLine().toArray()));
        putData("excludeLine", JsonUtils.toJson(availableTikLine.getAllExcludeLine().toArray()));
        putData("cancelLine", JsonUtils.toJson(availableTikLine.getAllCanceledLine().toArray()));
        putData("httpExcludeLine", JsonUtils.toJson(availableTikLine.getAllHttpExcludeLine().toArray()));
        putData("lineCount", "" + availableTikLine.getTotalLine());
        putData("tcpTotalTime", "" + availableTikLine.getTotalTime());
        String testBestGraph = TikAvailable.get().getTcpTestBestGraph();
        if (!TextUtils.isEmpty(testBestGraph)) {
            putData("aliveReviews", testBestGraph);
        }
        return this;
    }

    public ConnectBuilder setHitLine(ILineQuality availableTikLine, int lineId) {
        // Delegates with a one-element list, so hitStats is never written on this path.
        return setHitLine(availableTikLine, Collections.singletonList(lineId));
    }

    /**
     * Counts how many of the given ids fall in each of the four line sets; one id may count in
     * several. hitLines lists each non-zero set, or +none when no id matched or the list is empty.
     * For ids 3 and 5, with 3 available and 5 excluded, hitLines is +available+exclude and,
     * because there are at least two ids, hitStats is 1:1:0:0.
     */
    public ConnectBuilder setHitLine(ILineQuality availableTikLine, List<Integer> lineIds) {
        StringBuilder sb = new StringBuilder();
        int available = 0;
        int exclude = 0;
        int cancel = 0;
        int httpExclude = 0;
        for (Integer lineId : lineIds) {
            if (availableTikLine.getAllAvailableLine().contains(lineId)) {
                available++;
            }
            if (availableTikLine.getAllExcludeLine().contains(lineId)) {
                exclude++;
            }
            if (availableTikLine.getAllCanceledLine().contains(lineId)) {
                cancel++;
            }
            if (availableTikLine.getAllHttpExcludeLine().contains(lineId)) {
                httpExclude++;
            }
        }
        if (available > 0) {
            sb.append("+available");
        }
        if (exclude > 0) {
            sb.append("+exclude");
        }
        if (cancel > 0) {
            sb.append("+cancel");
        }
        if (httpExclude > 0) {
            sb.append("+httpExclude");
        }
        if (sb.length() <= 0) {
            sb.append("+none");
        }
        putData("hitLines", sb.toString());
        if(lineIds.size()>=2) {
            putData("hitStats", available + ":" + exclude + ":" + cancel + ":" + httpExclude);
        }
        return this;
    }

    /**
     * 选择一条线路的方案
     */
    public ConnectBuilder setImplementMode(String sourcePluginName) {
        putData("implementMode", sourcePluginName);
        return this;
    }

    /**
     * connectStart 耗时，距上一个过程的时间
     */
    public ConnectBuilder connectStart() {
        // Records the step, then adds the process id through setProcess.
        setMap("connect-start", calculateTime());
        return setProcess();
    }

    public ConnectBuilder connectCancel() {
        setMap("connect-cancel", String.valueOf(ServerTimeUtils.getCurrentTime() - lastTime));
        // The step is recorded before the fixed error text is stored.
        putData("error", "connect cancel");
        return this;
    }

    /**
     * 发生错误
     */
    public ConnectBuilder connectError() {
        setMap("connect-error", String.valueOf(ServerTimeUtils.getCurrentTime() - lastTime));
        return this;
    }

    /**
     * 获取用户服务Session
     */
    public ConnectBuilder getSession() {

        setMap("getSession", calculateTime());
        return this;
    }

    /**
     * 注册 耗时
     */
    public ConnectBuilder register() {
        setMap("register", String.valueOf(ServerTimeUtils.getCurrentTime() - lastTime));
        return this;
    }

    public ConnectBuilder changeLine() {
        // Stores a marker value of 1 rather than an elapsed time, yet still appends the key to the
        // path and resets the step timer.
        setMap("changeLine", String.valueOf(1));
        return this;
    }

    /**
     * 切换代理模式
     */
    public ConnectBuilder changeMode() {
        // Same marker-style step as changeLine.
        setMap("changeMode", String.valueOf(1));
        return this;
    }

    /**
     * 是否已有连接后的检查数据
     */
    public boolean hasAfterCheckData() {
        // True once setAfterConnect has stored checkVpn.
        return hasDataKey("checkVpn");
    }

    /**
     * 是否已经连接成功
     */
    public boolean isConnectSuccess() {
        // Tests the connect-success key that connectSuccess writes through setMap.
        return hasDataKey("connect-success");
    }

    /**
     * 是否已经连接上
     */
    public boolean isConnectOn() {
        // Tests the connect-on key written by connectOn; build() uses it to choose linkStatus and
        // whether to recompute duration.
        return hasDataKey("connect-on");
    }


    public ConnectBuilder connectSuccess() {
        setMap("connect-success", String.valueOf(ServerTimeUtils.getCurrentTime() - lastTime));
        return this;
    }

    public ConnectBuilder sswBuildError(String error) {
        // Stores the error text as the step value, or the text null for a null error, and appends
        // sswBuildError to the path.
        setMap("sswBuildError", String.valueOf(error));
        return this;
    }

    @NonNull
    public static String extraIp(@Nullable BoostInfo ssConf) {
        // Empty string for null, so callers can concatenate without a null check.
        return ssConf == null ? "" : ssConf.getServerOrHost();
    }

    @NonNull
    public static String extraIpPort(@Nullable BoostInfo connectInfo) {
        // Gives ip-port, or an empty string for null.
        return extraIp(connectInfo) + (connectInfo == null ? "" : "-" + connectInfo.port);
    }

    /**
     * 格式 [{name=ip-port,type=xxx,delay=222},{name=ip-port,type=xxx,delay=222}]
     */
    public static String getDelaysText(Map<BoostInfo, Integer> poxyAndDelay) {
        // Entries are sorted by delay ascending and each is written as
        // {name=ip-port,type=proto,delay=n}; every entry starts with a comma, which is dropped
        // before the brackets are added. Example: delays 120 and 80 give
        // [{...delay=80},{...delay=120}]. A null or empty map gives an empty string, which
        // setActiveBoostInfo skips.
        if (poxyAndDelay != null && !poxyAndDelay.isEmpty()) {
            List<Map.Entry<BoostInfo, Integer>> lists = new ArrayList<>(poxyAndDelay.entrySet());
            Collections.sort(lists, (t1, t2) -> Integer.compare(t1.getValue(), t2.getValue()));

            StringBuilder sb = new StringBuilder();
            for (Map.Entry<BoostInfo, Integer> entry : lists) {
                BoostInfo connectInfo = entry.getKey();
                sb.append(",")
                        .append("{")
                        .append("name")
                        .append("=")
                        .append(extraIpPort(connectInfo))
                        .append(",")
                        .append("type")
                        .append("=")
                        .append(connectInfo == null ? "" : connectInfo.getVirtualProtoName())
                        .append(",")
                        .append("delay")
                        .append("=")
                        .append(entry.getValue())
                        .append("}");
            }

            if (sb.length() > 0) {
                sb.deleteCharAt(0);
                sb.insert(0, "[");
                sb.append("]");
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Lists each pair's delay in order, with nulls written as null, and sets outAvg to the
     * smallest positive delay, or -1 when none is positive. Example: (1,40),(2,null),(3,25) gives
     * [40,null,25] with outAvg 25. Null or empty input gives an empty string.
     */
    public static String getIdDelaysText(List<Pair<Integer, Long>> idDelays, AtomicLong outAvg) {
        // Reset first so the value is -1 even when the list is empty.
        outAvg.set(-1);
        if (idDelays != null && !idDelays.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Pair<Integer, Long> pair : idDelays) {
                sb.append(",").append(pair.second);
                if (pair.second != null && pair.second > 0) {
                    if (outAvg.get() < 0 || pair.second < outAvg.get()) {
                        outAvg.set(pair.second);
                    }
                }
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(0);
                sb.insert(0, "[");
                sb.append("]");
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    public ConnectBuilder currentApiHostIp(String ip) {
        // Ignored until start() has run; all slashes are removed, so /host becomes host.
        if (isStart()) {
            if (ip != null) {
                ip = ip.replace("/", "");
            }
            putData("host-ip", ip);
        }
        return this;
    }

    public ConnectBuilder gtsPing(float ping, float lose) {
        putData("gtsPingAvg", String.valueOf(ping));
        putData("gtsPingLoss", String.valueOf(lose));
        return this;
    }

    /**
     * 是否报告gts_ping数据
     */
    public boolean hasGstData() {
        return hasDataKey("gtsPingAvg");
    }

    /**
     * Read-only counterpart of calculateTime; lastTime is left as it is.
     */
    public long getElapsedMsSinceLastAction() {
        return ServerTimeUtils.getCurrentTime() - lastTime;
    }

    public ConnectBuilder setRetryCount(int retrys) {
        putData("retryCount", String.valueOf(retrys));
        return this;
    }

    public ConnectBuilder setReason(int reason) {
        putData("reason", String.valueOf(reason));
        return this;
    }

    /**
     * Takes the API host fields again, since the host may have changed since start().
     */
    public ConnectBuilder recaptureHost() {
        // A fresh map is filled and then merged so the five host keys are written again with
        // current values.
        Map<String, String> hostInfo = new HashMap<>();
        captureHostInfo(hostInfo);
        putDataAll(hostInfo);
        return this;
    }

    /**
     * 收集数据
     */
    public ReportSender build() {
        // When nothing was recorded or start() was never called, no summary fields are added, and
        // an unstarted builder is cleared first; a sender is still returned either way.
        if (isDataEmpty() || !isStart()) {
            if (!isStart()) {
                clearData();
                LogUtils.w("ConnectBuilder is not started");
            }
            return ReportManager.getInstance().wrapTakeReport(this);
        }
        // Without connect-on, duration is measured up to now and linkStatus is 0; otherwise the
        // duration set by connectOn stands.
        if (!isConnectOn()) {
            duration = ServerTimeUtils.getCurrentTime() - startTime;
            putData("duration", String.valueOf(duration));
            putData("linkStatus", String.valueOf(0));
        } else {
            putData("linkStatus", String.valueOf(1));
        }

        // Snapshot of the fastest region's best line at build time, formatted with Locale.US; lost
        // is cast to int to fit %d.
        LineInfo line = LineManager.getInstance().getFastestRegion().getBestLine();
        if (line != null) {
            putData("bestLine", String.format(Locale.US, "%s | %s/ ping: %d ms, lost: %d, available: %d ",
                    line.ipaddr,
                    line.name,
                    line.avgRttMs,
                    (int) line.lost,
                    line.available));
        }

        // After start() the path always holds at least start, so actionPath is written for any
        // started report.
        if (stringBuffer != null && !TextUtils.isEmpty(stringBuffer.toString())) {
            putData("actionPath", stringBuffer.toString());
        }
        final String events = ReportManager.getInstance().drainEventChain();
        if (!TextUtils.isEmpty(events)) {
            putData("eventTracks", events);
        }

        return ReportManager.getInstance().wrapTakeReport(this);
    }

    public ConnectBuilder setFirstError(Throwable e) {
        putData("firstCause", e == null ? null : e.getMessage());
        return this;
    }

    public ConnectBuilder setSupplierPath(String path, Throwable error) {
        putData("supplier", path);
        putData("supplier-err", error == null ? null : error.getMessage());
        return this;
    }

    /**
     * Stores the message, then gathers the failing host, the current time in seconds and the
     * racing snapshot into a side map, adds the VPN network flag, merges the side map and ends
     * with the process id.
     */
    private ConnectBuilder error(String urlAuthority, String message) {
        putData("error", message);
        List<LogsBean.KvBean> loadLog = new ArrayList<>();
        Map<String, String> putDatas = new HashMap<>();

        putDatas.put("errorHost", urlAuthority);
        putDatas.put("errorTime", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())));

        getHostRacingUpdates(loadLog, putDatas);
        setSystemNetworkLog();
        putDataAll(putDatas);
        return setProcess();
    }

    @Nullable
    private static String getValue(List<LogsBean.KvBean> items, @NonNull String key) {
        if (items != null && !items.isEmpty()) {
            for (LogsBean.KvBean bean : items) {
                if (bean.getKey().equals(key)) {
                    return bean.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Parses with a Locale.ROOT NumberFormat and keeps the integer part, so 3.7 gives 3 and a
     * leading number such as 5abc gives 5; empty text or any parse failure returns def.
     */
    private static int parseInt(String value, int def) {
        if (TextUtils.isEmpty(value)) {
            return def;
        }
        try {
            NumberFormat format = NumberFormat.getInstance(Locale.ROOT);
            Number number = format.parse(value);
            def = number == null ? def : number.intValue();
        } catch (Throwable e) {
        }
        return def;
    }

    public static void loadRetryUpdates(@NonNull List<LogsBean.KvBean> items,
                                         boolean triggeredFromListener,
                                         boolean shown,
                                         Map<String, String> putDatas) {
        // The retry count is one more than the stored value: 2 becomes 3, and a missing or
        // unparsable value becomes 1. The reason is startup when triggered from the listener and
        // netChanged otherwise.
        putDatas.put("reportRetries", String.valueOf(parseInt(getValue(items, "reportRetries"), 0) + 1));
        putDatas.put("reportRetryReason", triggeredFromListener ? "startup" : "netChanged");
        putDatas.put("reportNetwork", AppUtils.getNetworkType(FobApp.getAppContext()));
        // psrStatus is 1 when shown and an empty string otherwise.
        if (shown) {
            putDatas.put("psrStatus", String.valueOf(1));
        } else {
            putDatas.put("psrStatus", "");
        }
    }

    /**
     * 尝试重新建立
     */
    public static void loadRebuildUpdates(@NonNull List<LogsBean.KvBean> items,
                                           boolean shown,
                                           Map<String, String> putDatas) {
        // Same counting and psrStatus rule as loadRetryUpdates, without a retry reason.
        putDatas.put("reportRetries", String.valueOf(parseInt(getValue(items, "reportRetries"), 0) + 1));
        putDatas.put("reportNetwork", AppUtils.getNetworkType(FobApp.getAppContext()));
        if (shown) {
            putDatas.put("psrStatus", String.valueOf(1));
        } else {
            putDatas.put("psrStatus", "");
        }
    }

    public static void loadErrorUpdates(@NonNull List<LogsBean.KvBean> items,
                                         String putLastError,
                                         Map<String, String> putDatas) {
        putDatas.put("reportLastError", putLastError);
    }

    /**
     * 加载实时连接信息
     */
    public static void loadRealtimeUpdatesInto(@NonNull Map<String, String> putDatas) {

        // Chooses reportHostInfo from three cases: no connect host gives the authority, a best
        // host that is an IP literal gives the connect host alone, and otherwise it is
        // authority/connectHost.
        final String connectHost = EventListenerHolder.getConnectHost();
        final String host = BestUrlManager.getHost();
        final String authority = BestUrlManager.getAuthority();

        if (TextUtils.isEmpty(connectHost)) {
            putDatas.put("reportHostInfo", authority);
        } else {
            if (Patterns.IP_ADDRESS.matcher(host).matches()) {
                putDatas.put("reportHostInfo", connectHost);
            } else {
                putDatas.put("reportHostInfo", authority + "/" + connectHost);
            }
        }

    }

    private static void getHostRacingUpdates(@NonNull List<LogsBean.KvBean> items,
                                             Map<String, String> putDatas) {

        // The lock keeps the flavor fill-in and the JSON snapshot atomic with respect to
        // saveRacingUpdates.
        synchronized (ConnectBuilder.class) {

            // flavor is filled in on demand so the snapshot carries it even before any racing
            // result has been saved.
            if (!SESSION_VALUES.containsKey("flavor")) {
                SESSION_VALUES.put("flavor", ApiConfigManager.getInstance().getFlavor());
            }
            final String realtime = JsonUtils.toJson(SESSION_VALUES);
            putDatas.put("reportRacing", realtime);
        }
    }

    /**
     * Replaces the racing fields under the class lock; update holds the save time in epoch
     * seconds.
     */
    public static void saveRacingUpdates(String topHost, String topIp, String hostErrors, String ipErrors, long testTimeMs) {

        synchronized (ConnectBuilder.class) {
            SESSION_VALUES.put("host_top", topHost);
            SESSION_VALUES.put("ip_top", topIp);
            SESSION_VALUES.put("host_err", hostErrors);
            SESSION_VALUES.put("elapsed", String.valueOf(testTimeMs));
            SESSION_VALUES.put("flavor", ApiConfigManager.getInstance().getFlavor());
            SESSION_VALUES.put("update", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())));
        }
    }


    /**
     * 服务器分配地址
     */
    public ConnectBuilder useHost(String ssr, String ip) {
        // Three setMap calls, so all three keys join the path and each resets lastTime; the values
        // are a marker, the host and its IP, not durations.
        setMap("vpnUseHost", String.valueOf(1));
        setMap("vpnHost", ssr);
        setMap("vpnHostIp", ip);
        return this;
    }

    public ConnectBuilder switchDnsMode(String dnsMode) {
        // Records the time since the previous step before storing the DNS mode.
        setMap("dns-switch", String.valueOf(ServerTimeUtils.getCurrentTime() - lastTime));
        putData("benchmark-dns-mode", dnsMode);
        return this;
    }

    public ConnectBuilder vpnCoreError(String message) {
        // Reports a core error against the current API authority.
        return error(BestUrlManager.getAuthority(), message);
    }

    /**
     * error-source is only set for a non-empty method; the host comes from the connection data and
     * falls back to the current API authority when the data is null or its host is empty.
     */
    public ConnectBuilder error(String method, @Nullable ConnectData connect, String message) {
        if (!TextUtils.isEmpty(method)) {
            putData("error-source", method);
        }
        String host = connect == null ? null : connect.getAccessHost();
        if (TextUtils.isEmpty(host)) {
            host = BestUrlManager.getAuthority();
        }
        return error(host, message);
    }

    public ConnectBuilder benchmarks(long[] dnsIps, long usedTime, int httpsCode) {
        // Arrays.toString gives the [a, b] form, or null for a null array.
        putData("benchmark-dns", Arrays.toString(dnsIps));
        putData("benchmark-https", String.valueOf(usedTime));
        putData("benchmark-https-code", String.valueOf(httpsCode));
        return this;
    }

    public ConnectBuilder benchmarksError(long[] dnsIps, long usedTime, String httpsErr) {
        putData("benchmark-dns", Arrays.toString(dnsIps));
        putData("benchmark-https", String.valueOf(usedTime));
        putData("benchmark-https-error", httpsErr);
        return this;
    }

}
