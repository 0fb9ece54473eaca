package com.melnovio.common.pay;

import ApiResponses.ApiError;
import ApiResponses.ResultConsumer;

/**
 * Passes every ApiError to SubsPayManager.showToastChecked.
 */
public final class PaymentResultLogger implements ResultConsumer {
    public PaymentResultLogger() {
    }

    @Override
    public final void onResult(ApiError result) {
        SubsPayManager.showToastChecked(result);
    }
}
