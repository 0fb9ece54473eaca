/*
 * Stateless ResultConsumer that differs from PaymentResultLogger only in reporting through
 * toastErrorQuiet instead of toastError.
 */
package com.melnovio.common.pay;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ResultConsumer;

/**
 * Passes every ApiError to SubsPayManager.toastErrorQuiet.
 */
public final class PaymentResultNotifier implements ResultConsumer {
    public PaymentResultNotifier() {
    }

    @Override
    public final void onResult(ApiError result) {
        SubsPayManager.toastErrorQuiet(result);
    }
}
