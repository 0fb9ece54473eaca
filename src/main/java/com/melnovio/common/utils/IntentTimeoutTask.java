/*
 * Delivers a pending Intent to a consumer when the window gains focus or when a delayed timeout
 * fires, whichever comes first. updateIntent or replaceIntent store the intent and stamp it with
 * elapsed realtime, and schedule then arms the timeout on the Handler. That timestamp is also the
 * intent id: dispatch remembers the last id delivered and ignores later triggers for it. Below
 * Android Q, schedule hands the intent over at once.
 */
package com.melnovio.common.utils;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Intent 捕获超时处理
 */
public class IntentTimeoutTask implements Runnable {
    private final AtomicBoolean hasFocus = new AtomicBoolean(false);
    private final Handler handler;
    private final IntentConsumer consumer;
    private long intentTimestamp;
    private Intent pendingIntent;
    private volatile long dispatchedId;
    private final long timeoutMs;

    private IntentTimeoutTask(Handler handler, IntentConsumer consumer, long timeoutMs) {
        this.handler = handler;
        this.consumer = consumer;
        this.timeoutMs = timeoutMs;
    }

    private void dispatch(boolean withTimeoutExceed) {
        // Cancels any pending timeout post, so a focus-triggered delivery is not followed by a
        // timeout call for the same intent.
        handler.removeCallbacks(this);
        long intentId;
        Intent intent;
        synchronized (this) {
            // Both values are longs, so this check passes only when they are equal. With
            // dispatchedId 5000 and intentTimestamp 5000 the call returns, so focus and timeout
            // together deliver one intent once. Before any updateIntent both are 0, so nothing is
            // delivered.
            double deltaId = Math.abs(dispatchedId - intentTimestamp);
            if (deltaId < 1e-1) {
                return;
            }
            dispatchedId = intentTimestamp;
            intentId = dispatchedId;
            intent = pendingIntent;
        }
        notifyConsumer(intent, intentId, withTimeoutExceed);
    }

    private void notifyConsumer(Intent intent, long intentId, boolean timeout) {
        if (consumer != null) {
            consumer.onIntentDispatched(intent, intentId, timeout);
        }
    }

    public static IntentTimeoutTask create(Handler handler, long timeoutMs, IntentConsumer intentConsumer) {
        return new IntentTimeoutTask(handler, intentConsumer, timeoutMs);
    }

    public long getIntentTimestamp() {
        return intentTimestamp;
    }

    public Intent getPendingIntent() {
        return pendingIntent;
    }

    public void updateIntent(Intent intent) {
        this.pendingIntent = intent;
        // 更新 intent 时刷新时间防止首次进入时提前超时
        this.intentTimestamp = SystemClock.elapsedRealtime();
    }

    public void replaceIntent(Intent intent) {
        this.pendingIntent = intent;
        this.intentTimestamp = SystemClock.elapsedRealtime();
    }

    public void schedule() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            notifyConsumer(pendingIntent, intentTimestamp, false);
            return;
        }
        if (timeoutMs > 0) {
            handler.postDelayed(this, timeoutMs);
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        this.hasFocus.set(hasFocus);
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dispatch(false);
        }
    }

    @Override
    public void run() {
        dispatch(true);
    }

    public interface IntentConsumer {
        void onIntentDispatched(Intent intent, long intentTimestamp, boolean timeoutExceeded);
    }
}
