/*
 * Each worker owns one Handler bound to the main looper, so everything it posts runs on the main
 * thread; getHandler hands out that same handler, and Factory makes a new worker with its own
 * handler on each call.
 */
package scheduler;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Posts to the main thread.
 */
public class MainThreadWorker implements Scheduler.Worker {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    public void postDelayed(Runnable runnable, long delayMs) {
        handler.postDelayed(runnable, delayMs);
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    public static class Factory implements Callable<Scheduler.Worker> {
        @Override
        public Scheduler.Worker call() {
            return new MainThreadWorker();
        }
    }
}
