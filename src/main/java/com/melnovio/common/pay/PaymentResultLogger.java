/*
 * Stateless ResultConsumer; every instance behaves the same, so one can serve any caller needing
 * the toastError reaction.
 */
package com.melnovio.common.pay;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ResultConsumer;

/**
 * Passes every ApiError to SubsPayManager.toastError.
 */
public final class PaymentResultLogger implements ResultConsumer {
    public PaymentResultLogger() {
    }

    @Override
    public final void onResult(ApiError result) {
        SubsPayManager.toastError(result);
    }
}
