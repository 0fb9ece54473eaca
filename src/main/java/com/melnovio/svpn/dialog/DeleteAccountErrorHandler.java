package com.melnovio.svpn.dialog;

import apierror.ApiError;
import apierror.ConsumerHelper;
import apierror.ResultConsumer;

/**
 * Routes API errors of the delete request to the dialog through its public bridge, because
 * onDeleteError is private.
 */
public final class DeleteAccountErrorHandler implements ResultConsumer {
    public final DeleteAccountDialog dialog;

    public DeleteAccountErrorHandler(DeleteAccountDialog deleteAccountDialog) {
        this.dialog = deleteAccountDialog;
    }

    @Override
    public final void onApiError(ApiError apiError) {
        DeleteAccountDialog.notifyDeleteError(this.dialog, apiError);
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
