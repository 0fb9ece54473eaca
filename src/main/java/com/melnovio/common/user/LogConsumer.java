/*
 * Handles failures of UserManager's register check: accept and handleThrowable delegate to
 * ConsumerHelper with this consumer, and onResult passes each ApiError to
 * UserManager.onCheckRegisterError, which logs it as a warning.
 */
package com.melnovio.common.user;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ConsumerHelper;
import com.melnovio.common.api.error.ResultConsumer;

/**
 * Error consumer of the register check in {@link UserManager}.
 */
public final class LogConsumer implements ResultConsumer {

    @Override
    public void accept(Object o) throws Exception {
        ConsumerHelper.accept(this, o);
    }

    @Override
    public final void onResult(ApiError error) {
        UserManager.onCheckRegisterError(error);
    }

    @Override
    public void handleThrowable(Throwable e) throws Exception {
        ConsumerHelper.handleThrowable(this, e);
    }
}
