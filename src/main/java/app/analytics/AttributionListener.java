/*
 * Callback contract for attribution progress, timeout and completion, each call keyed by an
 * integer type.
 */
package app.analytics;

public interface AttributionListener {
    void onAttributing(int type);

    void onAttributeButTimeout(int type);

    void onAttributeSetupButTimeout(int type);

    void onAttributed(int type, long duration);
}
