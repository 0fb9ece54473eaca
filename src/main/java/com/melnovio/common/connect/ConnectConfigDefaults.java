/*
 * Static fallbacks for the six optional ConnectConfig getters: each takes the config it serves,
 * ignores it and returns null, so a caller sees the same result as from an implementation that
 * supplies no value.
 */
package com.melnovio.common.connect;

import androidx.annotation.Nullable;

import java.util.Map;

public final class ConnectConfigDefaults {
        @Nullable
        public static Map getBootChunks(ConnectConfig config) {
                return null;
        }

        @Nullable
        public static Boolean isDnsViaProxy(ConnectConfig config) {
                return null;
        }

        @Nullable
        public static Boolean isUtEnhancedTest(ConnectConfig config) {
                return null;
        }

        @Nullable
        public static Integer getUtConcurrency(ConnectConfig config) {
                return null;
        }

        @Nullable
        public static Integer getUtIntervalSec(ConnectConfig config) {
                return null;
        }

        @Nullable
        public static Integer getUtToleranceMs(ConnectConfig config) {
                return null;
        }
}
