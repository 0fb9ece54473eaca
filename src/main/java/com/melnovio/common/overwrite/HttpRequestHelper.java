/*
 * Runs HTTP requests that a subclass builds and exposes them as Observables in three forms:
 * wrapped with their OkHttp response, as the raw Response, or as a typed body. Each call,
 * including reportError, asks createRequest() again, so it must return an equivalent new request
 * every time. Only the raw and typed-body paths apply the shared IO scheduler transformer.
 */
package com.melnovio.common.overwrite;

import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.api.base.BaseResponse;

import io.reactivex.Observable;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Response;

import rxhttp.wrapper.param.BaseRxHttp;
import rxhttp.wrapper.param.RxHttp;

/**
 * Networking interface abstraction.
 *
 */
public abstract class HttpRequestHelper {

    protected abstract BaseRxHttp createRequest();

    public <T extends BaseResponse> Observable<rxhttp.wrapper.entity.OkResponse<T>> executeWithResult(Class<T> clazz) {
        return createRequest().asOkResponse(clazz);
    }

    public Observable<Response> executeRaw() {
        return createRequest().asParser(RawResponseParser.INSTANCE).compose(RxHttpHelper.transformer());
    }

    public <T extends BaseResponse> Observable<T> execute(Class<T> clazz) {
        return createRequest().asResponse(clazz).compose(RxHttpHelper.transformer());
    }

    /**
     * Reports the error together with the request path to analytics.
     *
     * @return always false
     */
    protected boolean reportError(Throwable throwable) {
        try {
            BaseRxHttp request = createRequest();
            if (request instanceof RxHttp) {
                RxHttp<?, ?> parser = (RxHttp<?, ?>) request;
                HttpUrl url = parser.getParam().getHttpUrl();
                // Only RxHttp requests expose their URL, and the encoded path is appended to the
                // message; any failure while reporting is swallowed.
                AnalyticsLogger.getInstance().recordException2(new Exception(throwable.getMessage() + ":" + url.encodedPath(), throwable));
            }
        } catch (Throwable ignored) {
        }

        return false;
    }

    private static final class RawResponseParser implements rxhttp.wrapper.parse.Parser<Response> {
        public static final RawResponseParser INSTANCE = new RawResponseParser();

        @Override
        public Response onParse(Response response) throws IOException {
            // The response is returned unread, so the subscriber owns its body and must close it.
            return response;
        }
    }
}
