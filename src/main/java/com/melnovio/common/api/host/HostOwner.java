/*
 * Keeps the app's working view of which API authorities, line addresses and DNS answers to use. It
 * builds candidate ApiEntry sets from remote config, cached lines or inline backup lines for the
 * lazily created TestPlan to probe, and receives pass/fail callbacks that update HostStats and a
 * fallback list ordered newest success first. Every hostname or IP it hands out goes through
 * trustHostname, which records it, adds a VPN route and registers it with HostStats. IP literals
 * are also marked so the hostname verifier checks their certificate against the default secure
 * hostname. A shared errorId/handleErrorId pair throttles discovery so a new round starts only
 * after unhandled failures or when forced.
 */
package com.melnovio.common.api.host;

import android.text.TextUtils;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.LocalStore;
import com.tordevio.core.util.TimeUtils;
import com.google.common.net.InetAddresses;
import com.melnovio.common.api.RequestSnapshot;
import com.melnovio.common.api.TikInlineConfig;
import com.melnovio.common.api.TikRemoteConfig;
import com.melnovio.common.api.Url;
import com.melnovio.common.api.dns.DnsInfo;
import com.melnovio.common.api.error.ExceptionHelper;
import com.melnovio.common.app.AppConfigHolder;
import com.melnovio.common.connect.vpn.VpnRoutes;
import com.melnovio.common.line.available.ILineQuality;
import com.melnovio.common.line.available.TikAvailable;
import com.melnovio.common.line.LineRepository;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.utils.ErrorLogger;
import com.melnovio.common.utils.IntOps;

import java.util.concurrent.ConcurrentHashMap;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpUtils;

import rxhttp.wrapper.exception.CacheReadFailedException;

import tls.SystemHostnameVerifier;

public class HostOwner implements IHostOwner {
    /**
     * LocalStore keys for the saved CDN backup config JSON and for a flag that is set when all
     * backups failed and cleared again on save.
     */
    private static final String KEY_FALLBACK_CONFIG = "key_district_config";
    private static final String KEY_FALLBACK_CONFIG_OUT_DATE = "key_district_config_od";
    /**
     * Shared instance for callers that do not build their own owner.
     */
    public static final IHostOwner DEFAULT = new HostOwner();

    /**
     * === 系统DNS HOSTS ====
     * -- 远程 RC 自定义dns解析
     * >>> 本地 initial/runtime 根据前兩者动态产出常驻的dns解析信息
     */
    private final Map<String/*hostname*/, DnsInfo.DnsAddress> rcHostsCovers = new HashMap<>();
    /**
     * rcHostsCovers is filled by addRCHostMapping and read only while customHostOverSystem is on.
     * This map is filled by overwriteDnsResolvedPreset and read by lookupByDnsRCFallback with no
     * flag. Each map is guarded by its own monitor.
     */
    private final Map<String/*hostname*/, DnsInfo.DnsAddress> rcHostsFallback = new HashMap<>();

    /**
     * Guards both type maps. Readers take the set reference under the lock and iterate outside it.
     * This works because writers always put a fresh set and never mutate one already published.
     */
    private final Object authoritiesMutex = new Object();

    /**
     * Raw host:port strings already seen per input type. A string is kept here even when it yields
     * no entry, so later overwrite calls do not parse it again for that type.
     */
    private final Map<Integer/*TypeInput*/, Set<String>/*ServerKeys*/> typeToAuthoritiesKeysMap = new HashMap<>();//緩存使用去重
    private final Map<Integer/*TypeInput*/, Set<ApiEntry>/*BaseUrls*/> typeToAuthoritiesMap = new HashMap<>();

    /**
     * Guarded by its own monitor. Only the first insertion of a name triggers the routing and
     * stats side effects in trustHostname.
     */
    private final Set<String> allTrustHost = new HashSet<>();
    /**
     * The IP-literal subset of trusted hosts. It is copy-on-write so the hostname verifier can
     * read it without locking.
     */
    private final Set<String> sniHostnames = new CopyOnWriteArraySet<>();

    /**
     * Keyed by the trimmed raw input text. findApiEntryFromUrl also looks it up by parsed
     * authority, so it hits only when the input text equals that authority. Entries built by
     * getAndTrustApiEntryFromLineHost are never cached here.
     */
    private final Map<String/*input*/, ApiEntry> entryCacheMap = new ConcurrentHashMap<>();
    /**
     * Inputs in this set make createAndTrustApiEntryFromTextLine return null before any parsing.
     */
    private final Set<String> entryInvalidInputs = new CopyOnWriteArraySet<>();//错误的无需每次进行裁处

    /**
     * Incremented on every connection failure.
     */
    private final AtomicInteger errorId = new AtomicInteger(0);
    /**
     * The errorId value last acted on. When it differs from errorId, failures have arrived since
     * then, and onRecommendPerformTest uses that to decide whether to discover.
     */
    private volatile int handleErrorId = 0;

    /**
     * Defaults to false, so the remote-config host overrides are ignored until enabled.
     */
    private volatile boolean customHostOverSystem = false;
    /**
     * Created on first use by getTestPlan. It must be volatile for the double-checked creation
     * there.
     */
    private volatile TestPlan testPlan = null;

