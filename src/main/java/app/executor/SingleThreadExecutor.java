/*
 * Eagerly created singleton holding one single-thread ExecutorService, so work submitted to it
 * runs one task at a time in submission order.
 */
package app.executor;

import java.util.concurrent.Executors;

import java.util.concurrent.ExecutorService;

public class SingleThreadExecutor {
    private static SingleThreadExecutor INSTANCE = new SingleThreadExecutor();

    private ExecutorService executor;

    private SingleThreadExecutor() {
        executor = Executors.newSingleThreadExecutor();
    }

    public static SingleThreadExecutor getInstance() {
        return INSTANCE;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
