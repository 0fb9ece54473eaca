package com.melnovio.common.connect;

import apiresponses.ApiError;
import apiresponses.ConsumerHelper;
import apiresponses.ResultConsumer;

/**
 * Result callback bound to one ConnectManager. API errors go with that manager to
 * handleSubmitError. Values and other errors go through ConsumerHelper.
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
        public final void onApiError(ApiError error) {
            ConnectManager.handleSubmitError(this.controller, error);
        }

        @Override
        public void onError(Throwable pe) throws Exception {
            ConsumerHelper.onError(this, pe);
        }
    }
