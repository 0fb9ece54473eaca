/*
 * Wraps an AdInitializer so only one load runs at a time. The first caller starts the delegate's
 * load with this queue as its listener, and callers arriving while it runs are queued. All queued
 * listeners receive the same result. After a success, later calls are answered at once; after a
 * failure, the next call starts a new load.
 */
package com.melnovio.common.ad;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class CallbackQueue implements AdInitializer, AdInitializer.InitListener {
    private final AdInitializer delegate;
    private final List<InitListener> pending = new ArrayList<>();
    private volatile int state;

    public CallbackQueue(AdInitializer delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onFinished(boolean success, @Nullable String code,
                           String message) {
        List<InitListener> pendingCopy;
        synchronized (this) {
            // Listeners are copied and cleared under the lock but called outside it, so a listener
            // may call load again without deadlock. A throwing listener does not stop the rest.
            state = success ? AdConstants.STATE_LOADED : AdConstants.STATE_FAILED;
            pendingCopy = new ArrayList<>(pending);
            pending.clear();
        }
        for (InitListener listener : pendingCopy) {
            try {
                listener.onFinished(success, code, message);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void load(Context context, InitListener listener) {
        boolean shouldLoad = false;
        boolean loaded = false;

        synchronized (this) {
            if (state == AdConstants.STATE_LOADING) {
                pending.add(listener);
                return;
            }
            if (state == AdConstants.STATE_LOADED) {
                loaded = true;
            } else {
                // Both idle and failed states lead to a fresh load.
                state = AdConstants.STATE_LOADING;
                pending.add(listener);
                shouldLoad = true;
            }
        }

        if (loaded) {
            if (listener != null) {
                try {
                    listener.onFinished(true, null, null);
                } catch (Throwable ignored) {
                }
            }
        } else if (shouldLoad) {
            // Called outside the lock, so a delegate that reports synchronously can enter
            // onFinished without blocking.
            delegate.load(context, this);
        }
    }
}
