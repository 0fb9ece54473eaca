package com.melnovio.svpn.activity;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ResultConsumer;


/**
 * Routes each ApiError result to RestoreClickListener.onRestoreError together with the
 * listener it was built with.
 */
public final class AccountConsumer implements ResultConsumer {

    public final RestoreClickListener host;

    public AccountConsumer(RestoreClickListener host) {
        this.host = host;
    }

    @Override
    public final void onResult(ApiError result) throws Exception {
        host.onRestoreError(result);
    }
}
