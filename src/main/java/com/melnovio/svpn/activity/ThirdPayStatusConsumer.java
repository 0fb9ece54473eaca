package com.melnovio.svpn.activity;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ResultConsumer;

/**
 * Holds no state; every ApiError result goes straight to ThirdPayActivity.onChargeError.
 */
public final class ThirdPayStatusConsumer implements ResultConsumer {

    public ThirdPayStatusConsumer() {
    }

    @Override
    public final void onResult(ApiError result) throws Exception {
        ThirdPayActivity.onChargeError(result);
    }
}
