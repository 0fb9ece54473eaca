package com.melnovio.common.connect;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ConsumerHelper;
import com.melnovio.common.api.error.ResultConsumer;

/**
 * Result callback bound to one ConnectManager. API errors go with that manager to
 * handleSubmitFailure. Values and other errors go through ConsumerHelper.
 */
public final class ControllerObserver implements ResultConsumer {
        public final ConnectManager controller;

        public ControllerObserver(ConnectManager controller) {
            this.controller = controller;
        }

        @Override
        public void accept(Object t) throws Exception {
            ConsumerHelper.accept(this, t);
        }

        @Override
        public final void onResult(ApiError error) {
            ConnectManager.handleSubmitFailure(this.controller, error);
        }

        @Override
        public void handleThrowable(Throwable pe) throws Exception {
            ConsumerHelper.handleThrowable(this, pe);
        }
    }
