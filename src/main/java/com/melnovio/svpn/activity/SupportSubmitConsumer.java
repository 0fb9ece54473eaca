/*
 * Stateless ResultConsumer whose onResult passes each ApiError to the static
 * SupportSubmitActivity.reportFailure and declares no checked exception.
 */
package com.melnovio.svpn.activity;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ResultConsumer;

public final class SupportSubmitConsumer implements ResultConsumer {

    public SupportSubmitConsumer() {
    }

    @Override
    public final void onResult(ApiError result) {
        SupportSubmitActivity.reportFailure(result);
    }
}
