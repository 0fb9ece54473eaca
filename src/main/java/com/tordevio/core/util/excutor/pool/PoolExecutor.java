/*
 * Runs a task now, or after a delay in milliseconds, either without a Future or with one that can
 * cancel it.
 */
package com.tordevio.core.util.excutor.pool;

import java.util.concurrent.Future;

public interface PoolExecutor {
    void execute(Runnable command);

    void executeDelayed(Runnable command, long delayMs);

    Future<?> submitDelayed(Runnable command, long delayMs);
}
