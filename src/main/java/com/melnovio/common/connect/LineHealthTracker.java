/*
 * Keeps process-wide records of line ids: lines blocked for good, lines that failed with the time
 * of failure, and a released set driven by quality results. markFailed stamps a line and prunes
 * stamps older than three minutes. applyQuality adds ids from getReleaseExclude to the released
 * set and removes ids from getReleaseAvailable. getAvailableLines first drops any released id that
 * appears in the given set, then returns the remaining released ids plus every line that failed
 * within the last three minutes. Every public method locks the single instance, so these updates
 * never interleave.
 */
package com.melnovio.common.connect;

import androidx.annotation.Nullable;

import com.melnovio.common.line.RegionList;
import com.melnovio.common.line.available.ILineQuality;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class LineHealthTracker {
    private static final LineHealthTracker INSTANCE = new LineHealthTracker();
    /**
     * Maps a line id to the wall-clock millis of its latest failure; calling markFailed again for
     * the same id overwrites the time.
     */
    private final Map<Integer, Long> failedAt = new HashMap<>();
    /**
     * Ids are only ever added here; nothing in this class removes them.
     */
    private final Set<Integer> blockedLines = new HashSet<>();
    private final Set<Integer> releasedLines = new HashSet<>();

    private LineHealthTracker() {
    }

    public static LineHealthTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void blockLine(int lineId) {
        blockedLines.add(lineId);
    }

    public synchronized List<Integer> getAvailableLines(Set<Integer> allLineIds, @Nullable RegionList.Region region) {
        List<Integer> available = new ArrayList<>();
        try {
            removeAvailable(allLineIds);
            available.addAll(releasedLines);
            long now = System.currentTimeMillis();
            long cooloff = getExpiryMillis();
            Iterator<Map.Entry<Integer, Long>> it = failedAt.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Long> entry = it.next();
                // lines that failed within the cool-off period are listed, older entries are dropped
                boolean isAvailable = now - entry.getValue() < cooloff;
                if (isAvailable) {
                    available.add(entry.getKey());
                } else {
                    it.remove();
                }
            }
        } catch (Throwable th) {
            // On any error the exception is printed and the ids collected so far are returned, so
            // the result is never null.
            th.printStackTrace();
        }
        return available;
    }

    public synchronized boolean isBlocked(int lineId) {
        return blockedLines.contains(lineId);
    }

    public synchronized void markFailed(int lineId) {
        failedAt.put(lineId, System.currentTimeMillis());
        try {
            // Stale stamps are cleared only here and in getAvailableLines, so they stay in the map
            // until one of these is called.
            pruneExpired();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public synchronized void applyQuality(ILineQuality result) {
        try {
            int changes = 0;
            // Null ids are skipped, and only real set changes are counted. An id found in both
            // lists ends up removed, because the exclude loop runs first.
            for (Integer id : result.getReleaseExclude()) {
                if (id == null) {
                    continue;
                }
                if (releasedLines.add(id)) {
                    changes++;
                }
            }
            for (Integer id : result.getReleaseAvailable()) {
                if (id == null) {
                    continue;
                }
                if (releasedLines.remove(id)) {
                    changes++;
                }
            }
            // onLinesChanged runs only when the released set actually changed.
            if (changes > 0) {
                onLinesChanged(releasedLines);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private long getExpiryMillis() {
        // The same three-minute window is used by both sweeps.
        return TimeUnit.MINUTES.toMillis(3L);
    }

    private void pruneExpired() {
        long now = System.currentTimeMillis();
        long expiry = getExpiryMillis();
        Iterator<Map.Entry<Integer, Long>> it = failedAt.entrySet().iterator();
        while (it.hasNext()) {
            if (now - it.next().getValue() > expiry) {
                it.remove();
            }
        }
    }

    private void removeAvailable(Set<Integer> allLineIds) {
        int oldCount = releasedLines.size();
        Iterator<Integer> it = releasedLines.iterator();
        while (it.hasNext()) {
            if (allLineIds.contains(it.next())) {
                it.remove();
            }
        }
        // The change hook runs only if at least one released id was removed.
        if (releasedLines.size() != oldCount) {
            onLinesChanged(releasedLines);
        }
    }

    /**
     * Empty hook, called after each change to the released set.
     */
    private void onLinesChanged(Set<Integer> released) {
    }
}
