/*
 * Tracks which entry strings and resolved addresses recently worked. Latencies per address are
 * kept only in memory. Each recorded or removed latency re-sorts the addresses in that host's
 * cached DnsInfo record, and the whole DnsInfo is then written back to preferences as JSON.
 * Entries that succeed move to the end of an in-memory list; markFailed drops them, and only
 * persistTopEntries saves the 20 most recent distinct ones. The monitor on this guards the
 * latencies, the entry list and DnsInfo loading, while pendingEntries uses its own lock.
 */
package com.melnovio.common.api.host;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.JsonUtils;
import com.google.gson.reflect.TypeToken;
import com.melnovio.common.api.dns.DnsInfo;
import com.melnovio.common.utils.RxErrorUtils;
import com.melnovio.common.utils.SafePreferences;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class PrimaryHostSelector {

    private static final String LAST_ENTRY_KEY = "last_primary_api_entry";
    private static final String TEST_ENTRIES_KEY = "primary_test_entries";

    /**
     * Value is (elapsedRealtime when measured, latency in ms). Read and written under this lock.
     */
    private final Map<InetAddress, Pair<Long /* Updated timestamp */, Long /* Latency */>> latencies = new HashMap<>();
    /**
     * Guarded by its own monitor rather than this, so the pending-entry methods never contend with
     * latency or entry work.
     */
    private final Set<String> pendingEntries = new LinkedHashSet<>();
    /**
     * Loaded once by getEntries and then changed in place by updateEntry. It is volatile for the
     * double-checked load.
     */
    private volatile List<String> cachedEntries = null;
    private volatile DnsInfo dnsInfo;
    private volatile long lastElapsedMs = -1;
    /**
     * Written under this in incrementCounter but read without a lock. Volatile makes the latest
     * value visible; it does not make the increment atomic.
     */
    private volatile int failureCount;

    private String readDnsInfoJson() {
        return (String) PrefsUtils.get("SHARE_KEY_DNS_INFO", "");
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock.
     */
    public List<String> getPendingEntries() {
        synchronized (pendingEntries) {
            return new ArrayList<>(pendingEntries);
        }
    }

    @Nullable
    public String getLastPrimaryEntry() {
        return SafePreferences.get(LAST_ENTRY_KEY, "");
    }

    @NonNull
    public Set<String> getTopHosts() {
        // Uses the same limit of 20 that persistTopEntries saves.
        return getTopEntries(20);
    }

    // Most recent distinct entries first, at most count of them.
    private Set<String> getTopEntries(int count) {
        List<String> entries = getEntries();
        Set<String> result = new LinkedHashSet<>();
        synchronized (this) {
            // Walks from newest to oldest. Example: entries [a, b, a, c] with count 2 yields {c,
            // a}.
            for (int i = entries.size() - 1; i >= 0; i--) {
                // add returns false for a duplicate, so only a newly added entry can stop the
                // loop.
                if (result.add(entries.get(i)) && result.size() >= count) {
                    break;
                }
            }
        }
        return result;
    }

    public int getFailureCount() {
        return failureCount;
    }

    /**
     * Synchronized because += on a volatile field is still a read followed by a separate write.
     */
    synchronized void incrementCounter() {
        failureCount += 1;
    }

    /**
     * The entry list and the pending set are changed under different locks, so the two removals
     * are not one atomic step.
     */
    public void markFailed(String entryLine, boolean isHostIssue) {
        updateEntry(entryLine, false);
        synchronized (pendingEntries) {
            pendingEntries.remove(entryLine);
        }
    }

    /**
     * Moves the entry to the end of the list, which marks it as the most recent success.
     */
    public void markSucceeded(String entryLine, int elapsedTime) {
        updateEntry(entryLine, true);
    }

    public void addPendingEntry(String entryLine) {
        synchronized (pendingEntries) {
            pendingEntries.add(entryLine);
        }
    }

    @NonNull
    DnsInfo getDnsInfo() {
        // Double-checked lazy load. checkMap runs before the volatile write, so other threads
        // never see an unchecked DnsInfo. A null parse result becomes a new DnsInfo.
        if (dnsInfo == null) {
            synchronized (this) {
                if (dnsInfo == null) {
                    DnsInfo info = JsonUtils.fromJson(readDnsInfoJson(), DnsInfo.class);
                    if (info == null) {
                        info = new DnsInfo();
                    }
                    info.checkMap();
                    dnsInfo = info;
                }
            }
        }
        return dnsInfo;
    }

    void saveDnsInfo(DnsInfo info) {
        PrefsUtils.put("SHARE_KEY_DNS_INFO", JsonUtils.toJson(info));
    }

    public long getLastElapsedMs() {
        return lastElapsedMs;
    }

    /**
     * Stores the elapsed value only in memory, while the host goes to SafePreferences.
     */
    void saveLastPrimary(String host, long elapsedMsg) {
        lastElapsedMs = elapsedMsg;
        SafePreferences.putString(LAST_ENTRY_KEY, host);
    }

    @Nullable
    public Long getLatency(InetAddress address) {
        Pair<Long, Long> pair;
        synchronized (this) {
            // The lock is needed because latencies is a plain HashMap shared with the sort
            // comparator.
            pair = latencies.get(address);
        }
        if (pair == null) {
            return null;
        } else {
            return pair.second;
        }
    }

    void recordLatency(String hostname, InetAddress address, long elapsedMs) {
        synchronized (this) {
            // Uses elapsedRealtime, which is monotonic, so compareAddresses can compare
            // measurement ages safely. Sorting under the same lock lets the comparator read a
            // stable map.
            latencies.put(address, new android.util.Pair<>(SystemClock.elapsedRealtime(), elapsedMs));
            sortAddresses(hostname, address);
        }
    }

    void removeLatency(String hostname, InetAddress address) {
        synchronized (this) {
            // Once removed, the address has no measurement and sorts after every measured address.
            latencies.remove(address);
            sortAddresses(hostname, address);
        }
    }

    @Nullable
    public DnsInfo.DnsRecord getAddressInfo(String hostname) {
        synchronized (this) {
            // Re-enters this lock, so a call from sortAddresses, which already holds it, does not
            // block.
            return getDnsInfo().getAddress(hostname);
        }
    }

    private List<String> getEntries() {
        if (cachedEntries == null) {
            synchronized (this) {
                if (cachedEntries == null) {
                    cachedEntries = loadEntries();
                }
            }
        }
        return cachedEntries;
    }

    // Measurements further apart in time than minScore favour the newer one; otherwise the lower latency wins.
    private int compareAddresses(long minScore, InetAddress a, InetAddress b) {
        // Unmeasured addresses sort after measured ones. With minScore 180000, A measured at 0 ms with
        // 50 ms latency and B measured at 200000 ms with 300 ms latency sort B first; measured
        // within 3 minutes of each other, A would sort first.
        Pair<Long, Long> scoreA = latencies.get(a);
        Pair<Long, Long> scoreB = latencies.get(b);
        if (scoreA == null) {
            return scoreB == null ? 0 : 1;
        }
        if (scoreB == null) {
            return -1;
        }
        // Taking scoreB.first first puts the newer measurement first.
        if (Math.abs(scoreA.first - scoreB.first) > minScore) {
            return Long.compare(scoreB.first, scoreA.first);
        }
        return Long.compare(scoreA.second, scoreB.second);
    }

    /**
     * A parse failure is reported, and a null or failed result becomes an empty ArrayList, so
     * getEntries never caches null.
     */
    private static List<String> loadEntries() {
        List<String> result = null;
        try {
            String json = (String) PrefsUtils.get(TEST_ENTRIES_KEY, "");
            if (!TextUtils.isEmpty(json)) {
                Type type = new TypeToken<List<String>>(){}.getType();
                result = (List<String>) JsonUtils.parseJson(json, type);
            }
        } catch (Throwable e) {
            RxErrorUtils.reportError(e);
        }
        return result == null ? new ArrayList<>() : result;
    }

    private void updateEntry(String entryLine, boolean isOk) {
        // This is the same lock under which getTopEntries iterates, so the list is never changed
        // during that iteration.
        synchronized (this) {
            List<String> entries = getEntries();
            if (isOk) {
                entries.remove(entryLine);
                // The list never exceeds 99 entries after this call: with 99 entries, a new add
                // makes 100, and the oldest at index 0 is dropped.
                if (entries.add(entryLine) && entries.size() >= 100) {
                    entries.remove(0);
                }
            } else {
                entries.remove(entryLine);
            }
        }
    }

    private static void saveEntries(Collection<String> entries) {
        try {
            // A null or empty collection is saved as an empty string, which loadEntries reads as
            // no list.
            String json = entries == null || entries.isEmpty() ? ""
                : JsonUtils.toJson(new ArrayList<>(entries));
            PrefsUtils.put(TEST_ENTRIES_KEY, json);
        } catch (Throwable e) {
            RxErrorUtils.reportError(e);
        }
    }

    void persistTopEntries() {
        // Only the 20 most recent distinct entries survive to the next load; older ones in memory
        // are not saved.
        saveEntries(getTopEntries(20));
    }

    private void sortAddresses(String hostname, InetAddress primary) {
        long minScore = TimeUnit.MINUTES.toMillis(3);
        Comparator<InetAddress> comparator = (a, b) -> PrimaryHostSelector.this.compareAddresses(minScore, a, b);
        // recordLatency and removeLatency hold this while calling here, so the comparator reads
        // latencies under the lock.
        DnsInfo.DnsRecord dnsRecord = getAddressInfo(hostname);
        if (dnsRecord == null) {
            return;
        }
        List<InetAddress> list = dnsRecord.addresses;
        if (list != null && !list.isEmpty()) {
            // Sorts a copy, then installs it only if the record still holds the list that was
            // read. Each installed reorder rewrites the whole DnsInfo to preferences.
            ArrayList<InetAddress> addressesCopy = new ArrayList<>(list);
            Collections.sort(addressesCopy, comparator);
            if (dnsRecord.addresses == list) {
                dnsRecord.addresses = addressesCopy;
                saveDnsInfo(getDnsInfo());
            }
        }
    }
}
