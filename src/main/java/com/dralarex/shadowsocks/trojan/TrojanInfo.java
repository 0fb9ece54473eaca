/*
 * Gson-mapped model of a whole trojan config as the server sends it, with field names spelled
 * exactly as the JSON keys. @Keep holds those names through shrinking, since Gson binds by
 * reflection. Only the parts the client reads or rewrites are typed: local address and port, UDP
 * timeout, log level and file, and the ssl block's sni and verify. Every other section stays a raw
 * JsonElement, so serializing the object again passes them to the core as received.
 */
package com.dralarex.shadowsocks.trojan;

import androidx.annotation.Keep;

import com.google.gson.JsonElement;

import java.util.List;

/**
 * A trojan client config as sent by the server. Sections the client does not change are kept as
 * raw JSON so they go back to the core unchanged.
 */
@Keep
public class TrojanInfo {
    private String run_type;
    private String local_addr;
    /**
     * Boxed types stay null when a key is absent, and Gson skips null fields by default, so keys
     * never set are left out of the output.
     */
    private Integer local_port;
    private String remote_addr;
    private Integer remote_port;
    private List<String> password;
    private Integer log_level;
    private String log_file;
    private Integer udp_timeout;
    private SslBean ssl;
    private JsonElement tcp;
    private JsonElement mysql;
    private JsonElement router;
    private JsonElement websocket;
    private JsonElement mux;
    private JsonElement forward_proxy;
    private JsonElement api;
    private JsonElement transport_plugin;
    private JsonElement shadowsocks;
    private Boolean disable_http_check;
    private Boolean cubex;
    private JsonElement realityOptions;

    @Keep
    public static class SslBean {
        private Boolean verify;
        private Boolean verify_hostname;
        private String cert;
        private String cipher;
        private String sni;
        private Boolean reuse_session;
        private Boolean session_ticket;
        private String curves;
        private String fingerprint;
        private String key;
        private String key_password;
        private Boolean prefer_server_cipher;
        private String fallback_addr;
        private Integer fallback_port;
        private List<String> alpn;
        private String plain_http_response;

        public String getSni() {
            return sni;
        }

        public void setSni(String sni) {
            this.sni = sni;
        }

        /**
         * Takes a primitive but stores into the boxed field, so verify is never null after this
         * call.
         */
        public void setVerify(boolean verify) {
            this.verify = verify;
        }
    }

    public SslBean getSsl() {
        return ssl;
    }

    public void setSsl(SslBean ssl) {
        this.ssl = ssl;
    }

    public void setLocal_addr(String local_addr) {
        this.local_addr = local_addr;
    }

    /**
     * Autoboxed into Integer, so a port set here is always written out, even when the server sent
     * none.
     */
    public void setLocal_port(int local_port) {
        this.local_port = local_port;
    }

    public void setUdp_timeout(int udp_timeout) {
        this.udp_timeout = udp_timeout;
    }

    public Integer getLog_level() {
        return log_level;
    }

    public void setLog_level(Integer log_level) {
        this.log_level = log_level;
    }

    public String getLog_file() {
        return log_file;
    }

    public void setLog_file(String log_file) {
        this.log_file = log_file;
    }
}
