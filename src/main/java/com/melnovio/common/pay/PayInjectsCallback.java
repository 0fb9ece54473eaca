/*
 * Adapts ResultConsumer so each ApiError result is handed, with the injects and activity fixed at
 * construction, to TikH5Pay.PayInjects.logoutAndExit.
 */
package com.melnovio.common.pay;

import androidx.activity.ComponentActivity;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ResultConsumer;

public final class PayInjectsCallback implements ResultConsumer {
    public final TikH5Pay.PayInjects injects;
    public final ComponentActivity activity;

    public PayInjectsCallback(TikH5Pay.PayInjects injects, ComponentActivity activity) {
        this.injects = injects;
        this.activity = activity;
    }

    @Override
    public final void onResult(ApiError result) {
        TikH5Pay.PayInjects.logoutAndExit(injects, activity, result);
    }
}
