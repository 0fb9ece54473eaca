/*
 * Adapts a ScheduledThreadPoolExecutor to PoolExecutor, and all three methods hand the task
 * straight to it with millisecond delays.
 */
package com.tordevio.core.util.excutor.pool;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed number of threads that run tasks now or after a delay.
 */
public class ScheduledPool implements PoolExecutor {
    private final ScheduledThreadPoolExecutor executor;

    /**
     * Package-private, so pools are built through ThreadPools.newPool.
     */
    ScheduledPool(ScheduledThreadPoolExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }

    @Override
    public void executeDelayed(Runnable command, long delayMs) {
        executor.schedule(command, delayMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public Future<?> submitDelayed(Runnable command, long delayMs) {
        // The returned future can cancel the task before it runs, and its get() rethrows the
        // task's exception inside an ExecutionException.
        return executor.schedule(command, delayMs, TimeUnit.MILLISECONDS);
    }
}
