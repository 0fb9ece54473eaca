package com.melnovio.svpn.activity;

import android.widget.TextView;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ResultConsumer;

/**
 * Holds only a TextView; each ApiError result goes to MainActivity.applyErrorText for it.
 */
public final class MainStatusConsumer implements ResultConsumer {

    public final TextView view;

    public MainStatusConsumer(TextView view) {
        this.view = view;
    }

    @Override
    public final void onResult(ApiError result) throws Exception {
        MainActivity.applyErrorText(view, result);
    }
}
