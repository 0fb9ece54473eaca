/*
 * Supplies scheduler transformers that Observable, Single, Flowable, Maybe and Completable can all
 * compose. Each applies subscribeOn with one scheduler and observeOn with another. Most are shared
 * static instances in Transformers, whose schedulers are looked up through SchedulerProvider each
 * time apply runs, so they follow whatever Schedulers.io() returns at compose time; ofSchedulers
 * instead fixes two given schedulers. setupRxJava installs the IO scheduler hooks, and
 * resetIoScheduler can shut that scheduler down.
 */
package com.melnovio.common.overwrite;

import com.melnovio.common.utils.ThreadUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.CompletableTransformer;
import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.MaybeTransformer;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

/**
 * Scheduler helpers and reusable scheduler transformers.
 *
 */
public class RxSchedulers {

    // ============================================================
    // Convenience methods
    // ============================================================

    /**
     * Default scheduler, the IO scheduler.
     */
    static Scheduler defaultScheduler() {
        // ioToMainLazy and ioToIo in Transformers resolve their IO scheduler through this method.
        return ioScheduler();
    }

    /**
     * Scheduler transformer for IO work.
     * Subscribes and observes on the IO scheduler.
     */
    public static <T> RxTransformer<T> ioTransformer() {
        // RxHttpHelper.transformer() returns this, so it sets the threading of HttpRequestHelper's
        // execute and executeRaw.
        return ioToIo();
    }

    /**
     * Scheduler transformer for general IO work.
     * Subscribes on IO scheduler, observes on main thread.
     */
    public static <T> RxTransformer<T> ioToMainTransformer() {
        return ioToMain();
    }

    // ============================================================
    // Custom scheduler pair
    // ============================================================

    /**
     * Compose a custom scheduler transformer from provided schedulers.
     */
    public static <T> RxTransformer<T> ofSchedulers(Scheduler subscribeOn, Scheduler observeOn) {
        // Returns a new transformer on each call, unlike the shared instances returned by the
        // other factory methods.
        return new SchedulerTransformer<>(
                new ConstantScheduler(subscribeOn),
                new ConstantScheduler(observeOn)
        );
    }

    @Deprecated
    public static <T> RxTransformer<T> ioToMainTransformerLegacy() {
        return Transformers.wrap(Transformers.ioToIo);
    }

    @Deprecated
    public static <T> RxTransformer<T> ioToIoLegacy() {
        return Transformers.wrap(Transformers.ioToMainLazy);
    }

    public static Scheduler ioSchedulerCompat() {
        return ioScheduler();
    }

    /**
     * {@link RxTransformer Transformer} scheduling work on IO and delivering to main thread.
     */
    public static <T> RxTransformer<T> ioToMain() {
        return Transformers.wrap(Transformers.ioToMain);
    }

    /**
     * Background scheduler used by {@link #newThreadToMain()}.
     */
    public static Scheduler newThreadScheduler() {
        // Each subscription that subscribes on this scheduler gets its own new thread.
        return Schedulers.newThread();
    }

    /**
     * {@link RxTransformer Transformer} scheduling entirely on IO threads.
     */
    public static <T> RxTransformer<T> ioToIo() {
        return Transformers.wrap(Transformers.ioToIoDirect);
    }

    /**
     * {@link RxTransformer Transformer} dispatching work on {@link #newThreadScheduler()}
     * and delivering to the main thread.
     */
    public static <T> RxTransformer<T> newThreadToMain() {
        return Transformers.wrap(Transformers.newThreadToMain);
    }

    public static void initRxJava() {
        RxJavaSetup.init();
    }

    /**
     * Must run before the Schedulers class is first initialized. RxJava reads the keep-alive
     * property, in seconds, and calls the init IO handler only when it creates the initial IO
     * scheduler.
     */
    public static void setupRxJava() {
        // Shorten the keep-alive time of idle IO threads.
        System.setProperty("rx2.io-keep-alive-time", String.valueOf(15L));
        RxJavaPlugins.setInitIoSchedulerHandler(new RxJavaSetup.SchedulerFunction());
        ThreadUtils.installRxScheduler();
    }

