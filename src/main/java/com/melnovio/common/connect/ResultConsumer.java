/*
 * Adapter that the API error layer calls for one ConnectManager. Results and throwables go to
 * ConsumerHelper with this consumer as context, and each ApiError from onResult is handed to
 * ConnectManager.handleMultiError with the owner.
 */
package com.melnovio.common.connect;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ConsumerHelper;

public final class ResultConsumer implements com.melnovio.common.api.error.ResultConsumer {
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
    public final void onResult(ApiError error) {
        // The owner is passed explicitly because handleMultiError is a static method.
        ConnectManager.handleMultiError(owner, error);
    }

    @Override
    public void handleThrowable(Throwable error) throws Exception {
        ConsumerHelper.handleThrowable(this, error);
    }
}
