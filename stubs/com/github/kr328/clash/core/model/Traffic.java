// Stand-in for Clash for Android's core model (not served): a byte count.
package com.github.kr328.clash.core.model;

public final class Traffic {
    public final long bytes;

    public Traffic(long bytes) {
        this.bytes = bytes;
    }
}
