package com.melnovio.common.api.error;

import callback.Acceptor;

/**
 * <pre>
 *     description : 错误信息回调
 * </pre>
 */
public interface OnError extends Acceptor<Throwable> {
    /**
     * onError takes an ErrorInfo; accept takes the raw Throwable.
     */
    void onError(ErrorInfo info) throws Exception;

    @Override
    void accept(Throwable t) throws Exception;
}
