package com.melnovio.common.connect.vpn;

import b6.ApiError;
import b6.ConsumerHelper;
import b6.ResultConsumer;

/**
 * Keeps the manager and the attempt so that an API error reaches VpnManager.handleStartError.
 * Other results go to ConsumerHelper.
 */
public final class VpnStatusTask implements ResultConsumer {
    public final VpnManager manager;
    public final ConnectAttempt event;

    public VpnStatusTask(VpnManager manager, ConnectAttempt event) {
        this.manager = manager;
        this.event = event;
    }

    @Override
    public void accept(Object t) throws Exception {
        ConsumerHelper.accept(this, t);
    }

    @Override
    public final void onApiError(ApiError apiError) {
        VpnManager.handleStartError(this.manager, this.event, apiError);
    }

    @Override
    public void onFailure(Throwable th) throws Exception {
        ConsumerHelper.fail(this, th);
    }
}
