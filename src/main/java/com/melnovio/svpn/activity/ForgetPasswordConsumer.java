package com.melnovio.svpn.activity;

import api.ApiError;
import api.ResultConsumer;

/**
 * Passes each ApiError result, plus the activity held here, to
 * ForgetPasswordActivity.handleForgetPasswordError.
 */
public final class ForgetPasswordConsumer implements ResultConsumer {

    public final ForgetPasswordActivity activity;

    public ForgetPasswordConsumer(ForgetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ApiError result) {
        ForgetPasswordActivity.handleForgetPasswordError(activity, result);
    }
}
