/*
 * Starts a native shadowsocks core from a JSON string assembled with String.format and escapeJson.
 * Proto 0 sends host, ports, method and password; SSW adds a URL, username, multiplex flag and
 * timeout. stop has an empty body.
 */
package com.dralarex.shadowsocks.plugin;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.log.XlogConfig;
import com.tordevio.core.util.DateUtils;
import com.github.kr328.clash.core.bridge.Bridge;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.support.IShadowPlugin;
import com.dralarex.shadowsocks.support.IVpnService;

public class WsPlugin implements IShadowPlugin {
    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void startCore(final IVpnService service, final SsConfig config) throws Exception {
        String date = DateUtils.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd_HH_mm");
        String logoutPath = XlogConfig.rootPath + XlogConfig.logDir + String.format("/%s-log.txt", date);
        // The path is only logged; the JSON's log field is given an empty string below.
        LogUtils.i("logoutPath ===> " + logoutPath);

        String server = config.host;
        int remotePort = config.remotePort;
        int localPort = config.localPort;

        // ws info
        String username = "";
        String method = config.method;

        String password = config.password;
        String url = "";

        // ext config
        int sswTimeout = 0;

        boolean openMux = false;
        int proto = 0;
        // The match is case-insensitive; any other proto keeps 0 with empty url and username, mux
        // off and timeout 0.
        if ("SSW".equalsIgnoreCase(config.proto)) {
            openMux = config.isEnableMpx;
            // Multiplied by 1000, so a config value of 15 becomes 15000.
            sswTimeout = config.sswTimeout * 1000;
            url = config.url;
            username = config.username;

            proto = 1;
        }

        // tag
        int tag = 0;

        // max conn count
        int maxConnCount = 0;

        // verbose
        boolean verbose = false;

        // String values are JSON-escaped, then inserted with String.format. Field order must match
        // the argument order on the next line.
        String jsonFormat = "{\"proto\": %d,\"server\": \"%s\",\"url\": \"%s\",\"username\": \"%s\",\"port\": %d,\"method\": \"%s\",\"password\": \"%s\",\"log\": \"%s\",\"verbose\": %b,\"maxConnCount\": %d,\"tag\": %d,\"localPort\": %d,\"enableMpx\": %b,\"wSTimeout\":%d}";

        // A null string makes escapeJson return null, which %s writes as the text null inside the
        // quotes.
        String jsonParam = String.format(jsonFormat, proto, escapeJson(server), escapeJson(url), escapeJson(username), remotePort, escapeJson(method), escapeJson(password), "", verbose, maxConnCount, tag, localPort, openMux, sswTimeout);

        // This runs on the caller's thread, unlike the trojan and GTS starts, and bridge
        // exceptions propagate through the throws clause.
        Bridge.INSTANCE.patchStartSSWithJson(jsonParam);
        LogUtils.i("start go export success ~~ ");
    }

    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public void stop(SsConfig config) {
    }

}
