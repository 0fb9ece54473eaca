/*
 * Bridges the ResultConsumer callback to one activity instance. The activity is fixed at
 * construction, and onResult forwards each error to it without inspecting or changing it.
 */
package com.melnovio.svpn.activity;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ResultConsumer;

/**
 * Passes each ApiError result, plus the activity held here, to
 * ForgetPasswordActivity.showResetError.
 */
public final class ForgetPasswordConsumer implements ResultConsumer {

    /**
     * Set once in the constructor and used on every call.
     */
    public final ForgetPasswordActivity activity;

    public ForgetPasswordConsumer(ForgetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ApiError result) throws Exception {
        activity.showResetError(result);
    }
}
