/*
 * Holds the ThirdPayConfirmActivity given at construction. On each onResult it passes that
 * activity and the ApiError to the static ThirdPayConfirmActivity.handleError, checking and
 * changing nothing.
 */
package com.melnovio.svpn.activity;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ResultConsumer;

public final class ThirdPayConfirmConsumer implements ResultConsumer {

    public final ThirdPayConfirmActivity activity;

    public ThirdPayConfirmConsumer(ThirdPayConfirmActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ApiError result) {
        ThirdPayConfirmActivity.handleError(activity, result);
    }
}
