/*
 * Hands the same listener to every OkHttp call through FACTORY. Each time any call acquires a
 * connection, the remote IP text is written to a volatile static field, which getConnectHost
 * reads. The field holds an empty string until the first connection, and the last writer wins
 * across concurrent calls.
 */
package com.melnovio.common.api;

import androidx.annotation.NonNull;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;

/**
 * Records the address of the connection the API client used last, for the connect reports.
 */
public final class EventListenerHolder {
    private static volatile String connectHost = "";

    private static final EventListener LISTENER = new EventListener() {
        @Override
        public void connectionAcquired(@NonNull Call call, @NonNull Connection connection) {
            connectHost = connection.route().socketAddress().getAddress().getHostAddress();
        }
    };

    public static final EventListener.Factory FACTORY = call -> LISTENER;

    private EventListenerHolder() {
    }

    public static String getConnectHost() {
        return connectHost;
    }
}
