/*
 * Tracks which hosts and IP addresses the API layer may use, and records how requests to them
 * went. Resolved records come from two override maps and from the persisted DnsInfo held by the
 * PrimaryHostSelector. Every address that is seen is copied into VpnState and into local sets of
 * known names and IPs. Request outcomes arrive through refreshUrl, prepareRequest and the report
 * methods. These reorder the entries list, mark hosts failed or succeeded in the selector, and
 * pass snapshots to a lazily created HostSpeedTester. Candidate address sets for testing are built
 * from line lists ranked by availability and ping, or else from backup lines, minus anything the
 * given HostBlocklist already contains.
 */
package com.melnovio.common.api.host;

import android.text.TextUtils;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.google.common.net.InetAddresses;
import com.melnovio.common.api.ApiConfigManager;
import com.melnovio.common.api.BestUrlManager;
import com.melnovio.common.api.LineConfig;
import com.melnovio.common.api.RequestSnapshot;
import com.melnovio.common.api.dns.DnsInfo;
import com.melnovio.common.api.dns.DnsInfo.DnsRecord;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.connect.vpn.VpnState;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.available.ILineQuality;
import com.melnovio.common.line.available.TikAvailable;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.utils.RequestCounter;
import com.melnovio.common.utils.RxErrorUtils;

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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;

import com.melnovio.common.api.error.ExceptionHelper;
import okhttp3.HttpUrl;
import okhttp3.OkHttpUtils;

import rxhttp.wrapper.exception.CacheReadFailedException;
import okhttp3.internal.tls.OkHostnameVerifier;

public class HttpsDnsResolver implements HostManager {
    /**
     * Preference keys: the first holds the string stored by removeHost and read by getCurrentHost.
     * The second is a flag that removeHost sets to false, clearState sets to true, and isTesting
     * reads with a default of true.
     */
    private static final String districtConfigKey = "key_district_config";
    private static final String districtConfigOverrideKey = "key_district_config_od";

    /**
     * Shared instance, exposed only through the HostManager interface.
     */
    public static final HostManager INSTANCE = new HttpsDnsResolver();

    /**
     * Filled by setHeaderOverrides and read by findAddressInfo only while hasNetwork returns true.
     * Every access synchronizes on the map itself.
     */
    private final Map<String, DnsRecord> httpsDnsMap = new HashMap<>();
    /**
     * Filled by setDnsOverrides and read by getCachedInfo. Like httpsDnsMap, it is guarded by its
     * own monitor.
     */
    private final Map<String, DnsRecord> localDnsMap = new HashMap<>();
    /**
     * Guards hostnamesByType and entriesByType so that setHostnamesForType replaces both maps for
     * a type as one step.
     */
    private final Object lock = new Object();
    private final Map<Integer, Set<String>> hostnamesByType = new HashMap<>();
    private final Map<Integer, Set<HostAddress>> entriesByType = new HashMap<>();
    /**
     * Every non-empty host or IP string passed to markHost or addHostnames. Membership makes
     * isBlocked and isHostAllowed return true.
     */
    private final Set<String> dnsHostnames = new CopyOnWriteArraySet<>();
    /**
     * The members of dnsHostnames that match the IP pattern. getVerifyHost uses it to swap an IP
     * for the primary host name during TLS checks.
     */
    private final Set<String> ipAddresses = new CopyOnWriteArraySet<>();
    /**
     * Parsed entries keyed by trimmed host name. Nothing here removes them, so repeated lookups of
     * a name return the same object, and entryForUrl can find it again.
     */
    private final Map<String, HostAddress> entryCache = new ConcurrentHashMap<>();
    /**
     * Consulted only on a cache miss in getOrCreateEntry, where membership makes the lookup return
     * null.
     */
    private final Set<String> failedHostnames = new CopyOnWriteArraySet<>();
    private final Set<String> ignoredHostnames = new CopyOnWriteArraySet<>();
    /**
     * Incremented on each refreshUrl. setAutoRetry compares it with lastCounter to tell whether
     * failures arrived since the tester last accepted a snapshot or was restarted.
     */
    private final AtomicInteger changeCounter = new AtomicInteger(0);
    private volatile int lastCounter = 0;
    /**
     * Starts false, so findAddressInfo returns null until setEnabled(true) is called.
     */
    private volatile boolean enabled = false;
    /**
     * Created on first use by getStatus. It is volatile so that the double-checked creation
     * publishes a fully built tester.
     */
    private volatile HostSpeedTester dnsService = null;
    /**
     * The last blocklist that markStatus applied with hostBlocked set. persistMemo and
     * setRetryPolicy apply it again later.
     */
    private volatile HostBlocklist lastMemo = null;

    @Override
    public void testAddress(String hostName, InetAddress address, RequestSnapshot snapshot) {
    }

