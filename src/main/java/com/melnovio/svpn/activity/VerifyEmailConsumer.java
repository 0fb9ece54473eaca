/*
 * Carries one VerifyEmailActivity fixed at construction. The static helper takes the instance as
 * an argument, so onResult passes the activity and the error along unchanged and leaves all
 * handling to VerifyEmailActivity.
 */
package com.melnovio.svpn.activity;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ResultConsumer;

/**
 * Routes each ApiError result to VerifyEmailActivity.callShowVerifyError; callShowResendError is reached
 * through VerifyEmailSendConsumer instead.
 */
public final class VerifyEmailConsumer implements ResultConsumer {

    public final VerifyEmailActivity activity;

    public VerifyEmailConsumer(VerifyEmailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ApiError result) throws Exception {
        VerifyEmailActivity.callShowVerifyError(activity, result);
    }
}
