/*
 * Fixed release-build flags: debug, test mode, ads, billing and the debug menu are off, while
 * analytics, crash reporting and update checks are on. As compile-time constants their values are
 * inlined at each use, so changing one means recompiling the code that reads it.
 */
package com.melnovio.common;

public final class BuildFlags {
    public static final boolean isDebug = false;
    public static final String packageName = "com.melnovio.common";
    public static final String buildType = "release";
    public static final String channel = "google";
    public static final boolean analyticsEnabled = true;
    public static final boolean testMode = false;
    public static final boolean crashReportingEnabled = true;
    public static final boolean adsEnabled = false;
    public static final boolean billingEnabled = false;
    public static final boolean verboseLogging = false;
    public static final boolean updateCheckEnabled = true;
    public static final boolean debugMenuEnabled = false;
}
