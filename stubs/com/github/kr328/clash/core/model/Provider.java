// Stand-in for Clash for Android's core model (not served): a proxy or rule provider.
package com.github.kr328.clash.core.model;

public class Provider {
    public enum Type {
        Proxy, Rule
    }
}
