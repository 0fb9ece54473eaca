/*
 * Holds no state. onResult passes each ApiError straight to the static
 * SupportChatActivity.showApiErrorToast, so any instance behaves the same.
 */
package com.melnovio.svpn.activity;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ResultConsumer;

public final class SupportChatConsumer implements ResultConsumer {

    public SupportChatConsumer() {
    }

    @Override
    public final void onResult(ApiError result) throws Exception {
        SupportChatActivity.showApiErrorToast(result);
    }
}
