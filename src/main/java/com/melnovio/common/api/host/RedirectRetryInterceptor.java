/*
 * An OkHttp interceptor that retargets a request according to control headers and strips those
 * headers before sending. With DevRedirection set to true, it redirects to a fallback endpoint
 * chosen by HostOwner.DEFAULT. With DevTryPSR set to true and PSR DNS enabled, it sends the
 * request to the configured PSR IP on port 443, optionally after trying the original host first,
 * and tags the response. Requests without either header pass through unchanged.
 */
package com.melnovio.common.api.host;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melnovio.common.analytics.Analytics;
import com.melnovio.common.api.TikHttp;
import com.melnovio.common.api.base.IRequestRebuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 实现了 #DevTryPSR 的重试。
 */
public class RedirectRetryInterceptor implements Interceptor {
    /**
     * 记录重定向域名
     */
    public static final String HEADER_OPEN_REDIRECTION = "DevRedirection";
    /**
     * Response header that marks responses served through the PSR IP path, carrying EXT_BEHAV_PSR.
     */
    public static final String HEADER_BEHAV = "BEHAV";
    public static final int EXT_BEHAV_PSR = 291;
    public static final String HEADER_TRY_PSR = "DevTryPSR";
    public static final String HEADER_TRY_PSR_LAZY = "DevTryPSRLazy";

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        String openRedirection = request.header(HEADER_OPEN_REDIRECTION);
        // DevRedirection takes precedence: when it is present, DevTryPSR is only removed, never
        // acted on.
        if (null != openRedirection) {
            Request.Builder builder = request.newBuilder()
                    .removeHeader(HEADER_OPEN_REDIRECTION)
                    .removeHeader(HEADER_TRY_PSR)
                    .removeHeader(HEADER_TRY_PSR_LAZY);

            if (Boolean.TRUE.toString().equalsIgnoreCase(openRedirection)) {
                HttpUrl oldUrl = request.url();
                // The fallback must differ from the current URL. If none exists, the request keeps
                // its URL but still loses the control headers.
                ApiEntry next = HostOwner.DEFAULT.getNextFallbackAuthorityNot(oldUrl);
                if (null != next) {
                    HttpUrl.Builder newBuilderUrl = request.url().newBuilder();
                    // The SNI goes into the URL username, the form ApiEntry.fromRaw parses. Any
                    // username from the old URL is cleared when the fallback has no distinct SNI.
                    if (!TextUtils.isEmpty(next.getSni())
                            && !TextUtils.equals(next.getSni(), next.getHostname())) {
                        newBuilderUrl.username(next.getSni());
                    } else {
                        newBuilderUrl.username("");
                    }
                    // A fallback port of 0 or -1 keeps the old URL's port.
                    HttpUrl newUrl = newBuilderUrl.host(next.getHostname())
                            .port(next.getPort() > 0 ? next.getPort() : oldUrl.port())
                            .build();
                    builder.url(newUrl);
                }
            }
            request = builder.build();
        } else {
            String tryPSR = request.header(HEADER_TRY_PSR);
            if (null != tryPSR) {
                // Any value other than a case-insensitive "true" counts as not lazy.
                boolean lazy = Boolean.TRUE.toString()
                        .equalsIgnoreCase(request.header(HEADER_TRY_PSR_LAZY));

                Request.Builder builder = request.newBuilder()
                        .removeHeader(HEADER_OPEN_REDIRECTION)
                        .removeHeader(HEADER_TRY_PSR)
                        .removeHeader(HEADER_TRY_PSR_LAZY);

                if (Boolean.TRUE.toString().equalsIgnoreCase(tryPSR)
                        && !TextUtils.isEmpty(TikHttp.PSRDNS_IP)
                        && TikHttp.PSRDNS_ENABLED) {
                    // 直接尝试，如若失败我们进行一次 psr tls 处理
                    if (lazy) {
                        // Lazy mode first tries the original host with short timeouts (5 s
                        // connect, 3 s read). Only an IOException falls through to the PSR path;
                        // other failures propagate.
                        try {
                            return chain.withConnectTimeout(5, TimeUnit.SECONDS)
                                    .withReadTimeout(3, TimeUnit.SECONDS)
                                    .proceed(builder.build());
                        } catch (IOException ex) {
                            // ignore
                        }
                    }
                    // Reads the shared setting into a local, so the same IP is both checked and
                    // used.
                    String psrdnsIp = TikHttp.PSRDNS_IP;
                    if (!TextUtils.isEmpty(psrdnsIp) && TikHttp.PSRDNS_ENABLED) {
                        // Keeps the scheme, path and query, but targets the PSR IP on port 443 and
                        // drops any SNI username.
                        HttpUrl newUrl = request.url().newBuilder()
                                .username("")
                                .host(psrdnsIp)
                                .port(443)
                                .build();
                        builder = builder.url(newUrl);
                        IRequestRebuilder r = request.tag(IRequestRebuilder.class);
                        if (null != r) {
                            try {
                                // The rebuilder gets the already retargeted builder plus the
                                // original request. If it throws, the error is logged and the
                                // retargeted builder is used as it is.
                                builder = r.intercept(builder, request);
                            } catch (Throwable t) {
                                Analytics.getInstance().logException(t);
                            }
                        }
                        request = builder.build();
                        // Only responses from this path carry the BEHAV header.
                        return chain.proceed(request).newBuilder()
                                .header(HEADER_BEHAV, String.valueOf(EXT_BEHAV_PSR))
                                .build();
                    }
                    request = builder.build();
                } else {
                    // DevTryPSR is present but not true, or PSR is disabled, so the request goes
                    // out with only the control headers removed.
                    request = builder.build();
                }
            }
        }
        return chain.proceed(request);
    }
}
