package com.melnovio.common.api.host;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the inputs of one host measurement and forwards them unchanged to
 * HostSpeedTester.reportResult. The atomics and maps are the caller's own objects, so changes
 * made during the run are visible to the caller.
 */
public final class HostTestTask implements io.reactivex.functions.Action {
    public final HostSpeedTester owner;
    public final AtomicLong startTimeMs;
    public final AtomicBoolean finished;
    public final AtomicInteger retryCount;
    public final TestReason reason;
    public final AtomicBoolean cancelled;
    public final Throwable error;
    public final HostBlocklist targetHost;
    public final Map resultsA;
    public final Map resultsB;
    public final AtomicReference lastResult;
    public final AtomicInteger successCount;
    public final AtomicInteger failCount;
    public final AtomicLong totalMs;

    public HostTestTask(HostSpeedTester owner, AtomicLong startTimeMs, AtomicBoolean finished,
            AtomicInteger retryCount, TestReason reason, AtomicBoolean cancelled,
            Throwable error, HostBlocklist targetHost, Map resultsA, Map resultsB,
            AtomicReference lastResult, AtomicInteger successCount,
            AtomicInteger failCount, AtomicLong totalMs) {
        this.owner = owner;
        this.startTimeMs = startTimeMs;
        this.finished = finished;
        this.retryCount = retryCount;
        this.reason = reason;
        this.cancelled = cancelled;
        this.error = error;
        this.targetHost = targetHost;
        this.resultsA = resultsA;
        this.resultsB = resultsB;
        this.lastResult = lastResult;
        this.successCount = successCount;
        this.failCount = failCount;
        this.totalMs = totalMs;
    }

    @Override
    public final void run() throws Exception {
        // Arguments follow the constructor order; reportResult's parameter order must match it.
        owner.reportResult(startTimeMs, finished, retryCount, reason, cancelled, error, targetHost, resultsA, resultsB, lastResult, successCount, failCount, totalMs);
    }
}
