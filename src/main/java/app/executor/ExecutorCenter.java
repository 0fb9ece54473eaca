/*
 * Runs work on one shared ScheduledPool that is created when getInstance first builds the lazy
 * singleton. NamedTask submissions are wrapped by wrapTask so their run time is measured and
 * logged past fixed thresholds, while plain Runnable submissions go straight to the pool. Null
 * inputs are logged as a warning and dropped, and submitDelayed then returns null.
 */
package app.executor;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.excutor.pool.NamedTask;
import com.tordevio.core.util.excutor.pool.ScheduledPool;
import com.tordevio.core.util.excutor.pool.ThreadPools;

import java.util.concurrent.Future;

public class ExecutorCenter {
    public static final int CPU_COUNT;
    private static final String TAG = "ExecutorCenter";

    private static final int WARN_THRESHOLD_MS = 2000; // 2秒
    private static final int ERROR_THRESHOLD_MS = 10000; // 10秒

    /**
     * Static, but assigned only in the constructor, so it stays null until getInstance has run
     * once; the static wrapTask does not use it.
     */
    private static ScheduledPool pool;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile ExecutorCenter instance = null;

    // cpu数量
    static {
        CPU_COUNT = Runtime.getRuntime().availableProcessors();
    }

    private ExecutorCenter() {
        LogUtils.i(TAG, "CPU_COUNT = " + (CPU_COUNT + 1));
        // 创建线程池
        pool = ThreadPools.newPool("self-executor", CPU_COUNT + 1);
    }

    private boolean isNullTask(Runnable runnable) {
        if (runnable == null) {
            LogUtils.w(TAG, "runnable null!!!!");
            return true;
        }

        return false;
    }

    public static ExecutorCenter getInstance() {
        if (instance == null) {
            synchronized (ExecutorCenter.class) {
                if (instance == null) {
                    instance = new ExecutorCenter();
                }
            }
        }
        return instance;
    }

    /**
     * 包装任务 添加时间计算功能
     */
    public static Runnable wrapTask(NamedTask task) {
        // The returned Runnable calls runTimed each time it runs; TaskPoster also uses it for
        // tasks it sends to its scheduler.
        return () -> runTimed(task);
    }

    /**
     * If task.run throws, the exception propagates and nothing is logged. Example: 12000 ms logs
     * the tagged warning, 3500 ms the plain one, and 1500 ms nothing.
     */
    private static void runTimed(NamedTask task) {
        final long before = System.currentTimeMillis();
        task.run();
        if (!task.skipsTimeCheck()) {
            final long diff = System.currentTimeMillis() - before;

            if (diff > ERROR_THRESHOLD_MS) {
                LogUtils.w(TAG, "[ExecutorCenter] 耗时：run = %s, useTime = %d", task.getName(), diff);
            } else if (diff > WARN_THRESHOLD_MS) {
                LogUtils.w(TAG, "耗时：run = %s, useTime = %d", task.getName(), diff);
            }
        }
    }

    /**
     * Returns the same shared pool for every task name.
     */
    public ScheduledPool getExecutor(String taskName) {
        return pool;
    }

    /**
     * 执行
     *
     * @param task 任务
     */
    public void execute(NamedTask task) {
        if (isNullTask(task)) return;
        pool.execute(wrapTask(task));
    }

    /**
     * 执行
     *
     * @param runnable runnable
     */
    public void executeRunnable(Runnable runnable) {
        if (isNullTask(runnable)) return;
        pool.execute(runnable);
    }

    /**
     * 延时执行
     *
     * @param task    任务
     * @param delayMs 延迟执行时间
     */
    public void executeDelayed(NamedTask task, long delayMs) {
        if (isNullTask(task)) return;
        pool.executeDelayed(wrapTask(task), delayMs);
    }

    /**
     * 延时执行
     *
     * @param runnable runnable
     * @param delayMs  延迟执行时间
     */
    public void executeRunnableDelayed(Runnable runnable, long delayMs) {
        if (isNullTask(runnable)) return;
        pool.executeDelayed(runnable, delayMs);
    }

    /**
     * 任务提交
     *
     * @param task    任务
     * @param delayMs 延迟执行时间
     */
    public Future submitDelayed(NamedTask task, long delayMs) {
        // Returns null rather than a Future when the task is null, so callers must check the
        // result.
        if (isNullTask(task)) return null;
        return pool.submitDelayed(wrapTask(task), delayMs);
    }

}
