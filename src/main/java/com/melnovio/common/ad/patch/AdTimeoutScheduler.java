/*
 * Runs one timeout per waterfall on the main thread. schedule posts a message carrying the
 * waterfall, and 15 seconds later handleMessage calls its onTimeout. cancel drops the pending
 * message, and rescheduling replaces it.
 */
package com.melnovio.common.ad.patch;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

public class AdTimeoutScheduler implements Handler.Callback {
    private final Handler handler;

    public AdTimeoutScheduler() {
        handler = new Handler(Looper.getMainLooper(), this);
    }


    private void scheduleTimeout(AdWaterfall target) {
        Message msg = Message.obtain(handler, 0, target);
        // Messages are matched by their obj, so clearing by the waterfall before sending leaves
        // only the new timeout pending for it.
        handler.removeCallbacksAndMessages(target);
        handler.sendMessageDelayed(msg, TimeUnit.SECONDS.toMillis(15L));
    }

    public void schedule(AdWaterfall waterfall) {
        scheduleTimeout(waterfall);
    }

    public void cancel(AdWaterfall waterfall) {
        handler.removeCallbacksAndMessages(waterfall);
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        AdWaterfall waterfall = (AdWaterfall) message.obj;
        if (waterfall != null) {
            waterfall.onTimeout();
            return true;
        }
        return false;
    }
}
