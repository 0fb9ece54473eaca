package com.melnovio.common.line.available;

/**
 * Posted when the exit IP seen through the VPN is known.
 */
public class ConnectIpEvent {
    public final String connectIp;

    public ConnectIpEvent(String connectIp) {
        this.connectIp = connectIp;
    }
}
