package com.melnovio.svpn.activity;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ResultConsumer;

/**
 * Hands each ApiError result, with the activity given at construction, to
 * ThirdPayActivity.onSignOutFailed.
 */
public final class ThirdPayResultConsumer implements ResultConsumer {

    public final ThirdPayActivity activity;

    public ThirdPayResultConsumer(ThirdPayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ApiError result) throws Exception {
        activity.onSignOutFailed(result);
    }
}
