// Stand-in for Clash for Android's core model (not served): proxy ordering.
package com.github.kr328.clash.core.model;

public enum ProxySort {
    Default, Title, Delay
}
