// Stand-in for shadowsocks' JNI class System (libsystem, native); it also hands currentTimeMillis on to java.lang.System, which it hides in this package.
package com.dralarex.shadowsocks;

public class System {

    /**
     * Sends the descriptor over the local socket at path; -1 on failure. No helper process listens
     * here, so it always fails.
     */
    public static int sendfd(int fd, String path) {
        return -1;
    }

    public static long currentTimeMillis() {
        return java.lang.System.currentTimeMillis();
    }
}
