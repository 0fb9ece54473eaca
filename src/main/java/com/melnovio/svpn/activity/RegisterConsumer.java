/*
 * Binds the ResultConsumer callback to one RegisterActivity chosen at construction. onResult does
 * nothing beyond the static call, so all error handling lives in the activity.
 */
package com.melnovio.svpn.activity;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ResultConsumer;

/**
 * Passes each ApiError result, plus the held activity, to RegisterActivity.handleRegisterError.
 */
public final class RegisterConsumer implements ResultConsumer {

    public final RegisterActivity activity;

    public RegisterConsumer(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ApiError result) throws Exception {
        RegisterActivity.handleRegisterError(activity, result);
    }
}
