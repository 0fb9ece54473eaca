/*
 * Wraps one RxHttp request as an Observable that emits a single OkResponse per subscription. A
 * subscription builds the OkHttp Request once and caches it for reuse, then opens a new Call. In
 * sync mode it executes the Call and parses the response on the subscribing thread; in async mode
 * it enqueues the Call and lets ParserCallback parse and emit. HttpDisposable holds the current
 * Call, so disposing the subscription cancels it.
 */
package com.melnovio.common.api.host;

import androidx.annotation.NonNull;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.overwrite.DeferredScalarDisposable;
import com.melnovio.common.overwrite.RxHttpHelper;

import io.reactivex.Observer;
import io.reactivex.Observable;

import java.io.IOException;

import rxhttp.wrapper.entity.OkResponse;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rxhttp.RxHttpPlugins;
import rxhttp.wrapper.param.BaseRxHttp;
import rxhttp.wrapper.param.RxHttpErrorHandler;
import rxhttp.wrapper.param.Param;
import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.parse.OkResponseParser;
import rxhttp.wrapper.parse.Parser;

final class RxHttpObs<T> extends Observable<OkResponse<T>> {
    /**
     * Overwritten by each subscription with its newest Call; getCall returns the most recent one.
     */
    private Call call;
    private final OkHttpClient client;
    private final boolean async;
    private final Param<?> source;
    private volatile Request request;
    private final Parser<OkResponse<T>> parser;

    public RxHttpObs(
        OkHttpClient client, @NonNull Param<?> source,
        @NonNull Parser<OkResponse<T>> parser, boolean async) {
        this.client = client;
        this.source = source;
        this.parser = parser;
        this.async = async;
    }

    /**
     * Uses the synchronous mode.
     */
    public static <T extends BaseResponse> RxHttpObs<T> create(
        OkHttpClient client, RxHttp<?, ?> source, Class<T> tType) {
        return createWithMode(client, source, tType, false);
    }

    public static <T extends BaseResponse> RxHttpObs<T> createWithMode(
        OkHttpClient client, RxHttp<?, ?> source, Class<T> tType, boolean async) {
        // The converter must be set before getParam is taken, since the parser and the Param are
        // fixed at construction.
        RxHttpHelper.setConverter(source, RxHttpPlugins.getConverter());
        OkResponseParser parser = new OkResponseParser<>(BaseRxHttp.wrapResponseParser(tType));
        return new RxHttpObs<>(client, source.getParam(), parser, async);
    }

    /**
     * Skips calls that are null or already canceled.
     */
    private static void cancelCall(Call call) {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    /**
     * Lazy double-checked build; request is volatile so other threads see the finished object. If
     * building throws, the error is recorded with the encoded path and rethrown, and the next
     * call tries again.
     */
    private Request getRequest() {
        if (request == null) {
            synchronized (this) {
                if (request == null) {
                    try {
                        request = source.buildRequest();
                    } catch (Throwable throwable) {
                        AnalyticsLogger.getInstance()
                            .recordException2(new Exception(throwable.getMessage() + ": " + source.getHttpUrl().encodedPath(), throwable));
                        throw io.reactivex.exceptions.Exceptions.propagate(throwable);
                    }
                }
            }
        }
        return request;
    }

    private static <Type> Type requireNonNull(Type type, String errorContent) {
        if (type == null) {
            throw new NullPointerException(errorContent);
        }
        return type;
    }

    @Override
    protected void subscribeActual(Observer<? super OkResponse<T>> observer) {
        HttpDisposable<OkResponse<T>> disposable = new HttpDisposable<>(observer);
        // A null Call means a dispose during onSubscribe cancels nothing. The isDisposed check
        // then returns before any request is built.
        disposable.setCall(null);
        observer.onSubscribe(disposable);
        if (disposable.isDisposed()) {
            return;
        }
        OkResponse<T> response;
        try {
            Request request = getRequest();
            // Each subscription needs its own Call, since an OkHttp Call can run only once; the
            // cached Request is shared.
            Call newCall = client.newCall(request);
            this.call = newCall;
            // Setting the Call here lets a later dispose cancel the request while it is in flight.
            disposable.setCall(newCall);
            if (async) {
                // Returns at once; ParserCallback later delivers the value or the error through
                // the disposable.
                FirebasePerfOkHttpClient.enqueue(newCall, new ParserCallback<>(disposable, parser));
                return;
            } else {
                // Blocks the subscribing thread until the response arrives.
                okhttp3.Response execute = FirebasePerfOkHttpClient.execute(newCall);
                response = parser.onParse(execute);
                // A null parse result becomes a NullPointerException, which the catch block sends
                // to onError.
                response = requireNonNull(response, "Callable returned null");
            }
        } catch (Throwable error) {
            rxhttp.wrapper.utils.LogUtil.log(source.getUrl(), error);
            // Fatal errors such as VirtualMachineError are rethrown here, after logging, instead
            // of being sent downstream.
            io.reactivex.exceptions.Exceptions.throwIfFatal(error);
            // After disposal the downstream may no longer accept events, so the error goes to the
            // global RxJava handler instead.
            if (!disposable.isDisposed()) {
                observer.onError(error);
            } else {
                io.reactivex.plugins.RxJavaPlugins.onError(error);
            }
            return;
        }
        disposable.emit(response);
    }

    public Call getCall() {
        return call;
    }

    /**
     * Async counterpart of the synchronous path, with the same null check and message. Its
     * failures go to HttpDisposable.error and skip the URL handling in the catch block of subscribeActual.
     */
    private static class ParserCallback<T> implements Callback {
        private final HttpDisposable<T> observer;
        private final Parser<T> parser;

        private ParserCallback(HttpDisposable<T> observer, Parser<T> parser) {
            this.observer = observer;
            this.parser = parser;
        }

        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
            observer.error(e);
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull okhttp3.Response response) throws IOException {
            // An IOException from the parser is passed to observer.error here.
            T value;
            try {
                // Exceptions other than IOException from the parser propagate out of onResponse to
                // OkHttp's dispatcher.
                value = parser.onParse(response);
            } catch (IOException e) {
                observer.error(e);
                return;
            }
            if (value == null) {
                observer.error(new NullPointerException("Callable returned null"));
            } else {
                observer.emit(value);
            }
        }
    }

    private static class HttpDisposable<T> extends DeferredScalarDisposable<T> {
        private Call call;

        @Override
        public void dispose() {
            // Cancels the current Call, if any, before the base disposal runs.
            RxHttpObs.cancelCall(call);
            super.dispose();
        }

        @Override
        protected void reportError(Throwable e) {
            // Sends errors reported by the base class to the RxHttp error handler.
            RxHttpErrorHandler.onError(e);
        }

        public void setCall(Call call) {
            this.call = call;
        }

        private HttpDisposable(Observer<? super T> downstream) {
            super(downstream);
        }
    }
}
