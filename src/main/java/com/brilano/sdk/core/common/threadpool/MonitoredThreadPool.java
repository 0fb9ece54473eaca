/*
 * Reports a warning through Logger whenever the work queue is at or past its capacity after a task
 * finishes or the pool terminates. The constructor passes a keep-alive of zero to
 * ThreadPoolExecutor, so threads above the core size are released as soon as they go idle.
 * Capacity is worked out only for a LinkedBlockingQueue, from free slots plus queued items.
 */
package com.brilano.sdk.core.common.threadpool;

import com.brilano.sdk.core.common.log.Logger;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池队列大小超负荷监测
 */
public final class MonitoredThreadPool extends ThreadPoolExecutor {

    private static final String TAG = "Thread Pool Monitoring";

    public MonitoredThreadPool(
            int corePoolSize,
            int maximumPoolSize,
            TimeUnit unit,
            BlockingQueue<Runnable> workQueue,
            ThreadFactory threadFactory,
            RejectedExecutionHandler handler) {


        super(
                corePoolSize,
                maximumPoolSize,
                0L,
                unit,
                workQueue,
                threadFactory,
                handler);
    }

    /**
     * 线程池队列大小报告
     */
    private void reportQueueSize() {
        Collection<Runnable> queue = this.getQueue();
        int queueCapacity = 0;

        // For any other queue type the capacity stays 0, so the size check below passes on every
        // call.
        if (queue instanceof LinkedBlockingQueue) {
            LinkedBlockingQueue<Runnable> linkedQueue = (LinkedBlockingQueue<Runnable>) queue;
            // Free slots plus queued items gives the bound the queue was built with: a queue of
            // 200 holding 150 reports 50 remaining, and 50 + 150 = 200.
            queueCapacity = linkedQueue.remainingCapacity() + queue.size();
        }
        int queueSize = queue.size();


        //队列超过负荷
        if (queueSize >= queueCapacity) {

            String msg = "size = " + queueSize + " queueCapacity = " + queueCapacity;
            Logger.report("thread pool size max", msg, "");
        }
    }


    @Override
    protected final void afterExecute(Runnable r, Throwable t) {
        // Runs on the worker thread after each task, so the queue is sampled once per completed
        // task.
        super.afterExecute(r, t);
        reportQueueSize();
    }

    @Override
    protected final void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
    }

    @Override
    protected final void terminated() {
        super.terminated();
        // Sampled once more when the pool finishes shutting down.
        reportQueueSize();
    }
}
