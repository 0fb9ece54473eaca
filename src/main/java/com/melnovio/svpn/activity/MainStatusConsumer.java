package com.melnovio.svpn.activity;

import android.widget.TextView;

import api.ApiError;
import api.ResultConsumer;

/**
 * Holds only a TextView; each ApiError result goes to MainActivity.showErrorText for it.
 */
public final class MainStatusConsumer implements ResultConsumer {

    public final TextView view;

    public MainStatusConsumer(TextView view) {
        this.view = view;
    }

    @Override
    public final void onResult(ApiError result) {
        MainActivity.showErrorText(view, result);
    }
}