    /**
     * Shuts down the current IO scheduler only when it implements Shutdownable; otherwise nothing
     * happens. Any failure is printed rather than thrown.
     */
    public static void resetIoScheduler() {
        try {
            Scheduler defaultScheduler = Schedulers.io();
            resetScheduler(defaultScheduler);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void resetScheduler(Scheduler defaultScheduler) {
        if (defaultScheduler instanceof Shutdownable) {
            try {
                ((Shutdownable) defaultScheduler).shutdown();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private static Scheduler ioScheduler() {
        return Schedulers.io();
    }

    public static <T> RxTransformer<T> ioToIoAlt() {
        return Transformers.wrap(Transformers.ioToIo);
    }

    public static <T> RxTransformer<T> ioToMainAlt() {
        return Transformers.wrap(Transformers.ioToMainLazy);
    }

    /**
     * AndroidSchedulers.mainThread() posts work to the Android main looper.
     */
    public static Scheduler mainScheduler() {
        return AndroidSchedulers.mainThread();
    }

    /**
     * Lets one object be passed to compose() on Observable, Single, Flowable, Maybe and
     * Completable; items of type T pass through unchanged.
     */
    public interface RxTransformer<T>
            extends ObservableTransformer<T, T>, SingleTransformer<T, T>, FlowableTransformer<T, T>, MaybeTransformer<T, T>, CompletableTransformer {
    }

    /**
     * Holds raw, shared transformer instances; they carry no per-stream state, so one instance
     * serves every subscription.
     */
    private static class Transformers {
        public static final RxTransformer newThreadToMain =
                new SchedulerTransformer<>(
                        RxSchedulers::newThreadScheduler,
                        RxSchedulers::mainScheduler
                );
        public static final RxTransformer ioToMain =
                new SchedulerTransformer<>(
                        RxSchedulers::ioSchedulerCompat,
                        RxSchedulers::mainScheduler
                );
        public static final RxTransformer ioToMainLazy =
                new SchedulerTransformer<>(
                        () -> defaultScheduler(),
                        RxSchedulers::mainScheduler
                );
        /**
         * All three helper lambdas resolve to defaultScheduler(), which returns Schedulers.io(),
         * so this transformer subscribes and observes on IO, as ioToIoDirect does.
         */
        public static final RxTransformer ioToIo =
                new SchedulerTransformer<>(
                        () -> defaultSchedulerFallback(),
                        () -> defaultSchedulerLegacy()
                );
        public static final RxTransformer ioToIoDirect =
                new SchedulerTransformer<>(
                        RxSchedulers::ioSchedulerCompat,
                        RxSchedulers::ioSchedulerCompat
                );

        /**
         * Casts a raw shared instance to the caller's item type. This holds because the
         * transformer only schedules signals and never reads items.
         */
        @SuppressWarnings("unchecked")
        public static <T> RxTransformer<T> wrap(RxTransformer transformer) {
            return transformer;
        }

        private static Scheduler defaultScheduler() {
            return RxSchedulers.defaultScheduler();
        }

        private static Scheduler defaultSchedulerFallback() {
            return RxSchedulers.defaultScheduler();
        }

        private static Scheduler defaultSchedulerLegacy() {
            return RxSchedulers.defaultScheduler();
        }
    }

    private static class SchedulerTransformer<T> implements RxTransformer<T> {
        private final SchedulerProvider subscribeScheduler;
        private final SchedulerProvider observeScheduler;

        /**
         * Providers are stored unresolved, so lambdas such as RxSchedulers::mainScheduler are
         * called on every apply rather than once at construction.
         */
        private SchedulerTransformer(SchedulerProvider subscribeOn, SchedulerProvider observeOn) {
            this.subscribeScheduler = subscribeOn;
            this.observeScheduler = observeOn;
        }

        // ================= Completable =================

        @Override
        public CompletableSource apply(Completable upstream) {
            // subscribeOn moves the subscription and upstream work to the first scheduler.
            // observeOn then moves every downstream signal to the second, on a separate worker,
            // even when both schedulers are IO.
            return upstream.subscribeOn(subscribeScheduler.get()).observeOn(observeScheduler.get());
        }

        // ================= Observable =================

        @Override
        public ObservableSource<T> apply(Observable<T> upstream) {
            return upstream.subscribeOn(subscribeScheduler.get()).observeOn(observeScheduler.get());
        }

        // ================= Flowable =================

        @Override
        public Publisher<T> apply(Flowable<T> upstream) {
            return upstream.subscribeOn(subscribeScheduler.get()).observeOn(observeScheduler.get());
        }

        // ================= Maybe =================

        @Override
        public MaybeSource<T> apply(Maybe<T> upstream) {
            return upstream.subscribeOn(subscribeScheduler.get()).observeOn(observeScheduler.get());
        }

        // ================= Single =================

        @Override
        public SingleSource<T> apply(Single<T> upstream) {
            return upstream.subscribeOn(subscribeScheduler.get()).observeOn(observeScheduler.get());
        }
    }

    /**
     * Wraps a fixed scheduler for ofSchedulers; get() returns that same instance every time.
     */
    private static class ConstantScheduler implements SchedulerProvider {
        private final Scheduler scheduler;

        private ConstantScheduler(Scheduler scheduler) {
            this.scheduler = scheduler;
        }

        @Override
        public Scheduler get() {
            return scheduler;
        }
    }

    /**
     * Defers the scheduler lookup until apply runs; method references and ConstantScheduler both
     * implement it.
     */
    private interface SchedulerProvider {
        Scheduler get();
    }

}