    @Override
    public boolean isBlocked(String host) {
        // Null or empty hosts are never reported as blocked.
        if (host == null || host.isEmpty()) {
            return false;
        }
        // True for any host recorded through markHost or addHostnames, or present in
        // BestUrlManager's host set. isHostAllowed applies the same test to a URL's host.
        if (dnsHostnames.contains(host)) {
            return true;
        }
        return BestUrlManager.getAllHostSet().contains(host);
    }

    @Override
    public void recordFailure(TestReason reason, @Nullable Throwable throwable) {
    }


    /**
     * removeAll with a singleton drops every occurrence, so a failed entry can no longer be
     * returned by resolveAddress until a later success prepends it again.
     */
    private void removeEntry(@Nullable HostAddress entry) {
        if (entry == null) {
            return;
        }
        entries.removeAll(Collections.singleton(entry));
    }

    private boolean isResolvable(String hostname) {
        return BestUrlManager.isKnownHost(hostname);
    }

    /**
     * Null, address-less or empty records count as stale, and so does any record whose updateTime
     * lies 10 seconds or more behind server time. Example: updated at 1000 ms and checked at 11000
     * ms gives 10000 >= 10000, so the record is stale.
     */
    private boolean isStale(@Nullable DnsRecord record) {
        if (record == null) {
            return true;
        }
        if (record.addresses == null || record.addresses.isEmpty()) {
            return true;
        }
        return ServerTimeUtils.getCurrentTime() - record.updateTime >= TimeUnit.SECONDS.toMillis(10);
    }

    private boolean isPreferredHost(HttpUrl url) {
        return BestUrlManager.getAllHostSet().contains(url.host());
    }

    /**
     * A failure is counted only when the call was not canceled, the device reports a network
     * connection, and OkHttpUtils classifies the error as a type other than 1. Otherwise
     * markFailed receives false.
     */
    private static boolean isFailureCounted(RequestSnapshot snapshot) {
        if (snapshot.isCallCanceled()) {
            return false;
        }
        if (!ExceptionHelper.isNetworkConnected(FobApp.getAppContext())) {
            return false;
        }
        return OkHttpUtils.detectErrorType(null, snapshot.getError()) != 1;
    }

    /**
     * The IP pattern check runs before InetAddresses.forString, which throws on non-literal input.
     * The IP is marked as a known host even when the record already holds it. A VpnState failure
     * is reported on its own, so the record keeps the new address.
     */
    private void testAddressRecord(DnsRecord address, String ip) {
        try {
            if (TextUtils.isEmpty(ip)) {
                return;
            }
            if (!Patterns.IP_ADDRESS.matcher(ip).matches()) {
                return;
            }
            InetAddress inetAddress = InetAddresses.forString(ip);
            markHost(ip);
            if (!address.addresses.contains(inetAddress)) {
                address.addresses.add(inetAddress);
                try {
                    VpnState.addIpAddress(inetAddress.getHostAddress());
                } catch (Throwable throwable) {
                    RxErrorUtils.reportError(throwable);
                }
            }
        } catch (Throwable throwable) {
            RxErrorUtils.reportError(throwable);
        }
    }

    /**
     * Whitespace-only names give null. A cached entry is returned before failedHostnames is
     * checked, so a name that is already cached is still served even if it is later listed as
     * failed.
     */
    @Nullable
    protected HostAddress getOrCreateEntry(String hostname) {
        if (hostname == null || hostname.length() <= 0) {
            return null;
        }
        String key = hostname.trim();
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        HostAddress cached = entryCache.get(key);
        if (cached != null) {
            return cached;
        }
        if (failedHostnames.contains(key)) {
            return null;
        }
        HostAddress parsed = HostAddress.parse(key);
        entryCache.put(key, parsed);
        return parsed;
    }

    /**
     * Only reads the cache and never parses. A URL whose host never went through getOrCreateEntry
     * yields null, and prependEntry then leaves entries unchanged.
     */
    @Nullable
    private HostAddress entryForUrl(HttpUrl url) {
        String host = HostAddress.extractHost(url);
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        return entryCache.get(host);
    }

    /**
     * Moving a successful entry to index 0 makes it the first choice for resolveAddress. A
     * repeated success moves the existing entry rather than adding a duplicate.
     */
    private void prependEntry(@Nullable HostAddress entry) {
        if (entry == null) {
            return;
        }
        entries.removeAll(Collections.singleton(entry));
        entries.add(0, entry);
    }

    private static String hostAndPort(HttpUrl url) {
        return url.host() + ":" + url.port();
    }

    @NonNull
    protected String getVerifyHost(@NonNull String host) {
        // IPs recorded in ipAddresses are verified as the primary host name; any other host is
        // verified as itself.
        return ipAddresses.contains(host) ? BestUrlManager.getPrimaryHost() : host;
    }

    /**
     * A line with no stored ping gets Integer.MAX_VALUE, so it sorts after every line that has a
     * measured ping.
     */
    private static long pingOf(Map<Integer, Long> pingMap, LineInfo line) {
        Long value = pingMap.get(line.id);
        return value == null ? Integer.MAX_VALUE : value;
    }

