/*
 * Collects one host-racing report in chained calls: start picks the store, then setReason,
 * setSample and setResult add their fields, with each map of host timings flattened into a single
 * string.
 */
package com.melnovio.common.report;

import com.melnovio.common.api.RequestSnapshot;

import java.util.Map;
import java.util.Set;

/**
 * One API host test ("host_racing"): why it ran, how many requests finished, and the time of each
 * host that answered.
 */
public class NetBuilder extends BaseBuilder {

    public NetBuilder start() {
        start(ReportManager.HOST_RACING_STORE);
        return this;
    }

    public NetBuilder setReason(String key, String reason, String trigger) {
        andPutIfHasValue("key", key);
        andPutIfHasValue("reason", reason);
        andPutIfHasValue("trigger", trigger);
        return this;
    }

    /**
     * Both counts are always written, zero included.
     */
    public NetBuilder setSample(int sampleSize, int completed) {
        andPut("sample", String.valueOf(sampleSize));
        andPut("completed", String.valueOf(completed));
        return this;
    }

    public NetBuilder setResult(Map<String, RequestSnapshot> hosts, Map<String, RequestSnapshot> authorities,
                                Set<String> testedHosts, long startMillis, long endMillis, String current) {
        andPutIfHasValue("hosts", timings(hosts));
        andPutIfHasValue("authorities", timings(authorities));
        // Tested hosts are joined with commas; a null set passes null on.
        andPutIfHasValue("tested", testedHosts == null ? null : String.join(",", testedHosts));
        // Elapsed milliseconds, e.g. start 1000 and end 1350 give "350".
        andPut("cost", String.valueOf(endMillis - startMillis));
        andPutIfHasValue("current", current);
        return this;
    }

    /** "host=ms" for each answered host, "host=-1" for a failed one, comma separated. */
    private static String timings(Map<String, RequestSnapshot> snapshots) {
        // Returns null rather than an empty string when there is nothing to list.
        if (snapshots == null || snapshots.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, RequestSnapshot> entry : snapshots.entrySet()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            RequestSnapshot snapshot = entry.getValue();
            // A failed or null snapshot becomes -1, e.g. a.com at 120 ms and a failed b.com give
            // "a.com=120,b.com=-1", in the map's iteration order.
            sb.append(entry.getKey()).append("=").append(snapshot != null && snapshot.isSuccess() ? snapshot.getElapsedMs() : -1);
        }
        return sb.toString();
    }
}
