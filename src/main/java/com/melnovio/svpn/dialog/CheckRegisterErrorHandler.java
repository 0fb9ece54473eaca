/*
 * Error consumer for the user-info refresh that DeleteAccountDialog starts after an account is
 * deleted: accept and handleThrowable hand off to ConsumerHelper, and an ApiError reaching
 * onResult goes to DeleteAccountDialog.logCheckRegisterError, which logs it.
 */
package com.melnovio.svpn.dialog;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ConsumerHelper;
import com.melnovio.common.api.error.ResultConsumer;

public final class CheckRegisterErrorHandler implements ResultConsumer {
    @Override
    public final void onResult(ApiError apiError) {
        DeleteAccountDialog.logCheckRegisterError(apiError);
    }

    @Override
    public void accept(Object obj) throws Exception {
        ConsumerHelper.accept(this, obj);
    }

    @Override
    public void handleThrowable(Throwable th) throws Exception {
        ConsumerHelper.handleThrowable(this, th);
    }
}
