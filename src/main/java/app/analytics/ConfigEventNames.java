/*
 * Names config request events: only code 0, the value shared by CONFIG_TYPE_DEFAULT and
 * CONFIG_TYPE_NONE, returns config_request, while 10, 20 and any other code give an empty string.
 */
package app.analytics;

public final class ConfigEventNames {

    public static String getConfigRequestName(ConfigListener listener, int entrance) {
        switch (entrance) {
            case ConfigListener.CONFIG_TYPE_DEFAULT:
                return "config_request";
            default:
                return "";
        }
    }
}