    /**
     * Memo of the last startup batch that passed or was a retry. Later sniffing requests reuse it
     * when no memo is given.
     */
    private volatile TestMemo startupMemo = null;
    /**
     * Most recent successes sit at index 0. activeFallback adds without a duplicate check, so an
     * entry can appear more than once, and List.remove drops only its first occurrence.
     */
    private final List<ApiEntry> fallbacks = new CopyOnWriteArrayList<>();

    private final HostStats stats = new HostStats();

    private final HostnameVerifier verifier;

    public HostOwner() {
        // Maps the connected hostname before the system check. For an IP-literal line host, the
        // certificate is verified against Url.getDefaultSecureHostname() rather than the IP.
        this.verifier = (hostname, session) -> {
            String serverNameHost = findTrustServerNameOf(hostname);
            return SystemHostnameVerifier.INSTANCE.verify(serverNameHost, session);
        };
    }

    @Override
    public String getCdnBackupConfig() {
        // Returns "" when nothing is saved or when the read or cast fails.
        try {
            return (String) LocalStore.get(KEY_FALLBACK_CONFIG, "");
        } catch (Throwable e) {
            ErrorLogger.error(e);
        }
        return "";
    }

    @Override
    public boolean isCdnBackupOutOfDate() {
        // Reports stale (true) when never saved, but returns false if the read or cast throws.
        try {
            return (boolean) LocalStore.get(KEY_FALLBACK_CONFIG_OUT_DATE, true);
        } catch (Throwable e) {
            ErrorLogger.error(e);
        }
        return false;
    }

    @Override
    public void saveCdnBackupConfig(String json) {
        try {
            // The JSON is stored first, then the stale flag is cleared, so a failure writing the
            // JSON leaves the flag untouched.
            LocalStore.put(KEY_FALLBACK_CONFIG, json);
            LocalStore.put(KEY_FALLBACK_CONFIG_OUT_DATE, false);
        } catch (Throwable e) {
            ErrorLogger.error(e);
        }
    }

    @Override
    public void notifyCdnBackupsAllFailed() {
        try {
            // Stays true until the next saveCdnBackupConfig, which resets it to false.
            LocalStore.put(KEY_FALLBACK_CONFIG_OUT_DATE, true);
        } catch (Throwable e) {
            ErrorLogger.error(e);
        }
    }

    private boolean isProductHost(HttpUrl url) {
        // Compares the host only, so any port or scheme on a production host counts as a product
        // host.
        return Url.getProductionHosts().contains(url.host());
    }

    private void checkRecommendSniffing(@Nullable TestMemo memo) {
        // Falls back to the stored startup memo. Before any startup batch has been stored, no
        // sniffing is requested.
        if (memo == null) {
            memo = startupMemo;
        }
        if (memo == null) {
            return;
        }
        if (getTestPlan().isSniffingRecommend()) {
            getTestPlan().requestSniffing(memo, TikRemoteConfig.get().getEnabledSniffing());
        }
    }

    @Override
    public void notifyBatchTestEnd(TestMemo memo, int pass) {
        // Quality stats are flushed for every batch, before the startup/non-startup branching.
        stats.flushAuthorityQuality();
        if (memo.isStartup) {
            // Startup batch: any pass, or any retry, stores the memo and requests sniffing. For
            // example, pass=0 and isRetry=false triggers a startup retry discover, while pass=0
            // and isRetry=true is stored and sniffs, so a retry never schedules another retry from
            // here.
            if (pass > 0 || memo.isRetry) {
                this.startupMemo = memo;
                getTestPlan().requestSniffing(memo, TikRemoteConfig.get().getEnabledSniffing());
            } else {
                getTestPlan().performDiscoverForStartupRetry(memo);
            }
        } else {
            checkRecommendSniffing(memo);
        }
    }

    @Override
    public void onProcessStartupOnMain() {
        // Re-applies the persisted DNS cache: routes, trust and fast tests.
        checkDnsResolveInfo();
    }

    @Override
    public void joinGoodLinesApiEntry(TestInput input) {
        // Puts the entry at the front of the fallback list and records its key as a runtime good
        // authority. blockingGetRealtimeLinesApiEntries later draws at most two of these.
        activeFallback(input.entry);
        getStats().putRuntimeGoodAuthority(input.entry.getKey());
    }

    private void activeFallback(@Nullable ApiEntry entry) {
        if (entry == null) {
            return;
        }
        fallbacks.add(0, entry);
    }

    private void invalidateFallback(@Nullable ApiEntry entry) {
        if (entry == null) {
            return;
        }
        fallbacks.remove(entry);
    }

    @Override
    public ApiEntry getNextFallbackAuthorityNot(HttpUrl url) {
        // Returns the newest fallback whose hostname differs from the failing URL's host. It
        // returns null when the list is empty or every entry shares that host. Iteration runs over
        // a copy-on-write snapshot.
        for (ApiEntry e : fallbacks) {
            if (!TextUtils.equals(e.getHostname(), url.host())) {
                return e;
            }
        }
        return null;
    }

    private static String getAuthority(HttpUrl url) {
        return url.host() + ":" + url.port();
    }

