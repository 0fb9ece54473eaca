/*
 * Forwards each PayListener callback to a delegate that can be replaced at any time, and drops
 * callbacks while no delegate is set, so a service can keep one listener object while the real
 * receiver changes.
 */
package com.melnovio.common.pay;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * 强引用封装
 */
public class DelegatingPayListener implements PayListener {
    /**
     * Marked volatile so that a delegate set on one thread is seen by callbacks that run on
     * another thread; while it is null, every callback is discarded.
     */
    private volatile PayListener monitor;

    @Override
    public void onConnected() {
        // The delegate is read once into a local, so a concurrent setDelegate(null) between the
        // null check and the call cannot cause a NullPointerException; every other callback uses
        // the same pattern.
        PayListener payListener = this.monitor;
        if (payListener != null) {
            payListener.onConnected();
        }
    }

    @Override
    public void onServiceError(@Nullable String message, boolean isServiceFailure) {
        PayListener payListener = this.monitor;
        if (payListener != null) {
            payListener.onServiceError(message, isServiceFailure);
        }
    }

    @Override
    public void onMessage(@Nullable String message, boolean shouldNotify) {
        PayListener payListener = this.monitor;
        if (payListener != null) {
            payListener.onMessage(message, shouldNotify);
        }
    }

    public void setDelegate(PayListener payListener) {
        // Replaces any earlier delegate, and passing null stops all forwarding.
        this.monitor = payListener;
    }

    @Override
    public void onDisconnected() {
        PayListener payListener = this.monitor;
        if (payListener != null) {
            payListener.onDisconnected();
        }
    }

    @Override
    public void onRestoreFinished() {
        PayListener payListener = this.monitor;
        if (payListener != null) {
            payListener.onRestoreFinished();
        }
    }

    @Override
    public void onPurchaseSucceeded(IPurchase purchase) {
        PayListener payListener = this.monitor;
        if (payListener != null) {
            payListener.onPurchaseSucceeded(purchase);
        }
    }

    @Override
    public void onProductsLoaded(List<Product> products) {
        PayListener payListener = this.monitor;
        if (payListener != null) {
            payListener.onProductsLoaded(products);
        }
    }
}
