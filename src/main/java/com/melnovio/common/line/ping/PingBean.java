/*
 * Holds the outcome of one ping run as PingTask builds it: the address asked for, the ip it
 * resolved to, the average round-trip time and the loss percentage.
 */
package com.melnovio.common.line.ping;

/**
 * The outcome of one ping run: the address pinged, the resolved ip, average rtt and loss.
 */
public class PingBean {
    private final String address;
    private final String ip;
    /**
     * True when the loss is below 100 percent, so at least one reply came back.
     */
    private final boolean success;
    private final float rttAvg;
    private final float lossRate;

    public PingBean(String address, String ip, boolean success, float rttAvg, float lossRate) {
        this.address = address;
        this.ip = ip;
        this.success = success;
        this.rttAvg = rttAvg;
        this.lossRate = lossRate;
    }

    public String getAddress() {
        return address;
    }

    public String getIp() {
        return ip;
    }

    public boolean isSuccess() {
        return success;
    }

    public float getRttAvg() {
        return rttAvg;
    }

    public float getLossRate() {
        return lossRate;
    }

    @Override
    public String toString() {
        return "PingBean{address=" + address + ", ip=" + ip + ", success=" + success + ", rttAvg=" + rttAvg + ", lossRate=" + lossRate + '}';
    }
}
