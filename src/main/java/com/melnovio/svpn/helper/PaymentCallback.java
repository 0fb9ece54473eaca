/*
 * Re-declares the PayListener callbacks for connecting, service errors and messages, and adds no
 * members of its own.
 */
package com.melnovio.svpn.helper;

import androidx.annotation.Nullable;

import com.melnovio.common.pay.PayListener;

public interface PaymentCallback extends PayListener {
    @Override
    void onConnected();
    @Override
    void onServiceError(@Nullable String errorMsg, boolean isConnectFail);

    @Override
    void onMessage(@Nullable String msg, boolean isSuccess);
}
