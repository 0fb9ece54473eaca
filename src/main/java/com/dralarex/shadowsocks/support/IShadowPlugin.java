package com.dralarex.shadowsocks.support;

import com.dralarex.shadowsocks.database.SsConfig;

/**
 * A protocol core run beside the VPN service: websocket, trojan, GTS or the common teardown.
 */
public interface IShadowPlugin {
    boolean isSupported();

    void startCore(IVpnService service, SsConfig config) throws Exception;

    void stop(SsConfig config);
}