    @NonNull
    protected HostAddress createEntry(String host) {
        // Every entry built from backup config hosts or line IPs uses port 8443.
        return HostAddress.create(host, 8443);
    }


    private void persistMemo(@Nullable HostBlocklist memo) {
        // When memo is null, the last remembered hostBlocked memo is used. It is applied only when
        // the tester reports that it can test now.
        HostBlocklist flags = memo != null ? memo : lastMemo;
        if (flags != null && getStatus().canTestNow()) {
            getStatus().applyConfig(flags, ApiConfigManager.getInstance().getSniffingSettings());
        }
    }

    private void addHostnames(Collection<String> values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        List<String> valid = new ArrayList<>();
        List<String> ips = new ArrayList<>();
        List<String> other = new ArrayList<>();
        for (String value : values) {
            if (value == null || value.isEmpty()) {
                continue;
            }
            valid.add(value);
            if (Patterns.IP_ADDRESS.matcher(value).matches()) {
                ips.add(value);
            } else {
                other.add(value);
            }
        }
        if (valid.isEmpty()) {
            return;
        }
        dnsHostnames.addAll(valid);
        if (!ips.isEmpty()) {
            ipAddresses.addAll(ips);
        }
        VpnState.addHostnames(other);
    }

    /**
     * Converts each address to its text form and registers it with VpnState. addHostnames then
     * files each one under dnsHostnames, and under ipAddresses when it matches the IP pattern.
     */
    private void cacheAddresses(List<InetAddress> addresses) {
        if (addresses == null) {
            return;
        }
        List<String> resolved = new LinkedList<>();
        for (InetAddress address : addresses) {
            String hostAddress = address.getHostAddress();
            if (hostAddress != null) {
                VpnState.addAddress(hostAddress);
                resolved.add(hostAddress);
            }
        }
        addHostnames(resolved);
    }

    /**
     * Backup lines from the cached app config. Returns an empty list when the config or its array
     * is missing or empty.
     */
    private List<String> configHosts() {
        LineConfig config = AppConfigManager.getInstance().getCachedConfig();
        if (config != null && config.backupLines != null && config.backupLines.length > 0) {
            return Arrays.asList(config.backupLines);
        }
        return Collections.emptyList();
    }

    /**
     * In-memory lines are used when present. Otherwise the thread blocks on the first emission of
     * getLinesOrFetch. On failure the original null or empty value is returned, which callers
     * treat as having no lines.
     */
    @Nullable
    private List<LineInfo> loadLines() {
        List<LineInfo> lines = LineManager.getInstance().getAllLines();
        if (lines == null || lines.isEmpty()) {
            try {
                lines = LineManager.getInstance().getLinesOrFetch().blockingFirst();
            } catch (Throwable throwable) {
                // Cancellation, interruption and cache-read failures are expected outcomes of the
                // blocking fetch, so they are ignored quietly. Any other error is reported.
                if (OkHttpUtils.isCanceledException(throwable.getCause())) {
                    RxErrorUtils.ignoreErrorQuietly(throwable);
                } else if (throwable.getCause() instanceof InterruptedException
                        || throwable.getCause() instanceof CacheReadFailedException) {
                    RxErrorUtils.ignoreErrorQuietly(throwable);
                } else {
                    RxErrorUtils.reportError(throwable);
                }
            }
        }
        return lines;
    }

    /**
     * Skips empty names, names already in memo and names in blockedHosts. The HashSet keeps no
     * config order.
     */
    private Set<HostAddress> entriesFromConfig(@NonNull HostBlocklist memo, @Nullable Set<String> blockedHosts) {
        List<String> hosts = configHosts();
        Set<HostAddress> entries = new HashSet<>();
        for (String host : hosts) {
            if (TextUtils.isEmpty(host) || memo.containsKey(host)) {
                continue;
            }
            if (blockedHosts != null && blockedHosts.contains(host)) {
                continue;
            }
            entries.add(createEntry(host));
        }
        return entries;
    }

    /**
     * The LinkedHashSet keeps the ranking from selectBestLines. Lines without an ipaddr are
     * dropped after selection, so the result can hold fewer than limit entries.
     */
    private Set<HostAddress> buildEntries(@Nullable List<LineInfo> lines, int limit, @NonNull HostBlocklist memo, @Nullable Set<String> blockedHosts) {
        Set<HostAddress> result = new LinkedHashSet<>();
        if (lines == null || lines.isEmpty()) {
            return result;
        }
        List<LineInfo> selected = selectBestLines(lines, limit, memo, blockedHosts);
        for (LineInfo line : selected) {
            if (TextUtils.isEmpty(line.ipaddr)) {
                continue;
            }
            result.add(createEntry(line.ipaddr));
        }
        return result;
    }

