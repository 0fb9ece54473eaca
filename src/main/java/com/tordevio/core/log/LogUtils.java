/*
 * Routes log calls at five priorities, plus two formatted shortcuts, through one private log
 * method that drops everything while XlogConfig.logEnable is off. That method resolves the tag,
 * picks a Throwable to attach, formats the message with the arguments, then prints to logcat and
 * hands the same line to XlogConfig.write for the log file.
 */
package com.tordevio.core.log;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Log front of the app: writes through android.util.Log (and the open log file) while
 * XlogConfig.logEnable is on. The two-argument forms take a tag (any object, its class name is
 * used unless it is a String) and a message that is formatted with the remaining arguments.
 */
public class LogUtils {
    private static final String DEFAULT_TAG = "LogUtils";

    public static void setLogEnable(boolean enable) {
        XlogConfig.logEnable = enable;
    }

    public static void v(Object msg) {
        // One-argument forms pass null arguments, so a % in the message is printed as is and never
        // formatted.
        log(Log.VERBOSE, DEFAULT_TAG, msg, null);
    }

    public static void v(Object tag, Object msg, Object... args) {
        log(Log.VERBOSE, tag, msg, args);
    }

    public static void d(Object msg) {
        log(Log.DEBUG, DEFAULT_TAG, msg, null);
    }

    public static void d(Object tag, Object msg, Object... args) {
        log(Log.DEBUG, tag, msg, args);
    }

    public static void i(Object msg) {
        log(Log.INFO, DEFAULT_TAG, msg, null);
    }

    public static void i(Object tag, Object msg, Object... args) {
        log(Log.INFO, tag, msg, args);
    }

    public static void w(Object msg) {
        log(Log.WARN, DEFAULT_TAG, msg, null);
    }

    public static void w(Object tag, Object msg, Object... args) {
        log(Log.WARN, tag, msg, args);
    }

    public static void e(Object msg) {
        log(Log.ERROR, DEFAULT_TAG, msg, null);
    }

    public static void e(Object tag, Object msg, Object... args) {
        log(Log.ERROR, tag, msg, args);
    }

    public static void dFormat(Object tag, String format, Object... args) {
        log(Log.DEBUG, tag, format, args);
    }

    public static void iFormat(Object tag, String format, Object... args) {
        log(Log.INFO, tag, format, args);
    }

    private static void log(int priority, Object tag, Object msg, Object[] args) {
        if (!XlogConfig.logEnable) {
            return;
        }
        // A String tag is used as is, null becomes LogUtils, and any other object gives its
        // class's simple name, e.g. an instance of MainActivity gives MainActivity.
        String tagText = tag instanceof String ? (String) tag
                : tag == null ? DEFAULT_TAG : tag.getClass().getSimpleName();
        // A Throwable message wins over a Throwable tag; a Throwable as last argument overrides
        // both, and its stack trace is appended after a newline.
        Throwable tr = msg instanceof Throwable ? (Throwable) msg
                : tag instanceof Throwable ? (Throwable) tag : null;
        String text = String.valueOf(msg);
        if (args != null && args.length > 0) {
            if (args[args.length - 1] instanceof Throwable) {
                tr = (Throwable) args[args.length - 1];
            }
            try {
                // Arguments beyond the format's specifiers are ignored by String.format.
                text = String.format(text, args);
            } catch (IllegalFormatException e) {
                // On a bad format the arguments are appended with spaces instead, e.g. "id=%d"
                // with "x" gives "id=%d x".
                StringBuilder sb = new StringBuilder(text);
                for (Object arg : args) {
                    sb.append(' ').append(arg);
                }
                text = sb.toString();
            }
        }
        if (tr != null) {
            text = text + '\n' + Log.getStackTraceString(tr);
        }
        Log.println(priority, tagText, text);
        XlogConfig.write(tagText + ": " + text);
    }
}
