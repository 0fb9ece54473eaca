/*
 * Builds JSON for a native trojan core and starts it on a new thread through the bridge. Without
 * stored trojanJson, the JSON comes from host, ports and password via TrojanConfig. With it, the
 * stored JSON is parsed, given a local address, port, UDP timeout, default log level and log file,
 * and then re-serialized. stop calls the bridge on the caller's thread.
 */
package com.dralarex.shadowsocks.plugin;

import android.text.TextUtils;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.log.XlogConfig;
import com.tordevio.core.util.JsonUtils;
import com.github.kr328.clash.core.bridge.Bridge;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.support.IShadowPlugin;
import com.dralarex.shadowsocks.support.IVpnService;
import com.dralarex.shadowsocks.trojan.TrojanConfig;
import com.dralarex.shadowsocks.trojan.TrojanInfo;

import java.io.File;

public class TrojanPlugin implements IShadowPlugin {

    private static void checkLogFile(String path) {
        try {
            File file = new File(path);
            // The file is created only if its parent directory exists or can be made; any error is
            // printed and ignored, so logging problems never block the start.
            if (file.getParentFile() != null && (file.getParentFile().exists() || file.getParentFile().mkdirs())) {
                if (!file.exists()) {
                    file.createNewFile();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static String getTrojanString(SsConfig config) {
        TrojanConfig info = new TrojanConfig();
        info.setLocalPort(config.localPort);
        // IPv6 is always off in the generated config.
        info.setEnableIpv6(false);
        info.setRemoteAddr(config.host);
        info.setRemotePort(config.remotePort);
        info.setPassword(config.password);
        String trojanString = info.generateTrojanConfigJSON();

        // the generated config carries the password, so only its creation is logged
        LogUtils.i("trojanConfig ==> generated");
        return trojanString;
    }


    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void startCore(IVpnService service, SsConfig config) {
        String trojanString;
        byte[] data;

        if (TextUtils.isEmpty(config.trojanJson)) {
            trojanString = getTrojanString(config);
            data = trojanString.getBytes();
        } else {
            try {
                TrojanInfo info = JsonUtils.fromJson(config.trojanJson, TrojanInfo.class);
                // The listener is forced to loopback and the config's local port, whatever the
                // stored JSON says; the UDP timeout is likewise fixed at 30.
                info.setLocal_addr("127.0.0.1");
                info.setLocal_port(config.localPort);;
                info.setUdp_timeout(30);
                // A stored log level is kept; only a missing one defaults to 1.
                if (info.getLog_level() == null) {
                    info.setLog_level(1);
                }
                // For example, root "/data/app/" and dir "xlog" give
                // "/data/app/xlog/trojan_log.txt".
                String logPath = XlogConfig.rootPath + XlogConfig.logDir + "/trojan_log.txt";
                info.setLog_file(logPath);

                checkLogFile(info.getLog_file());
                trojanString = JsonUtils.toJson(info);
            } catch (Exception e) {
                LogUtils.w("from json error => " + e);
                // Any exception while parsing or adjusting the stored JSON falls back to the
                // config built from the SsConfig fields.
                trojanString = getTrojanString(config);
            }
            LogUtils.i("parse trojan json => finished");
            data = trojanString.getBytes();
        }

        final String json = trojanString;
        new Thread(() -> {

            try {
                Bridge.INSTANCE.patchStartTrojanByJson(json);
            } catch (Exception e) {
                LogUtils.w("startProxyWithData => " + e);
            }

        }, "\u200bcom.dralarex.shadowsocks.plugin.TrojanPlugin").start();
    }


    @Override
    public void stop(SsConfig config) {
        Bridge.INSTANCE.patchStopTrojan();
    }

}