    @Override
    public void onVpnConnected() {
        // Discovery is stopped once traffic goes through the VPN.
        getTestPlan().stopDiscover();
    }

    @Override
    public void notifyConnectionApiFailure(@NonNull HttpUrl url, @NonNull RequestSnapshot requestSnapshot) {
        // The authority is recorded as good and the fallback list updated exactly as for a
        // success.
        notifyConnectionSuccess(url, requestSnapshot);//特殊
    }

    @Override
    public void notifyConnectionFailure(@NonNull HttpUrl url, @NonNull RequestSnapshot requestSnapshot) {
        // The counter rises before the test plan is asked. handleErrorId catches up only when the
        // plan says the failure counts, so uncounted failures still make onRecommendPerformTest
        // run discovery later.
        errorId.updateAndGet(IntOps.INCREMENT);
        if (isProductHost(url)) {
            // Product hosts are keyed by bare host and others by host:port. The entry is null
            // here, so the fallback list is not touched on this path.
            onProductHostFail(null, url.host(), requestSnapshot);
        } else {
            onThirdAuthorityFail(null, getAuthority(url), requestSnapshot);
        }

        boolean counts = getTestPlan().performOnConnectionQuality(url, requestSnapshot);
        if (counts) {
            handleErrorId = errorId.get();
        }
    }

    /**
     * Cancelled calls and failures while the device is offline are not blamed on the host. Any
     * other error counts as a real network issue unless detectErrorType returns 1.
     */
    private static boolean isReallyNetIssue(RequestSnapshot snapshot) {
        if (snapshot.isCallCanceled()) {
            return false;
        }
        if (!ExceptionHelper.isNetworkConnected(FobApp.getAppContext())) {
            return false;
        }
        int errorType = OkHttpUtils.detectErrorType(null, snapshot.getError());
        return errorType != 1;
    }

    @Override
    public void notifyConnectionSuccess(@NonNull HttpUrl url, @NonNull RequestSnapshot requestSnapshot) {
        // The entry is null when the URL's authority was never cached, and then the fallback list
        // is unchanged.
        ApiEntry entry = findApiEntryFromUrl(url);
        if (isProductHost(url)) {
            onProductHostSuccess(entry, url.host(), requestSnapshot.getElapsedMs());
        } else {
            onThirdAuthoritySuccess(entry, getAuthority(url), requestSnapshot.getElapsedMs());
        }
        // The plan's return value is not used on success, unlike in notifyConnectionFailure.
        getTestPlan().performOnConnectionQuality(url, requestSnapshot);
    }

    @Nullable
    private ApiEntry findApiEntryFromUrl(HttpUrl url) {
        String authority = ApiEntry.parseAuthoritySafely(url);
        // An empty or unparsable authority yields no entry.
        if (TextUtils.isEmpty(authority)) {
            return null;
        }
        return entryCacheMap.get(authority);
    }

    @Override
    public void notifyProductHostFail(@NonNull TestInput input, @NonNull HttpUrl url, @NonNull RequestSnapshot result) {
        // Test callbacks key product hosts by the entry's full authority, whereas connection
        // callbacks use the bare host.
        onProductHostFail(input.entry, input.entry.getAuthority(), result);
    }

    private void onProductHostFail(@Nullable ApiEntry entry, String authority, @NonNull RequestSnapshot result) {
        invalidateFallback(entry);
        stats.putBadApiEntry(authority, isReallyNetIssue(result));
    }

    @Override
    public void notifyProductHostPass(@NonNull TestInput input, @NonNull HttpUrl url, @NonNull RequestSnapshot result) {
        onProductHostSuccess(input.entry, input.entry.getAuthority(), result.getElapsedMs());
    }

    private void onProductHostSuccess(@Nullable ApiEntry entry, String authority, long ms) {
        activeFallback(entry);
        stats.putGoodApiEntry(authority, (int) ms);
    }

    @Override
    public void notifyProductHostResolvedIpPass(String resolvedIp, InetAddress addr, @NonNull RequestSnapshot result) {
    }

    @Override
    public void notifyProductHostResolvedIpFail(String resolvedIp, InetAddress addr, @NonNull RequestSnapshot result) {
    }

    @Override
    public void notifyThirdAuthorityFail(@NonNull TestInput input, @NonNull HttpUrl url, @NonNull RequestSnapshot result, boolean isLine) {
        onThirdAuthorityFail(input.entry, input.entry.getAuthority(), result);
    }

    private void onThirdAuthorityFail(@Nullable ApiEntry entry, String authority, @NonNull RequestSnapshot result) {
        invalidateFallback(entry);
        stats.putBadApiEntry(authority, isReallyNetIssue(result));
    }

    @Override
    public void notifyThirdAuthorityPass(@NonNull TestInput input, @NonNull HttpUrl url, @NonNull RequestSnapshot result, boolean isLine) {
        onThirdAuthoritySuccess(input.entry, input.entry.getAuthority(), result.getElapsedMs());
    }

    private void onThirdAuthoritySuccess(@Nullable ApiEntry entry, String authority, long ms) {
        activeFallback(entry);
        stats.putGoodApiEntry(authority, (int) ms);
    }

