package com.dralarex.shadowsocks.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

public class ConfigUtils {
    /**
     * shadowsocks-libev config: server, server port, local port, password, method, timeout in s.
     */
    public static final String SHADOWSOCKS = "{\"server\": \"%s\", \"server_port\": %d, \"local_port\": %d, \"password\": %s, \"method\": \"%s\", \"timeout\": %d}";

    /**
     * Null when the file cannot be opened for writing.
     */
    public static PrintWriter printToFile(File file) {
        try {
            return new PrintWriter(file);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
