/*
 * OkHttp interceptor that records wall-clock start and end times on a Memo tag attached to the
 * request. Requests without that tag pass straight through.
 */
package com.melnovio.common.api.host;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class RequestRecording implements Interceptor {
    public static class Memo {
        public long beginSysTimeMs;
        public long endSysTimeMs;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Memo memo = chain.request().tag(Memo.class);
        if (memo == null) {
            return chain.proceed(chain.request());
        }
        memo.beginSysTimeMs = System.currentTimeMillis();
        try {
            Response response = chain.proceed(chain.request());
            memo.endSysTimeMs = System.currentTimeMillis();
            return response;
        } catch (IOException e) {
            // The end time is also set when proceed throws, so after an IOException the memo still
            // holds both stamps.
            memo.endSysTimeMs = System.currentTimeMillis();
            throw e;
        }
    }
}
