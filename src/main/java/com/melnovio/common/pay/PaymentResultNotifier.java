package com.melnovio.common.pay;

import ApiResponses.ApiError;
import ApiResponses.ResultConsumer;

/**
 * Passes every ApiError to SubsPayManager.showToastUnchecked.
 */
public final class PaymentResultNotifier implements ResultConsumer {
    public PaymentResultNotifier() {
    }

    @Override
    public final void onResult(ApiError result) {
        SubsPayManager.showToastUnchecked(result);
    }
}
