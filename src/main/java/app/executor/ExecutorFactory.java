/*
 * Supplies a scheduler and a main-thread worker through replaceable Callable factories, falling
 * back to new DefaultScheduler and MainThreadWorker factories when none is set. Each getter
 * invokes the factory again, and any checked exception it throws is rethrown wrapped in a
 * RuntimeException.
 */
package app.executor;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;

import scheduler.DefaultScheduler;
import scheduler.MainThreadWorker;
import scheduler.Scheduler;

public class ExecutorFactory {
    private static volatile Callable<Scheduler> centerFactory;
    private static volatile Callable<Scheduler.Worker> executorFactory;

    public static Scheduler getCenter() {
        // Reads the volatile field once, so a concurrent setter cannot swap the factory between
        // the null check and the call.
        Callable<Scheduler> tmp = centerFactory;
        if (tmp == null)
            tmp = new DefaultScheduler.Factory();
        try {
            return tmp.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Scheduler.Worker getExecutor() {
        Callable<Scheduler.Worker> tmp = executorFactory;
        if (tmp == null)
            tmp = new MainThreadWorker.Factory();
        try {
            return tmp.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * TaskPoster reads both factories only during its class initialization, so a setter must run
     * before that class is first used to affect it.
     */
    public static void setCenterFactory(@NonNull Callable<Scheduler> centerFactory) {
        ExecutorFactory.centerFactory = centerFactory;
    }

    public static void setExecutorFactory(Callable<Scheduler.Worker> executorFactory) {
        ExecutorFactory.executorFactory = executorFactory;
    }
}
