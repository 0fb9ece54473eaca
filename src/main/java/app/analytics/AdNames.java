/*
 * Turns an integer type into a short event label: 1 gives "ad", 2 gives "splash", and any other
 * code an empty string.
 */
package app.analytics;

public final class AdNames {
    public static String getAdTypeName(HomePageListener listener, int type) {
        switch (type) {
            case 1:
                return "ad";
            case 2:
                return "splash";
            default:
                return "";
        }
    }

}
