/*
 * Builds the RxJava chain that fetches a connection config for a chosen line, a single region or
 * auto mode, and falls back through retries when that fails. connect creates one ConnectContext
 * holding the region, protocol state, tracker and failure counters, and every step of the chain
 * reads or updates it. Each request is wrapped by ResponseTransformer, so both successes and
 * failures feed those counters. startConnect waits for the HTTP client refresh, dispatches the
 * request and may race it against a delayed request to a redirected region. If that fails it
 * retries with manual line picks, then checks the result and falls back to the free region when no
 * entry is usable. Step tags recorded through track trace the path the chain took.
 */
package com.melnovio.common.connect;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.util.StringUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.api.ApiConfigManager;
import com.melnovio.common.api.BestUrlManager;
import com.melnovio.common.api.HttpClientManager;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.api.error.TikServerException;
import com.melnovio.common.api.host.HttpsDnsResolver;
import com.melnovio.common.connect.vpn.ConnectAttempt;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.line.available.ILineQuality;
import com.melnovio.common.line.available.TikAvailable;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.overwrite.RxSchedulers;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.StepTracer;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ExceptionHelper;

import app.executor.TaskPoster;

import io.reactivex.functions.Function;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import rxhttp.wrapper.exception.HttpStatusCodeException;

public class ConnectHelper {
    
    /**
     * Retry path for VIP auto mode. It asks for the fastest region with retry enabled and, unlike
     * requestConnConf, never takes the multi-line shortcut.
     */
    private static Observable<ConnectConfig> confConnRetry(ConnectContext ctx) {
        ctx.track("conf_conn_retry");
        return ConnectManager.getInstance().
                connectRegionWithRetry(LineManager.getInstance().getFastestRegion(), ctx.protoMode, true)
                .compose(new ResponseTransformer<>(ctx))
                .compose(IdentityTransformer.identity());
    }
    
    /**
     * Last resort used by validateConfig when a result has no usable entry. It requests the free
     * region with retry enabled. The result is returned from inside validateConfig's flatMap, so
     * it is not validated a second time.
     */
    private static Observable<ConnectConfig> finalConfFallback(ConnectContext ctx) {
        ctx.track("final_conf_fallback");
        return requestConf(ctx, LineManager.getInstance().getFreeRegion(), true);
    }
    
    /**
     * Non-VIP auto path. It takes the multi-line request when redirMulti allows it and otherwise
     * asks for a free-region config for ctx.currentRegion.
     */
    private static Observable<ConnectConfig> confFree(ConnectContext ctx) {
        ctx.track("conf_free");
        var servers = redirMulti(ctx);
        if (servers != null) {
            return servers;
        }
        return ConnectManager.getInstance().connectFreeRegion(ctx.currentRegion, ctx.protoMode)
                .compose(new ResponseTransformer<>(ctx))
                .compose(IdentityTransformer.identity());
    }
    
    /**
     * Shared by finalConfFallback and confFreeRetry. The ResponseTransformer lets responses and
     * failures update the context counters and tracker, and the identity transformer only widens
     * the element type.
     */
    private static Observable<ConnectConfig> requestConf(ConnectContext ctx, RegionList.Region region, boolean retry) {
        return ConnectManager.getInstance().connectRegionWithRetry(region, ctx.protoMode, retry)
                .compose(new ResponseTransformer<>(ctx))
                .compose(IdentityTransformer.identity());
    }
    
    /**
     * Context-free variant with no ResponseTransformer, so its failures do not count toward the
     * retry windows and leave no tracker tags.
     */
    public static Observable<ConnectConfig> requestRegion(RegionList.Region region, ProtoState protoMode, boolean retry) {
        return ConnectManager.getInstance().connectRegionWithRetry(region, protoMode, retry)
                .compose(IdentityTransformer.identity());
    }
    
    private static Observable<ConnectConfig> confFreeRetry(ConnectContext ctx) {
        ctx.track("conf_free_retry");
        return requestConf(ctx, ctx.currentRegion, true);
    }
    
    /**
     * Written from Rx callbacks and read through getManualRetryCount from other threads, hence
     * volatile. connect resets it to 0, and each manual pick sets it to the current attempt
     * number.
     */
    private static volatile int manualRetryCount = 0;
    public static int getManualRetryCount() {
        return manualRetryCount;
    }
    
    /**
     * Returns null rather than an empty Observable when the multi-line request does not apply, so
     * callers fall through to their single-region request. Three things are required: the context
     * flag, the remote always-multi experiment and a protocol accepted by supportsMulti. The line
     * count is clamped to at least 1 even if the configured count is 0 or negative.
     */
    private static Observable<ConnectConfig> redirMulti(ConnectContext ctx) {
        if (!isAlwaysConnMulti(ctx.supportMulti) || !supportsMulti(ctx.protoMode)) {
            return null;
        }
        ctx.track("redir_multi");
        int count = Math.max(1, ctx.requestLineCount);
        return ConnectManager.getInstance().connectMultiple(ctx.currentRegion, ctx.protoMode, count)
                .compose(new ResponseTransformer<>(ctx))
                .compose(IdentityTransformer.identity());
    }
    /**
     * Accepts auto, ss, trojan and vless. The ss-with-core-"c" case is rejected before the list is
     * checked, so ss with core "" gives true and ss with core "c" gives false. Every other
     * protocol gives false.
     */
    private static boolean supportsMulti(@NonNull ProtoState protoMode) {
        // ss with the "c" core never goes multi-line
        if (protoMode.currentProto == ConnectInfo.Proto.ss &&
                ("c".equals(protoMode.currentCore))) {
            return false;
        }
        return (protoMode.currentProto == ConnectInfo.Proto.auto ||
                protoMode.currentProto == ConnectInfo.Proto.ss ||
                protoMode.currentProto == ConnectInfo.Proto.trojan
                || protoMode.currentProto == ConnectInfo.Proto.vless);
    }
    
    /**
     * Acts only when the protocol was switched away from its origin and the server answered with
     * API code 30005. In that case it resets the shared ProtoState to the origin protocol and
     * records an "rb:" tag for the restored protocol. onErrorRedirect uses the return value to
     * decide whether to request again. The auto paths ignore the return value but still get the
     * reset state.
     */
    private static boolean handleRedirectError(ConnectContext ctx, Throwable throwable) {
        ProtoState proto = ctx.protoMode;
        var res = false;
        if (!proto.currentProto.equals(proto.originProto) &&
                (throwable instanceof TikServerException) &&
                ((TikServerException) throwable).getApiCode() == 30005) {
            proto.reset();
            res = true;
            ctx.track(buildTag("rb", ctx.protoMode.currentProto, ctx.protoMode.currentCore));
        }
        return res;
    }
    
    /**
     * A null config counts as invalid, so isValidConfExist is only called on a present config.
     */
    private static boolean hasValidConfig(ConnectInfo info) {
        if (info.config == null) {
            return false;
        }
        return info.config.isValidConfExist();
    }
    
    /**
     * Reports unusable only when the info has neither a smartun config nor a valid regular config.
     */
    @Deprecated
    public static boolean isUnusable(ConnectInfo connInfo) {
        if (hasSmartunConfig(connInfo)) {
            return false;
        }
        return !hasValidConfig(connInfo);
    }
    
