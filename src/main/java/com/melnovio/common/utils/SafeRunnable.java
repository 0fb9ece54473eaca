/*
 * Wraps a Runnable so any Throwable it throws, including Errors, is recorded through the analytics
 * logger instead of propagating out of run.
 */
package com.melnovio.common.utils;

import com.melnovio.common.analytics.AnalyticsLogger;

/**
 * SafeRunnable
 * 对runnable包装，防止运行时产生的crash未被处理
 */
public class SafeRunnable implements Runnable {

    private final Runnable delegate;

    public SafeRunnable(Runnable unsafe) {
        delegate = unsafe;
    }

    @Override
    public void run() {
        try {
            delegate.run();
        } catch (Throwable t) {
            AnalyticsLogger.getInstance().recordException2(t);
        }
    }
}
