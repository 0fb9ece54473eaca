/*
 * Forwards each ApiError given to onResult, unchanged, to the static
 * LoginActivity.handleLoginError, together with the activity captured at construction.
 */
package com.melnovio.svpn.activity;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ResultConsumer;

public final class LoginConsumer implements ResultConsumer {

    public final LoginActivity activity;

    public LoginConsumer(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ApiError result) {
        LoginActivity.handleLoginError(activity, result);
    }
}
