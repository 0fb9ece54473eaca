// Stand-in for Clash for Android's core error (not served): an error raised in the Go core.
package com.github.kr328.clash.core.bridge;

public class ClashException extends RuntimeException {
    private final String nativeStacktrace;

    public ClashException(String message, String nativeStacktrace) {
        super(message);
        this.nativeStacktrace = nativeStacktrace;
    }

    public String getNativeStacktrace() {
        return nativeStacktrace;
    }
}
