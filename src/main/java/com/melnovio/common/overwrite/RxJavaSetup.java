package com.melnovio.common.overwrite;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Scheduler;

import java.util.concurrent.Callable;

/**
 * Holds global RxJava hooks to unify scheduler behaviour across the app.
 *
 */
public class RxJavaSetup {

    // Intentionally empty.
    public static void init() {
    }

    /**
     * Every call builds a new AppScheduler; the Callable passed in is never invoked.
     */
    static class SchedulerFunction implements io.reactivex.functions.Function<Callable<Scheduler>, Scheduler> {
        /**
         * Each upstream Flowable goes to Flowable.merge with 96, and the result is wrapped by
         * Completable.merge.
         */
        private static Completable toCompletable(Flowable upstream) throws Exception {
            //@formatter:off
            return Completable
                    .merge(Flowable
                            .merge(upstream, 96));
            //@formatter:on
        }

        @Override
        public Scheduler apply(Callable<Scheduler> schedulerCallable) throws Exception {
            return new AppScheduler().when(upstream -> toCompletable(upstream));
        }
    }
}
