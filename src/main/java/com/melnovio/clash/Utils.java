/*
 * Holds no members; the private constructor prevents creating instances.
 */
package com.melnovio.clash;

public final class Utils {

    private Utils() {
    }
}
