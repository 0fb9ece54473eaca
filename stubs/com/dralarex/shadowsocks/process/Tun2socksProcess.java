// Stand-in for the native tun2socks executable: records its command, makes its socket file at --sock-path and has the tunnel descriptor sent there; forwards nothing.
package com.dralarex.shadowsocks.process;

import android.content.Context;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.operator.SsCallback;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

public class Tun2socksProcess extends NativeProcess {
    private File socketFile;

    public static Tun2socksProcess createTun2socks(Context context) {
        return new Tun2socksProcess();
    }

    /**
     * Runs cmd, then sends it the tunnel descriptor through fdSender; a failed send is reported as
     * an error.
     */
    public void start(BooleanSupplier fdSender, String cmd, SsCallback callback) {
        markStarted(cmd);
        String[] args = cmd.split(" ");
        for (int i = 0; i + 1 < args.length; i++) {
            if ("--sock-path".equals(args[i])) {
                socketFile = new File(args[i + 1]);
            }
        }
        try {
            if (socketFile != null) {
                socketFile.createNewFile();
            }
        } catch (IOException e) {
            callback.changeProcess(Constants.ERROR_HEAD + " tun2socks cannot listen: " + e.getMessage());
            return;
        }
        if (!fdSender.getAsBoolean()) {
            callback.changeProcess(Constants.ERROR_HEAD + " tun2socks did not receive the tun fd");
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (socketFile != null) {
            socketFile.delete();
        }
    }
}
