/*
 * Per-session VPN view: implementation class and session id, local proxy host and port, a nullable
 * active server and primary BoostInfo, and delay requests as a void call or as a blocking call
 * returning a VpnDelays.Delay.
 */
package com.melnovio.common.connect.vpn.api;

import androidx.annotation.Nullable;

import com.melnovio.common.connect.entity.BoostInfo;
import com.melnovio.common.connect.vpn.VpnDelays;

public interface ISessionVpn {
    Class<? extends IVpn> implementsType();

    int getSessionId();

    boolean isMultiSupported();

    @Nullable
    String getActiveServer();

    int getLocalPort();

    String getProxyLocalHost();

    @Nullable
    BoostInfo getPrimaryConfig();

    int getUnreliableStatusCode();

    void requestDelays();

    VpnDelays.Delay requestDelaysBlocking();

    boolean moveToTested();

    void startService();
}
