package com.dralarex.shadowsocks.trafficstats;

/**
 * The cumulative tx/rx byte counters of the current connection.
 */
public class TrafficInfo {
    public long txTotal;
    public long rxTotal;

    public synchronized void update(long tx, long rx) {
        txTotal = tx;
        rxTotal = rx;
    }

    public synchronized void reset() {
        txTotal = 0;
        rxTotal = 0;
    }
}
