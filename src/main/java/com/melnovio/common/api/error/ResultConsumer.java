package com.melnovio.common.api.error;

import io.reactivex.functions.Consumer;

/**
 * Error consumer of an API call: the throwable is turned into an {@link ApiError} and handed to
 * {@link #onResult(ApiError)}.
 */
public interface ResultConsumer extends Consumer<Object> {

    @Override
    default void accept(Object throwable) throws Exception {
        ConsumerHelper.accept(this, throwable);
    }

    default void handleThrowable(Throwable throwable) throws Exception {
        ConsumerHelper.handleThrowable(this, throwable);
    }

    void onResult(ApiError error) throws Exception;
}
