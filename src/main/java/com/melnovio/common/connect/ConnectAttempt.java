package com.melnovio.common.connect;

import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Captures the arguments of one TCP probe so it can run later through call(). Every field goes to
 * DnsBenchmark.recordTcpHit unchanged, and its result is returned as is.
 */
public final class ConnectAttempt implements DnsBenchmark.ThrowingSupplier {
    public final SocketAddress address;
    public final String host;
    public final int port;
    public final String tag;
    public final List extras;
    public final DnsBenchmark.BenchmarkResult callback;
    public final CountDownLatch latch;

    public ConnectAttempt(SocketAddress address, String host, int port, String tag, List extras, DnsBenchmark.BenchmarkResult callback, CountDownLatch latch) {
        this.address = address;
        this.host = host;
        this.port = port;
        this.tag = tag;
        this.extras = extras;
        this.callback = callback;
        this.latch = latch;
    }

    @Override
    public final Object call() throws Throwable {
        return DnsBenchmark.recordTcpHit(this.address, this.host, this.port, this.tag, this.extras, this.callback, this.latch);
    }
}
