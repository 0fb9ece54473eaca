package com.melnovio.common.api.host;

import androidx.annotation.NonNull;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.overwrite.DeferredScalarDisposable;
import com.melnovio.common.overwrite.RxHttpHelper;

import io.reactivex.g0_2;
import io.reactivex.z;

import java.io.IOException;

import na.f_2;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rxhttp.c_2;
import rxhttp.wrapper.param.d_2;
import rxhttp.wrapper.param.r_2;
import rxhttp.wrapper.param.s_2;
import rxhttp.wrapper.param.t_2;
import rxhttp.wrapper.parse.a_2;
import rxhttp.wrapper.parse.b_2;

/**
 * Builds one OkHttp call per subscription from the request source and emits the parsed result. It
 * runs on the subscribing thread or, when async is set, through enqueue.
 */
final class RxHttpObs<T> extends z<f_2<T>> {
    private Call call;
    private final OkHttpClient client;
    private final boolean async;
    private final s_2<?> source;
    private volatile Request request;
    private final b_2<f_2<T>> parser;

    public RxHttpObs(
        OkHttpClient client, @NonNull s_2<?> source,
        @NonNull b_2<f_2<T>> parser, boolean async) {
        this.client = client;
        this.source = source;
        this.parser = parser;
        this.async = async;
    }

    public static <T extends BaseResponse> RxHttpObs<T> create(
        OkHttpClient client, t_2<?, ?> source, Class<T> tType) {
        // Synchronous by default: the call executes on the subscribing thread.
        return createWithMode(client, source, tType, false);
    }

    public static <T extends BaseResponse> RxHttpObs<T> createWithMode(
        OkHttpClient client, t_2<?, ?> source, Class<T> tType, boolean async) {
        RxHttpHelper.setConverter(source, c_2.h());
        a_2 parser = new a_2<>(d_2.B(tType));
        return new RxHttpObs<>(client, source.b(), parser, async);
    }

    private static void cancelCall(Call call) {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    /**
     * Lazy double-checked build; request is volatile so other threads see the finished object. If
     * building throws, the error is recorded with the encoded path, null is returned, and the next
     * call tries again.
     */
    private Request getRequest() {
        if (request == null) {
            synchronized (this) {
                if (request == null) {
                    try {
                        request = source.K();
                    } catch (Throwable throwable) {
                        AnalyticsLogger.getInstance()
                            .recordException2(new Exception(throwable.getMessage() + ": " + source.t().encodedPath(), throwable));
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
    public void I5(g0_2<? super f_2<T>> observer) {
        HttpDisposable<f_2<T>> disposable = new HttpDisposable<>(observer);
        disposable.setCall(call);
        observer.a(disposable);
        // Checked right after the disposable is handed to the observer and before any call is
        // built, so returning here means no request is made.
        if (disposable.g()) {
            return;
        }
        f_2<T> response;
        try {
            Request request = getRequest();
            Call newCall = client.newCall(request);
            // Stored both here, for getCall(), and on the disposable so that disposing cancels the
            // in-flight request.
            this.call = newCall;
            disposable.setCall(newCall);
            if (async) {
                // Returns at once; ParserCallback delivers the value or error from OkHttp's
                // callback thread, never through the catch block below.
                FirebasePerfOkHttpClient.enqueue(newCall, new ParserCallback<>(disposable, parser));
                return;
            } else {
                okhttp3.Response execute = FirebasePerfOkHttpClient.execute(newCall);
                response = parser.a(execute);
                // A null parse result becomes a NullPointerException and goes through the catch
                // block like any other failure.
                response = requireNonNull(response, "Callable returned null");
            }
        } catch (Throwable error) {
            // Every Throwable from building, executing or parsing the call lands here. The return
            // keeps emit from running after an error.
            rxhttp.wrapper.utils.m_2.k(source.getUrl(), error);
            io.reactivex.exceptions.a_2.b(error);
            if (!disposable.g()) {
                observer.onError(error);
            } else {
                io.reactivex.plugins.a_2.Y(error);
            }
            return;
        }
        // Only reached in synchronous mode with a non-null response.
        disposable.emit(response);
    }

    public Call getCall() {
        return call;
    }

    /**
     * Async counterpart of the synchronous path, with the same null check and message. Its
     * failures go to HttpDisposable.error and skip the URL handling in the catch block of I5.
     */
    private static class ParserCallback<T> implements Callback {
        private final HttpDisposable<T> observer;
        private final b_2<T> parser;

        private ParserCallback(HttpDisposable<T> observer, b_2<T> parser) {
            this.observer = observer;
            this.parser = parser;
        }

        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
            observer.error(e);
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull okhttp3.Response response) throws IOException {
            // An IOException from the parser propagates out of onResponse and is not passed to
            // observer.error here.
            T value = parser.a(response);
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
        public void l() {
            // Cancels the current call before the base disposal. cancelCall skips a null or
            // already cancelled call.
            RxHttpObs.cancelCall(call);
            super.l();
        }

        @Override
        protected void reportError(Throwable e) {
            r_2.onError(e);
        }

        public void setCall(Call call) {
            this.call = call;
        }

        private HttpDisposable(g0_2<? super T> downstream) {
            super(downstream);
        }
    }
}
