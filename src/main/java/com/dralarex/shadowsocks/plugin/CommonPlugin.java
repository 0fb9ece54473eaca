/*
 * Implements the shadow plugin contract for a native core that needs no start step from Java:
 * startCore does nothing, and stop halts the core through the bridge and then finishes its log.
 */
package com.dralarex.shadowsocks.plugin;

import com.tordevio.core.log.LogUtils;
import com.github.kr328.clash.core.bridge.Bridge;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.support.IShadowPlugin;
import com.dralarex.shadowsocks.support.IVpnService;

public class CommonPlugin implements IShadowPlugin {
    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void startCore(final IVpnService service, final SsConfig config) {
        // no need
    }

    @Override
    public void stop(SsConfig config) {
        // Each bridge call has its own try block, so a failed stop still lets the log-finish call
        // run; errors are only logged.
        try {
            LogUtils.i("stop go lib proto = ");
            Bridge.INSTANCE.patchStopSS(0);
        }catch (Exception e){
            LogUtils.e("stop go lib proto = " + config.proto + " | Exception => " + e);
        }

        try {
            LogUtils.i("stop go finishLog ");
            Bridge.INSTANCE.patchFinishLog();
        }catch (Exception e){
            LogUtils.w("stop go finishLog = Exception => " + e);
        }

    }
}
