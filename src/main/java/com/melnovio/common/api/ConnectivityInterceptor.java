package com.melnovio.common.api;

import androidx.annotation.NonNull;

import com.melnovio.common.api.error.ExceptionHelper;
import com.tordevio.core.FobApp;

import java.io.IOException;
import java.net.UnknownHostException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Fails a request at once, without trying the hosts, while the device has no network.
 */
public class ConnectivityInterceptor implements Interceptor {
    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        if (!ExceptionHelper.isNetworkConnected(FobApp.getAppContext(), true)) {
            throw new UnknownHostException("no network");
        }
        return chain.proceed(chain.request());
    }
}
