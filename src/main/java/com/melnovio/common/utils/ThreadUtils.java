/*
 * Routes background and delayed work onto RxJava's io scheduler, and exposes a Handler from
 * TaskPoster for posting runnables. installRxScheduler registers a factory with ExecutorFactory,
 * so schedulers obtained through it are RxSchedulerAdapter instances. getExecutor hands out the
 * single RxExecutor for every job name. Both adapters turn post, execute and delayed calls into
 * Schedulers.io().scheduleDirect with delays in milliseconds; only the submit variants keep a
 * handle that can cancel the task.
 */
package com.melnovio.common.utils;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.tordevio.core.util.excutor.pool.PoolExecutor;
import com.melnovio.common.overwrite.RxSchedulers;

import app.executor.ExecutorFactory;
import app.executor.TaskPoster;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import scheduler.TaskHandle;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {

    private static Handler getHandler2() {
        // post2, postDelayed2 and removeCallbacks2 all go through this Handler. removeCallbacks2
        // can therefore withdraw only runnables still queued on it, such as those from post2 or
        // postDelayed2.
        return TaskPoster.getPoster().getHandler();
    }

    public static void post2(Runnable r) {
        getHandler2().post(r);
    }

    public static void postDelayed2(Runnable r, long delayMillis) {
        getHandler2().postDelayed(r, delayMillis);
    }

    public static void removeCallbacks2(Runnable r) {
        getHandler2().removeCallbacks(r);
    }

    public static void initOverwrite() {
        RxSchedulers.resetIoScheduler();
    }

    public static PoolExecutor getExecutor(String jobName) {
        // jobName is ignored; every caller shares the one RxExecutor.
        return RxExecutor.INSTANCE;
    }

    public static void installRxScheduler() {
        ExecutorFactory.setCenterFactory(new RxSchedulerAdapter.RxSchedulerFactory());
    }

    private static class RxSchedulerAdapter implements scheduler.Scheduler {

        public static class RxSchedulerFactory implements Callable<scheduler.Scheduler> {

            @Override
            public scheduler.Scheduler call() throws Exception {
                return new RxSchedulerAdapter();
            }
        }

        @NonNull
        public TaskHandle submit(@NonNull Runnable runnable) {
            // The Disposable from scheduleDirect is wrapped so that TaskHandle.cancel can dispose
            // the scheduled work.
            return new RxTaskHandle(Schedulers.io().scheduleDirect(runnable));
        }

        @Override
        public void postDelayed(@NonNull Runnable runnable, long l) {
            // The returned Disposable is dropped, so unlike submitDelayed this delayed task cannot
            // be cancelled.
            Schedulers.io().scheduleDirect(runnable, l, TimeUnit.MILLISECONDS);
        }

        @Override
        public void post(@NonNull Runnable runnable) {
            Schedulers.io().scheduleDirect(runnable);
        }

        @NonNull
        public TaskHandle submitDelayed(@NonNull Runnable runnable, long l) {
            return new RxTaskHandle(Schedulers.io().scheduleDirect(runnable, l, TimeUnit.MILLISECONDS));
        }

        private static class RxTaskHandle implements TaskHandle {

            private final Disposable disposable;

            private RxTaskHandle(Disposable disposable) {
                this.disposable = disposable;
            }

            @Override
            public void cancel() {
                disposable.dispose();
            }

            @Override
            public boolean isCancelled() {
                // Mirrors the Disposable's disposed state, which becomes true after cancel.
                return disposable.isDisposed();
            }
        }
    }

    private static class RxExecutor implements PoolExecutor {

        /**
         * The single shared instance returned by getExecutor.
         */
        public static final RxExecutor INSTANCE = new RxExecutor();

        @Override
        public void execute(Runnable command) {
            Schedulers.io().scheduleDirect(command);
        }

        @Override
        public void executeDelayed(Runnable r, long delay) {
            Schedulers.io().scheduleDirect(r, delay, TimeUnit.MILLISECONDS);
        }

        @Override
        public Future<?> submitDelayed(Runnable r, long delay) {
            final Scheduler scheduler = Schedulers.io();
            // Executors.callable wraps the Runnable so it yields true when done, giving the Single
            // a value to emit. delaySubscription holds the start for delay milliseconds on the io
            // scheduler, and toFuture exposes the outcome as a Future whose get() waits for it.
            return io.reactivex.Single.fromCallable(Executors.callable(r, true))
                    .delaySubscription(delay, TimeUnit.MILLISECONDS, scheduler)
                    .subscribeOn(scheduler)
                    .toFuture();
        }
    }
}
