/*
 * Declares a DNS-over-HTTPS provider for OkHttp: it exposes its endpoint URL, builds a request for
 * a domain and numeric query type with optional gzip, handles a response together with a
 * caller-supplied address set and error list, and starts queries as cancelable calls that report
 * through a callback.
 */
package com.melnovio.common.api.dns;

import androidx.annotation.NonNull;

import java.net.InetAddress;
import java.util.List;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// DNS over HTTPS
public interface DohProvider {

    interface DohCallback {
        void onSuccess(@NonNull List<InetAddress> addresses);

        void onError(@NonNull Throwable throwable);
    }

    interface DohCall {
        void execute();
        void cancel();
    }

    HttpUrl getUrl();
    Request buildRequest(@NonNull String domain, int qType, boolean enableGzip);
    void onResponse(@NonNull Response response,
            @NonNull String domain,
            @NonNull Set<InetAddress> addresses,
            @NonNull List<Throwable> throwables);

    DohCall query(@NonNull OkHttpClient client,
            @NonNull String url, int qType,
            boolean enableGzip,
            @NonNull DohCallback callback);
}
