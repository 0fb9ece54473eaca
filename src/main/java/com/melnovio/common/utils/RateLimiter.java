/*
 * A fixed-window counter, synchronized per instance. It uses elapsedRealtime, so changes to the
 * wall clock do not move the windows.
 */
package com.melnovio.common.utils;

import android.os.SystemClock;

/**
 * Hands out at most maxPermits permits in each window of windowMs.
 */
public class RateLimiter {
    private final long maxPermits;
    private final long windowMs;
    private long windowStart = Long.MIN_VALUE;
    private long used;

    public RateLimiter(long maxPermits, long windowMs) {
        this.maxPermits = maxPermits;
        this.windowMs = windowMs;
    }

    public synchronized boolean tryAcquire() {
        long now = SystemClock.elapsedRealtime();
        // The sentinel is checked first, so now - MIN_VALUE is never computed, which would
        // overflow. Example with 3 permits in 1000 ms: calls at 0, 10 and 20 succeed, a call at 30
        // fails, and a call at 1000 starts a new window.
        if (windowStart == Long.MIN_VALUE || now - windowStart >= windowMs) {
            windowStart = now;
            used = 0;
        }
        if (used >= maxPermits) {
            return false;
        }
        used++;
        return true;
    }
}
