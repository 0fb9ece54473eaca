/*
 * Routes API results for ConnectManager: accept and handleThrowable pass this adapter to
 * ConsumerHelper, and onResult passes each ApiError with the owning manager to
 * ConnectManager.handleConnectError.
 */
package com.melnovio.common.connect;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ConsumerHelper;
import com.melnovio.common.api.error.ResultConsumer;

public final class ConsumerAdapter implements ResultConsumer {
    public final ConnectManager owner;

    public ConsumerAdapter(ConnectManager connectManager) {
        owner = connectManager;
    }

    @Override
    public void accept(Object o) throws Exception {
        ConsumerHelper.accept(this, o);
    }

    @Override
    public final void onResult(ApiError apiError) {
        ConnectManager.handleConnectError(owner, apiError);
    }

    @Override
    public void handleThrowable(Throwable e) throws Exception {
        ConsumerHelper.handleThrowable(this, e);
    }
}
