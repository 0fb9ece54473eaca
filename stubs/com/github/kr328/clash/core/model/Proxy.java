// Stand-in for Clash for Android's core model (not served): one proxy of a group.
package com.github.kr328.clash.core.model;

public class Proxy {
    public enum Type {
        Direct, Reject, Selector, Fallback, URLTest, LoadBalance, Relay,
        Shadowsocks, ShadowsocksR, Snell, Socks5, Http, Vmess, Vless, Trojan, Hysteria, Hysteria2, Tuic, WireGuard, Unknown
    }

    private final String name;
    private final Type type;
    private final int delay;
    private final int historyDelay;

    public Proxy(String name, Type type, int delay, int historyDelay) {
        this.name = name;
        this.type = type;
        this.delay = delay;
        this.historyDelay = historyDelay;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    /** The last measured delay in ms. */
    public int getDelay() {
        return delay;
    }

    /** The delay kept from earlier checks, 0 when none. */
    public int getHistoryDelay() {
        return historyDelay;
    }
}
