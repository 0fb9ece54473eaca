package com.melnovio.svpn.activity;

import api.ApiError;
import api.ResultConsumer;

/**
 * Holds no state; every ApiError result goes straight to ThirdPayActivity.invokeShowError.
 */
public final class ThirdPayStatusConsumer implements ResultConsumer {

    public ThirdPayStatusConsumer() {
    }

    @Override
    public final void onResult(ApiError result) {
        ThirdPayActivity.invokeShowError(result);
    }
}
