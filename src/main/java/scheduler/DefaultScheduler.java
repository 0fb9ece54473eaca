/*
 * Stateless: each call forwards to ExecutorCenter's shared instance, and Factory gives a new
 * scheduler per call, all posting to the same pool.
 */
package scheduler;

import java.util.concurrent.Callable;

import app.executor.ExecutorCenter;

/**
 * Posts to the process-wide pool of ExecutorCenter.
 */
public class DefaultScheduler implements Scheduler {

    @Override
    public void post(Runnable runnable) {
        ExecutorCenter.getInstance().executeRunnable(runnable);
    }

    @Override
    public void postDelayed(Runnable runnable, long delayMs) {
        // The delay is in milliseconds and is passed through unchanged.
        ExecutorCenter.getInstance().executeRunnableDelayed(runnable, delayMs);
    }

    public static class Factory implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return new DefaultScheduler();
        }
    }
}