    /**
     * The protocol name is lowercased with Locale.ROOT so the tag does not change with the device
     * locale. With prefix "p" and core "ca" the result is "p:<name>_ca". With an empty or null
     * core it is "p:<name>" with no underscore.
     */
    private static String buildTag(String prefix, ConnectInfo.Proto proto, String core) {
        if (TextUtils.isEmpty(core) || "".equals(core)) {
            return String.format("%s:%s", prefix, proto.getName().toLowerCase(java.util.Locale.ROOT));
        }
        return String.format("%s:%s_%s", prefix, proto.getName().toLowerCase(java.util.Locale.ROOT), core);
    }
    
    /**
     * Takes lines from LineManager and uses region.lines when that returns none. A single line is
     * returned at once without any VIP or exclude check, and ava is set to 1. Otherwise paid lines
     * are skipped for non-VIP users. The rest are split into available, not-available and blocked
     * groups, and pickRandom searches the groups in that order. ava receives the number of
     * eligible lines. The result is 0 only when no line is eligible.
     */
    public static int pickLineInRegion(RegionList.Region region, Set<Integer> excludeLineIds, AtomicInteger ava) {
        int selectedLineId = 0;
        int regionId = region.regionId;
        var lines = LineManager.getInstance().getRegionLines(regionId);
        if (lines == null || lines.isEmpty()) {
            lines = region.lines;// 使用 region 对象里的线路
        }
        if (lines != null && !lines.isEmpty()) {
            if (lines.size() == 1) {
                ava.set(1);
                return lines.get(0).id;
            }
            // Each line gets a ping entry before it joins a group, because the comparator unboxes
            // map::get and a missing key would throw a NullPointerException during the sort.
            Map<Integer, Long> map = new HashMap<>();
            List<Integer> a = new ArrayList<>();
            List<Integer> b = new ArrayList<>();
            List<Integer> block = new ArrayList<>();
            var quality = TikAvailable.get().getLastScoresDirectlyIncludeExpired();
            int count = 0;
            for (LineInfo line : lines) {
                if (!line.isFree && !UserManager.getInstance().isVip()) {
                    continue;
                }
                ++count;
                int lineId = line.id;
                putPingTime(quality, lineId, map);
                // The blocked check comes first, so a line that is both blocked and available
                // lands in the lowest-priority group.
                if (LineHealthTracker.getInstance().isBlocked(lineId)) {
                    block.add(lineId);
                } else if (!quality.getAllAvailableLine().contains(lineId)) {
                    b.add(lineId);
                } else {
                    a.add(lineId);
                }
            }
            ava.set(count);
            var pingCompare = Comparator.comparingLong(map::get);
            if (!a.isEmpty()) {
                Collections.sort(a, pingCompare);
            }
            if (!b.isEmpty()) {
                Collections.sort(b, pingCompare);
            }
            if (!block.isEmpty()) {
                Collections.sort(block, pingCompare);
            }
            // pickRandom removes elements from the lists it is given. That is harmless here
            // because all three lists are local.
            var randomLineId = pickRandom(excludeLineIds, new Random(), a, b, block);
            if (randomLineId != null) {
                selectedLineId = randomLineId;
            }
        }
        return selectedLineId;
    }
    
    /**
     * In auto mode this gathers lines from every non-system region that has lines, grouping them
     * as pickLineInRegion does. If no line is eligible, it falls back to ids from the last quality
     * test. Available ids go to a and canceled ids to b, while excluded and HTTP-excluded ids go
     * to c. Premium ids are removed from all three for non-VIP users. Non-auto mode delegates
     * straight to pickLineInRegion.
     */
    public static int pickLine(boolean isAuto, RegionList.Region region, Set<Integer> excludeLineIds, AtomicInteger ava) {
        int selectedLineId = 0;
        if (!isAuto) {
            return pickLineInRegion(region, excludeLineIds, ava);
        }
        Map<Integer, Long> map = new HashMap<>();
        List<Integer> a = new ArrayList<>();
        List<Integer> b = new ArrayList<>();
        List<Integer> c = new ArrayList<>();
        int count = 0;
        var lastScoresDirectlyIncludeExpired = TikAvailable.get().getLastScoresDirectlyIncludeExpired();
        for (var r : LineManager.getInstance().getRegions2()) {
            if (r.isSystem() || r.lines == null || r.lines.isEmpty()) {
                continue;
            }
            for (var line : r.lines) {
                if (!line.isFree && !UserManager.getInstance().isVip()) {
                    continue;
                }
                ++count;
                int lineId = line.id;
                putPingTime(lastScoresDirectlyIncludeExpired, lineId, map);
                if (LineHealthTracker.getInstance().isBlocked(lineId)) {
                    c.add(lineId);
                } else if (!lastScoresDirectlyIncludeExpired.getAllAvailableLine().contains(lineId)) {
                    b.add(lineId);
                } else {
                    a.add(lineId);
                }
            }
        }
        var pingCompare = Comparator.comparingLong(map::get);
        // The fallback runs only when the region scan found nothing eligible, for example every
        // line is paid and the user is not VIP.
        if (count <= 0) {
            Set<Integer> allAvailableLine = lastScoresDirectlyIncludeExpired.getAllAvailableLine();
            Set<Integer> allCanceledLine = lastScoresDirectlyIncludeExpired.getAllCanceledLine();
            Set<Integer> allExcludeLine = lastScoresDirectlyIncludeExpired.getAllExcludeLine();
            Set<Integer> allHttpExcludeLine = lastScoresDirectlyIncludeExpired.getAllHttpExcludeLine();
            if (allAvailableLine != null) {
                a.addAll(allAvailableLine);
            }
            if (allCanceledLine != null) {
                b.addAll(allCanceledLine);
            }
            if (allExcludeLine != null) {
                c.addAll(allExcludeLine);
            }
            if (allHttpExcludeLine != null) {
                c.addAll(allHttpExcludeLine);
            }
            // A failure while filtering premium ids is logged, and the pick continues with the
            // unfiltered lists.
            try {
                if (!UserManager.getInstance().isVip()) {
                    var preIds = lastScoresDirectlyIncludeExpired.getLastTestAllPremiumIds();
                    if (preIds != null && !preIds.isEmpty()) {
                        a.removeAll(preIds);
                        b.removeAll(preIds);
                        c.removeAll(preIds);
                    }
                }
            } catch (Throwable e) {
                AnalyticsLogger.getInstance().recordException2(e);
            }
            // The count is the sum of the list sizes, so an id present in both exclude sets is
            // counted twice.
            count = a.size() + b.size() + c.size();
            for (var list : Arrays.asList(a, b, c)) {
                if (list == null) {
                    continue;
                }
                for (Integer lineId : list) {
                    if (lineId == null) {
                        continue;
                    }
                    // The fallback ids never passed through the scan loop, so they get their ping
                    // entries here before pingCompare sorts them.
                    putPingTime(lastScoresDirectlyIncludeExpired, lineId, map);
                }
            }
        }
        // attemptManualRetry reads this value and tags "nullset" when it is 0 or below.
        ava.set(count);
        if (!a.isEmpty()) {
            Collections.sort(a, pingCompare);
        }
        if (!b.isEmpty()) {
            Collections.sort(b, pingCompare);
        }
        if (!c.isEmpty()) {
            Collections.sort(c, pingCompare);
        }
        var randomLineId = pickRandom(excludeLineIds, new Random(), a, b, c);
        if (randomLineId != null) {
            selectedLineId = randomLineId;
        }
        return selectedLineId;
    }
    
