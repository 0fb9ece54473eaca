package com.tordevio.core;

/**
 * Build-time values for the release variant; DEBUG is false here.
 */
public final class AppConstants {
    // Fields from build type: release
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    // Fields from the variant
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.tordevio.core";
}
