// Stand-in for Clash for Android's core model (not served): the tunnel mode.
package com.github.kr328.clash.core.model;

public class TunnelState {
    public enum Mode {
        Direct, Global, Rule
    }

    public final Mode mode;

    public TunnelState(Mode mode) {
        this.mode = mode;
    }
}
