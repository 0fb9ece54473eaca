package com.tordevio.core.log;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Where the log files go and whether logging is on. The file opens once its path is set (at the
 * log's setup); while open, every line that LogUtils prints is also appended to
 * logDir + logPath + "/" + namePrefix + "log.txt".
 */
public class XlogConfig {
    public static String rootPath = "";
    public static String logDir;
    public static String logPath = "/logs";
    public static String cacheDir;
    public static String namePrefix = "";
    public static volatile boolean logEnable = true;

    private static Writer writer;

    public static void initCacheDir(Context context, String dir) {
        File base = context.getFilesDir();
        cacheDir = new File(base, dir).getAbsolutePath();
        if (logDir == null) {
            logDir = base.getAbsolutePath();
        }
    }

    public static void setLogDir(String dir) {
        logDir = dir;
    }

    public static void setLogPath(String path) {
        logPath = path;
        LogHelper.startXlog();
    }

    public static synchronized void open() throws IOException {
        if (writer != null || logDir == null) {
            return;
        }
        File dir = new File(logDir + logPath);
        dir.mkdirs();
        writer = new FileWriter(new File(dir, namePrefix + "log.txt"), true);
    }

    public static synchronized void close() throws IOException {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }

    static synchronized void write(String line) {
        if (writer == null) {
            return;
        }
        try {
            writer.write(line);
            writer.write('\n');
            writer.flush();
        } catch (IOException ignored) {
        }
    }
}
