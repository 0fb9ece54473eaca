/*
 * Reads and writes a persisted flag for whether the last run crashed, kept in preferences under
 * one key and read as false when absent.
 */
package com.tordevio.core.crash;

import com.tordevio.core.util.PrefsUtils;

public class CrashFlags {
    private static final String KEY_LAST_CRASH = "crashproxy_last_crash";

    public static boolean hasLastCrash() {
        return (Boolean) PrefsUtils.get(KEY_LAST_CRASH, Boolean.FALSE);
    }

    public static void setLastCrash(boolean crash) {
        PrefsUtils.put(KEY_LAST_CRASH, crash);
    }
}
