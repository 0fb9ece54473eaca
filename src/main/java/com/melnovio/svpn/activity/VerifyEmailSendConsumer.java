/*
 * Same shape as VerifyEmailConsumer, but for the resend side. The activity is stored once, and
 * every onResult call passes it with the ApiError, untouched, to a static VerifyEmailActivity
 * helper.
 */
package com.melnovio.svpn.activity;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ResultConsumer;

/**
 * Routes each ApiError result to VerifyEmailActivity.callShowResendError; callShowVerifyError is reached
 * through VerifyEmailConsumer.
 */
public final class VerifyEmailSendConsumer implements ResultConsumer {

    public final VerifyEmailActivity activity;

    public VerifyEmailSendConsumer(VerifyEmailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ApiError result) throws Exception {
        VerifyEmailActivity.callShowResendError(activity, result);
    }
}
