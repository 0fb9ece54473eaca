/*
 * Routes an API error for one attempt to VpnManager's token-error handling and leaves all other
 * results to ConsumerHelper.
 */
package com.melnovio.common.connect.vpn;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ConsumerHelper;
import com.melnovio.common.api.error.ResultConsumer;

/**
 * Keeps the manager and the attempt so that an API error reaches VpnManager.handleTokenError.
 * Other results go to ConsumerHelper.
 */
public final class VpnStatusTask implements ResultConsumer {
    public final VpnManager manager;
    /**
     * Attempt passed back with the error to handleTokenError.
     */
    public final ConnectAttempt event;

    public VpnStatusTask(VpnManager manager, ConnectAttempt event) {
        this.manager = manager;
        this.event = event;
    }

    @Override
    public void accept(Object t) throws Exception {
        // ConsumerHelper receives this instance, so it can call onResult when the value is an
        // error.
        ConsumerHelper.accept(this, t);
    }

    @Override
    public final void onResult(ApiError apiError) throws Exception {
        this.manager.handleTokenError(this.event, apiError);
    }

    @Override
    public void handleThrowable(Throwable th) throws Exception {
        ConsumerHelper.handleThrowable(this, th);
    }
}
