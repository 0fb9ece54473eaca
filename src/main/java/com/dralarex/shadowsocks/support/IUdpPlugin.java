/*
 * Backend contract for UDP ping: a support check plus a ping run that may throw.
 */
package com.dralarex.shadowsocks.support;

public interface IUdpPlugin {
    public boolean isSupported();

    public UdpPingResult startUdpPing(String host, int port, int timeout, int count) throws Exception;
}
