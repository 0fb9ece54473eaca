/*
 * Fills one liveness-check report from a VpnLiveInfo in a single call.
 */
package com.melnovio.common.report;

import com.dralarex.shadowsocks.database.VpnLiveInfo;

/**
 * The VPN liveness checks of a session ("client_check_vpn").
 */
public class LiveCheckBuilder extends BaseBuilder {

    /**
     * Calls start itself, so no separate start step is needed. Synchronized so two threads cannot
     * mix their fields on one builder. Booleans go out as "1" or "0".
     */
    public synchronized LiveCheckBuilder setLiveInfo(VpnLiveInfo info) {
        start(ReportManager.CHECK_VPN_STORE);
        andPutIfHasValue("serverIp", info.serverIp);
        andPutIfHasValue("connectMode", info.connectMode);
        andPut("checkTimes", String.valueOf(info.checkTimes));
        andPut("successTimes", String.valueOf(info.successTimes));
        andPut("lastTimeSuccess", info.lastTimeSuccess ? "1" : "0");
        andPut("killSwitchExit", info.killSwitchExit ? "1" : "0");
        andPut("logTime", String.valueOf(info.logTime));
        andPut("duration", String.valueOf(info.duration));
        return this;
    }
}
