/*
 * Collects RxJava 2 helpers for handling errors and for subscriptions whose results are not
 * needed. Shared consumers decide what happens to an error: it is dropped, passed to RxJava's
 * default error consumer, or sent to analytics. The factory methods and NoopTransformer subscribe
 * with MISSING_ERROR_CONSUMER, so any error they receive is dropped. awaitLatchAsObservable turns
 * a CountDownLatch wait into a single Boolean emission, and unwrapThrowable strips RxJava's
 * delivery wrappers to reach the underlying cause.
 */
package com.melnovio.common.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.executor.TaskPoster;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.analytics.AnalyticsLogger;

import io.reactivex.Observable;
import io.reactivex.ObservableConverter;
import io.reactivex.ObservableEmitter;
import io.reactivex.Single;
import io.reactivex.SingleConverter;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.observers.LambdaObserver;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This class is dedicated to provide global error print and handling utils.
 */
public class RxErrorUtils {

    /**
     * This method creates a default {@link LambdaObserver} that ignores all events,
     * errors included ({@link #MISSING_ERROR_CONSUMER} is used as the error handler).
     *
     * @param <T> the {@code Observer} type.
     * @return a new default {@link LambdaObserver}.
     */
    public static <T> LambdaObserver<T> createDefaultObserver() {
        return new LambdaObserver<T>(Functions.emptyConsumer(), MISSING_ERROR_CONSUMER, Functions.EMPTY_ACTION, Functions.emptyConsumer());
    }

    /**
     * Returns RxJava's shared no-op consumer typed for T; createObserver passes it as the
     * onSubscribe callback.
     */
    public static <T> Consumer<T> missingErrorConsumer() {
        return Functions.emptyConsumer();
    }

    /**
     * Unwrap {@link UndeliverableException} or {@link OnErrorNotImplementedException} exceptions to
     * real cause.
     *
     * @param throwable exception to be unwrapped.
     * @return real exception to be thrown upstream.
     */
    @NonNull
    public static Throwable unwrapThrowable(@NonNull Throwable throwable) {
        // Unwraps only one level: an UndeliverableException around an IOException yields the
        // IOException, and a wrapper with no cause is returned as is.
        if (throwable instanceof UndeliverableException || throwable instanceof OnErrorNotImplementedException) {
            Throwable cause = throwable.getCause();
            if (cause != null) {
                throwable = cause;
            }
        }
        return throwable;
    }

    private static void awaitLatch(CountDownLatch latch, long timeout, TimeUnit unit, ObservableEmitter<Boolean> s) throws Exception {
        // A latch already at zero emits FALSE and completes without waiting.
        if (latch.getCount() <= 0L) {
            s.onNext(Boolean.FALSE);
            s.onComplete();
        } else {
            Boolean await = null;
            try {
                // Blocks the subscribing thread; the result is true if the count reached zero
                // within the timeout and false if it timed out.
                await = latch.await(timeout, unit);
            } catch (Throwable e) {
                // If the wait throws, for example on interruption, the error is offered only if
                // the downstream is still subscribed, and await stays null so nothing further is
                // emitted.
                s.tryOnError(e);
            }
            if (await != null) {
                s.onNext(await);
                s.onComplete();
            }
        }
    }

    /**
     * Subscriber callback for Rx reporting error
     */

    public static final Consumer<Throwable> DEFAULT_ERROR_CONSUMER = Functions.ERROR_CONSUMER;

    /**
     * Drops every error it receives.
     */
    public static final Consumer<Throwable> MISSING_ERROR_CONSUMER = Functions.emptyConsumer();

    /**
     * Passes the error to reportToAnalytics, which swallows any failure of the analytics call
     * itself.
     */
    public static final Consumer<Throwable> ANALYTICS_ERROR_CONSUMER = (e) -> reportToAnalytics(e);


    /**
     * Prints the stack trace and then passes the error to the consumer RxJava uses when no error
     * handler is given.
     */
    private static void printAndRethrow(Throwable e) throws Exception {
        final StringBuilder sb = new StringBuilder();
        sb.append("[ERROR] ").append(e.getMessage());
        e.printStackTrace();
        DEFAULT_ERROR_CONSUMER.accept(e);
    }

