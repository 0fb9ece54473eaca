package com.melnovio.svpn.activity;

import api.ApiError;
import api.ResultConsumer;

/**
 * Passes each ApiError result, plus the held activity, to RegisterActivity.invokeOnRegisterFailed.
 */
public final class RegisterConsumer implements ResultConsumer {

    public final RegisterActivity activity;

    public RegisterConsumer(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ApiError result) {
        RegisterActivity.invokeOnRegisterFailed(activity, result);
    }
}
