/*
 * Static counterparts of every PayListener callback, each taking the listener as its first
 * argument. Each method body is empty, so a call ignores all of its arguments and has no effect.
 */
package com.melnovio.common.pay;

import androidx.annotation.Nullable;

import java.util.List;

public final class PayListenerKt {
    public static void onConnected(PayListener _this) {
    }

    public static void onServiceError(PayListener _this, @Nullable String message, boolean isServiceFailure) {
    }

    public static void onPurchaseSucceeded(PayListener _this, IPurchase purchase) {
    }

    public static void onMessage(PayListener _this, @Nullable String message, boolean shouldNotify) {
    }

    /**
     * Takes a raw List, unlike the interface method, which takes List<Product>.
     */
    public static void onProductsLoaded(PayListener _this, List products) {
    }

    public static void onDisconnected(PayListener _this) {
    }

    public static void onRestoreFinished(PayListener _this) {
    }
}
