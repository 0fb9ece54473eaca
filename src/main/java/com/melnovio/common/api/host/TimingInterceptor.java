/*
 * Records wall-clock start and end times into a CallTiming attached as a request tag, around the
 * rest of the interceptor chain; untagged requests pass through untouched. The end time is set on
 * success and on IOException, so failed probes also get a duration.
 */
package com.melnovio.common.api.host;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class TimingInterceptor implements Interceptor {

    public static class CallTiming {
        public long startMillis;
        public long endMillis;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        CallTiming timing = chain.request().tag(CallTiming.class);
        if (timing == null) {
            return chain.proceed(chain.request());
        }
        timing.startMillis = System.currentTimeMillis();
        try {
            Response response = chain.proceed(chain.request());
            timing.endMillis = System.currentTimeMillis();
            return response;
        } catch (IOException ex) {
            timing.endMillis = System.currentTimeMillis();
            throw ex;
        }
    }
}
