/*
 * Sets up per-process log locations, starts and stops the xlog service, and zips collected logs,
 * with all settings held in static XlogConfig fields. initLog reads the current process name from
 * /proc, compares it with the package name to tell the main process from a child, and writes
 * logPath, namePrefix and the cache directory before pushing them through the XlogConfig setters.
 * zipLogs walks logDir plus "/logs" recursively, gathers the matching log files newest first, and
 * writes the archive into that same directory.
 */
package com.tordevio.core.log;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tordevio.core.util.ZipUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 日志写入获取配置工具类
 */
public class LogHelper {

    private static final String TAG = "LogHelper";

    /**
     * 启动xlog服务
     */
    public static void startXlog() {
        // Catching Throwable means any failure while opening is printed and swallowed, so callers
        // get no failure signal.
        try {
            XlogConfig.open();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 压缩日志文件
     * @param fileName 压缩包文件名，生成在日志目录下
     */
    public static void zipLogs(String fileName) {
        // If the logs directory is missing, ZipUtils still receives this empty list.
        List<File> files = new ArrayList<>();
        // The main process writes straight into this folder and child processes into its
        // subfolders, which the recursive walk also covers.
        String path = getBaseDir() + File.separator + "logs";
        File file = new File(path);
        if (file.exists()) {
            files = listLogFiles(path);
        }
        LogUtils.d(TAG, "zip path = %s", path + File.separator + fileName);
        try {
            ZipUtils.zipFiles(files, new File(path + File.separator + fileName));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭xlog服务
     */
    public static void stopXlog() {
        try {
            XlogConfig.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取日志根目录
     */
    private static String getBaseDir() {
        return XlogConfig.logDir;
    }

    private static List<File> listLogFiles(String rootDirPath) {
        List<File> files = collectLogFiles(rootDirPath, new ArrayList<>());
        if (files != null && files.size() > 0) {
            // The comparator puts newer files first: a file modified at 200 sorts before one
            // modified at 100.
            Collections.sort(files, (oo1, oo2) -> compareLastModified(oo1, oo2));
        }
        return files;
    }

    /**
     * Adds matches into the given list and returns that same list; a root that is not a directory
     * leaves it unchanged.
     */
    private static List<File> collectLogFiles(String rootDirPath, List<File> files) {
        File rootDir = new File(rootDirPath);
        //判断是否为文件夹
        if (!rootDir.isDirectory()) {
            return files;
        }
        //获取文件夹下的所有文件
        File[] tempFileList = rootDir.listFiles();
        if (tempFileList != null && tempFileList.length > 0) {
            for (File temp : tempFileList) {
                if (temp.isDirectory()) {
                    collectLogFiles(temp.getAbsolutePath(), files);
                } else {
                    // Matching is by suffix, so "a.xlog" and "main_log.txt" are kept but
                    // "log.txt.bak" is not.
                    if (temp.getAbsolutePath().endsWith(".xlog") || temp.getAbsolutePath().endsWith("log.txt")) {
                        files.add(temp);
                    }
                }
            }
        }
        return files;
    }


    public static String getProcessName(Context context) {
        BufferedReader reader = null;
        try {
            File file = new File("/proc/" + android.os.Process.myPid() + "/" + "cmdline");
            reader = new BufferedReader(new FileReader(file));
            //processname存放的就是进程名
            String processname = reader.readLine().trim();
            return processname;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // An empty name is treated as a child process by isMainProcess, giving logPath "/logs/"
        // and an empty prefix.
        return "";
    }

    public static void initLog(@NonNull final Context context) {
        String processName = getProcessName(context);
        setupLog(context, processName);
    }

    /**
     * For example, process "com.app:push" logs to "/logs/com.app:push" with cache
     * "xlog/com.app:push", while the main process uses "/logs" and "xlog/".
     */
    private static void setupLog(@NonNull final Context context, @NonNull String processName) {
        try {
            if (!isMainProcess(context, processName)) {
                // 定义子进程的日志文件目录
                XlogConfig.logPath = String.format("/logs/%s", processName);
                // 子进程的日志文件名前缀
                XlogConfig.namePrefix = processName;
            } else {
                // 定义主进程的日志文件目录
                XlogConfig.logPath = "/logs";
            }
            // 设置缓存目录
            XlogConfig.initCacheDir(context, "xlog/" + (isMainProcess(context, processName) ? "" : processName));
            XlogConfig.setLogDir(XlogConfig.logDir);
            XlogConfig.setLogPath(XlogConfig.logPath);

            // Logging is switched on whenever setup reaches this point; any earlier exception
            // skips it.
            LogUtils.setLogEnable(true);
            LogUtils.i(TAG,String.format("log:%s,cache:%s", XlogConfig.logDir + XlogConfig.logPath, XlogConfig.cacheDir));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static boolean isMainProcess(@NonNull final Context context, @NonNull String processName) {
        // Android names the main process after the package, so any other non-empty name counts as
        // a child.
        return !TextUtils.isEmpty(processName) && context.getPackageName().equals(processName);
    }

    private static int compareLastModified(File oo1, File oo2) {
        return Long.compare(oo2.lastModified(), oo1.lastModified());
    }

    /**
     * Writes the XlogConfig field directly, unlike setupLog, which calls LogUtils.setLogEnable.
     */
    public static void setLogEnable(boolean enable) {
        XlogConfig.logEnable = enable;
    }

}
