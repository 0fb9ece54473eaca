package com.melnovio.common.connect;

import ApiResponses.ApiError;
import ApiResponses.ConsumerHelper;
import ApiResponses.ResultConsumerMultiError;

/**
 * Bridges API callbacks to a ConnectManager: results and throwables go through ConsumerHelper,
 * while an ApiError is handed to ConnectManager.handleMultiError together with the owner.
 */
public final class ResultConsumer implements ResultConsumerMultiError {
    /**
     * {@code this} instance owner.
     */
    public final ConnectManager owner;

    /**
     * Constructor.
     *
     * @param owner {@code this} instance owner.
     */
    public ResultConsumer(ConnectManager owner) {
        this.owner = owner;
    }

    /**
     * Consume result.
     *
     * @param result Result.
     */
    @Override
    public void accept(Object result) throws Exception {
        ConsumerHelper.accept(this, result);
    }

    @Override
    public final void onError(ApiError error) {
        ConnectManager.handleMultiError(owner, error);
    }

    @Override
    public void onThrowable(Throwable error) throws Exception {
        ConsumerHelper.onThrowable(this, error);
    }
}
