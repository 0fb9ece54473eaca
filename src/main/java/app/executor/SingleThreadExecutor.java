package app.executor;

import com.didiglobal.booster.instrument.ShadowExecutors;

import java.util.concurrent.ExecutorService;

public class SingleThreadExecutor {
    /**
     * Eager singleton: the executor is created once, at class load, and shared by all callers.
     */
    private static SingleThreadExecutor INSTANCE = new SingleThreadExecutor();

    private ExecutorService executor;

    private SingleThreadExecutor() {
        executor = ShadowExecutors.l("\u200bcom.fob.core.util.excutor.SingleThreadExcutor");
    }

    public static SingleThreadExecutor getInstance() {
        return INSTANCE;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
