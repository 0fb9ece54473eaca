/*
 * Listener with one abstract callback, onTurboLinkEvent, whose source name is null for codes other
 * than 1 and 2.
 */
package app.analytics;

public interface TurboLinkListener {
    int TURBO_SOURCE_EMAIL = 1;
    int TURBO_SOURCE_APP = 2;

    /**
     * Sends action 10 for the given source.
     */
    default void onTurboLinkEntranceShow(int sourceType) {
        TurboLinkEventHelper.reportEntranceEvent(this, sourceType);
    }

    default void onTurboLinkEvent2(int sourceType, int action) {
        TurboLinkEventHelper.reportTurboLinkAction(this, sourceType, action);
    }

    void onTurboLinkEvent(String sourceName, int action);
}