    @Override
    public Map<String, Integer> getRacingPrioritiesForScene(String scene, String sceneFallback) {
        return TikRemoteConfig.get().getRacingPrioritiesForScene(scene, sceneFallback);
    }

    @Override
    @NonNull
    public Set<ApiEntry> getRealtimeRCApiAuthoritiesOfInputType(int type, @NonNull TestMemo memo) {
        // Unlike the init variant, there is no remote-config fallback here: an unset type yields
        // an empty set. Excluded authorities are filtered per memo.
        Set<ApiEntry> result = new HashSet<>();
        Set<ApiEntry> entries;
        synchronized (authoritiesMutex) {
            entries = typeToAuthoritiesMap.get(type);
        }
        if (entries == null || entries.isEmpty()) {
        } else {
            for (ApiEntry a : entries) {
                if (memo.isExcluded(a.getAuthority())) {
                    continue;
                }
                result.add(a);
            }
        }
        return result;
    }

    @Override
    public void overwriteRCApiAuthoritiesOfInputType(int type, @Nullable String... hostPorts) {
        synchronized (authoritiesMutex) {
            // Null or empty input clears the type by publishing immutable empty sets.
            if (hostPorts == null || hostPorts.length <= 0) {
                typeToAuthoritiesMap.put(type, Collections.emptySet());
                typeToAuthoritiesKeysMap.put(type, Collections.emptySet());
            } else {
                // Otherwise new strings are merged into the existing sets and nothing is ever
                // removed. For example, existing {a:1} plus a call with (b:2, a:1) gives keys
                // {a:1, b:2}, and only b:2 is parsed.
                Set<ApiEntry> entries = typeToAuthoritiesMap.get(type);
                if (entries == null) {
                    entries = new HashSet<>();
                }
                Set<String> keys = typeToAuthoritiesKeysMap.get(type);
                if (keys == null) {
                    keys = new HashSet<>();
                }

                // Works on copies so a reader already iterating the old set never sees it change.
                Set<ApiEntry> newEntries = new HashSet<>(entries);
                Set<String> newKeys = new HashSet<>(keys);
                for (String s : hostPorts) {
                    if (newKeys.add(s)) {
                        ApiEntry e = createAndTrustApiEntryFromTextLine(s);
                        if (e != null) {
                            newEntries.add(e);
                        }
                    }
                }

                typeToAuthoritiesMap.put(type, newEntries);
                typeToAuthoritiesKeysMap.put(type, newKeys);
            }
        }
    }

    @NonNull
    @Override
    public Set<ApiEntry> getInitRCApiAuthoritiesOfInputType(int type, @NonNull TestMemo memo) {
        // Insertion order is kept so config order survives. An empty set published by overwrite
        // also falls through to the config list.
        Set<ApiEntry> result = new LinkedHashSet<>();
        Set<ApiEntry> entries;
        synchronized (authoritiesMutex) {
            entries = typeToAuthoritiesMap.get(type);
        }
        if (entries == null || entries.isEmpty()) {
            String[] hostPorts = TikRemoteConfig.get().getInitRCAuthorities(type);
            Set<String> keys = new HashSet<>();
            // Config strings are checked for exclusion as raw text, before trimming. Blank ones
            // and duplicates within this call are skipped.
            for (String s : hostPorts) {
                if (TextUtils.isEmpty(s)) {
                    continue;
                }

                if (memo.isExcluded(s)) {
                    continue;
                }

                if (keys.add(s)) {
                    ApiEntry e = createAndTrustApiEntryFromTextLine(s);
                    if (e != null) {
                        result.add(e);
                    }
                }
            }
        } else {
            // Published entries are filtered by their parsed authority instead.
            for (ApiEntry a : entries) {
                if (memo.isExcluded(a.getAuthority())) {
                    continue;
                }
                result.add(a);
            }
        }
        return result;
    }

    @Override
    public Set<String> getQualityReportList() {
        String[] items = TikRemoteConfig.get().getQualityReportList();
        // Expects a non-null array and returns an immutable empty set when there are no items.
        if (items.length <= 0) {
            return Collections.emptySet();
        }
        return new HashSet<>(Arrays.asList(items));
    }

    @Override
    @NonNull
    public Set<ApiEntry> blockingGetInitLinesApiEntries(@NonNull TestMemo memo) {
        int retrySize;
        // Retry batches use the retry size, first attempts the normal size.
        if (memo.isRetry) {
            retrySize = TikRemoteConfig.get().getJoinLineInitRetrySize();
        } else {
            retrySize = TikRemoteConfig.get().getJoinLineInitSize();
        }
        // A size of zero or less disables line probing for this batch.
        if (retrySize <= 0) {
            return Collections.emptySet();
        }
        List<LineInfo> lines = blockingGetLines();
        if (lines == null || lines.isEmpty()) {
            // Without any lines, the inline backup list is used. This path returns every
            // non-excluded inline host and is not capped by the size.
            return blockingGetInlineLinesApiAuthority(memo, null);
        } else {
            return pickApiEntriesFromLines(lines, retrySize, memo, null);
        }

    }

