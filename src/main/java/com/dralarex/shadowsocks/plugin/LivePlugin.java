/*
 * Creates per-connection runners that wrap a FobLive checker built from the service and config;
 * the bundle is not used. stopCheck only stops the checker.
 */
package com.dralarex.shadowsocks.plugin;

import android.os.Bundle;

import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.VpnLiveInfo;
import com.dralarex.shadowsocks.netlive.FobLive;
import com.dralarex.shadowsocks.support.ILivePlugin;
import com.dralarex.shadowsocks.support.IVpnService;

public class LivePlugin implements ILivePlugin {

    private static class RunnerImpl implements Runner {
        private final IVpnService service;

        private final FobLive mFobLive;

        public RunnerImpl(IVpnService service, SsConfig config, Bundle bundle) {
            this.service = service;

            this.mFobLive = new FobLive(service, config);
        }

        @Override
        public void startCheck() {
            // Reporting the last stored live info before starting lets the service show the
            // previous result; null means none was stored, and nothing is posted.
            VpnLiveInfo info = mFobLive.getLastLiveInfo();
            if (info != null) {
                service.postLastTimeLive(info);
            }
            mFobLive.startCheck();
        }

        @Override
        public void stopCheck() {
            mFobLive.stopCheck();
        }

    }

    @Override
    public Runner createRunner(IVpnService service, SsConfig config, Bundle bundle) {
        return new RunnerImpl(service, config, bundle);
    }

}
