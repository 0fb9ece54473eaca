/*
 * Callbacks that a payment service reports: the connection going up or down, service errors,
 * messages, a successful purchase, the loaded products and the end of a restore.
 */
package com.melnovio.common.pay;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * 支付服务的回调
 */
public interface PayListener {
    void onConnected();

    void onServiceError(@Nullable String billingResult, boolean isServiceFailure);

    void onMessage(@Nullable String message, boolean shouldNotify);

    void onPurchaseSucceeded(IPurchase purchase);

    void onDisconnected();

    void onProductsLoaded(List<Product> products);

    void onRestoreFinished();
}
