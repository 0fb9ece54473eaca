package com.melnovio.svpn.activity;

import api.ApiError;
import api.ResultConsumer;

import com.melnovio.svpn.activity.AccountActivity.RestoreClickListener;

/**
 * Routes each ApiError result to RestoreClickListener.callOnRestoreError together with the
 * listener it was built with.
 */
public final class AccountConsumer implements ResultConsumer {

    public final RestoreClickListener host;

    public AccountConsumer(RestoreClickListener host) {
        this.host = host;
    }

    @Override
    public final void onResult(ApiError result) {
        RestoreClickListener.callOnRestoreError(host, result);
    }
}
