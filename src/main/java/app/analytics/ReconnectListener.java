/*
 * Reconnect analytics listener whose single abstract method, onReconnectAction, receives every
 * event. Each default method passes a page or button code to ReconnectEventHelper, which resolves
 * names and fixes the action code. Overriding onReconnectPageAction or onReconnectButtonEvent
 * changes every path that runs through it.
 */
package app.analytics;

import androidx.annotation.Nullable;

public interface ReconnectListener {
    /**
     * Page codes 1 to 5 for getReconnectPageName; BUTTON_CUSTOMER_SUPPORT (6) in this block
     * belongs to the button codes.
     */
    int PAGE_FIX_SERVER = 1;
    int PAGE_SMART_ONE_BTN = 2;
    int PAGE_SMART_TWO_BTN = 3;
    int PAGE_SUPPORT = 4;
    int PAGE_OTHER_ERROR = 5;
    int BUTTON_CUSTOMER_SUPPORT = 6;

    default void onReconnectPageEvent30(int pageType) {
        ReconnectEventHelper.reportPageShow(this, pageType);
    }

    default void onReconnectPageEvent40(int pageType) {
        ReconnectEventHelper.reportPageEvent40(this, pageType);
    }

    default void onReconnectPageEvent50(int pageType) {
        ReconnectEventHelper.reportPageEvent50(this, pageType);
    }

    /**
     * Resolves the page and button codes to names and forwards the caller's action code with the
     * selected name.
     */
    default void onReconnectPageEventWithName(
        int pageType, int actionCode, int buttonId, String selectedName) {
        ReconnectEventHelper.reportReconnectActionWithButton(this, pageType, actionCode, buttonId, selectedName);
    }

    // Button action log
    int BUTTON_RESET_NETWORK = 1;
    /**
     * Button codes 1 to 5, with 6 declared above, resolved by getReconnectButtonName; unknown
     * codes become null.
     */
    int BUTTON_RECONNECT = 2;
    int BUTTON_SMART_LOCATION = 3;
    int BUTTON_SPECIFIC_SERVER = 4;
    int BUTTON_UPGRADE_PLAN = 5;

    /**
     * Shared route for the fixed-code page events, so overriding it affects actions 30, 40, 50,
     * 60, 70, 80, 81 and 82.
     */
    default void onReconnectPageAction(int pageType, int actionCode) {
        ReconnectEventHelper.reportReconnectAction(this, pageType, actionCode);
    }

    /**
     * Sends action 20 through onReconnectPageEventWithName, whatever button is given.
     */
    default void onReconnectButtonEvent(int pageType, int buttonId, String selectedName) {
        ReconnectEventHelper.reportButtonClickWithName(this, pageType, buttonId, selectedName);
    }

    /**
     * pageName and buttonName are null for unknown codes; extra carries only the fail count, and
     * selectedName only a button selection.
     */
    void onReconnectAction(
        @Nullable String pageName, int actionCode, @Nullable String buttonName,
        @Nullable String extra, @Nullable String selectedName);

    default void onReconnectPageEvent60(int pageType) {
        ReconnectEventHelper.reportPageEvent60(this, pageType);
    }

    default void onReconnectPageEvent70(int pageType) {
        ReconnectEventHelper.reportPageEvent70(this, pageType);
    }

    /**
     * Routes through onReconnectButtonEvent with a null selection.
     */
    default void onReconnectButtonClick(int pageType, int buttonId) {
        ReconnectEventHelper.reportButtonClick(this, pageType, buttonId);
    }

    /**
     * Action 10 with the count sent as text.
     */
    default void onReconnectPageFailCount(int pageType, int failCount) {
        ReconnectEventHelper.reportPageFailCount(this, pageType, failCount);
    }

    default void onReconnectPageEvent80(int pageType) {
        ReconnectEventHelper.reportPageEvent80(this, pageType);
    }

    default void onReconnectPageEvent81(int pageType) {
        ReconnectEventHelper.reportPageEvent81(this, pageType);
    }

    default void onReconnectPageEvent82(int pageType) {
        ReconnectEventHelper.reportPageEvent82(this, pageType);
    }
}
