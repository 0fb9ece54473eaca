/*
 * Fields are filled through setters, and generateTrojanConfigJSON reads them only when called, so
 * every setter should run before it. It turns them into a trojan client config string with
 * org.json.
 */
package com.dralarex.shadowsocks.trojan;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a trojan client config from the plain node fields.
 */
public class TrojanConfig {
    /**
     * No setter changes this, so the local listener always binds to loopback.
     */
    private String localAddr = "127.0.0.1";
    private int localPort;
    private String remoteAddr;
    private int remotePort;
    private String password;
    /**
     * The JSON writes the opposite: false here gives prefer_ipv4 true.
     */
    private boolean enableIpv6;

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEnableIpv6(boolean enableIpv6) {
        this.enableIpv6 = enableIpv6;
    }

    /**
     * The remote address doubles as the TLS SNI, certificate and hostname checks are always on,
     * and the single password goes out as a one-element array.
     */
    public String generateTrojanConfigJSON() {
        try {
            return new JSONObject()
                    .put("run_type", "client")
                    .put("local_addr", localAddr)
                    .put("local_port", localPort)
                    .put("remote_addr", remoteAddr)
                    .put("remote_port", remotePort)
                    .put("password", new JSONArray().put(password))
                    .put("log_level", 1)
                    .put("ssl", new JSONObject()
                            .put("verify", true)
                            .put("verify_hostname", true)
                            .put("sni", remoteAddr)
                            .put("alpn", new JSONArray().put("h2").put("http/1.1")))
                    .put("tcp", new JSONObject()
                            .put("no_delay", true)
                            .put("keep_alive", true)
                            .put("prefer_ipv4", !enableIpv6))
                    .toString();
        } catch (JSONException e) {
            // Callers get null rather than an exception when building the JSON fails.
            return null;
        }
    }
}
