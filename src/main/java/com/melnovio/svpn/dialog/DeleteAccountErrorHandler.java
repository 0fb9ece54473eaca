/*
 * Error consumer for the delete-account request: it keeps the dialog that started the request and
 * passes an ApiError reaching onResult to DeleteAccountDialog.notifyDeleteError, which shows its
 * message as a toast, while accept and handleThrowable hand off to ConsumerHelper.
 */
package com.melnovio.svpn.dialog;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ConsumerHelper;
import com.melnovio.common.api.error.ResultConsumer;

public final class DeleteAccountErrorHandler implements ResultConsumer {
    public final DeleteAccountDialog dialog;

    public DeleteAccountErrorHandler(DeleteAccountDialog deleteAccountDialog) {
        this.dialog = deleteAccountDialog;
    }

    @Override
    public final void onResult(ApiError apiError) {
        DeleteAccountDialog.notifyDeleteError(this.dialog, apiError);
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
