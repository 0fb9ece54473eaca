package com.melnovio.common.connect;

import ApiResponses.ApiError;
import ApiResponses.ConsumerHelper;
import ApiResponses.ResultConsumer;

/**
 * Bridges ResultConsumer callbacks for one ConnectManager.
 */
public final class ConsumerAdapter implements ResultConsumer {
    public final ConnectManager owner;

    public ConsumerAdapter(ConnectManager connectManager) {
        owner = connectManager;
    }

    @Override
    public void accept(Object o) throws Exception {
        ConsumerHelper.accept(this, o);
    }

    /**
     * Receives an ApiError, which goes to the owner's connect error handling.
     */
    @Override
    public final void onSubscribe(ApiError apiError) {
        ConnectManager.handleConnectError(owner, apiError);
    }

    @Override
    public void onError(Throwable e) throws Exception {
        ConsumerHelper.onError(this, e);
    }
}
