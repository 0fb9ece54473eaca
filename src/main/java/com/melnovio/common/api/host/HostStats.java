/*
 * Tracks API host quality and the order of DNS addresses, persisting both through LocalStore and
 * SafePreferences. Good and bad reports update a lazily loaded success history, which
 * flushAuthorityQuality saves as its 20 newest distinct entries, and an in-memory runtime set
 * guarded by its own lock. Address test results go into resultMap and re-sort the cached DnsInfo
 * address list of a hostname, and the whole cache is then written back. Selector calls are
 * forwarded to the selector that getNet creates lazily. The remaining shared state is guarded by
 * this instance's monitor.
 */
package com.melnovio.common.api.host;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.util.LocalStore;
import com.tordevio.core.util.JsonUtils;
import com.google.gson.reflect.TypeToken;
import com.melnovio.common.api.Url;
import com.melnovio.common.api.dns.DnsInfo;
import com.melnovio.common.utils.SafePreferences;
import com.melnovio.common.utils.ErrorLogger;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public class HostStats {
    private static final String KEY_LAST_ENTRY = "last_primary_api_entry";
    /**
     * 接口优质Hosts，大小为 20 个。
     */
    private static final String KEY_TOP_OK_ENTRIES = "primary_test_entries";
    /**
     * Maps each tested address to (elapsedRealtime when the result was recorded, test cost in ms).
     * It is read by the DNS ordering comparator and by getAddressTestPassElapsed.
     */
    final private Map<InetAddress, Pair<Long, Long>> resultMap = new HashMap<>();
    /**
     * Holds authorities reported good in this process, in first-insertion order. It is guarded by
     * locking on the set itself, not on this instance.
     */
    final private Set<String> runtimeGoodList = new LinkedHashSet<>();
    private volatile ApiSelector net;
    private volatile DnsInfo dnsInfo;
    /**
     * Recent-success history with the newest entry last; mergeOkHistory keeps it below 100 entries
     * when adding.
     */
    private volatile List<String> okEntriesTop20 = null;

    private volatile int raiseHostTestCount;
    /**
     * Stays -1 until setLastStartupBestApiEntry records a value.
     */
    private volatile long lastHostTestElapsed = -1L;

    /**
     * A null or empty collection is stored as the empty string, which loadTopOkEntries reads back
     * as an empty list. Serialisation failures are logged and swallowed.
     */
    private static void saveTopOkEntries(Collection<String> entries) {
        try {
            LocalStore.put(KEY_TOP_OK_ENTRIES,
                    null == entries || entries.isEmpty() ? ""
                            : JsonUtils.toJson(new ArrayList<>(entries)));
        } catch (Throwable t) {
            ErrorLogger.log(t);
        }
    }

    private static List<String> loadTopOkEntries() {
        List<String> entries = null;
        try {
            String serialize = LocalStore.get(KEY_TOP_OK_ENTRIES, "");
            if (!TextUtils.isEmpty(serialize)) {
                Type type = new TypeToken<List<String>>() {
                }.getType();
                entries = JsonUtils.fromJsonOfType(serialize, type);
            }
        } catch (Throwable t) {
            ErrorLogger.log(t);
        }
        // Never returns null, so getTopOkEntries always caches a list.
        return null == entries ? new ArrayList<>() : entries;
    }

    private String getDnsInfoJson() {
        return LocalStore.get("SHARE_KEY_DNS_INFO", "");
    }

    /**
     * Double-checked lazy init under this instance's monitor; the selector created here is a
     * NoopApiSelector.
     */
    private ApiSelector getNet() {
        if (null == net) {
            synchronized (this) {
                if (null == net) {
                    net = new NoopApiSelector();
                }
            }
        }
        return net;
    }

    /**
     * On success, moves the entry to the end (newest); on failure, removes it. Removing first
     * keeps each entry once. When an add brings the size to 100, the oldest entry at index 0 is
     * dropped.
     */
    private void mergeOkHistory(String entry, boolean add) {
        final int max = 100;
        synchronized (this) {
            List<String> list = getTopOkEntries();
            if (add) {
                list.remove(entry);
                if (list.add(entry) && list.size() >= max) {
                    list.remove(0);
                }
            } else {
                list.remove(entry);
            }
        }
    }

    private void updateDnsPriority(String hostname, InetAddress current) {
        final long minutes3 = TimeUnit.MINUTES.toMillis(3);
        //策略：如果两个IP测试时间差超过3分钟，以最新的测试为准，如果测试时间一样以耗时短的为准
        Comparator<InetAddress> comparator = (o1, o2) -> {
            Pair<Long, Long> pair1 = resultMap.get(o1);
            Pair<Long, Long> pair2 = resultMap.get(o2);

            if (null == pair1) {
                return null == pair2 ? 0 : 1;
            }
            if (null == pair2) {
                return -1;
            }
            if (Math.abs(pair1.first - pair2.first) > minutes3) {
                //相差大于3分钟以最新为准
                return Long.compare(pair2.first, pair1.first);
            }
            return Long.compare(pair1.second, pair2.second);
        };

        DnsInfo.DnsAddress manager = getResolvedAddress(hostname);
        if (null == manager) {
            return;
        }
        List<InetAddress> rawAddress = manager.dnsAddress;
        if (null == rawAddress || rawAddress.isEmpty()) {
            return;
        }
        List<InetAddress> list = new ArrayList<>(rawAddress);
        Collections.sort(list, comparator);
        // The sorted copy is published only if the entry still holds the list it was copied from.
        // The whole DNS cache is then persisted.
        if (manager.dnsAddress == rawAddress) {
            manager.dnsAddress = list;
            saveDnsHostsUpdates(getDnsCache());
        }
    }

    public List<String> copyRuntimeGoodAuthority() {
        synchronized (runtimeGoodList) {
            // Returns a snapshot, so callers can iterate without holding the lock.
            return new ArrayList<>(runtimeGoodList);
        }
    }

    /**
     * 刷新接口优质记录。
     */
    void flushAuthorityQuality() {
        // Saves only the 20 most recent distinct entries, newest first, not the whole in-memory
        // history.
        saveTopOkEntries(getTopOkApiEntriesN(20));
    }

    @Nullable
    public Long getAddressTestPassElapsed(InetAddress address) {
        synchronized (this) {
            // Null for an address that has no recorded result: never tested, or its last test
            // failed.
            Pair<Long, Long> cost = resultMap.get(address);
            return null == cost ? null : cost.second;
        }
    }

    @NonNull
    DnsInfo getDnsCache() {
        // Lazily loads from the same LocalStore key that saveDnsHostsUpdates writes. A missing or
        // unparsable value yields a new DnsInfo.
        if (null == dnsInfo) {
            synchronized (this) {
                if (null == dnsInfo) {
                    DnsInfo dns = JsonUtils.fromJson(getDnsInfoJson(), DnsInfo.class);
                    if (null == dns) {
                        dns = new DnsInfo();
                    }
                    dns.checkMap();
                    dnsInfo = dns;
                }
            }
        }
        return dnsInfo;
    }

    /**
     * 接口优质Hosts，大小为 100 个。
     */
    private List<String> getTopOkEntries() {
        //noinspection DoubleCheckedLocking
        if (null == okEntriesTop20) {
            synchronized (this) {
                if (null == okEntriesTop20) {
                    okEntriesTop20 = loadTopOkEntries();
                }
            }
        }
        return okEntriesTop20;
    }

    /**
     * 查找上一次的预请求测试的耗时。
     *
     * @see #setLastStartupBestApiEntry(String, long)
     */
    public long getLastProductUrlFullTestElapsed() {
        return lastHostTestElapsed;
    }

    /**
     * 查询上一次启动时的最优接口。
     *
     * @see #setLastStartupBestApiEntry(String, long)
     */
    @Nullable
    public String getLastStartupBestApiEntry() {
        // Gives the empty string when nothing has been saved.
        return SafePreferences.getString(KEY_LAST_ENTRY, "");
    }

    /**
     * 接口优质Hosts，大小为 20 个。
     */
    @NonNull
    public Set<String> getPrimaryTestEntries() {
        return getTopOkApiEntriesN(20);
    }

    /**
     * 前置域测试次数。
     */
    public int getProductUrlFullTestTimes() {
        return raiseHostTestCount;
    }

    @Nullable
    public DnsInfo.DnsAddress getResolvedAddress(String hostname) {
        // Locked on this instance, the same monitor under which updateDnsPriority replaces address
        // lists.
        synchronized (this) {
            return getDnsCache().getAddress(hostname);
        }
    }

    /**
     * Walks the history from its newest end, skipping duplicates, and stops once largestSize
     * distinct entries are collected. Example: history [a, b, c, b] with largestSize 2 gives {b,
     * c}.
     */
    private Set<String> getTopOkApiEntriesN(int largestSize) {
        List<String> topOkEntries = getTopOkEntries();

        Set<String> take = new LinkedHashSet<>();
        synchronized (this) {
            for (int i = topOkEntries.size() - 1; i >= 0; i--) {
                if (!take.add(topOkEntries.get(i))) {
                    // 排除重复
                    continue;
                }
                if (take.size() < largestSize) {
                    continue;
                }
                break;
            }
        }
        return take;
    }

    /**
     * Synchronized because ++ on a volatile field is not atomic.
     */
    synchronized void onRaiseHostTest() {
        raiseHostTestCount++;
    }

    /**
     * 当连接异常后使用。
     *
     * @param authority 有问题的记录。
     * @see #putGoodApiEntry(String, int)
     */
    public void putBadApiEntry(String authority, boolean tryBlock) {
        // Blocking is optional, but the entry always leaves both the history and the runtime good
        // set.
        if (tryBlock) {
            getNet().block(authority);
        }
        // 将有序集合刷新。
        mergeOkHistory(authority, false);

        synchronized (runtimeGoodList) {
            runtimeGoodList.remove(authority);
        }
    }

    /**
     * @see #putBadApiEntry(String, boolean)
     */
    public void putGoodApiEntry(String entry, int delay) {
        // Marks the entry as newest in the history, then passes its delay to the selector.
        mergeOkHistory(entry, true);
        getNet().addLast(entry, delay);
    }

    /**
     * 尝试记录优质主机。
     */
    public void putRuntimeGoodAuthority(String authority) {
        synchronized (runtimeGoodList) {
            // Re-adding an existing authority keeps its original position.
            runtimeGoodList.add(authority);
        }
    }

    public void registerHost(String authority) {
        getNet().addLastIfNotExist(authority);
    }

    void saveDnsHostsUpdates(DnsInfo dns) {
        // Writes the whole cache, not just the changed host.
        LocalStore.put("SHARE_KEY_DNS_INFO", JsonUtils.toJson(dns));
    }

    /**
     * 记录前置域名请求测试的耗时。
     */
    void setLastStartupBestApiEntry(String authority, long elapsedMs) {
        // Only the authority is persisted across restarts; the elapsed time lives in memory.
        this.lastHostTestElapsed = elapsedMs;
        SafePreferences.putString(KEY_LAST_ENTRY, authority);
    }

    void setResolvedHostAddressPriority(String hostname, InetAddress address,
                                        long elapsedMs) {
        synchronized (this) {
            // Uses elapsedRealtime, which is monotonic and unaffected by wall-clock changes, so
            // the 3-minute comparison in updateDnsPriority stays meaningful.
            resultMap.put(address, new Pair<>(SystemClock.elapsedRealtime(), elapsedMs));
            updateDnsPriority(hostname, address);
        }
    }

    void setResolvedHostAddressPriorityOnFailure(String hostname, InetAddress address) {
        synchronized (this) {
            // Without a result, this address sorts after every tested address.
            resultMap.remove(address);
            updateDnsPriority(hostname, address);
        }
    }

    /**
     * Keeps authorities ordered by delay and treats as top the first one that has not been blocked
     * within the last 10 minutes. Blocks expire lazily when they are checked. Public mutators lock
     * on the selector itself; the private helpers assume that lock is held.
     */
    private static class BlockingApiSelector implements ApiSelector {
        private final long lockMs = TimeUnit.MINUTES.toMillis(10);

        /**
         * 根据时间锁定的项目。
         */
        private final Map<String, Long> blocks = new HashMap<>();
        /**
         * Ordered by delay, then by name. Each name is kept once; adding a name again replaces
         * its entry.
         */
        private final TreeSet<Pair<String, Integer>> set = new TreeSet<>((o1, o2) -> {
            int byDelay = Integer.compare(o1.second, o2.second);
            return 0 != byDelay ? byDelay : o1.first.compareTo(o2.first);
        });
        /**
         * Until an unblocked authority is added, the top is the default secure hostname with delay
         * Integer.MAX_VALUE.
         */
        private String topAddress = Url.getDefaultSecureHostname();
        private int topDelay = Integer.MAX_VALUE;

        /**
         * A linear scan is needed because the set's ordering compares delay first and cannot find
         * an entry by name alone.
         */
        private Pair<String, Integer> findByName(String authority) {
            for (Pair<String, Integer> item : set) {
                if (null != item && authority.equals(item.first)) {
                    return item;
                }
            }
            return null;
        }

        private void addLast0(String authority, int delay) {
            Pair<String, Integer> old = findByName(authority);
            if (null != old) {
                // Removing the old pair first stops the same name from being held twice under
                // different delays.
                set.remove(old);
            }
            set.add(new Pair<>(authority, delay));

            // A blocked authority is stored but cannot change the top. An unblocked one triggers a
            // rescan, which may pick another entry that has a lower delay.
            if (unblockOrNotContains(authority)) {
                checkTopUpdate(authority, delay);
            }
        }

        /**
         * Ignores its arguments and rescans the whole set, taking the lowest-delay unblocked
         * entry. If every entry is blocked, the previous top stays.
         */
        private void checkTopUpdate(String authority, int delay) {
            Iterator<Pair<String, Integer>> iterator = set.iterator();
            while (iterator.hasNext()) {
                Pair<String, Integer> item = iterator.next();
                if (null == item) {
                    iterator.remove();
                    continue;
                }
                // 过滤得到第一个可用的地址
                if (unblockOrNotContains(item.first)) {
                    this.topAddress = item.first;
                    this.topDelay = item.second;
                    return;
                }
            }
        }

        /**
         * True for names never blocked and for blocks older than lockMs; an expired block is
         * removed as a side effect. Example: blocked at T, a check at T+9 min returns false and a
         * check at T+10 min returns true.
         */
        private boolean unblockOrNotContains(String authority) {
            Long blockTimeEd = blocks.get(authority);
            // 如果不被锁定
            if (null == blockTimeEd) {
                return true;
            }
            long currentTimeEd = SystemClock.elapsedRealtime();
            // 仍然没有到达锁定时间
            if (currentTimeEd - blockTimeEd < lockMs) {
                return false;
            }
            // 可解除锁定
            blocks.remove(authority);
            return true;
        }

        @Override
        public void addLast(String authority) {
            // A missing delay counts as Integer.MAX_VALUE, so the entry sorts after every measured
            // one.
            addLast(authority, Integer.MAX_VALUE);
        }

        @Override
        public void addLastIfNotExist(String authority) {
            synchronized (this) {
                // An existing entry keeps its current delay.
                if (null != findByName(authority)) {
                    return;
                }
                addLast0(authority, Integer.MAX_VALUE);
            }
        }

        @Override
        public void block(String authority) {
            synchronized (this) {
                blocks.put(authority, SystemClock.elapsedRealtime());
                // Picks the top again, so a blocked current top is replaced at once.
                checkTopUpdate(authority, Integer.MAX_VALUE);
            }
        }

        @Override
        public String getTop() {
            return topAddress;
        }

        @Override
        public int getTopDelay() {
            return topDelay;
        }

        @Override
        public void addLast(String authority, int delay) {
            synchronized (this) {
                addLast0(authority, delay);
            }
        }
    }

    private interface ApiSelector {
        void addLast(String authority);

        void addLast(String authority, int delay);

        void addLastIfNotExist(String authority);

        void block(String authority);

        int getTopDelay();

        String getTop();
    }

    /**
     * Accepts every call and does nothing; getTop returns null and getTopDelay returns 0.
     */
    private static class NoopApiSelector implements ApiSelector {
        @Override
        public void addLast(String authority) {

        }

        @Override
        public void addLastIfNotExist(String authority) {

        }

        @Override
        public void block(String authority) {

        }

        @Override
        public String getTop() {
            return null;
        }

        @Override
        public int getTopDelay() {
            return 0;
        }

        @Override
        public void addLast(String authority, int delay) {
        }
    }
}
