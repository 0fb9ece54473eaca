package com.melnovio.svpn.activity;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ResultConsumer;

import com.melnovio.common.connect.vpn.ConnectAttempt;

/**
 * Keeps both the activity and the ConnectAttempt so each ApiError result reaches
 * MainActivity.onConnectFailed with that attempt.
 */
public final class MainConnectConsumer implements ResultConsumer {

    public final MainActivity activity;
    public final ConnectAttempt connection;

    public MainConnectConsumer(MainActivity activity, ConnectAttempt connection) {
        this.activity = activity;
        this.connection = connection;
    }

    @Override
    public final void onResult(ApiError result) throws Exception {
        activity.onConnectFailed(connection, result);
    }
}
