package com.melnovio.svpn.activity;

import api.ApiError;
import api.ResultConsumer;

/**
 * Holds no state; every ApiError result goes straight to SupportChatActivity.showToast.
 */
public final class SupportChatConsumer implements ResultConsumer {

    public SupportChatConsumer() {
    }

    @Override
    public final void onResult(ApiError result) {
        SupportChatActivity.showToast(result);
    }
}
