package com.melnovio.common.utils;

import android.os.SystemClock;

/**
 * A time gate: due when the interval has passed since the last stamp (or when never stamped).
 */
public class TimedCache {
    private static final long NEVER = Long.MIN_VALUE;

    private final long intervalMs;
    private volatile long lastUpdate = NEVER;

    public TimedCache(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public boolean isDue() {
        long last = lastUpdate;
        return last == NEVER || SystemClock.elapsedRealtime() - last >= intervalMs;
    }

    public boolean isExpired() {
        return isDue();
    }

    /**
     * Stamps now and returns true when due; otherwise leaves the stamp and returns false.
     */
    public synchronized boolean tryUpdate() {
        if (!isDue()) {
            return false;
        }
        update();
        return true;
    }

    public void update() {
        lastUpdate = SystemClock.elapsedRealtime();
    }

    public void reset() {
        update();
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void restore(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
