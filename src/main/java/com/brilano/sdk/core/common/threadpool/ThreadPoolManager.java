/*
 * Holds one shared MonitoredThreadPool with as many threads as CpuCounter.count() returns, a work
 * queue bounded at 200 and daemon worker threads. When all threads are busy and the queue is full,
 * CallerRunsPolicy runs the task on the thread that submitted it. getInstance lazily builds one
 * shared manager, though the public constructor still allows more.
 */
package com.brilano.sdk.core.common.threadpool;

import com.brilano.sdk.core.common.device.CpuCounter;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
    private static final String TAG = "mm";

    /**
     * volatile, so the double-checked locking in getInstance never publishes a half-built manager.
     */
    private static volatile ThreadPoolManager instance;
    private MonitoredThreadPool executor;

    public ThreadPoolManager() {
        int cpuPoolSize = CpuCounter.count();
        int corePoolSize = cpuPoolSize;
        int maxPoolSize = cpuPoolSize;

        executor = new MonitoredThreadPool(
                corePoolSize,
                maxPoolSize,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(200),
                new ThreadFactory() {
                    @Override
                    public final Thread newThread(Runnable r) {
                        // Every worker gets the same name, and daemon status means these threads
                        // never keep the process alive.
                        Thread thread = new Thread(r, "brilano_l_t_p");
                        thread.setDaemon(true);  // 设置为守护线程，进程结束时线程自动退出
                        return thread;
                    }
                },
                new ThreadPoolExecutor.CallerRunsPolicy()
        );
    }

    public static ThreadPoolManager getInstance() {
        if (instance == null) {
            // The lock is the ThreadPoolLock class object; the second null check stops two racing
            // callers from each building a manager.
            synchronized (ThreadPoolLock.class) {
                if (instance == null) {
                    instance = new ThreadPoolManager();
                }
            }
        }

        return instance;
    }

    private static int getCpuPoolSize() {
        return CpuCounter.count();
    }

    public final void updatePoolSize() {
        if (executor != null) {
            int cpuPoolSize = CpuCounter.count();
            // Raising the maximum first keeps the core size from going above it for a moment. For
            // example, going from 4 to 8 sets max to 8, core to 8, then max to 8. Going down from
            // 8 to 4 lowers core before max, so core never goes above max.
            if (cpuPoolSize > executor.getMaximumPoolSize()) executor.setMaximumPoolSize(cpuPoolSize);
            executor.setCorePoolSize(cpuPoolSize);
            executor.setMaximumPoolSize(cpuPoolSize);
        }
    }

    public final void execute(Runnable runnable) {
        Executor executor = this.executor;
        if (executor != null) {
            try {
                // Anything thrown here is swallowed, including a rejection after shutdown or a
                // task failure when CallerRunsPolicy runs it on this thread.
                executor.execute(runnable);
            } catch (Throwable ignored) {}
        }
    }
}
