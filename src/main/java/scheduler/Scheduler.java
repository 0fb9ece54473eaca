package scheduler;

import android.os.Handler;

/**
 * Runs posted work now or after a delay; a Worker does the same on one thread.
 */
public interface Scheduler {
    void post(Runnable runnable);

    void postDelayed(Runnable runnable, long delayMs);

    interface Worker {
        void post(Runnable runnable);

        void postDelayed(Runnable runnable, long delayMs);

        Handler getHandler();
    }
}