    @NonNull
    private Set<ApiEntry> blockingGetInlineLinesApiAuthority(@NonNull TestMemo memo, @Nullable Set<String> expectedTestIps) {
        // Entries found in expectedTestIps are skipped, as are blank and excluded ones. Each entry
        // gets port 8443 and is trusted.
        List<String> authorities = getLinesFromAssets();
        Set<ApiEntry> result = new HashSet<>();
        for (String p : authorities) {
            if (TextUtils.isEmpty(p)) {
                continue;
            }

            if (memo.isExcluded(p)) {
                continue;
            }

            if (expectedTestIps != null) {
                if (expectedTestIps.contains(p)) {
                    continue;
                }
            }

            ApiEntry entry = getAndTrustApiEntryFromLineHost(p);
            result.add(entry);
        }
        return result;
    }

    private List<String> getLinesFromAssets() {
        // Empty when no inline config exists or it carries no backup lines.
        List<String> baseLines = Collections.emptyList();
        TikInlineConfig cfg = AppConfigHolder.getInstance().getInlineConfig();
        if (cfg != null) {
            String[] inlines = cfg.backupLines;
            if (inlines != null && inlines.length > 0) {
                baseLines = Arrays.asList(inlines);
            }
        }
        return baseLines;
    }

    @Override
    @NonNull
    public Set<ApiEntry> blockingGetSniffingRealtimeLinesApiEntries(@NonNull TestMemo memo, @NonNull Set<String> skipHostnameList, int maxSize) {
        List<LineInfo> lines = blockingGetLines();
        if (lines == null || lines.isEmpty()) {
            return blockingGetInlineLinesApiAuthority(memo, skipHostnameList);
        } else {
            // Sniffing takes every eligible line, only skipping the hostnames already given.
            return pickApiEntriesFromLines(lines, Integer.MAX_VALUE, memo, skipHostnameList);
        }
    }

    @Override
    @NonNull
    public Set<ApiEntry> blockingGetRealtimeLinesApiEntries(@NonNull TestMemo memo) {
        int retrySize;
        if (memo.isRetry) {
            retrySize = TikRemoteConfig.get().getJoinLineRealtimeRetrySize();
        } else {
            retrySize = TikRemoteConfig.get().getJoinLineRealtimeSize();
        }
        if (retrySize <= 0) {
            return Collections.emptySet();
        }

        // Lines may be null here. pickApiEntriesFromLines then returns an empty set and only
        // runtime entries are added.
        List<LineInfo> lines = blockingGetLines();

        Set<ApiEntry> set = pickApiEntriesFromLines(lines, retrySize, memo, null);
        // Works on a copy and takes entries oldest first. Null or unparsable strings are skipped
        // without counting, so [null, "x:1", "y:2", "z:3"] adds x:1 and y:2.
        List<String> goodAuthorities = getStats().copyRuntimeGoodAuthority();
        int countRuntime = 0;
        while (!goodAuthorities.isEmpty() && countRuntime < 2) {//最多取2个runtime条目
            String r = goodAuthorities.remove(0);//FIFO
            if (r == null) {
                continue;
            }
            ApiEntry entry = createAndTrustApiEntryFromTextLine(r);
            if (entry == null) {
                continue;
            }
            countRuntime++;
            set.add(entry);
        }
        return set;
    }

    private Set<ApiEntry> pickApiEntriesFromLines(@Nullable List<LineInfo> lines, int maxScope, @NonNull TestMemo memo, @Nullable Set<String> expectedTestIps) {
        // Keeps the ranking order. Lines with empty ipaddr are dropped after choosing, so the
        // result can hold fewer than maxScope entries.
        Set<ApiEntry> set = new LinkedHashSet<>();
        if (lines == null || lines.isEmpty()) {
        } else {
            List<LineInfo> best = chooseBestLines(lines, maxScope, memo, expectedTestIps);
            for (LineInfo line : best) {
                if (TextUtils.isEmpty(line.ipaddr)) {
                    continue;
                }
                ApiEntry entry = getAndTrustApiEntryFromLineHost(line.ipaddr);
                set.add(entry);
            }
        }
        return set;
    }

    @NonNull
    protected ApiEntry getAndTrustApiEntryFromLineHost(String host) {
        // Line hosts always get port 8443, and their hostname is trusted before the entry is
        // returned.
        ApiEntry entry = ApiEntry.fromHostPort(host, 8443);
        trustHostname(entry.getHostname());
        return entry;
    }

