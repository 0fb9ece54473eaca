package com.melnovio.svpn.fragment;

import ApiResponses.ApiError;
import ApiResponses.ResultConsumer;

/**
 * Forwards stream errors to a static toast, so it needs no dialog instance.
 */
public final class ToastErrorObserver implements ResultConsumer {

    @Override
    public final void onNext(ApiError apiError) {
        QuickConnectDialog.handleError(apiError);
    }
}
