/*
 * Holds one UDP ping outcome, average round-trip time and loss, copied from the ping result;
 * toString feeds the debug log.
 */
package com.melnovio.common.line.available;

import model.ApiModel;

public class UdpingResult implements ApiModel {
    public long avgRtt;
    public long loss;

    public UdpingResult(long avgRtt_, long loss2) {
        avgRtt = avgRtt_;
        loss = loss2;
    }

    @Override
    public String toString() {
        return "UdpingResult{" +
                "avgRtt=" + avgRtt +
                ", loss=" + loss +
                '}';
    }
}
