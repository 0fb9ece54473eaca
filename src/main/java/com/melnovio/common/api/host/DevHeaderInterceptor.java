/*
 * Rewrites outgoing OkHttp requests according to marker headers that callers attach, then strips
 * those markers so they never reach the server. When the redirection header is "true", the
 * request's host, port and URL username are replaced with the address from HttpsDnsResolver. When
 * only the try header is "true", and HttpClientManager holds a non-empty connect IP with
 * overriding enabled, the request goes to that IP on port 443, optionally after a short-timeout
 * attempt against the original host, and the response is tagged with a marker header. Requests
 * without either header pass through unchanged.
 */
package com.melnovio.common.api.host;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.api.HttpClientManager;
import com.melnovio.common.api.base.RequestInterceptor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class DevHeaderInterceptor implements Interceptor {

    /**
     * Added to responses of requests sent to the override IP, with BEHAV_CODE as its value.
     */
    public static final String BEHAV_HEADER = "BEHAV";
    public static final String REDIRECTION_HEADER = "DevRedirection";
    public static final String TRY_PSR_HEADER = "DevTryPSR";
    public static final String TRY_PSR_LAZY_HEADER = "DevTryPSRLazy";

    /**
     * Written as a decimal string, so the header value is "291".
     */
    public static final int BEHAV_CODE = 0x123;

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        // The redirection header takes precedence: when it is present, all three markers are
        // stripped and the try headers are ignored even if also set.
        if (request.header(DevHeaderInterceptor.REDIRECTION_HEADER) != null) {
            Request.Builder builder = request.newBuilder()
                    .removeHeader(DevHeaderInterceptor.REDIRECTION_HEADER)
                    .removeHeader(DevHeaderInterceptor.TRY_PSR_HEADER)
                    .removeHeader(DevHeaderInterceptor.TRY_PSR_LAZY_HEADER);
            // The value is compared to "true" ignoring case; any other value leaves the URL as is,
            // while the markers are still removed.
            if (Boolean.TRUE.toString().equalsIgnoreCase(request.header(DevHeaderInterceptor.REDIRECTION_HEADER))) {
                HttpUrl raw = request.url();
                HostAddress addr = HttpsDnsResolver.INSTANCE.resolveAddress(raw);
                // A null address from the resolver keeps the original URL, sent without the
                // markers.
                if (addr != null) {
                    HttpUrl.Builder ub = request.url().newBuilder();
                    // The SNI name is carried as the URL username only when it is non-empty and
                    // differs from the resolved hostname; otherwise any existing username is
                    // cleared.
                    if (!TextUtils.isEmpty(addr.getSni()) && !TextUtils.equals(addr.getSni(), addr.getHostname())) {
                        ub.username(addr.getSni());
                    } else {
                        ub.username("");
                    }
                    ub.host(addr.getHostname());
                    // A non-positive port from the resolver keeps the original effective port, so
                    // 0 on an https URL keeps 443.
                    ub.port(addr.getPort() > 0 ? addr.getPort() : raw.port());
                    builder.url(ub.build());
                }
            }
            request = builder.build();
        } else if (request.header(DevHeaderInterceptor.TRY_PSR_HEADER) != null) {
            // Read from the original request, which still carries every marker, because the
            // builder below strips them.
            final boolean lazy = Boolean.TRUE.toString().equalsIgnoreCase(request.header(DevHeaderInterceptor.TRY_PSR_LAZY_HEADER));
            Request.Builder builder = request.newBuilder()
                    .removeHeader(DevHeaderInterceptor.REDIRECTION_HEADER)
                    .removeHeader(DevHeaderInterceptor.TRY_PSR_HEADER)
                    .removeHeader(DevHeaderInterceptor.TRY_PSR_LAZY_HEADER);
            // The stripped request goes to the original host when the header is not "true", no
            // connect IP is set, or overriding is off.
            if (!Boolean.TRUE.toString().equalsIgnoreCase(request.header(DevHeaderInterceptor.TRY_PSR_HEADER))
                    || TextUtils.isEmpty(HttpClientManager.connectIp)
                    || !HttpClientManager.connectOverrideEnabled) {
                request = builder.build();
            } else {
                // Lazy mode: first try the original host with short timeouts
                if (lazy) {
                    // The 5 s connect and 3 s read timeouts apply only to this attempt. Its
                    // response, whatever the status, is returned without the marker header, and an
                    // IOException falls through to the override IP.
                    try {
                        return chain.withConnectTimeout(5, TimeUnit.SECONDS)
                                .withReadTimeout(3, TimeUnit.SECONDS)
                                .proceed(builder.build());
                    } catch (IOException io) {
                        // ignore
                    }
                }
                String ip = HttpClientManager.connectIp;
                // The static fields are read again, so values cleared since the check above send
                // the stripped request to the original host instead.
                if (!TextUtils.isEmpty(ip) && HttpClientManager.connectOverrideEnabled) {
                    HttpUrl url = request.url();
                    // The host becomes the IP and the port is forced to 443, while the path and
                    // query are kept; clearing the username drops any SNI carried in the URL.
                    builder.url(url.newBuilder()
                            .username("").host(ip)
                            .port(443)
                            .build());
                    // A RequestInterceptor attached as a request tag may replace or adjust the
                    // builder. If it throws, the exception goes to analytics and the builder from
                    // before the call is used.
                    RequestInterceptor interceptor = request.tag(RequestInterceptor.class);
                    if (interceptor != null) {
                        try {
                            builder = interceptor.configure(builder, request);
                        } catch (Throwable tr) {
                            AnalyticsLogger.getInstance().recordException2(tr);
                        }
                    }
                    Request smartRequest = builder.build();
                    Response response = chain.proceed(smartRequest);
                    return response.newBuilder().header(BEHAV_HEADER, String.valueOf(BEHAV_CODE)).build();
                }
                request = builder.build();
            }
        }
        return chain.proceed(request);
    }
}