    // Available lines come first, each group ordered by last ping time.
    private static List<LineInfo> selectBestLines(@NonNull List<LineInfo> lines, int returnSize, @NonNull HostBlocklist memo, @Nullable Set<String> blockedHosts) {
        // Scores include expired results, so lines keep their last known availability and ping
        // even when no fresh test has run.
        ILineQuality lineQuality = TikAvailable.get().getLastScoresDirectlyIncludeExpired();
        Set<Integer> availableLines = lineQuality.getAllAvailableLine();
        List<LineInfo> priority = new ArrayList<>();
        List<LineInfo> fallback = new ArrayList<>();
        Map<Integer, Long> pingMap = new HashMap<>();
        for (LineInfo item : lines) {
            if (item == null) {
                continue;
            }
            if (blockedHosts != null && blockedHosts.contains(item.ipaddr)) {
                continue;
            }
            int id = item.id;
            Long ping = lineQuality.getPingTime(id);
            // A missing or non-positive ping is stored as Integer.MAX_VALUE, so unmeasured lines
            // sort last within their group, and every sorted line has a map entry.
            if (ping != null && ping > 0L) {
                pingMap.put(id, ping);
            } else {
                pingMap.put(id, (long) Integer.MAX_VALUE);
            }
            if (availableLines.contains(id)) {
                priority.add(item);
            } else {
                fallback.add(item);
            }
        }
        Comparator<LineInfo> comparator = Comparator.comparingLong(value -> pingOf(pingMap, value));
        if (!priority.isEmpty()) {
            Collections.sort(priority, comparator);
        }
        if (!fallback.isEmpty()) {
            Collections.sort(fallback, comparator);
        }
        List<LineInfo> output = new ArrayList<>();
        List<String> blocked = ApiConfigManager.getInstance().getBlockedTestLineIps();
        // Lines found in memo or in the blocked test IP list are discarded while draining, and
        // they do not count toward returnSize. Example: returnSize 2, priority [A 50ms, B 80ms in
        // memo], fallback [C, D] gives [A, C].
        while (output.size() < returnSize && !priority.isEmpty()) {
            LineInfo next = priority.remove(0);
            if (memo.containsKey(next.ipaddr) || blocked.contains(next.ipaddr)) {
                continue;
            }
            output.add(next);
        }
        while (output.size() < returnSize && !fallback.isEmpty()) {
            LineInfo next = fallback.remove(0);
            if (memo.containsKey(next.ipaddr) || blocked.contains(next.ipaddr)) {
                continue;
            }
            output.add(next);
        }
        return output;
    }

    /**
     * Failure handling shared by request and line results, and recordLineResult does the same. The
     * entry is removed from the ranked list, and the host is marked failed, with a flag saying
     * whether the failure counts.
     */
    private void recordEntryResult(@Nullable HostAddress entry, String host, RequestSnapshot snapshot) {
        removeEntry(entry);
        boolean failure = isFailureCounted(snapshot);
        dnsCache.markFailed(host, failure);
    }

    /**
     * Success handling: the entry moves to the head of the list, and the host's latency is stored
     * after truncation to int.
     */
    private void recordEntryLatency(@Nullable HostAddress entry, String host, long elapsedMs) {
        prependEntry(entry);
        dnsCache.markSucceeded(host, (int) elapsedMs);
    }

    private void recordLineResult(@Nullable HostAddress entry, String host, RequestSnapshot snapshot) {
        removeEntry(entry);
        boolean failure = isFailureCounted(snapshot);
        dnsCache.markFailed(host, failure);
    }

    private void recordLineLatency(@Nullable HostAddress entry, String host, long elapsedMs) {
        prependEntry(entry);
        dnsCache.markSucceeded(host, (int) elapsedMs);
    }


    // Connections made to a raw IP are verified against the primary host name.
    private final HostnameVerifier hostnameVerifier = (s, sslSession) -> {
        String verifyHost = getVerifyHost(s);
        return OkHostnameVerifier.INSTANCE.verify(verifyHost, sslSession);
    };

    /**
     * Most recent successes come first. The copy-on-write list lets resolveAddress iterate a
     * snapshot while result callbacks reorder it.
     */
    private final List<HostAddress> entries = new CopyOnWriteArrayList<>();


    /**
     * Holds the persisted DnsInfo, the pending entry names, and the per-host success and failure
     * marks.
     */
    private final PrimaryHostSelector dnsCache = new PrimaryHostSelector();


    @Override
    public void refreshUrl(@NonNull HttpUrl input, @NonNull RequestSnapshot snapshot) {
        // Counts each failed request so that setAutoRetry can notice new failures.
        changeCounter.updateAndGet(RequestCounter.INCREMENT);
        if (isPreferredHost(input)) {
            // The entry is passed as null, so the entries list is untouched; only the host mark in
            // the selector changes.
            recordEntryResult(null, input.host(), snapshot);
        } else {
            recordLineResult(null, hostAndPort(input), snapshot);
        }
        // When the tester accepts the snapshot, lastCounter catches up, so setAutoRetry will not
        // restart on account of failures the tester has already seen.
        if (getStatus().onSnapshotReceived(input, snapshot)) {
            lastCounter = changeCounter.get();
        }
    }

