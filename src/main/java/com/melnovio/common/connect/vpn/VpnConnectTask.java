/*
 * Bundles one connect attempt's arguments so that an asynchronous result consumer can reach
 * VpnManager.onSupplierError with them.
 */
package com.melnovio.common.connect.vpn;

import android.os.CancellationSignal;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ConsumerHelper;
import com.melnovio.common.api.error.ResultConsumer;

import com.melnovio.common.connect.ConnectInfo;
import com.melnovio.common.connect.ProtoState;
import com.melnovio.common.utils.StepTracer;

/**
 * Holds the connect-time arguments so that an API error can be passed to
 * VpnManager.onSupplierError together with them. Results and failures go to ConsumerHelper
 * with this instance.
 */
public final class VpnConnectTask implements ResultConsumer {
    public final VpnManager manager;
    public final CancellationSignal cancellationSignal;
    public final StepTracer startEvent;
    public final ProtoState statusCallback;
    public final ConnectInfo.Proto connectResult;
    /**
     * Attempt that this consumer belongs to, passed back as the fifth argument to onSupplierError.
     */
    public final ConnectAttempt event;

    public VpnConnectTask(VpnManager manager, CancellationSignal cancellationSignal, StepTracer startEvent, ProtoState statusCallback,
                   ConnectInfo.Proto connectResult, ConnectAttempt event) {
        this.manager = manager;
        this.cancellationSignal = cancellationSignal;
        this.startEvent = startEvent;
        this.statusCallback = statusCallback;
        this.connectResult = connectResult;
        this.event = event;
    }

    @Override
    public void accept(Object obj) throws Exception {
        // Every incoming value is handed to ConsumerHelper with this instance, so the helper
        // decides when onResult runs.
        ConsumerHelper.accept(this, obj);
    }

    @Override
    public final void onResult(ApiError apiError) throws Exception {
        // The stored values go back in the same order the constructor received them, followed by
        // the error.
        this.manager.onSupplierError(this.cancellationSignal, this.startEvent, this.statusCallback, this.connectResult, this.event, apiError);
    }

    @Override
    public void handleThrowable(Throwable th) throws Exception {
        ConsumerHelper.handleThrowable(this, th);
    }
}
