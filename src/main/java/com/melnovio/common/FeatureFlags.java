/*
 * Three static methods return constant booleans, one false and two true, with no inputs or state.
 */
package com.melnovio.common;

/**
 * Fixed boolean switches.
 */
public class FeatureFlags {

    public static boolean alwaysFalse() {
        return false;
    }

    public static boolean alwaysTrue() {
        return true;
    }

    public static boolean alwaysEnabled() {
        return true;
    }
}
