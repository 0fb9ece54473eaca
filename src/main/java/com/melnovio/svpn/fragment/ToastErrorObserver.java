/*
 * Forwards each ApiError it receives to QuickConnectDialog.handleError, which shows its message as
 * a toast.
 */
package com.melnovio.svpn.fragment;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ResultConsumer;

public final class ToastErrorObserver implements ResultConsumer {

    @Override
    public final void onResult(ApiError apiError) {
        QuickConnectDialog.handleError(apiError);
    }
}
