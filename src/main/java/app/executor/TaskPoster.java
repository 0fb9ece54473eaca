/*
 * Static facade that sends work either to a background Scheduler or to a main-thread Worker, both
 * obtained once from ExecutorFactory when this class initializes. NamedTask posts go through
 * ExecutorCenter.wrapTask so their run time is logged; null arguments are dropped without logging.
 */
package app.executor;

import android.os.Looper;

import com.tordevio.core.util.excutor.pool.NamedTask;

import scheduler.Scheduler;

public class TaskPoster {
    private static final Scheduler.Worker poster;
    private static final Scheduler center;

    // scheduler
    static {
        // Resolved during class initialization, so later ExecutorFactory setter calls do not
        // change these references.
        poster = ExecutorFactory.getExecutor();
        center = ExecutorFactory.getCenter();
    }

    public static Scheduler getCenter() {
        return TaskPoster.center;
    }

    public static Scheduler.Worker getPoster() {
        return poster;
    }

    public static void postTask(NamedTask task) {
        if (task == null) return;
        center.post(ExecutorCenter.wrapTask(task));
    }

    public static void postRunnable(Runnable runnable) {
        if (runnable == null) return;
        center.post(runnable);
    }

    public static void postTaskDelayed(NamedTask task, long delayInMs) {
        if (task == null) return;
        center.postDelayed(ExecutorCenter.wrapTask(task), delayInMs);
    }

    public static void postRunnableDelayed(Runnable runnable, long delayInMs) {
        if (runnable == null) return;
        center.postDelayed(runnable, delayInMs);
    }

    public static void runOnMainThread(Runnable runnable) {
        if (runnable == null) return;
        // Runs inline when already on the main looper's thread, which avoids a queue hop;
        // otherwise the runnable is posted to the worker and runs later.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            poster.post(runnable);
        }
    }

    public static void postToPosterDelayed(Runnable runnable, long delayInMs) {
        if (runnable == null) return;
        poster.postDelayed(runnable, delayInMs);
    }
}
