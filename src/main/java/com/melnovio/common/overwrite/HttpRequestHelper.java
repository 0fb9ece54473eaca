package com.melnovio.common.overwrite;

import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.api.base.BaseResponse;

import io.reactivex.Observable;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Response;

import rxhttp.wrapper.param.d_2;
import rxhttp.wrapper.param.t_2;

/**
 * Networking interface abstraction.
 *
 */
public abstract class HttpRequestHelper {

    /**
     * Called again by every execute method and by reportError, which builds a request only to read
     * its URL.
     */
    protected abstract d_2 createRequest();

    public <T extends BaseResponse> Observable<na.f_2<T>> executeWithResult(Class<T> clazz) {
        return createRequest().y(clazz).r8();
    }

    public Observable<Response> executeRaw() {
        return createRequest().w(RawResponseParser.INSTANCE).s0(RxHttpHelper.transformer());
    }

    public <T extends BaseResponse> Observable<T> execute(Class<T> clazz) {
        return createRequest().y(clazz).s0(RxHttpHelper.transformer());
    }

    /**
     * Reports the error together with the request path to analytics.
     *
     * @return always false
     */
    protected boolean reportError(Throwable throwable) {
        // Any failure while building the report is swallowed, so this method never throws.
        try {
            d_2 request = createRequest();
            if (request instanceof t_2) {
                t_2<?, ?> parser = (t_2<?, ?>) request;
                HttpUrl url = parser.b().t();
                // Message plus encoded path, e.g. "timeout" and "/api/user" give
                // "timeout:/api/user".
                AnalyticsLogger.getInstance().recordException2(new Exception(throwable.getMessage() + ":" + url.encodedPath(), throwable));
            }
        } catch (Throwable ignored) {
        }

        return false;
    }

    /**
     * Hands the OkHttp Response through unparsed, so executeRaw callers read the body themselves.
     */
    private static final class RawResponseParser implements rxhttp.wrapper.parse.b_2<Response> {
        public static final RawResponseParser INSTANCE = new RawResponseParser();

        @Override
        public Response a(Response response) throws IOException {
            return response;
        }
    }
}
