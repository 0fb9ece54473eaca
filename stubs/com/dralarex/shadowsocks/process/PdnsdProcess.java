// Stand-in for the native pdnsd executable (local DNS cache): records its command, runs nothing.
package com.dralarex.shadowsocks.process;

import android.content.Context;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.operator.SsCallback;

public class PdnsdProcess extends NativeProcess {

    /** The port pdnsd forwards to, where ss-tunnel listens. */
    public static int getPdnsdPort() {
        return Constants.Default.LOCAL_PORT + 63;
    }

    /** The port pdnsd answers on, the DNS gateway given to tun2socks. */
    public static int getPdnsdLocalPort() {
        return Constants.Default.LOCAL_PORT + 53;
    }

    public static PdnsdProcess createPdnsd(Context context, SsConfig config) {
        return new PdnsdProcess();
    }

    public void start(SsConfig config, SsCallback callback) {
        markStarted(Constants.Path.EXE + "/libpdnsd.so -c " + Constants.Path.BASE + "/pdnsd-vpn.conf");
    }

    public boolean restartIfStarted(SsConfig config) {
        if (!isStarted()) {
            return false;
        }
        destroy();
        start(config, null);
        return true;
    }
}
