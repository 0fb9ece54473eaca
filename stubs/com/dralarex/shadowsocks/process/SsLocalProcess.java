// Stand-in for the native ss-local executable (libss-local.so): records its command, runs nothing.
package com.dralarex.shadowsocks.process;

import android.content.Context;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.operator.SsCallback;

public class SsLocalProcess extends NativeProcess {

    public static SsLocalProcess createSsLocal(Context context, SsConfig config) {
        return new SsLocalProcess();
    }

    public void start(SsConfig config, SsCallback callback) {
        String cmd = Constants.Path.EXE + "/libss-local.so -V -u -b 127.0.0.1 -t 600 -c "
                + Constants.Path.BASE + "/ss-local-vpn.conf";
        markStarted(cmd);
    }
}
