/*
 * Records whether the device looks memory-constrained and, on Android 11 (API 30) and later, the
 * most recent process exit record the system kept for this app. loadExitInfo has to run first;
 * until it does, isLowMemory and hasLowMemoryFlag return false and getLastExitInfo returns null.
 * Results sit in static atomic and volatile fields, so calls from any thread see them once loaded.
 * getLastExitInfo copies the stored record into a plain ExitInfo that carries the reason code, its
 * name, the description and the timestamp.
 */
package com.melnovio.common.utils;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppExitInfoUtils {
    /**
     * Set by loadExitInfo from checkLowMemory's result: true on low-RAM devices or when the system
     * reports low memory at load time.
     */
    private static final AtomicBoolean lowMemory = new AtomicBoolean(false);
    /**
     * Wider flag: also turned on when the per-app heap class is below 256 MB; nothing here ever
     * clears it.
     */
    private static final AtomicBoolean lowRam = new AtomicBoolean(false);

    /**
     * Written only on API 30 and later, so it stays null on older devices.
     */
    @Nullable
    private static volatile ApplicationExitInfo lastExitInfo;

    /**
     * 原因转文字
     *
     * @param reason 原因码，如 {@link ApplicationExitInfo#REASON_CRASH_NATIVE}
     */
    public static String reasonName(int reason) {
        // Maps each reason code to its constant's name; a code not listed falls through and comes
        // back as its decimal text.
        switch (reason) {
            case ApplicationExitInfo.REASON_UNKNOWN:
                return "UNKNOWN";
            case ApplicationExitInfo.REASON_ANR:
                return "ANR";
            case ApplicationExitInfo.REASON_CRASH:
                return "CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_SIGNALED:
                return "SIGNALED";
            case ApplicationExitInfo.REASON_OTHER:
                return "OTHER";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
                return "PACKAGE_STATE_CHANGE";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
                return "PACKAGE_UPDATED";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return "EXIT_SELF";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_USER_STOPPED:
                return "USER_STOPPED";
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                return "USER_REQUESTED";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_FREEZER:
                return "FREEZER";
        }
        return String.valueOf(reason);
    }

    /**
     * 拿上一次退出的原因
     */
    @Nullable
    public static ExitInfo getLastExitInfo() {
        // ApplicationExitInfo only exists from API 30, so older devices return before touching it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }
        ApplicationExitInfo info = lastExitInfo;
        if (info == null) {
            return null;
        }
        int reason = info.getReason();
        long timestamp = info.getTimestamp();
        String description = info.getDescription();
        return new ExitInfo(
                reason,
                reasonName(reason),
                description,
                timestamp
        );
    }

    /**
     * Each call re-reads the memory state, overwriting lowMemory, and replaces lastExitInfo only
     * when a newer record is found.
     */
    public static void loadExitInfo(Context context) {
        final Context app = context;
        ActivityManager am;
        try {
            am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        } catch (Throwable t) {
            // Without ActivityManager neither the memory flags nor the exit record can be read, so
            // the method stops here.
            RxErrorUtils.reportError(t);
            return;
        }

        try {
            lowMemory.set(checkLowMemory(am, app));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                List<ApplicationExitInfo> hist =
                        am.getHistoricalProcessExitReasons(app.getPackageName(), 0, 0);
                if (!hist.isEmpty()) {
                    ApplicationExitInfo e = hist.get(0);
                    // A null entry leaves any earlier stored record in place.
                    if (e != null) {
                        lastExitInfo = e;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * 是否低内存
     */
    public static boolean isLowMemory() {
        return lowMemory.get();
    }

    /**
     * Returns true for a low-RAM device or current system low memory; lowRam can also turn true
     * while the result stays false, e.g. a heap class of 192 MB with no system low-memory signal
     * gives false but sets lowRam.
     */
    private static boolean checkLowMemory(@NonNull ActivityManager am,
                                          @NonNull Context app) {
        if (am.isLowRamDevice()) {
            lowRam.set(true);
            return true;
        }

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // getMemoryClass is the per-app heap limit in megabytes.
        int memoryClass = am.getMemoryClass();
        if (memoryClass < 256) {
            lowRam.set(true);
        }
        if (mi.lowMemory) {
            lowRam.set(true);
            return true;
        }
        return false;
    }

    /**
     * True if either flag is set, so it also covers the small-heap case that isLowMemory does not.
     */
    public static boolean hasLowMemoryFlag() {
        if (isLowMemory()) return true;
        return lowRam.get();
    }


    /**
     * Immutable snapshot of one exit record; description is passed through as the platform returns
     * it and may be null.
     */
    public static class ExitInfo {
        public final int reason;
        public final String reasonName;
        public final String description;
        public final long timestamp;

        public ExitInfo(int reason, String reasonName,
                        String description, long timestamp) {
            this.reason = reason;
            this.reasonName = reasonName;
            this.description = description;
            this.timestamp = timestamp;
        }
    }
}
