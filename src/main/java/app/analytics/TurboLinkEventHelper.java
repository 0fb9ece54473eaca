/*
 * Resolves source codes to names and drives TurboLinkListener's callbacks. An entrance show
 * becomes action 10 through onTurboLinkEvent2, which resolves the source and ends in
 * onTurboLinkEvent.
 */
package app.analytics;

public final class TurboLinkEventHelper {

    /**
     * Unknown source codes return null, not an empty string.
     */
    public static String getTurboLinkSourceName(int entrance) {
        switch (entrance) {
            case TurboLinkListener.TURBO_SOURCE_EMAIL:
                return "email";
            case TurboLinkListener.TURBO_SOURCE_APP:
                return "app";
            default:
                return null;
        }
    }

    public static void reportTurboLinkAction(TurboLinkListener listener, int sourceId, int actionId) {
        String sourceName = getTurboLinkSourceName(sourceId);
        listener.onTurboLinkEvent(sourceName, actionId);
    }

    public static void reportEntranceEvent(TurboLinkListener listener, int entranceId) {
        // Routes through the listener default, so the entrance id is treated as a source code: 1
        // becomes email and 2 becomes app.
        listener.onTurboLinkEvent2(entranceId, 10);
    }
}
