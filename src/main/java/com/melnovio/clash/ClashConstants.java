package com.melnovio.clash;

/**
 * These compile-time constants are inlined, so callers must be rebuilt after a change.
 */
public final class ClashConstants {

    public final static String PACKAGE_NAME = "com.melnovio.clash";
    public final static boolean DEBUG = false;
    public final static String BUILD_TYPE = "release";
}
