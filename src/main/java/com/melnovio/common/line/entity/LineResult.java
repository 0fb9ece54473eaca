/*
 * Carries one line test's outcome: availability, average round-trip time, loss, ping success,
 * address, IP and UDP ping result.
 */
package com.melnovio.common.line.entity;

import com.melnovio.common.line.available.UdpingResult;

import model.ApiModel;

public class LineResult implements ApiModel {
    /**
     * Uses the same -1 "untested" default as LineInfo.available.
     */
    public int available = -1;
    public int avgRttMs = 0;
    public float lost = 0f;
    public boolean pingSuccess;
    public String address;
    public String ip;
    public UdpingResult result;

    @Override
    public String toString() {
        return "LineResult{" +
                "available=" + available +
                ", avgRttMs=" + avgRttMs +
                ", lost=" + lost +
                ", pingSuccess=" + pingSuccess +
                ", address='" + address + '\'' +
                ", ip='" + ip + '\'' +
                ", result=" + result +
                '}';
    }
}
