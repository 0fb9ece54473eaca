package com.melnovio.svpn.dialog;

import apierror.ApiError;
import apierror.ConsumerHelper;
import apierror.ResultConsumer;

/**
 * Only logs API errors of the user-info fetch. It holds no dialog, so it may complete after the
 * dialog is gone.
 */
public final class CheckRegisterErrorHandler implements ResultConsumer {
    @Override
    public final void onApiError(ApiError apiError) {
        DeleteAccountDialog.logCheckRegisterError(apiError);
    }

    @Override
    public void accept(Object obj) throws Exception {
        ConsumerHelper.accept(this, obj);
    }

    @Override
    public void onThrowable(Throwable th) throws Exception {
        ConsumerHelper.onThrowable(this, th);
    }
}