    /**
     * gts and ws are rejected before the accepting checks, so an info flagged ws is refused even
     * if it is also flagged ss. ss, trojan and vless are accepted, and anything else depends on
     * isAdaptive.
     */
    public static boolean isProtocolAllowed(@NonNull ConnectInfo info) {
        if (info.isGts()) return false;
        if (info.isWs()) return false;
        if (info.isSs()) {
            return true;
        }
        if (info.isTrojan()) {
            return true;
        }
        if (info.isVless()) {
            return true;
        }
        return info.isAdaptive();
    }
    
    /**
     * Server and HTTP status exceptions are checked first, so they never count as network errors
     * even if they extend IOException. The listed socket, DNS, timeout and TLS handshake types
     * always count. Any other IOException counts only when it has no cause or its cause is also an
     * IOException. For example, an IOException wrapping an IllegalStateException gives false. The
     * result decides whether a failed line is blocked and whether ConnectContext counts the
     * failure.
     */
    public static boolean isNetworkError(Throwable e) {
        if (e instanceof TikServerException) {
            return false;
        }
        if (e instanceof HttpStatusCodeException) {
            return false;
        }
        if (e instanceof UnknownHostException
                || e instanceof java.net.SocketTimeoutException
                || e instanceof java.util.concurrent.TimeoutException
                || e instanceof java.net.ConnectException
                || e instanceof javax.net.ssl.SSLHandshakeException) {
            return true;
        }
        if (e instanceof IOException) {
            if (e.getCause() == null) return true;
            return e.getCause() instanceof IOException;
        }
        return false;
    }
    
    /**
     * Reads a remote experiment flag. Any exception while reading the app config yields false.
     */
    private static boolean isAlwaysConnMulti(boolean supportMulti) {
        if (!supportMulti) {
            return false;
        }
        try {
            return com.melnovio.common.app.AppConfigManager.getAppInfoOrDefault().experiment_always_conn_multi;
        } catch (Exception ignored) {
        }
        return false;
    }
    
    /**
     * Same as shouldUseClash with the support flag forced to true.
     */
    public static boolean shouldClash(@NonNull ProtoState protoMode, @Nullable ConnectInfo.Proto requestProto) {
        return shouldUseClash(protoMode, requestProto, true);
    }

    /**
     * A vless or adaptive info forces true whatever the protocol state.
     */
    public static boolean shouldClashForInfo(@NonNull ProtoState protoMode,
                                             @Nullable ConnectInfo.Proto requestProto,
                                             @Nullable ConnectInfo info) {
        if (info != null && (info.isVless() || info.isAdaptive())) {
            return true;
        }
        return shouldClash(protoMode, requestProto);
    }

    /**
     * Decides in a fixed order. First, both the flag and supportsMulti must pass. The effective
     * protocol is requestProto when given and the current protocol otherwise. ss with core "c"
     * gives false, core "ca" gives true, and auto or vless gives true. After that, remote config
     * decides: experiment_clash_for_single gives true; without experiment_allow_custom_single_mode
     * it gives false; otherwise isExperimentCore decides. For example, trojan with core "" and no
     * requestProto reaches the remote config. Any exception gives false.
     */
    public static boolean shouldUseClash(@NonNull ProtoState protoMode,
                                         @Nullable ConnectInfo.Proto requestProto,
                                         boolean supportMultiFlag) {
        if (!supportMultiFlag || !supportsMulti(protoMode)) {
            return false;
        }
        ConnectInfo.Proto effective = requestProto != null ? requestProto : protoMode.currentProto;
        if (effective == ConnectInfo.Proto.ss &&
                ("c".equals(protoMode.currentCore))) {
            return false;
        }
        if ("ca".equals(protoMode.currentCore)) {
            return true;
        }
        if (effective == ConnectInfo.Proto.auto || effective == ConnectInfo.Proto.vless) {
            return true;
        }
        try {
            var appInfo = com.melnovio.common.app.AppConfigManager.getAppInfoOrDefault();
            if (appInfo.experiment_clash_for_single) {
                return true;
            }
            if (!appInfo.experiment_allow_custom_single_mode) {
                return false;
            }
            return com.melnovio.common.app.AppConfigManager.getInstance().isExperimentCore();
        } catch (Exception ignored) {
            return false;
        }
    }
    
    /**
     * A null value, a blank value and the literal text "null" all count as no smartun config.
     */
    private static boolean hasSmartunConfig(ConnectInfo info) {
        if (info.smartunConfig == null) {
            return false;
        }
        if (StringUtils.isBlank(info.smartunConfig)) {
            return false;
        }
        return !"null".equals(info.smartunConfig);
    }

    /**
     * Runs in map on the dispatched result. Any beta merge happens inside mergeConfigs, and the
     * same result object is returned, possibly with extra configs merged in.
     */
    private static ConnectConfig mergeMultiResult(ConnectAttempt request,
                                                  ConnectContext ctx,
                                                  boolean supportMultiFlag,
                                                  ConnectConfig result) throws Exception {
        mergeConfigs(result, request, ctx, supportMultiFlag);
        return result;
    }

    /**
     * Records the first error on the tracker before anything else. It then tries a redirect tagged
     * "err". When no redirect stream comes back, the original error continues, so onRetryError can
     * start manual retries.
     */
    private static ObservableSource handleConnectError(ConnectContext ctx,
                                                       ConnectAttempt request,
                                                       boolean supportMultiFlag,
                                                       Throwable throwable) throws Exception {
        ctx.tracker.setFirstError(throwable);
        if (ctx.isEnvBad()) {
            return Observable.error(throwable);
        }
        var observable = tryInternalBeta(request, ctx, supportMultiFlag, "err", throwable);
        return observable == null ? Observable.error(throwable) : observable;
    }

    /**
     * Called when the mr_timer delay fires. The timer value is not used; the call goes to the
     * already resolved redirect region.
     */
    private static ObservableSource requestMrtTimeout(ConnectContext ctx,
                                                      ConnectAttempt request,
                                                      RegionList.Region mrtRegion,
                                                      boolean supportMultiFlag,
                                                      Long timeout) throws Exception {
        ctx.track("mrt");
        var observable = requestMultiLine(request, mrtRegion, ctx.protoMode, supportMultiFlag, ctx.tracker);
        // Observable.empty() stands in whenever the multi-line fetch gives nothing or fails.
        return observable == null ? Observable.empty() : observable;
    }

