package com.melnovio.svpn.activity;

import api.ApiError;
import api.ResultConsumer;

import com.melnovio.common.connect.vpn.ConnectAttempt;

/**
 * Keeps both the activity and the ConnectAttempt so each ApiError result reaches
 * MainActivity.handleConnectError with that attempt.
 */
public final class MainConnectConsumer implements ResultConsumer {

    public final MainActivity activity;
    public final ConnectAttempt connection;

    public MainConnectConsumer(MainActivity activity, ConnectAttempt connection) {
        this.activity = activity;
        this.connection = connection;
    }

    @Override
    public final void onResult(ApiError result) {
        MainActivity.handleConnectError(activity, connection, result);
    }
}
