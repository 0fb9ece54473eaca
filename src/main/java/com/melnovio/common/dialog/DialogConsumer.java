/*
 * Routes API errors from an Rx subscription to a FeedbackDialog. accept and handleThrowable both
 * delegate to ConsumerHelper, and onResult passes an ApiError to FeedbackDialog.deliverResult,
 * which dismisses the loading dialog and shows the error message.
 */
package com.melnovio.common.dialog;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ConsumerHelper;
import com.melnovio.common.api.error.ResultConsumer;

public final class DialogConsumer implements ResultConsumer {

    private final FeedbackDialog dialog;

    public DialogConsumer(FeedbackDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void accept(Object result) throws Exception {
        ConsumerHelper.accept(this, result);
    }

    @Override
    public final void onResult(ApiError result) {
        FeedbackDialog.deliverResult(dialog, result);
    }

    @Override
    public void handleThrowable(Throwable e) throws Exception {
        ConsumerHelper.handleThrowable(this, e);
    }
}
