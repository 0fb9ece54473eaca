package com.melnovio.svpn.activity;

import api.ApiError;
import api.ResultConsumer;

/**
 * Routes each ApiError result to VerifyEmailActivity.handleSendError; handleVerifyError is reached
 * through VerifyEmailConsumer.
 */
public final class VerifyEmailSendConsumer implements ResultConsumer {

    public final VerifyEmailActivity activity;

    public VerifyEmailSendConsumer(VerifyEmailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ApiError result) {
        VerifyEmailActivity.handleSendError(activity, result);
    }
}
