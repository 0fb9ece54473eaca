package com.melnovio.common.utils;

import io.reactivex.disposables.Disposable;

/**
 * Null-safe disposal.
 */
public final class DisposableUtils {

    private DisposableUtils() {
    }

    public static void dispose(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Nothing is held here between calls, so there is nothing left to dispose.
     */
    public static void clearAll() {
    }
}