    private static void logMessage(String msg) {
        ToastUtils.showAppMessage(msg);
    }

    private static void showErrorToast(Throwable e) throws Exception {
        final StringBuilder sb = new StringBuilder();
        sb.append("[ERROR] ").append(e.getMessage());
        e.printStackTrace();
        try {
            final String msg = String.format("[ERROR] (%s) %s", e.getClass().getSimpleName(), e.getMessage());
            // The formatted message looks like "[ERROR] (IOException) timeout" and is posted to
            // the main thread, where ToastUtils shows it; a failure while posting is only printed.
            TaskPoster.runOnMainThread(() -> logMessage(msg));
        } catch (Throwable innerE) {
            innerE.printStackTrace();
        }
    }

    private static void reportToAnalytics(Throwable e) throws Exception {
        try {
            // Swallowing here keeps an analytics failure from turning into a second error inside
            // an Rx error callback.
            AnalyticsLogger.getInstance().recordException2(e);
        } catch (Throwable throwable) {
            // Ignore
        }
    }

    public static <T> LambdaObserver<T> createObserver(Consumer<? super T> onNext) {
        // Only onNext does work; errors go to MISSING_ERROR_CONSUMER and are dropped.
        return new LambdaObserver<T>(onNext, MISSING_ERROR_CONSUMER, Functions.EMPTY_ACTION, missingErrorConsumer());
    }

    public static void reportError(@Nullable final Throwable ex) {
        // Unlike reportToAnalytics, this has no try block, so an exception from the logger reaches
        // the caller; a null throwable is passed through as is.
        AnalyticsLogger.getInstance().recordException2(ex);
    }

    /**
     * Both ignore methods do nothing with the throwable.
     */
    public static void ignoreErrorSilently(@Nullable final Throwable ex) {
        // Ignore
    }

    public static void ignoreErrorQuietly(@Nullable final Throwable ex) {
        // Ignore
    }

    public static Observable<Boolean> awaitLatchAsObservable(CountDownLatch latch, long timeout, TimeUnit unit) {
        // Cold source: each subscription performs its own wait on the subscribing thread, so
        // callers normally add subscribeOn to move it off the main thread.
        return Observable.create((ObservableEmitter<Boolean> s) -> awaitLatch(latch, timeout, unit, s));
    }

    /**
     * Returns a converter that subscribes to the upstream, ignoring all values and errors
     * (errors go to {@link #MISSING_ERROR_CONSUMER}).
     *
     * @param <T> value type
     * @return the {@link Disposable} of the subscription.
     */
    public static <T> ObservableConverter<T, Disposable> noopObservableTransformer() {
        return NoopTransformer.getInstance();
    }

    public static <T> NoopTransformer<T> noopSingleTransformer() {
        return NoopTransformer.getInstance();
    }

    public static class NoopTransformer<T>
            implements ObservableConverter<T, Disposable>, SingleConverter<T, Disposable> {

        /**
         * Holds no state, so this one raw-typed instance is shared for every element type through
         * the unchecked cast in getInstance.
         */
        private static final NoopTransformer<Object> INSTANCE = new NoopTransformer<>();

        @SuppressWarnings("unchecked")
        public static <In> NoopTransformer<In> getInstance() {
            return (NoopTransformer<In>) INSTANCE;
        }

        @Override
        public Disposable apply(Observable<T> upstream) {
            // Subscribes immediately and returns the Disposable; values and completion are ignored
            // and errors are dropped.
            return upstream.subscribe(Functions.emptyConsumer(), MISSING_ERROR_CONSUMER, Functions.EMPTY_ACTION, Functions.emptyConsumer());
        }

        @Override
        public Disposable apply(Single<T> upstream) {
            // The Single variant has only success and error callbacks, and both do nothing.
            return upstream.subscribe(Functions.emptyConsumer(), MISSING_ERROR_CONSUMER);
        }
    }
}