    private static List<LineInfo> chooseBestLines(@NonNull List<LineInfo> lines, int expectedPicks, @NonNull TestMemo memo, @Nullable Set<String> expectedTestIps) {
        // Uses the last scores even when expired, so lines get ranked without waiting for a fresh
        // test.
        ILineQuality score = TikAvailable.get().getLastScoresDirectlyIncludeExpired();
        Set<Integer> availables = score.getAllAvailableLine();

        List<LineInfo> availablesQuerySet = new ArrayList<>();
        List<LineInfo> unavailablesQuerySet = new ArrayList<>();
        Map<Integer, Long> lineTimeMap = new HashMap<>();
        for (LineInfo info : lines) {
            if (info == null) {
                continue;
            }
            // Lines whose IP is in expectedTestIps are left out of both groups.
            if (expectedTestIps != null) {
                if (expectedTestIps.contains(info.ipaddr)) {
                    continue;
                }
            }
            int lineId = info.id;
            Long time = score.getPingTime(lineId);
            // A missing or non-positive ping counts as Integer.MAX_VALUE, so such lines sort last
            // in their group.
            if (time != null && time > 0) {
                lineTimeMap.put(lineId, time);
            } else {
                lineTimeMap.put(lineId, (long) Integer.MAX_VALUE);
            }
            if (availables.contains(lineId)) {
                availablesQuerySet.add(info);
            } else {
                unavailablesQuerySet.add(info);
            }
        }

        // Sorts ascending by ping. Collections.sort is stable, so ties keep the repository order.
        Comparator<LineInfo> comparator = Comparator.comparingLong(o -> {
            Long ms = lineTimeMap.get(o.id);
            return ms == null ? (long) Integer.MAX_VALUE : ms;
        });
        if (!availablesQuerySet.isEmpty()) {
            Collections.sort(availablesQuerySet, comparator);
        }
        if (!unavailablesQuerySet.isEmpty()) {
            Collections.sort(unavailablesQuerySet, comparator);
        }

        List<LineInfo> query = new ArrayList<>();
        List<String> ignoreProbes = TikRemoteConfig.get().getBlockedLineIpsForTest();
        // Fills from available lines first, then unavailable ones. Excluded and blocked IPs are
        // dropped without counting. With 3 picks, available [A 50 ms, B 80 ms] and unavailable [C,
        // D], the result is A, B, C.
        while (query.size() < expectedPicks && !availablesQuerySet.isEmpty()) {
            LineInfo info = availablesQuerySet.remove(0);
            if (memo.isExcluded(info.ipaddr)) {
                continue;
            }
            if (ignoreProbes.contains(info.ipaddr)) {
                continue;
            }
            query.add(info);
        }
        while (query.size() < expectedPicks && !unavailablesQuerySet.isEmpty()) {
            LineInfo info = unavailablesQuerySet.remove(0);
            if (memo.isExcluded(info.ipaddr)) {
                continue;
            }
            if (ignoreProbes.contains(info.ipaddr)) {
                continue;
            }
            query.add(info);
        }
        return query;
    }

    @Nullable
    private List<LineInfo> blockingGetLines() {
        // Tries the cache first, then blocks the calling thread until the repository emits. On
        // failure, lines stays as the cache returned it. Interrupts and cache-read failures are
        // logged at info level, everything else as an error.
        List<LineInfo> lines = LineRepository.getInstance().getCachedLines();
        if (lines == null || lines.isEmpty()) {
            try {
                lines = LineRepository.getInstance().observeLines().blockingFirst();
            } catch (Throwable e) {
                if (e.getCause() instanceof InterruptedException) {
                    ErrorLogger.info(e);
                } else if (e.getCause() instanceof CacheReadFailedException) {
                    ErrorLogger.info(e);
                } else {
                    ErrorLogger.error(e);
                }
            }
        }
        return lines;
    }

    @Override
    @NonNull
    public List<String> getProductBaseUrls() {
        // Keeps the sorted order of the product URLs and drops empty ones.
        List<String> set = new ArrayList<>();
        String[] baseUrls = Url.getSortedProductUrls();
        for (String u : baseUrls) {
            if (TextUtils.isEmpty(u)) {
                continue;
            }
            set.add(u);
        }
        return set;
    }

    @Nullable
    protected ApiEntry createAndTrustApiEntryFromTextLine(String line) {
        ApiEntry entry = null;
        // Null or blank input gives null. The key is trimmed, so " a:1 " and "a:1" share one
        // cached entry. A cache hit returns the same instance without trusting it again.
        if (line != null && line.length() > 0) {
            line = line.trim();
            if (TextUtils.isEmpty(line)) {
                return null;
            }
            entry = entryCacheMap.get(line);
            if (entry != null) {
                return entry;
            }
            if (entryInvalidInputs.contains(line)) {
                return null;
            }
            entry = ApiEntry.fromRaw(line);
            trustHostname(entry.getHostname());
            entryCacheMap.put(line, entry);
        }
        return entry;
    }

    @Override
    public void onCallUrlSpeedTest() {
        // CDN backups are refreshed before the default hosts test is run.
        getTestPlan().refreshCdnBackups();
        getTestPlan().performDefaultHostsTest();
    }

    @Override
    public boolean handleImportantRequestFailure(Throwable error) {
        return getTestPlan().onImportantRequestFailure(error);
    }

    @Override
    public void updateHostResolveInfoFromSystem(String hostname, List<InetAddress> addresses) {
        // System answers are trusted and routed but not cached, and a fast test is added only if
        // the host has none yet.
        trustAddresses(addresses);
        if (isHostNeedFastTest(hostname)) {
            getTestPlan().addTestResolvedAddressIfNotYet(hostname, addresses);
        }
    }

