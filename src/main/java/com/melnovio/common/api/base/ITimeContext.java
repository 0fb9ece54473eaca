package com.melnovio.common.api.base;

/**
 * Receives the server time together with this device's clock offset from it.
 */
public interface ITimeContext {
    /**
     * 设置服务器时间及时间差
     *
     * @param serverTimeMs 服务器时间
     * @param offsetMs     本机与时间服务器的时间差
     */
    void setTimeAndOffsetMs(long serverTimeMs, long offsetMs);
}
