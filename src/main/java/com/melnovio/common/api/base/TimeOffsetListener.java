package com.melnovio.common.api.base;

/**
 * 时间差监听
 */

public interface TimeOffsetListener {
    /**
     * @param timeStamp       时间戳
     * @param timeOffsetMilli 时间差，ms
     */
    void setTimeAndOffsetMs(long timeStamp, long timeOffsetMilli);
}
