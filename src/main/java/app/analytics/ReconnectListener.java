package app.analytics;

import androidx.annotation.Nullable;

public interface ReconnectListener {
    /**
     * Page and button ids both start at 1, so a number's meaning depends on which parameter
     * receives it.
     */
    int PAGE_FIX_SERVER = 1;
    int PAGE_SMART_ONE_BTN = 2;
    int PAGE_SMART_TWO_BTN = 3;
    int PAGE_SUPPORT = 4;
    int PAGE_OTHER_ERROR = 5;
    /**
     * A button id that continues the BUTTON_ sequence 1 to 5, even though it is declared among the
     * page ids.
     */
    int BUTTON_CUSTOMER_SUPPORT = 6;

    void onReconnectPageEvent30(int pageType);

    void onReconnectPageEvent40(int pageType);

    void onReconnectPageEvent50(int pageType);

    void onReconnectPageEventWithName(
        int pageType, int actionCode, int buttonId, String selectedName);

    // Button action log
    int BUTTON_RESET_NETWORK = 1;
    int BUTTON_RECONNECT = 2;
    int BUTTON_SMART_LOCATION = 3;
    int BUTTON_SPECIFIC_SERVER = 4;
    int BUTTON_UPGRADE_PLAN = 5;

    void onReconnectPageAction(int pageType, int actionCode);

    void onReconnectButtonEvent(int pageType, int buttonId, String selectedName);

    /**
     * Takes resolved names, and any of them may be null.
     */
    void onReconnectAction(
        @Nullable String pageName, int actionCode, @Nullable String buttonName,
        @Nullable String extra, @Nullable String selectedName);

    void onReconnectPageEvent60(int pageType);

    void onReconnectPageEvent70(int pageType);

    void onReconnectButtonClick(int pageType, int buttonId);

    void onReconnectPageFailCount(int pageType, int failCount);

    void onReconnectPageEvent80(int pageType);

    void onReconnectPageEvent81(int pageType);

    void onReconnectPageEvent82(int pageType);
}
