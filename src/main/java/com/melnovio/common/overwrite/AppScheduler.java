package com.melnovio.common.overwrite;

import androidx.annotation.NonNull;

import io.reactivex.Scheduler;
import io.reactivex.internal.schedulers.IoScheduler;

/**
 * The app's IO scheduler: RxJava's IO scheduler, which RxSchedulers can shut down and restart.
 */
class AppScheduler extends Scheduler implements Shutdownable {
    private final Scheduler io = new IoScheduler();

    @NonNull
    @Override
    public Worker createWorker() {
        return io.createWorker();
    }

    @Override
    public void start() {
        io.start();
    }

    @Override
    public void shutdown() {
        io.shutdown();
    }
}
