package com.melnovio.svpn.activity;

import api.ApiError;
import api.ResultConsumer;

/**
 * Hands each ApiError result, with the activity given at construction, to
 * ThirdPayActivity.invokeLogoutSuccess.
 */
public final class ThirdPayResultConsumer implements ResultConsumer {

    public final ThirdPayActivity activity;

    public ThirdPayResultConsumer(ThirdPayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ApiError result) {
        ThirdPayActivity.invokeLogoutSuccess(activity, result);
    }
}
