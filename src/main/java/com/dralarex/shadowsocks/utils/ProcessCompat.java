/*
 * Wraps Process.destroy so a helper process can be torn down without null checks or exception
 * handling.
 */
package com.dralarex.shadowsocks.utils;

public class ProcessCompat {

    /**
     * Null-safe; errors while destroying are ignored.
     */
    public static void destroy(Process process) {
        if (process == null) {
            return;
        }
        try {
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
