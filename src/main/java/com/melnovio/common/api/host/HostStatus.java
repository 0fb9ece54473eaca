/*
 * Declares host status checks: two synchronous flags, two RxJava Single boolean checks, a refresh
 * call, and an Observable of Double and Boolean pairs.
 */
package com.melnovio.common.api.host;

import androidx.core.util.Pair;

import io.reactivex.Single;
import io.reactivex.Observable;

public interface HostStatus {

    void refresh();

    boolean isConnected();

    boolean isRunning();

    Single<Boolean> checkAvailable();

    Single<Boolean> checkReachable();

    Observable<Pair<Double, Boolean>> observeLatency();

}
