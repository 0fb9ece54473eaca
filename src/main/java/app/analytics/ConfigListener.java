/*
 * Config callback contract where only auth must be implemented, because getConfigName is a default
 * that delegates to ConfigEventNames.
 */
package app.analytics;

public interface ConfigListener {
    int CONFIG_TYPE_NONE = 0;
    int CONFIG_TYPE_PRIMARY = 10;
    int CONFIG_TYPE_SECONDARY = 20;
    int CONFIG_TYPE_DEFAULT = 0;

    default String getConfigName(int type) {
        return ConfigEventNames.getConfigRequestName(this, type);
    }

    void auth(int type, int duration);
}
