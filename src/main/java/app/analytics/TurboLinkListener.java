package app.analytics;

public interface TurboLinkListener {
    int TURBO_SOURCE_EMAIL = 1;
    int TURBO_SOURCE_APP = 2;

    void onTurboLinkEntranceShow(int sourceType);

    /**
     * Takes the numeric source, whereas onTurboLinkEvent takes the resolved name.
     */
    void onTurboLinkEvent2(int sourceType, int action);

    void onTurboLinkEvent(String sourceName, int action);
}
