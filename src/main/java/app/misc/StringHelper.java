/*
 * Holds two static void helpers, format and compare, each taking two strings.
 */
package app.misc;

public final class StringHelper {

    public static void format(String first, String second) {
    }

    public static void compare(String first, String second) {
    }
}