    @Override
    public void updateHostResolveInfoFromDoh(String hostname, Collection<InetAddress> inetAddresses) {
        DnsInfo.DnsAddress way;
        // Merges under the same lock used for cache writes and checkDnsResolveInfo. Old addresses
        // are kept only if updated under 10 s ago: old at t plus new at t+4 s gives the union,
        // while at t+12 s only the new ones remain.
        synchronized (this) {
            DnsInfo.DnsAddress olds = this.lookupByDnsCaches(hostname);
            Set<InetAddress> megres = new HashSet<>(inetAddresses);
            if (!isOutOfMerge(olds)) {//history for 10s
                megres.addAll(olds.dnsAddress);
            }
            way = new DnsInfo.DnsAddress(hostname, new ArrayList<>(megres));
        }
        updateHostResolveInfoFromDoh(hostname, way);
    }

    private boolean isHostNeedFastTest(String hostname) {
        // Only production hosts get fast tests for resolved addresses.
        return Url.hasProductHost(hostname);
    }

    @Override
    public void updateHostResolveInfoFromDoh(String hostname, DnsInfo.DnsAddress dnsAddress) {
        // The answer is stored in the cache, persisted, routed, trusted, and for production hosts
        // queued for testing, unconditionally unlike the system path.
        DnsInfo dnsInfo = getStats().getDnsCache();
        synchronized (this) {
            dnsInfo.putAddress(dnsAddress.hostName, dnsAddress);
        }
        LogUtils.i("updateHttpsDns = > " + dnsAddress);
        getStats().saveDnsHostsUpdates(dnsInfo);
        VpnRoutes.addRoutes(dnsAddress.dnsAddress);
        trustAddresses(dnsAddress.dnsAddress);

        if (isHostNeedFastTest(hostname)) {
            getTestPlan().addTestResolvedAddress(hostname, dnsAddress.dnsAddress);
        }
    }

    private void trustAddresses(List<InetAddress> addresses) {
        if (addresses == null) {
            return;
        }
        for (InetAddress address : addresses) {
            // Each textual IP is both routed and trusted.
            String ip = address.getHostAddress();
            if (ip != null) {
                VpnRoutes.addIpRoute(ip);
                trustHostname(ip);
            }
        }
    }

    @Override
    public void trustHostname(String hostnames) {
        // Null or empty names are ignored. The first time a name is seen, an IP literal matching
        // Patterns.IP_ADDRESS joins sniHostnames, any other name gets a domain route, and both
        // kinds are registered with stats. Repeat calls do nothing.
        if (hostnames == null || hostnames.isEmpty()) {
            return;
        }
        synchronized (allTrustHost) {
            if (allTrustHost.add(hostnames)) {
                if (Patterns.IP_ADDRESS.matcher(hostnames).matches()) {
                    sniHostnames.add(hostnames);
                } else {
                    VpnRoutes.addDomainRoute(hostnames);
                }
                stats.registerHost(hostnames);
            }
        }
    }

    @NonNull
    protected String findTrustServerNameOf(@NonNull String hostname) {
        if (sniHostnames.contains(hostname)) {
            return Url.getDefaultSecureHostname();
        }
        return hostname;
    }

    @Override
    public boolean isHostFromManagedApi(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }

        synchronized (allTrustHost) {
            if (allTrustHost.contains(host)) {
                return true;
            }
        }

