// Stand-in for the native ss-tunnel executable (DNS tunnel): records its command, runs nothing.
package com.dralarex.shadowsocks.process;

import android.content.Context;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.operator.SsCallback;

public class SsTunnelProcess extends NativeProcess {

    public static SsTunnelProcess createSsTunnel(Context context, SsConfig config) {
        return new SsTunnelProcess();
    }

    public void start(SsConfig config, SsCallback callback) {
        markStarted(Constants.Path.EXE + "/libss-tunnel.so -V -u -t 10 -b 127.0.0.1 -l "
                + PdnsdProcess.getPdnsdPort() + " -L " + config.getDnsIp() + ":" + config.getDnsPort()
                + " -c " + Constants.Path.BASE + "/ss-tunnel-vpn.conf");
    }

    /**
     * True when it was running and has been started again.
     */
    public boolean restartIfStarted(SsConfig config) {
        if (!isStarted()) {
            return false;
        }
        destroy();
        start(config, null);
        return true;
    }
}