    /**
     * A bad environment stops the attempt with a policy-reject error before any request starts.
     * markStart starts the clock that isPoorNetwork and the toast thresholds measure from. The
     * base chain is dispatch, then merge, then error redirect. A delayed race against the redirect
     * region is added only when that region is internal beta and mr_timer is a positive number of
     * milliseconds no greater than 60000. For example, "1500" means the beta request starts if
     * base has not emitted within 1.5 s.
     */
    private static ObservableSource startMultiRequest(ConnectContext ctx,
                                                      ConnectAttempt request,
                                                      boolean supportMultiFlag,
                                                      Boolean enabled) throws Exception {
        if (ctx.isEnvBad()) {
            return Observable.error(ExceptionHelper.createPolicyReject());
        }
        ctx.markStart();
        // Records which API authority this attempt uses.
        request.setActualAccessHost(BestUrlManager.getAuthority());
        RxSchedulers.resetIoScheduler();
        var base = dispatchRequest(ctx)
                .map(result -> mergeMultiResult(request, ctx, supportMultiFlag, result))
                .onErrorResumeNext((Throwable throwable) -> handleConnectError(ctx, request, supportMultiFlag, throwable));
        try {
            var mrtRegion = resolveRedirectRegion(request, ctx, supportMultiFlag, "mr");
            if (mrtRegion == null || !mrtRegion.isInternalBeta()) {
                return base;
            }
            var timeText = ApiConfigManager.getInstance().getMwConfig(ctx.initialRegion.categoryId, ctx.initialRegion.regionId, "mr_timer");
            if (TextUtils.isEmpty(timeText)) {
                return base;
            }
            // A non-numeric mr_timer throws NumberFormatException, which the catch below turns
            // into a plain return of base.
            long timeout = Long.parseLong(timeText);
            if (timeout <= 0 || timeout > TimeUnit.MINUTES.toMillis(1)) {
                return base;
            }
            // Errors in the timer branch are replaced by an empty stream, so that branch can never
            // end the race with an error. An error from base still ends the merge at once.
            var timerObs = Observable.timer(timeout, TimeUnit.MILLISECONDS)
                    .flatMap(t -> requestMrtTimeout(ctx, request, mrtRegion, supportMultiFlag, t))
                    .onErrorResumeNext(Observable.empty());
            // The first config from either source wins, and the other source is disposed. If both
            // complete without items, the stream completes empty.
            return Observable.merge(base, timerObs).firstElement().toObservable();
        } catch (Throwable throwable) {
            AnalyticsLogger.getInstance().recordException2(throwable);
            return base;
        }

    }

    /**
     * Manual retries apply only when no explicit line was chosen and shouldRetryUp allows them.
     * getManuallyLineMode of 2 turns them off. A value above 1000 is a time budget in milliseconds
     * measured from ctx.startTime. For example, a limit of 5000 with 6 s elapsed returns the
     * original error. Any other value goes to startRetryRegion.
     */
    private static ObservableSource<ConnectConfig> onRetryError(ConnectContext ctx, Throwable throwable) throws Exception {
        if (!ctx.hasSelectedLine && ctx.shouldRetryUp()) {
            var limit = ApiConfigManager.getInstance().getManuallyLineMode();
            if (limit == 2) {
                return Observable.error(throwable);
            }
            if (limit > 1000) {
                long startTime = ctx.startTime;
                long now = SystemClock.elapsedRealtime();
                if (startTime > 0 && now - startTime >= limit) {
                    return Observable.error(throwable);
                }
            }
            return startRetryRegion(ctx);
        }
        return Observable.error(throwable);
    }

    private static ObservableSource<ConnectConfig> onResultValidate(ConnectContext ctx, ConnectConfig config) throws Exception {
        return validateConfig(ctx, config);
    }

    /**
     * Runs for each emitted config and records "end".
     */
    private static void onComplete(ConnectContext ctx, ConnectConfig ignored) throws Exception {
        ctx.track("end");
    }

    /**
     * Uses the notify path, which only updates the poor-network flag and does not count the
     * failure again.
     */
    private static void onError(ConnectContext ctx, Throwable throwable) throws Exception {
        ctx.track("err");
        ctx.onFailureNotify(throwable, true);
    }

    /**
     * Only non-network failures block the line in LineHealthTracker and add it to this sequence's
     * exclude set. A network error leaves the line eligible for the next pick. The attempt number
     * is reported either way.
     */
    private static void onPickFailed(int lineId,
                                     Set<Integer> excludeLineIds,
                                     ConnectContext ctx,
                                     AtomicInteger ava,
                                     Throwable throwable) throws Exception {
        if (!isNetworkError(throwable)) {
            LineHealthTracker.getInstance().blockLine(lineId);
            excludeLineIds.add(lineId);
        }
        ctx.lastError = throwable;
        ReportManager.getInstance().getConnectBuilder().setRetryCount(ava.get());
    }

    /**
     * Runs once for the first attempt and again on each resubscription by retry. A pick of 0 means
     * no eligible line. In that case retrying stops and a region-level request follows: the free
     * retry in auto mode, the region retry otherwise. A picked id that is already excluded means
     * every candidate was excluded, so retrying stops with the last error, or a "repeat picks"
     * error if none was recorded.
     */
    private static ObservableSource<ConnectConfig> attemptManualRetry(AtomicInteger ava,
                                                       ConnectContext ctx,
                                                       boolean isAuto,
                                                       RegionList.Region currentRegion,
                                                       Set<Integer> excludeLineIds,
                                                       AtomicBoolean shouldRetry,
                                                       ConnectContext x) throws Exception {
        // Mirrors the attempt number, which starts at 1 from startRetryRegion.
        manualRetryCount = ava.get();
        ctx.track("manual_" + ava.get());
        // A separate counter keeps pickLine's eligible-line count from overwriting ava, which
        // holds the attempt number.
        var ret = new AtomicInteger(-1);
        var lineId = pickLine(isAuto, currentRegion, excludeLineIds, ret);
        var val = ret.get();
        if (val <= 0) {
            ctx.track("nullset");
        }
        //null set or empty result.
        if (lineId == 0) {
            shouldRetry.set(false);
            if (isAuto) {
                return confFreeRetry(ctx);
            }
            return requestRegionRetry(ctx);
        }
        ctx.track(String.valueOf(lineId));
        if (excludeLineIds.contains(lineId)) {
            ctx.track("reject(repeat)");
            shouldRetry.set(false);
            if (ctx.lastError == null) {
                return Observable.error(new Exception("repeat picks"));
            }
            return Observable.error(ctx.lastError);
        }
        // onPickFailed runs before the retry predicate sees the error, so the exclude set already
        // holds this line when the next pick is made.
        return requestLine(ctx, lineId).doOnError(t -> onPickFailed(lineId, excludeLineIds, ctx, ava, t));
    }

    /**
     * Retry predicate for startRetry. It passes while the flag is set, the attempt number is below
     * 3 and shouldRetryStrict agrees, and it increments the attempt number. Starting at 1: a
     * failure at 1 moves to 2 and retries, a failure at 2 moves to 3 and retries, and a failure at
     * 3 propagates. That allows at most three picks.
     */
    private static boolean shouldRetryPick(AtomicBoolean shouldRetry,
                                           AtomicInteger ava,
                                           ConnectContext x,
                                           Throwable ignored) throws Exception {
        if (shouldRetry.get() && ava.get() < 3 && x.shouldRetryStrict()) {
            ava.addAndGet(1);
            return true;
        }
        return false;
    }

    /**
     * Retries the region request only when handleRedirectError reset the protocol. The new request
     * is not wrapped in this handler again, so its failure propagates.
     */
    private static ObservableSource<ConnectConfig> onErrorRedirect(ConnectContext ctx, Throwable throwable) throws Exception {
        if (ctx.isEnvBad()) {
            return Observable.error(throwable);
        }
        return handleRedirectError(ctx, throwable) ? requestRegionConf(ctx) : Observable.error(throwable);
    }

