// Stand-in for the Go core's global bridge (native, not served): where the core reports its errors, by caller name.
package com.github.kr328.clash.core.bridge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GlobalBridge {

    public interface ErrorHandler {
        void onError(Throwable throwable);
    }

    private static final Map<String, ErrorHandler> handlers = new ConcurrentHashMap<>();

    private GlobalBridge() {
    }

    public static void register(String name, ErrorHandler handler) {
        handlers.put(name, handler);
    }
}
