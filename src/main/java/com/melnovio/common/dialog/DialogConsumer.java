package com.melnovio.common.dialog;

import callback.ApiError;
import callback.ConsumerHelper;
import callback.ResultConsumer;

/**
 * Sends API errors to the feedback dialog. Successes and throwables go to the ConsumerHelper
 * defaults.
 */
public final class DialogConsumer implements ResultConsumer {

    private final FeedbackDialog dialog;

    public DialogConsumer(FeedbackDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void accept(Object result) throws Exception {
        ConsumerHelper.defaultAccept(this, result);
    }

    /**
     * Final so a subclass cannot bypass closing the loading dialog on error.
     */
    @Override
    public final void onError(ApiError result) {
        FeedbackDialog.deliverResult(dialog, result);
    }

    @Override
    public void onThrowable(Throwable e) throws Exception {
        ConsumerHelper.defaultOnThrowable(this, e);
    }
}
