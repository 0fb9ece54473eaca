package com.melnovio.svpn.activity;

import api.ApiError;
import api.ResultConsumer;

/**
 * Routes each ApiError result to VerifyEmailActivity.handleVerifyError; handleSendError is reached
 * through VerifyEmailSendConsumer instead.
 */
public final class VerifyEmailConsumer implements ResultConsumer {

    public final VerifyEmailActivity activity;

    public VerifyEmailConsumer(VerifyEmailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ApiError result) {
        VerifyEmailActivity.handleVerifyError(activity, result);
    }
}
