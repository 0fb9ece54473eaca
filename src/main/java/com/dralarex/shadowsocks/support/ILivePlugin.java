package com.dralarex.shadowsocks.support;

import android.os.Bundle;

import com.dralarex.shadowsocks.database.SsConfig;

/**
 * Makes liveness checkers for a running connection.
 */
public interface ILivePlugin {

    Runner createRunner(IVpnService service, SsConfig config, Bundle bundle);

    interface Runner {
        void startCheck();

        void stopCheck();
    }
}