    @Override
    public void testUrl(@NonNull HttpUrl url, @NonNull RequestSnapshot snapshot) {
        // Routes into the success path of prepareRequest.
        prepareRequest(url, snapshot);
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    @Nullable
    @Override
    public DnsRecord getCachedInfo(String hostname) {
        // Returns null when the override map is empty or has no record for the host.
        synchronized (localDnsMap) {
            if (!localDnsMap.isEmpty()) {
                return localDnsMap.get(hostname);
            }
        }
        return null;
    }

    @Override
    public void stopTests() {
        getStatus().cancelTimer();
    }

    @Override
    public void startTests() {
        refreshHosts();
    }

    @Override
    public void restartTests() {
        getStatus().onBackApp();
    }


    @Nullable
    @Override
    public DnsRecord findAddressInfo(String hostName) {
        // Returns nothing while the resolver is disabled, even when override records exist.
        if (!hasNetwork()) {
            return null;
        }
        synchronized (httpsDnsMap) {
            if (!httpsDnsMap.isEmpty()) {
                return httpsDnsMap.get(hostName);
            }
        }
        return null;
    }

    @Nullable
    @Override
    public DnsRecord findAddressEntry(String hostname) {
        return getSelector().getAddressInfo(hostname);
    }

    @Nullable
    @Override
    public HostAddress resolveAddress(HttpUrl input) {
        // Returns the highest-ranked entry whose host differs from the URL's host, giving an
        // alternative to the one just used. Returns null when the list is empty or every entry has
        // the same host.
        for (HostAddress entry : entries) {
            if (!TextUtils.equals(entry.getHostname(), input.host())) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public boolean isHostAllowed(HttpUrl input) {
        if (input == null) {
            return false;
        }
        if (dnsHostnames.contains(input.host())) {
            return true;
        }
        return BestUrlManager.getAllHostSet().contains(input.host());
    }

    @Override
    public void removeHost(String json) {
        // Stores the given string under the first preference key and sets the override flag to
        // false. getCurrentHost then returns this string and isTesting returns false.
        try {
            PrefsUtils.put(districtConfigKey, json);
            PrefsUtils.put(districtConfigOverrideKey, false);
        } catch (Throwable throwable) {
            RxErrorUtils.reportError(throwable);
        }
    }

    @Override
    public boolean isTesting() {
        try {
            // An unset flag reads as true. A read failure is reported and treated as false.
            return (boolean) PrefsUtils.get(districtConfigOverrideKey, true);
        } catch (Throwable throwable) {
            RxErrorUtils.reportError(throwable);
            return false;
        }
    }

    @Override
    public void clearState() {
        try {
            PrefsUtils.put(districtConfigOverrideKey, true);
        } catch (Throwable throwable) {
            RxErrorUtils.reportError(throwable);
        }
    }

    @Override
    public void setRoutes(@NonNull List<ProbeRequest> inputList) {
        // Collects the host names of all non-null probe requests and registers them as known hosts
        // in one batch.
        List<String> toAdd = new LinkedList<>();
        for (ProbeRequest probeRequest : inputList) {
            if (probeRequest == null) {
                continue;
            }
            String host = probeRequest.entry.getHostname();
            if (!TextUtils.isEmpty(host)) {
                toAdd.add(host);
            }
        }
        addHostnames(toAdd);
    }


    @Override
    public Set<String> getTestedHosts() {
        // Turns the configured quality report list into a set. An empty array gives an immutable
        // empty set.
        String[] blockedLines = ApiConfigManager.getInstance().getQualityReportList();
        if (blockedLines.length <= 0) {
            return Collections.emptySet();
        }
        return new HashSet<>(Arrays.asList(blockedLines));
    }

    @Override
    public boolean isNetworkError(Throwable throwable) {
        return getStatus().handleConnectError(throwable);
    }

    @Override
    public PrimaryHostSelector getSelector() {
        return dnsCache;
    }

    @Override
    public void testInetAddress(String host, InetAddress address, RequestSnapshot snapshot) {
    }

    @Override
    public boolean isEnabled() {
        return getStatus().canTestNow();
    }

    @Override
    public String getCurrentHost() {
        try {
            return (String) PrefsUtils.get(districtConfigKey, "");
        } catch (Throwable throwable) {
            RxErrorUtils.reportError(throwable);
            return "";
        }
    }

    @Override
    public void refreshHosts() {
        // Expired or empty records are removed through the iterator, which changes the selector's
        // own map. Live records are published to VpnState and the known-host sets. Hosts known to
        // BestUrlManager are also handed to the tester.
        Iterator<Map.Entry<String, DnsRecord>> iterator = getSelector().getDnsInfo().getDnsMap()
                .entrySet().iterator();
        synchronized (this) {
            while (iterator.hasNext()) {
                DnsInfo.DnsRecord address = iterator.next().getValue();
                if (address.addresses == null || address.isExpired()
                        || address.addresses.isEmpty()) {
                    iterator.remove();
                } else {
                    cacheAddresses(address.addresses);
                    VpnState.addResolvedAddresses(address.addresses);
                    if (isResolvable(address.hostName)) {
                        getStatus().resolveHost(address.hostName, address.addresses);
                    }
                }
            }
        }
    }

    @Override
    public void setDnsOverrides(@Nullable Map<String, String[]> dnsOverrides) {
        if (dnsOverrides == null || dnsOverrides.isEmpty()) {
            return;
        }
        synchronized (localDnsMap) {
            for (Map.Entry<String, String[]> entry : dnsOverrides.entrySet()) {
                DnsRecord dnsRecord = localDnsMap.get(entry.getKey());
                if (dnsRecord == null) {
                    dnsRecord = new DnsInfo.DnsRecord(entry.getKey(), new ArrayList<InetAddress>());
                    localDnsMap.put(entry.getKey(), dnsRecord);
                }
                for (String s : entry.getValue()) {
                    if (s != null) {
                        testAddressRecord(dnsRecord, s.trim());
                    }
                }
            }
        }
    }

    @Override
    public synchronized void setHeaderOverrides(@Nullable Map<String, String[]> headerOverrides) {
        if (headerOverrides == null || headerOverrides.isEmpty()) {
            return;
        }
        synchronized (httpsDnsMap) {
            for (Map.Entry<String, String[]> entry : headerOverrides.entrySet()) {
                DnsRecord dnsRecord = httpsDnsMap.get(entry.getKey());
                if (dnsRecord == null) {
                    dnsRecord = new DnsInfo.DnsRecord(entry.getKey(), new ArrayList<InetAddress>());
                    httpsDnsMap.put(entry.getKey(), dnsRecord);
                }
                for (String s : entry.getValue()) {
                    if (s != null) {
                        testAddressRecord(dnsRecord, s.trim());
                    }
                }
            }
        }
    }

    @Override
    public void putAddressInfo(String hostname, DnsRecord address) {
        DnsInfo dnsInfo = getSelector().getDnsInfo();
        synchronized (this) {
            // The record is stored under its own hostName, not under the hostname argument. That
            // argument only decides whether the tester is told.
            dnsInfo.putAddress(address.hostName, address);
        }
        LogUtils.i("updateHttpsDns = > " + address);
        // The whole DnsInfo is saved after each put, then its addresses are published to VpnState
        // and the known-host sets.
        getSelector().saveDnsInfo(dnsInfo);
        VpnState.addResolvedAddresses(address.addresses);
        cacheAddresses(address.addresses);
        if (isResolvable(hostname)) {
            getStatus().resolveHost(hostname, address.addresses);
        }
    }

    @Override
    public void setHostnamesForType(int type, @Nullable String... hostnames) {
        synchronized (lock) {
            // Null or empty input resets the type to empty sets. Non-empty input is merged into
            // fresh copies that replace the old sets, so a set that a reader already took under
            // the lock is never changed.
            if (hostnames == null || hostnames.length <= 0) {
                entriesByType.put(type, Collections.<HostAddress>emptySet());
                hostnamesByType.put(type, Collections.<String>emptySet());
                return;
            }
            Set<HostAddress> entrySet = entriesByType.get(type);
            if (entrySet == null) {
                entrySet = new HashSet<>();
            }
            Set<String> hostSet = hostnamesByType.get(type);
            if (hostSet == null) {
                hostSet = new HashSet<>();
            }
            Set<HostAddress> merged = new HashSet<>(entrySet);
            Set<String> mergedHosts = new HashSet<>(hostSet);
            for (String hostname : hostnames) {
                // Names already listed for the type are skipped. A name whose entry lookup gives
                // null is still recorded, so it is not tried again for that type.
                if (mergedHosts.add(hostname)) {
                    HostAddress entry = getOrCreateEntry(hostname);
                    if (entry != null) {
                        merged.add(entry);
                    }
                }
            }
            entriesByType.put(type, merged);
            hostnamesByType.put(type, mergedHosts);
        }
    }

    @Override
    public Map<String, Integer> getCounts(String key, String fallback) {
        return ApiConfigManager.getInstance().getRacingPriorities(key, fallback);
    }


    @Override
    public void removeRoute(ProbeRequest route) {
        // Moves the route's entry to the head of the ranked list and queues its raw form as
        // pending. getAddresses adds up to two pending names to its next result.
        prependEntry(route.entry);
        getSelector().addPendingEntry(route.entry.getRaw());
    }

    @Override
    public boolean hasNetwork() {
        return this.enabled;
    }

    @Override
    @NonNull
    public Set<HostAddress> getAddresses(@NonNull HostBlocklist memo) {
        // The retry size applies when the blocklist marks the authority as blocked, and a limit of
        // zero or less gives an empty set.
        int limit = memo.authorityBlocked
                ? ApiConfigManager.getInstance().getJoinLineRealtimeRetrySize()
                : ApiConfigManager.getInstance().getJoinLineRealtimeSize();
        if (limit <= 0) {
            return Collections.emptySet();
        }
        Set<HostAddress> entries = buildEntries(loadLines(), limit, memo, null);
        List<String> extras = getSelector().getPendingEntries();
        // Each name taken is removed from the list returned by getPendingEntries. Null or
        // unparseable names are removed without counting. Example: [null, "a", "b", "c"] adds a
        // and b and leaves c.
        int needed = 2;
        while (!extras.isEmpty() && needed > 0) {
            String hostname = extras.remove(0);
            if (hostname == null) {
                continue;
            }
            HostAddress entry = getOrCreateEntry(hostname);
            if (entry == null) {
                continue;
            }
            entries.add(entry);
            needed--;
        }
        return entries;
    }

    @Override
    @NonNull
    public Set<HostAddress> rankAddresses(int type, @NonNull HostBlocklist memo) {
        // Uses only the set stored for the type, minus entries whose raw form is in memo; there is
        // no config fallback.
        Set<HostAddress> result = new HashSet<>();
        Set<HostAddress> cached;
        synchronized (lock) {
            cached = entriesByType.get(type);
        }
        if (cached == null || cached.isEmpty()) {
            return result;
        }
        for (HostAddress entry : cached) {
            if (memo.containsKey(entry.getRaw())) {
                continue;
            }
            result.add(entry);
        }
        return result;
    }


    @Override
    @NonNull
    public Set<HostAddress> pickAddresses(int type, @NonNull HostBlocklist memo) {
        Set<HostAddress> entries = new LinkedHashSet<>();
        Set<HostAddress> cached;
        synchronized (lock) {
            cached = entriesByType.get(type);
        }
        // A non-empty stored set is used even if memo filters out every entry, so the config hosts
        // are consulted only when nothing is stored for the type.
        if (cached != null && !cached.isEmpty()) {
            for (HostAddress entry : cached) {
                if (memo.containsKey(entry.getRaw())) {
                    continue;
                }
                entries.add(entry);
            }
            return entries;
        }
        // Config hosts for the type are de-duplicated and filtered against memo. Their parsed
        // entries go into entryCache but not into entriesByType.
        String[] values = ApiConfigManager.getInstance().getHostsOfType(type);
        Set<String> used = new HashSet<>();
        for (String hostname : values) {
            if (TextUtils.isEmpty(hostname)) {
                continue;
            }
            if (memo.containsKey(hostname) || !used.add(hostname)) {
                continue;
            }
            HostAddress entry = getOrCreateEntry(hostname);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    @Override
    @NonNull
    public Set<HostAddress> selectAddresses(@NonNull HostBlocklist memo, @NonNull Set<String> blockedHosts, int limit) {
        // All lines are ranked with no size cap, excluding blockedHosts. Without lines, the backup
        // config hosts are used instead.
        List<LineInfo> lines = loadLines();
        if (lines == null || lines.isEmpty()) {
            return entriesFromConfig(memo, blockedHosts);
        }
        return buildEntries(lines, Integer.MAX_VALUE, memo, blockedHosts);
    }

    @Override
    @NonNull
    public Set<HostAddress> filterAddresses(@NonNull HostBlocklist memo) {
        // Same shape as getAddresses, but with the initial sizes. The backup config fallback is
        // not capped by limit.
        int limit = memo.authorityBlocked
                ? ApiConfigManager.getInstance().getJoinLineInitRetrySize()
                : ApiConfigManager.getInstance().getJoinLineInitSize();
        if (limit <= 0) {
            return Collections.emptySet();
        }
        List<LineInfo> lines = loadLines();
        if (lines == null || lines.isEmpty()) {
            return entriesFromConfig(memo, null);
        }
        return buildEntries(lines, limit, memo, null);
    }

    @Override
    @NonNull
    public List<String> getFailedHosts() {
        List<String> hosts = new ArrayList<>();
        // Copies BestUrlManager's sorted URLs in order, skipping empty ones.
        for (String raw : BestUrlManager.getSortedUrls()) {
            if (!TextUtils.isEmpty(raw)) {
                hosts.add(raw);
            }
        }
        return hosts;
    }

    @Override
    public void prepareRequest(@NonNull HttpUrl url, @NonNull RequestSnapshot snapshot) {
        // Success path: preferred hosts are keyed by the bare host, others by host and port. The
        // tester sees the snapshot every time, but unlike refreshUrl, lastCounter is not updated.
        HostAddress entry = entryForUrl(url);
        if (isPreferredHost(url)) {
            recordEntryLatency(entry, url.host(), snapshot.getElapsedMs());
        } else {
            recordLineLatency(entry, hostAndPort(url), snapshot.getElapsedMs());
        }
        getStatus().onSnapshotReceived(url, snapshot);
    }

    @Override
    public void reportRoute(@NonNull ProbeRequest route, @NonNull HttpUrl url, @NonNull RequestSnapshot snapshot, boolean isLine) {
        // Line failure keyed by the entry's raw form. reportRequest below does the same through
        // the request path.
        HostAddress entry = route.entry;
        recordLineResult(entry, entry.getRaw(), snapshot);
    }

    @Override
    public void reportRouteResult(@NonNull ProbeRequest route, @NonNull HttpUrl url, @NonNull RequestSnapshot snapshot, boolean isLine) {
        HostAddress entry = route.entry;
        // Line success keyed by the entry's raw form, with the entry moved to the head of the
        // list.
        recordLineLatency(entry, entry.getRaw(), snapshot.getElapsedMs());
    }

    @Override
    public void reportRequest(@NonNull ProbeRequest route, @NonNull HttpUrl url, @NonNull RequestSnapshot snapshot) {
        HostAddress entry = route.entry;
        recordEntryResult(entry, entry.getRaw(), snapshot);
    }

    @Override
    public void reportRequestResult(@NonNull ProbeRequest route, @NonNull HttpUrl url, @NonNull RequestSnapshot snapshot) {
        HostAddress entry = route.entry;
        recordEntryLatency(entry, entry.getRaw(), snapshot.getElapsedMs());
    }

    @Override
    public void markStatus(HostBlocklist memo, int durationSeconds) {
        // The selector's counter advances on every call, whatever the memo holds.
        dnsCache.incrementCounter();
        if (memo.hostBlocked) {
            // A blocked host with no duration and an unblocked authority triggers a startup retry.
            // Otherwise the memo is remembered and applied with the current sniffing settings.
            if (durationSeconds <= 0 && !memo.authorityBlocked) {
                getStatus().retryStartup(memo);
            } else {
                lastMemo = memo;
                getStatus().applyConfig(memo, ApiConfigManager.getInstance().getSniffingSettings());
            }
        } else {
            persistMemo(memo);
        }
    }

    @Override
    public void setAutoRetry(boolean allow) {
        // Does nothing while the VPN runs or the tester can already test. Otherwise it restarts
        // the tester when failures arrived since the last sync, or when allow is true.
        if (VpnState.isRunning()) {
            return;
        }
        if (isEnabled()) {
            return;
        }
        if (changeCounter.get() != lastCounter || allow) {
            lastCounter = changeCounter.get();
            getStatus().onBackApp();
        }
    }

    @Override
    public void markHost(String host) {
        if (host == null) {
            return;
        }
        if (host.isEmpty()) {
            return;
        }
        // Only the first sighting of a host acts, because add returns false for duplicates.
        if (!dnsHostnames.add(host)) {
            return;
        }
        if (Patterns.IP_ADDRESS.matcher(host).matches()) {
            ipAddresses.add(host);
        } else {
            VpnState.addHostnameArray(host);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void setRetryPolicy(boolean enabled, int resultType, int limit, int groupId) {
        // Applies the remembered blocklist again, if there is one.
        if (lastMemo != null) {
            getStatus().applyConfig(lastMemo, ApiConfigManager.getInstance().getSniffingSettings());
        }
    }

    @Override
    public void addAddresses(String host, Collection<InetAddress> addresses) {
        DnsRecord merged;
        synchronized (this) {
            // A fresh existing record is merged with the new addresses, while a stale one is
            // replaced. Example: A stored 3 s ago plus B gives {A, B}; if stored 12 s ago, the
            // result is only {B}.
            DnsRecord existing = findAddressEntry(host);
            Set<InetAddress> combined = new HashSet<>(addresses);
            if (!isStale(existing)) {
                combined.addAll(existing.addresses);
            }
            merged = new DnsRecord(host, new ArrayList<>(combined));
        }
        // Runs outside the lock, so the merge and the store are not one atomic step.
        putAddressInfo(host, merged);
    }

    @Override
    public void cacheAddresses(String host, List<InetAddress> addresses) {
        // Publishes the addresses without storing a record, and notifies the tester through
        // resolveHostList for hosts known to BestUrlManager.
        cacheAddresses(addresses);
        if (isResolvable(host)) {
            getStatus().resolveHostList(host, addresses);
        }
    }

    @Override
    public HostSpeedTester getStatus() {
        // Double-checked creation, so only one tester is built even when several threads call this
        // at once.
        if (dnsService == null) {
            synchronized (this) {
                if (dnsService == null) {
                    dnsService = new HostSpeedTester(this);
                }
            }
        }
        return dnsService;
    }

    @Override
    public void resetTests() {
        // Cancels pending tests first, then the timer that would schedule more.
        getStatus().cancelPending();
        getStatus().cancelTimer();
    }
}