        if (Url.getProductionHosts().contains(host)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isUrlFromManagedApi(HttpUrl url) {
        if (url == null) {
            return false;
        }
        synchronized (allTrustHost) {
            if (allTrustHost.contains(url.host())) {
                return true;
            }
        }

        if (Url.getProductionHosts().contains(url.host())) {
            return true;
        }
        return false;
    }

    @Override
    public void onRecommendPerformTest(boolean force) {
        // Nothing runs while the VPN is up or a discovery is in progress.
        if (VpnRoutes.isEnabled()) {
            return;
        }

        if (isTestsProcessing()) {
            return;
        }

        // When triggered, the current errorId is recorded, so the next call without new failures
        // and without force does nothing.
        if (this.errorId.get() != handleErrorId || force) {//避免多次触发
            handleErrorId = this.errorId.get();
            getTestPlan().performDiscoverForBackApp();
        }
    }

    @Override
    public boolean isTestsProcessing() {
        return getTestPlan().isDiscovering();
    }

    @Override
    public void markNewTestsStarted(TestReason reason, @Nullable Throwable error) {

    }

    @Override
    public synchronized void addRCHostMapping(@Nullable Map<String, String[]> hostMapping) {
        if (hostMapping == null || hostMapping.isEmpty()) {
            return;
        }
        synchronized (rcHostsCovers) {
            for (Map.Entry<String, String[]> entry : hostMapping.entrySet()) {
                String hostname = entry.getKey();
                DnsInfo.DnsAddress da = rcHostsCovers.get(hostname);
                if (da == null) {
                    da = new DnsInfo.DnsAddress(hostname, new ArrayList<>());
                    rcHostsCovers.put(hostname, da);
                }
                for (String ip : entry.getValue()) {
                    if (ip != null) {
                        joinDnsSafely(da, ip.trim());
                    }
                }
            }
        }
    }

    @Override
    public void overwriteDnsResolvedPreset(@Nullable Map<String, String[]> map) {
        if (map == null || map.isEmpty()) {
            return;
        }
        synchronized (rcHostsFallback) {
            for (Map.Entry<String, String[]> entry : map.entrySet()) {
                String hostname = entry.getKey();
                DnsInfo.DnsAddress da = rcHostsFallback.get(hostname);
                if (da == null) {
                    da = new DnsInfo.DnsAddress(hostname, new ArrayList<>());
                    rcHostsFallback.put(hostname, da);
                }
                for (String ip : entry.getValue()) {
                    if (ip != null) {
                        joinDnsSafely(da, ip.trim());
                    }
                }
            }
        }
    }

    /**
     * Only strings matching Patterns.IP_ADDRESS are kept, so hostnames in the lists are dropped.
     * The IP is trusted each time, but a host route is added only on first insertion. Errors are
     * logged, never thrown.
     */
    private void joinDnsSafely(DnsInfo.DnsAddress da, String ip) {
        try {
            if (TextUtils.isEmpty(ip)) {
                return;
            }
            if (Patterns.IP_ADDRESS.matcher(ip).matches()) {
                InetAddress i = InetAddresses.forString(ip);
                trustHostname(ip);
                if (!da.dnsAddress.contains(i)) {
                    da.dnsAddress.add(i);

                    try {
                        VpnRoutes.addHostRoute(i.getHostAddress());
                    } catch (Throwable e) {
                        ErrorLogger.error(e);
                    }
                }
            }
        } catch (Throwable e) {
            ErrorLogger.error(e);
        }
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return this.verifier;
    }

    @Override
    public boolean isRCHostsOverSystem() {
        return customHostOverSystem;
    }

    @Override
    public void setRCHostsOverSystem(boolean cover) {
        customHostOverSystem = cover;
    }

    @Override
    @Nullable
    public DnsInfo.DnsAddress lookupByRCHosts(String host) {
        // Returns null while the override flag is off or the map is empty.
        if (!isRCHostsOverSystem()) {//关闭的时候不查询  默认关闭
            return null;
        }
        synchronized (rcHostsCovers) {
            if (!rcHostsCovers.isEmpty()) {
                return rcHostsCovers.get(host);
            }
        }
        return null;
    }

    @Override
    @Nullable
    public DnsInfo.DnsAddress lookupByDnsRCFallback(String host) {
        // Consulted regardless of the override flag.
        synchronized (rcHostsFallback) {
            if (!rcHostsFallback.isEmpty()) {
                return rcHostsFallback.get(host);
            }
        }
        return null;
    }

    @Override
    @Nullable
    public DnsInfo.DnsAddress lookupByDnsCaches(String hostname) {
        // Answers come from the HostStats DNS cache, which the DoH updates fill.
        return getStats().getResolvedAddress(hostname);
    }

    @Override
    public void trustAll(@NonNull List<TestInput> authorityList) {
        // Null inputs and entries with empty hostnames are skipped.
        for (TestInput input : authorityList) {
            if (input == null) {
                continue;
            }
            String host = input.entry.getHostname();
            if (!TextUtils.isEmpty(host)) {
                trustHostname(host);
            }
        }
    }

    @Override
    public void checkDnsResolveInfo() {
        // Drops entries with no addresses or that have expired, through the map's iterator. It
        // then re-trusts and re-routes the rest and queues fast tests for production hosts.
        Map<String, DnsInfo.DnsAddress> resolved = getStats().getDnsCache().getDnsMap();
        synchronized (this) {
            for (Iterator<Map.Entry<String, DnsInfo.DnsAddress>> it = resolved.entrySet().iterator(); it.hasNext(); ) {
                DnsInfo.DnsAddress da = it.next().getValue();
                if (da.dnsAddress == null || da.isExpired() || da.dnsAddress.isEmpty()) {
                    it.remove();
                    continue;
                }

                trustAddresses(da.dnsAddress);
                VpnRoutes.addRoutes(da.dnsAddress);
                if (isHostNeedFastTest(da.hostName)) {
                    getTestPlan().addTestResolvedAddress(da.hostName, da.dnsAddress);
                }
            }
        }
    }

    private boolean isOutOfMerge(@Nullable DnsInfo.DnsAddress olds) {
        // True when there is no usable old answer or it is 10 s old or more. Exactly 10000 ms
        // counts as out of merge.
        if (olds == null ||
                olds.dnsAddress == null ||
                olds.dnsAddress.isEmpty()) {
            return true;
        }
        return TimeUtils.currentTimeMillis() - olds.updateTime >=
                TimeUnit.SECONDS.toMillis(10);
    }

    @Override
    public void applySniffingTask(boolean enable, int stopCount, int stopSeconds, int threads) {
        // Re-requests sniffing with the stored startup memo and the remote-config enable flag.
        // Does nothing before a startup memo is stored.
        if (startupMemo != null) {
            getTestPlan().requestSniffing(startupMemo, TikRemoteConfig.get().getEnabledSniffing());
        }
    }

    @Override
    public void stopSniffing() {
        getTestPlan().stopSniffing();
    }

    @Override
    public HostStats getStats() {
        return stats;
    }

    @Override
    public TestPlan getTestPlan() {
        // Double-checked creation on this. The plan receives this owner and is shared by all later
        // callers.
        if (this.testPlan == null) {
            synchronized (this){
                if(this.testPlan == null){
                    this.testPlan = new TestPlan(this);
                }
            }
        }
        return testPlan;
    }
}
