/*
 * Base Runnable for pool work: run renames the current thread to threadName, then calls the
 * subclass's doWork. It also holds a listener, an enabled flag, a priority (1 to 3, default low)
 * and a delay in milliseconds.
 */
package com.brilano.sdk.core.common.threadpool;


/**
 * 主要用于重写run方法
 */
public abstract class ThreadTask implements Runnable {

    public static final int PRIORITY_LOW = 1;//低级线程
    public static final int PRIORITY_MEDIUM = 2;// 中级线程
    public static final int PRIORITY_HIGH = 3;//high级线程

    /**
     * 用于线程任务实现回调
     */
    protected ThreadListener listener;
    /**
     * 能否执行该任务
     */
    protected boolean enabled = true;
    /**
     * 线程优先级 默认为1
     */
    protected int priority = PRIORITY_LOW;
    /**
     * 延迟时间ms默认为0
     */
    private long delay = 0;
    private String threadName = "brilano_default_thread";


    private long getDelay() {
        return this.delay;
    }

    private String getThreadName() {
        return threadName;
    }

    public final void setDelay(long delay) {
        this.delay = delay;

    }

    @Override
    public void run() {
        // The rename happens on whichever thread runs the task, pool worker or caller. It lasts
        // after doWork returns, so the thread keeps this name until something renames it.
        Thread.currentThread().setName(this.threadName);
        doWork();
    }


    private void setListener(ThreadListener listener) {
        this.listener = listener;
    }

    public final void setThreadName(String threadName1) {
        this.threadName = threadName1;
    }

    public abstract void doWork();
}
