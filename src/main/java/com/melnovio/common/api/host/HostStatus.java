package com.melnovio.common.api.host;

import androidx.core.util.o_2;

import io.reactivex.i0_2;
import io.reactivex.z;

/**
 * Status view returned by HostManager.getStatus().
 */
public interface HostStatus {

    void refresh();

    boolean isConnected();

    boolean isRunning();

    i0_2<Boolean> checkAvailable();

    i0_2<Boolean> checkReachable();

    z<o_2<Double, Boolean>> observeLatency();

}
