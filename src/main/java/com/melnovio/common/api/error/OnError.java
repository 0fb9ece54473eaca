package com.melnovio.common.api.error;

import io.reactivex.functions.Consumer;

/**
 * <pre>
 *     description : 错误信息回调
 * </pre>
 */
public interface OnError extends Consumer<Throwable> {
    /**
     * onError takes the ApiError (an ErrorInfo) made from the raw Throwable that accept takes.
     */
    void onError(ApiError info) throws Exception;

    @Override
    default void accept(Throwable t) throws Exception {
        onError(new ApiError(t));
    }
}
