/*
 * Records a chain of named steps with the time between them, two independent counters and one
 * stored error, for diagnostics. Each record call appends to a path string and a matching timing
 * string, both read back as snapshots.
 */
package com.melnovio.common.utils;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class StepTracer {
    private volatile Throwable firstError;
    private final StringBuilder pathBuilder = new StringBuilder();
    private final StringBuilder timingBuilder = new StringBuilder();
    private volatile long lastTime = 0;
    private final AtomicInteger firstCount = new AtomicInteger(0);
    private final AtomicInteger secondCount = new AtomicInteger(0);

    /**
     * Thresholds are strict and units truncate: 90000 ms gives "1m", 1500 gives "1s", and exactly
     * 1000 stays "1000", in bare milliseconds.
     */
    private String formatDuration(long deltaMs) {
        if (deltaMs > TimeUnit.DAYS.toMillis(1)) {
            return TimeUnit.MILLISECONDS.toDays(deltaMs) + "d";
        }
        if (deltaMs > TimeUnit.HOURS.toMillis(1)) {
            return TimeUnit.MILLISECONDS.toHours(deltaMs) + "h";
        }
        if (deltaMs > TimeUnit.MINUTES.toMillis(1)) {
            return TimeUnit.MILLISECONDS.toMinutes(deltaMs) + "m";
        }
        if (deltaMs > TimeUnit.SECONDS.toMillis(1)) {
            return TimeUnit.MILLISECONDS.toSeconds(deltaMs) + "s";
        }
        return String.valueOf(deltaMs);
    }

    public void incrementFirst() {
        firstCount.addAndGet(1);
    }

    public void incrementSecond() {
        secondCount.addAndGet(1);
    }

    /**
     * Uses elapsedRealtime, which is monotonic. Example: record("a"), then record("b") 2500 ms
     * later gives path "a>b>" and timings "0>2s>".
     */
    public void record(String step) {
        final long nowMs = SystemClock.elapsedRealtime();
        final long lastMs;
        synchronized (this) {
            lastMs = lastTime;
            lastTime = nowMs;
        }

        // timingBuilder is also guarded by the pathBuilder monitor, which is why getTimings locks
        // pathBuilder.
        synchronized (pathBuilder) {
            pathBuilder.append(step)
                    .append('>');

            // A zero lastMs marks the first step, which gets "0>".
            if (lastMs > 0L) {
                timingBuilder.append(formatDuration(nowMs - lastMs))
                        .append('>');
            } else {
                timingBuilder.append("0>");
            }
        }
    }

    public Throwable getFirstError() {
        return firstError;
    }

    public String getPath() {
        synchronized (pathBuilder) {
            return pathBuilder.toString();
        }
    }

    public String getTimings() {
        synchronized (pathBuilder) {
            return timingBuilder.toString();
        }
    }

    public int getFirstCount() {
        return firstCount.get();
    }

    public int getSecondCount() {
        return secondCount.get();
    }

    public void setFirstError(Throwable firstError) {
        this.firstError = firstError;
    }
}
