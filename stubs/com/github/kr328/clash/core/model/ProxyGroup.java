// Stand-in for Clash for Android's core model (not served): a proxy group and its selected proxy.
package com.github.kr328.clash.core.model;

import java.util.List;

public class ProxyGroup {
    private final Proxy.Type type;
    private final List<Proxy> proxies;
    private final String now;

    public ProxyGroup(Proxy.Type type, List<Proxy> proxies, String now) {
        this.type = type;
        this.proxies = proxies;
        this.now = now;
    }

    public Proxy.Type getType() {
        return type;
    }

    public List<Proxy> getProxies() {
        return proxies;
    }

    /** The name of the selected proxy. */
    public String getNow() {
        return now;
    }
}