    /**
     * For API code 30005 whose message contains "server error", ignoring case, it raises the
     * region's selection count. onSuccess clears that count.
     */
    private static void onServerError(ConnectContext ctx, Throwable throwable) throws Exception {
        if ((throwable instanceof TikServerException) &&
                ((TikServerException) throwable).getApiCode() == 30005) {
            var msg = ((TikServerException) throwable).getApiMessage();
            if (msg != null && msg.toLowerCase(Locale.ROOT).contains("server error")) {
                LineManager.getInstance().incrementSelectionCount(ctx.currentRegion);
            }
        }
    }

    /**
     * Only a BaseResponse that reports success clears the region's selection count.
     */
    private static void onSuccess(ConnectContext ctx, ConnectConfig config) throws Exception {
        if (config instanceof BaseResponse && ((BaseResponse) config).isSuccess()) {
            LineManager.getInstance().clearSelectionCount(ctx.currentRegion);
        }
    }

    /**
     * VIP auto fallback. It resets the protocol if that applies, reports the error code as a
     * retry, then requests the fastest region with retry.
     */
    private static ObservableSource onErrorAutoConn(ConnectContext ctx, Throwable throwable) throws Exception {
        if (ctx.isEnvBad()) {
            return Observable.error(throwable);
        }
        handleRedirectError(ctx, throwable);
        ApiError error = new ApiError(throwable);
        ReportManager.getInstance().getConnectBuilder().retry(String.valueOf(error.getCode()));
        return confConnRetry(ctx);
    }

    /**
     * Non-VIP auto fallback. It also clears cached line results before retrying currentRegion with
     * retry enabled.
     */
    private static ObservableSource onErrorAutoFree(ConnectContext ctx, Throwable throwable) throws Exception {
        if (ctx.isEnvBad()) {
            return Observable.error(throwable);
        }
        handleRedirectError(ctx, throwable);

        ApiError error = new ApiError(throwable);
        LineManager.getInstance().clearLineResults();
        ReportManager.getInstance().getConnectBuilder().retry(String.valueOf(error.getCode()));
        return confFreeRetry(ctx);
    }

    /**
     * An auto initial region passes a null region because pickLine ignores the region in auto
     * mode. The attempt counter starts at 1.
     */
    private static Observable<ConnectConfig> startRetryRegion(ConnectContext ctx) {
        var initial = ctx.initialRegion;
        var isAuto = initial.isAuto();
        return startRetry(ctx, isAuto, isAuto ? null : initial, 1);
    }

    /**
     * Creates fresh state for each retry sequence: a stop flag, an attempt counter and an exclude
     * set. The lambdas capture them, so they survive every resubscription made by retry.
     * Observable.just(ctx).flatMap defers the pick to subscription time, so each retry makes a new
     * pick.
     */
    private static Observable<ConnectConfig> startRetry(ConnectContext ctx,
                                                        boolean isAuto,
                                                        RegionList.Region currentRegion,
                                                        int retryCount) {
        var shouldRetry = new AtomicBoolean(true);
        var ava = new AtomicInteger(retryCount);
        var excludeLineIds = new HashSet<Integer>();
        return Observable.just(ctx).flatMap(x -> attemptManualRetry(ava, ctx, isAuto, currentRegion, excludeLineIds, shouldRetry, x))
                .retry(t -> shouldRetryPick(shouldRetry, ava, ctx, t));
    }
    
    public static StepTracer newTracker() {
        return new StepTracer();
    }
    
    /**
     * Only a MultiConnectInfo with at least one config is considered. For an internal-beta "mr"
     * redirect region, it runs tryBetaConnect synchronously and merges any multi result into the
     * current one. Failures are logged and tagged "err" without failing the main result.
     */
    private static void mergeConfigs(ConnectConfig result, @NonNull ConnectAttempt request,
                                     @NonNull ConnectContext ctx, boolean supportMulti) {
        try {
            if (!(result instanceof MultiConnectInfo)) {
                return;
            }
            var preConn = (MultiConnectInfo) result;
            if (preConn.configs == null || preConn.configs.isEmpty()) {
                return;
            }
            RegionList.Region region = resolveRedirectRegion(request, ctx, supportMulti, "mr");
            if (region != null && region.isInternalBeta()) {
                ctx.track("mr");
                var connInfo = ConnectManager.getInstance().tryBetaConnect(1000, request, region, ctx.protoMode, supportMulti, ctx.tracker);
                if (connInfo instanceof MultiConnectInfo) {
                    preConn.tryMerge((MultiConnectInfo) connInfo);
                }
            }
        } catch (Throwable throwable) {
            AnalyticsLogger.getInstance().recordException2(throwable);
            ctx.track("err");
        }
    }

    /**
     * Walks the groups in priority order, drawing random members and removing them from the lists
     * passed in, until a member is neither in excludeSet nor already rejected. If every member is
     * rejected, a random rejected one is returned; the result is null only when all groups are
     * empty. For example, groups [5], [7,9] with exclude {5,7} return 9. With exclude {5,7,9} the
     * result is a random choice among 5, 7 and 9.
     */
    @SafeVarargs
    private static <T> T pickRandom(Set<T> excludeSet, Random random, List<T>... groupLists) {
        List<T> excludeList = new ArrayList<>();
        T selected = null;
        for (List<T> groupList : groupLists) {
            if (groupList == null || groupList.isEmpty()) {
                continue;
            }
            // A one-element group skips the random draw but follows the same exclude rule.
            if (groupList.size() == 1) {//优化：仅一个时不用执行复杂的随机逻辑
                T lineId = groupList.get(0);
                if (!excludeSet.contains(lineId)) {
                    selected = lineId;
                    break;
                }
                excludeList.add(lineId);
                continue;
            }
            while (!groupList.isEmpty()) {
                T lineId = groupList.remove(random.nextInt(groupList.size()));
                if (excludeSet.contains(lineId) || excludeList.contains(lineId)) {
                    excludeList.add(lineId);
                    continue;
                }
                selected = lineId;
                break;
            }
            if (selected != null) {
                break;
            }
        }
        if (selected == null) {
            if (!excludeList.isEmpty()) {
                if (excludeList.size() == 1) {
                    return excludeList.get(0);
                }
                selected = excludeList.get(random.nextInt(excludeList.size()));
            }
        }
        return selected;
    }
    
    /**
     * Switches ctx.currentRegion to the redirect target for the tag and returns true when it does.
     * An exception is logged, tagged "redir" and "err", and yields false with the region
     * unchanged.
     */
    private static boolean tryRedirect(@NonNull ConnectAttempt request,
                                       @NonNull ConnectContext ctx,
                                       boolean supportMulti, String tag) {
        try {
            var region = resolveRedirectRegion(request, ctx, supportMulti, tag);
            if (region != null) {
                ctx.setRegion(region);
                ctx.track("redir");
                ctx.track(String.valueOf(region.regionId));
                return true;
            }
        } catch (Throwable throwable) {
            AnalyticsLogger.getInstance().recordException2(throwable);
            ctx.track("redir");
            ctx.track("err");
        }
        return false;
    }
    
