/*
 * Creates pools of named daemon threads, each wrapped in a ScheduledPool.
 */
package com.tordevio.core.util.excutor.pool;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {

    /**
     * A pool of size threads named name-1, name-2, ...
     */
    public static ScheduledPool newPool(String name, int size) {
        // The counter belongs to this one pool, so newPool("io", 2) names its threads io-1 and
        // io-2 regardless of other pools.
        final AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            // Daemon threads do not keep the process alive on their own.
            thread.setDaemon(true);
            return thread;
        };
        return new ScheduledPool(new ScheduledThreadPoolExecutor(size, factory));
    }
}
