/*
 * A configuration tree of public snake_case fields, grouping tunnel settings into nested beans for
 * TLS, TCP, routing, multiplexing, websocket, proxying and plugins. @Keep on the outer class and
 * on every nested class stops code shrinking from removing or renaming these fields, so their
 * names stay exactly as written.
 */
package com.melnovio.common.connect.vpn.api;

import androidx.annotation.Keep;

import app.connect.model.SessionKey;

import java.util.List;

@Keep
public class TrojanInfo {

    public boolean cubex;
    public String local_addr;
    public int local_port;
    public String remote_addr;
    public int remote_port;
    /**
     * List<?> leaves the element type open, so code reading the entries must cast them.
     */
    public List<?> password;
    public int log_level;
    public SslBean ssl;
    public TcpBean tcp;
    public MysqlBean mysql;
    public RouterBean router;
    public WebsocketBean websocket;
    public MuxBean mux;
    public ForwardProxyBean forward_proxy;
    public ApiBean api;
    public TransportPluginBean transport_plugin;
    public boolean disable_http_check;
    public String log_file;
    public int udp_timeout;
    public ShadowsocksBean shadowsocks;
    public String run_type;
    /**
     * The only camelCase field, typed by the SessionKey model rather than by a nested bean.
     */
    public SessionKey realityOptions;

    /**
     * TLS settings: verification switches, certificate and key material, cipher and curve strings,
     * SNI, an ALPN list and a fallback address and port.
     */
    @Keep
    public static class SslBean {

            public boolean verify;
            public boolean verify_hostname;
            public String cert;
            public String cipher;
            public String sni;
            public boolean reuse_session;
            public boolean session_ticket;
            public String curves;
            public String fingerprint;
            public String key;
            public String key_password;
            public boolean prefer_server_cipher;
            public String fallback_addr;
            public int fallback_port;
            public List<String> alpn;
            public String plain_http_response;
        }

    @Keep
    public static class TcpBean {

            public boolean prefer_ipv4;
            public boolean no_delay;
            public boolean keep_alive;
        }

    @Keep
    public static class MuxBean {

            public boolean enabled;
            public int concurrency;
            public int idle_timeout;
        }

    /**
     * Routing policy with geo data sources and three open-typed rule lists: block, proxy and
     * bypass.
     */
    @Keep
    public static class RouterBean {

            public boolean enabled;
            public String default_policy;
            public String domain_strategy;
            public String geoip;
            public String geosite;
            public List<?> block;
            public List<?> proxy;
            public List<?> bypass;

        }

    /**
     * Address, port and credentials of an upstream proxy, controlled by its own enabled flag.
     */
    @Keep
    public static class ForwardProxyBean {

            public boolean enabled;
            public String proxy_addr;
            public int proxy_port;
            public String username;
            public String password;
        }

    @Keep
    public static class ShadowsocksBean {

            public boolean enabled;
            public String password;
            public String method;
        }

    @Keep
    public static class ApiBean {

            public boolean enabled;
            public String api_addr;
            public int api_port;

            /**
             * The API block has its own SslBeanX, separate from the top-level SslBean, with an
             * enabled switch and client certificate checking.
             */
            public SslBeanX ssl;

            @Keep
            public static class SslBeanX {

                public boolean enabled;
                public String cert;
                public String key;
                public boolean verify_client;
                public List<?> client_cert;
            }
        }

    @Keep
    public static class MysqlBean {

            public boolean enabled;
            public String server_addr;
            public int server_port;
            public String database;
            public String username;
            public String password;
            public int check_rate;

        }

    @Keep
    public static class WebsocketBean {

            public boolean enabled;
            public String path;
            public String host;
        }

    /**
     * An external transport plugin is described by a type, a command, open-typed argument and
     * environment lists, and an option string.
     */
    @Keep
    public static class TransportPluginBean {

            public boolean enabled;
            public String type;
            public String command;
            public List<?> arg;
            public List<?> env;
            public String option;
        }
}