    /**
     * tryBetaConnect runs when this method is called, on the calling thread, not at subscription.
     * Observable.just only replays its result. A null result or any exception gives null, which
     * the caller treats as "no beta stream".
     */
    @Nullable
    private static Observable<ConnectConfig> requestMultiLine(@NonNull ConnectAttempt request, @NonNull RegionList.Region target,
                                                              @NonNull ProtoState protoMode,
                                                              boolean supportMulti,
                                                              StepTracer tracker) {
        try {
            var result = ConnectManager.getInstance().tryBetaConnect(1000, request, target, protoMode, supportMulti, tracker);
            if (result != null) {
                return Observable.just(result);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
    
    /**
     * Waits at most 8 s for the HTTP client refresh. A timeout or error becomes FALSE, so the
     * connect goes ahead either way. After observeOn, the later operators run on the compat IO
     * scheduler. Errors go to the manual retry, and whatever arrives, including a retry result, is
     * then validated. The IO scheduler is reset again when the stream terminates or is disposed.
     */
    private static Observable<ConnectConfig> startConnect(ConnectContext ctx, @NonNull ConnectAttempt request, boolean supportMultiFlag) {
        return HttpClientManager.getInstance(FobApp.getAppContext())
                .observeRefresh()
                .timeout(8L, TimeUnit.SECONDS)
                .onErrorReturnItem(Boolean.FALSE)
                .flatMapObservable(enabled -> (ObservableSource<ConnectConfig>) startMultiRequest(ctx, request, supportMultiFlag, enabled))
                .observeOn(RxSchedulers.ioSchedulerCompat())
                .onErrorResumeNext((Throwable t) -> onRetryError(ctx, t))
                .flatMap(config -> onResultValidate(ctx, config))
                .doOnNext(config -> onComplete(ctx, config))
                .doOnError(t -> onError(ctx, t))
                .doFinally(RxSchedulers::resetIoScheduler);
    }
    
    /**
     * An explicit line id of 0 or more goes straight to that line; otherwise the request goes to
     * the auto or region path.
     */
    private static Observable<ConnectConfig> dispatchRequest(ConnectContext ctx) {
        return ctx.hasSelectedLine && ctx.selectedLineId >= 0
                ? requestLine(ctx, ctx.selectedLineId)
                : startAutoOrRegion(ctx);
    }
    
    /**
     * Always uses initialRegion, not currentRegion, so redirects never chain. It returns null when
     * there is no complete mapping or when the mapping points back to the same category and
     * region. Otherwise it finds or creates the target region with the initial region's name and
     * icon.
     */
    @Nullable
    private static RegionList.Region resolveRedirectRegion(@NonNull ConnectAttempt ignored,
                                                           @NonNull ConnectContext ctx,
                                                           boolean ignored2,
                                                           String interceptCode) {
        var target = ctx.initialRegion;
        var interceptPair = ApiConfigManager.getInstance().getMwIntercept(target.categoryId, target.regionId, interceptCode);
        if (interceptPair != null && interceptPair.first != null && interceptPair.second != null) {
            boolean hasChange = ((Integer) interceptPair.first != target.categoryId || (Integer) interceptPair.second != target.regionId);
            return !hasChange ? null :
                    LineManager.getInstance().findOrCreateRegion((Integer) interceptPair.first, (Integer) interceptPair.second, target.name, target.icon);
        } else {
            return null;
        }
    }

    /**
     * Auto mode first runs checkLastLineIsBad, then takes the VIP or free path, each with its own
     * fallback. A fixed region may retry once after a protocol reset. The server-error and success
     * hooks sit after that fallback, so they see its outcome.
     */
    private static Observable<ConnectConfig> startAutoOrRegion(ConnectContext ctx) {
        if (ctx.currentRegion.isAuto()) {
            TikAvailable.get().checkLastLineIsBad();
            return UserManager.getInstance().isVip()
                    ? requestConnConf(ctx).onErrorResumeNext((Throwable t) -> onErrorAutoConn(ctx, t))
                    : confFree(ctx).onErrorResumeNext((Throwable t) -> onErrorAutoFree(ctx, t));
        } else {
            return requestRegionConf(ctx).onErrorResumeNext((Throwable t) -> onErrorRedirect(ctx, t)).doOnError(t -> onServerError(ctx, t)).doOnNext(result -> onSuccess(ctx, result));
        }
    }

    /**
     * For an internal-beta redirect it tries a beta multi-line request. If that yields nothing, it
     * records "-b" and restores the initial region. A non-beta redirect after a network error
     * records "cc(io)" and returns null. After any other error it restarts the auto-or-region path
     * against the redirected region. With no error, as in the "pre" call, it returns null but
     * leaves currentRegion redirected, so startConnect targets the new region.
     */
    @Nullable
    private static Observable<ConnectConfig> tryInternalBeta(@NonNull ConnectAttempt request,
                                                             @NonNull ConnectContext ctx,
                                                             boolean supportMulti,
                                                             String tag,
                                                             Throwable throwable) {
        if (!tryRedirect(request, ctx, supportMulti, tag)) {
            return null;
        }
        if (ctx.currentRegion.isInternalBeta()) {
            var observable = requestMultiLine(request, ctx.currentRegion, ctx.protoMode, supportMulti, ctx.tracker);
            if (observable != null) {
                return observable;
            }
            ctx.track("-b");
            ctx.setRegion(ctx.initialRegion);
        } else if (throwable != null) {
            if (isNetworkError(throwable)) {
                ctx.track("cc(io)");
            }
            else {
                return startAutoOrRegion(ctx);
            }
        }
        return null;
    }
    
    /**
     * A missing or non-positive ping is stored as Integer.MAX_VALUE widened to long, so unmeasured
     * lines sort after every measured one.
     */
    private static void putPingTime(ILineQuality quality, int lineId, Map<Integer, Long> map) {
        var time = quality.getPingTime(lineId);
        if (time != null && time > 0) {
            map.put(lineId, time);
        } else {
            map.put(lineId, Integer.MAX_VALUE & 0xffffffffL);
        }
    }
    
    /**
     * Public entry point. It resets manualRetryCount and clamps requestLineCount to at least 1. A
     * preferred line id of 0 or more makes this a single-line connect. When the "pre" redirect
     * produces a beta stream, that stream is returned directly and skips startConnect's
     * validation, retry and end tracking.
     */
    public static Observable<ConnectConfig> connect(@NonNull ConnectAttempt attempt, @NonNull RegionList.Region initialRegion,
                                                    @NonNull ProtoState protoMode,
                                                    boolean supportMultiFlag,
                                                    StepTracer tracker) {
        manualRetryCount = 0;
        int requestLineCount = Math.max(1, com.melnovio.common.app.AppConfigManager.getAppInfoOrDefault().request_multi_count);
        var selectedLineId = initialRegion.getPreferredLineId();
        var ctx = new ConnectContext(initialRegion, selectedLineId, protoMode,
                ("".equals(protoMode.currentCore) || "ca".equals(protoMode.currentCore)) && supportMultiFlag,
                tracker, requestLineCount);
        ctx.startTime = SystemClock.elapsedRealtime();
        ctx.track("begin");
        if (ctx.hasSelectedLine) {
            ctx.track("line" + ctx.selectedLineId);
        } else if (ctx.currentRegion.isAuto()) {
            ctx.track("auto");
        } else if (!ctx.currentRegion.isFree) {
            ctx.track(ctx.currentRegion.regionId + "(v)");
        } else {
            ctx.track(String.valueOf(ctx.currentRegion.regionId));
        }
        // When the protocol was switched, both the origin tag and the current tag are recorded, so
        // the trace shows the switch.
        if (!protoMode.currentProto.equals(protoMode.originProto)) {
            ctx.track(buildTag("p", protoMode.originProto, protoMode.originCore));
            ctx.track(buildTag("pr", protoMode.currentProto, protoMode.currentCore));
        } else {
            ctx.track(buildTag("p", protoMode.currentProto, protoMode.currentCore));
        }
        var observable = tryInternalBeta(attempt, ctx, supportMultiFlag, "pre", null);
        return observable == null ? startConnect(ctx, attempt, supportMultiFlag) : observable;
    }

    // Checks that the received config carries at least one usable entry, otherwise falls back to the free region
    private static Observable<ConnectConfig> validateConfig(ConnectContext ctx, ConnectConfig config) {
        // Null entries are skipped. An entry counts as valid when it has an active config for its
        // protocol. Invalid protocols are collected once each in first-seen order for the tag. For
        // example, entries [null, ss without an active config] give zero valid entries and fall
        // back to the free region.
        if (config instanceof MultiConnectInfo) {
            MultiConnectInfo info = (MultiConnectInfo) config;
            List<ConnectInfo.Config> configs = info.configs;
            if (configs != null && !configs.isEmpty()) {
                Set<Object> invalidProtos = new LinkedHashSet<>();
                int validCount = 0;
                for (int i = 0; i < info.configs.size(); i++) {
                    ConnectInfo.Config item = info.configs.get(i);
                    if (item != null) {
                        if (item.getActiveConfigBaseOnProto() == null) {
                            invalidProtos.add(item.proto);
                        } else {
                            validCount++;
                        }
                    }
                }
                if (validCount > 0) {
                    return Observable.just(config);
                }
                ctx.track("invalid(" + Arrays.toString(invalidProtos.toArray()) + ")");
                return finalConfFallback(ctx);
            }
            ctx.track("empty");
            return finalConfFallback(ctx);
        }
        if (config instanceof ConnectInfo) {
            ConnectInfo info = (ConnectInfo) config;
            if (!hasSmartunConfig(info) && !hasValidConfig(info)) {
                // A result from an explicitly chosen line is passed on even when it is invalid,
                // tagged "invalidButId", instead of being replaced by the free region.
                if (ctx.hasSelectedLine) {
                    ctx.track("invalidButId");
                    return Observable.just(config);
                }
                ctx.track("invalid");
                return finalConfFallback(ctx);
            }
            return Observable.just(info);
        }
        // Any other config type is passed through without checks.
        return Observable.just(config);
    }

    /**
     * Line requests get the same response bookkeeping as region requests, so line failures also
     * count toward the retry windows.
     */
    private static Observable<ConnectConfig> requestLine(ConnectContext ctx, int lineId) {
        return ConnectManager.getInstance().connectLine(lineId, ctx.protoMode)
                .compose(new ResponseTransformer<>(ctx))
                .compose(IdentityTransformer.identity());
    }

    /**
     * The multi-line shortcut takes priority; otherwise a default request goes to
     * ctx.currentRegion, which may already be redirected.
     */
    private static Observable<ConnectConfig> requestRegionConf(ConnectContext ctx) {
        ctx.track("conf_region");
        var servers = redirMulti(ctx);
        if (servers != null) {
            return servers;
        }
        return ConnectManager.getInstance().connectRegionDefault(ctx.currentRegion, ctx.protoMode)
                .compose(new ResponseTransformer<>(ctx))
                .compose(IdentityTransformer.identity());
    }

    private static Observable<ConnectConfig> requestRegionRetry(ConnectContext ctx) {
        ctx.track("conf_region_retry");
        return ConnectManager.getInstance().connectRegionRetry(ctx.currentRegion, ctx.protoMode)
                .compose(new ResponseTransformer<>(ctx))
                .compose(IdentityTransformer.identity());
    }

    /**
     * VIP auto requests the fastest region known to LineManager rather than currentRegion, unless
     * the multi-line shortcut applies.
     */
    private static Observable<ConnectConfig> requestConnConf(ConnectContext ctx) {
        ctx.track("conf_conn");
        var servers = redirMulti(ctx);
        if (servers != null) {
            return servers;
        }
        return ConnectManager.getInstance().connectRegion(LineManager.getInstance().getFastestRegion(), ctx.protoMode)
                .compose(new ResponseTransformer<>(ctx))
                .compose(IdentityTransformer.identity());
    }

    /**
     * Mutable state for one connect call, shared by every operator in its chain. The current
     * region may move through redirects while the initial region stays fixed. It also holds the
     * protocol state, any selected line, network-failure counters and timing used to decide
     * retries and the poor-network toast.
     */
    private static class ConnectContext {
        /**
         * Only network errors increase failCount, and firstFailTime is taken at the first one.
         * Both feed the retry rules.
         */
        private int failCount = 0;
        private long firstFailTime = 0;
        private final long retryWindowMillis;
        private final long poorNetworkMillis;
        private boolean poorNetworkNotified;
        private final StepTracer tracker;
        @NonNull
        private RegionList.Region currentRegion;
        @NonNull
        public final ProtoState protoMode;
        public final boolean hasSelectedLine;
        public final int selectedLineId;
        private final boolean supportMulti;
        public final int requestLineCount;
        public long startTime = 0;
        @NonNull
        private final RegionList.Region initialRegion;
        /**
         * lastError is set by onPickFailed and returned when a pick repeats an excluded line.
         */
        public ConnectConfig lastResult;
        public Throwable lastError;
        /**
         * Set by markStart. A value of 0 means the attempt has not started, which disables
         * isPoorNetwork and the toast check.
         */
        private volatile long lastCheckTime;
        /**
         * Each time the toast fires this rises by one, which moves the next toast threshold
         * another 30 s out.
         */
        private volatile int notifyLevel;

        public ConnectContext(@NonNull RegionList.Region initialRegion,
                              Integer selectedLineId,
                              @NonNull ProtoState protoMode,
                              boolean supportMulti,
                              StepTracer tracker,
                              int requestLineCount) {
            this.retryWindowMillis = TimeUnit.SECONDS.toMillis(20);
            this.poorNetworkMillis = TimeUnit.SECONDS.toMillis(30);
            this.lastCheckTime = 0;
            this.notifyLevel = 0;
            this.poorNetworkNotified = false;
            this.startTime = 0;
            this.initialRegion = initialRegion;
            this.protoMode = protoMode;
            this.currentRegion = initialRegion;
            this.supportMulti = supportMulti;
            this.requestLineCount = requestLineCount;
            this.tracker = tracker == null ? newTracker() : tracker;
            // A null or negative id means no line was chosen, stored as -1.
            if (selectedLineId != null && selectedLineId >= 0) {
                this.selectedLineId = selectedLineId;
                this.hasSelectedLine = true;
            } else {
                this.selectedLineId = -1;
                this.hasSelectedLine = false;
            }
        }

        /**
         * True once more than 30 s have passed since markStart. This blocks both retry checks.
         */
        private boolean isPoorNetwork() {
            return lastCheckTime > 0 && SystemClock.elapsedRealtime() - lastCheckTime > poorNetworkMillis;
        }

        /**
         * True once 20 s have passed since the first network failure. This re-opens retries that
         * the failure count had closed.
         */
        private boolean isFailWindowExpired() {
            return firstFailTime > 0 && SystemClock.elapsedRealtime() - firstFailTime >= retryWindowMillis;
        }

        private static void showPoorNetworkToast() {
            ToastUtils.showAppMessage("Network connection is poor");
        }

        /**
         * Sets poorNetworkNotified at most once, and only when both network checks agree.
         * Exceptions from the resolver check are swallowed.
         */
        private void markNetworkIssue(Throwable throwable, boolean isNetworkError) {
            try {
                if (isNetworkError && !poorNetworkNotified) {
                    boolean shouldNotify = HttpsDnsResolver.INSTANCE.isNetworkError(throwable);
                    if (!poorNetworkNotified && shouldNotify) {
                        poorNetworkNotified = true;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        
        /**
         * Records an "env" tag on every call that returns true, so repeated checks add repeated
         * tags.
         */
        public boolean isEnvBad() {
            if (com.melnovio.common.app.AppConfigManager.getInstance().isAllowRegion()) {
                return false;
            }
            ConnectContext.this.track("env");
            return true;
        }
        
        public void track(String msg) {
            tracker.record(msg);
        }
        
        public void markStart() {
            lastCheckTime = SystemClock.elapsedRealtime();
        }
        
        /**
         * Allows a retry while there are fewer than 3 network failures, or once the 20 s window
         * has expired. For example, 5 failures at 25 s still allows one.
         */
        public boolean shouldRetryUp() {
            if (isEnvBad()) {
                return false;
            }
            if (isPoorNetwork()) {
                return false;
            }
            return failCount < 3 || isFailWindowExpired();
        }
        
        /**
         * Stricter than shouldRetryUp: 3 or more failures always stop. With 2 failures a retry
         * needs the 20 s window to have expired; for example, 2 failures at 10 s gives false and
         * at 21 s gives true.
         */
        public boolean shouldRetryStrict() {
            if (isEnvBad()) {
                return false;
            }
            if (isPoorNetwork()) {
                return false;
            }
            if (this.failCount >= 3) {
                return false;
            }
            return this.failCount < 2 || isFailWindowExpired();
        }
        
        /**
         * Counts unsuccessful responses, and successful ConnectInfo responses without a valid
         * config, on the tracker's second counter.
         */
        public void onResponse(BaseResponse response) {
            if (!response.isSuccess()) {
                tracker.incrementSecond();
            } else {
                if (response instanceof ConnectInfo) {
                    if (!hasValidConfig((ConnectInfo) response)) {
                        tracker.incrementSecond();
                    }
                }
            }
        }
        
        public void onFailure(Throwable throwable) {
            handleFailure(throwable, false, true);
        }

        public void onFailureNotify(Throwable throwable, boolean needNotify) {
            handleFailure(throwable, needNotify, false);
        }

        /**
         * With needNotify it only updates the poor-network flag and returns. Otherwise server
         * errors go to the second counter, tagged "api#code" when the API code is not the initial
         * code, else "http#code" when the HTTP code is not 200, else "api". Network errors go to
         * the first counter, tagged "io", and other errors are tagged with their class name when
         * trace is set.
         */
        public void handleFailure(Throwable throwable, boolean needNotify, boolean trace) {
            var isNetworkError = ConnectHelper.isNetworkError(throwable);
            if (needNotify) {
                markNetworkIssue(throwable, isNetworkError);
                return;
            }
            if (throwable instanceof TikServerException) {
                tracker.incrementSecond();
                if (trace) {
                    TikServerException apiException = (TikServerException) throwable;
                    int apiCode = apiException.getApiCode();
                    if (!BaseResponse.isInitialCode(apiCode)) {
                        track("api#" + apiCode);
                    } else {
                        int httpCode = apiException.getHttpCode();
                        if (httpCode != 200) {
                            track("http#" + httpCode);
                        } else {
                            track("api");
                        }
                    }
                }
            } else if (isNetworkError) {
                tracker.incrementFirst();
                if (trace) {
                    track("io");
                }
            } else if (trace) {
                track(throwable.getClass().getSimpleName());
            }
            if (isNetworkError) {
                // The window starts at the first network failure only; later failures do not move
                // it.
                if (failCount == 0) {
                    this.firstFailTime = SystemClock.elapsedRealtime();
                }
                this.failCount++;
            }
            markNetworkIssue(throwable, isNetworkError);
            // The toast threshold is (notifyLevel + 1) × 30 s after markStart. For example, a
            // failure at 35 s shows a toast and raises the level to 1, a failure at 50 s shows
            // nothing, and one at 65 s shows a toast again.
            int currentNotifyLevel = notifyLevel + 1; // Increment locally
            if (lastCheckTime > 0 && SystemClock.elapsedRealtime() - lastCheckTime > TimeUnit.SECONDS.toMillis(currentNotifyLevel * 30L)) {
                notifyLevel = currentNotifyLevel;
                try {
                    TaskPoster.runOnMainThread(() -> showPoorNetworkToast());
                } catch (Throwable ignored) {
                }
            }
        }

        
        /**
         * A null region throws immediately, so currentRegion is never null.
         */
        public void setRegion(@NonNull RegionList.Region region) {
            this.currentRegion = Objects.requireNonNull(region);
        }
    }
    
    
    /**
     * Adds only side effects. Items and errors pass through unchanged, and exceptions from the
     * context are swallowed, so bookkeeping can never change the stream's outcome.
     */
    private static class ResponseTransformer<T extends BaseResponse> implements ObservableTransformer<T, T> {
        private final ConnectContext context;
        
        private ResponseTransformer(ConnectContext context) {
            this.context = context;
        }
        
        private void onResponseSuccess(BaseResponse response) throws Exception {
            try {
                context.onResponse(response);
            } catch (Throwable ignored) {
            }
        }
        
        private void onResponseError(Throwable throwable) throws Exception {
            try {
                context.onFailure(throwable);
            } catch (Throwable ignored) {
            }
        }
        
        @Override
        public ObservableSource<T> apply(Observable<T> upstream) {
            return upstream
                    .doOnNext(this::onResponseSuccess)
                    .doOnError(this::onResponseError);
        }
    }
    
    
    /**
     * Maps each item to itself, which lets a stream of a subtype be composed as a stream of its
     * supertype. One shared instance serves every type pair through an unchecked cast; that works
     * because apply returns its input untouched.
     */
    private static class IdentityTransformer<T extends R, R> implements ObservableTransformer<T, R>, Function<T, R> {
        public static IdentityTransformer<Object, Object> INSTANCE = new IdentityTransformer<>();
        
        public static <T extends R, R> IdentityTransformer<T, R> identity() {
            return (IdentityTransformer<T, R>) INSTANCE;
        }
        
        @Override
        public ObservableSource<R> apply(Observable<T> upstream) {
            return upstream.map(this);
        }
        
        @Override
        public R apply(T t) throws Exception {
            return t;
        }
    }
}
