/*
 * Turns reconnect page and button codes into calls on ReconnectListener.onReconnectAction, the one
 * method implementers must provide. The numbered report methods and reportPageShow each send one
 * fixed action code. Page and button codes are turned into names here, and unknown codes become
 * null rather than an empty string, matching the @Nullable parameters of onReconnectAction. Calls
 * often bounce: a report method invokes a ReconnectListener default, which calls back into
 * reportReconnectAction or reportReconnectActionWithButton before reaching onReconnectAction.
 */
package app.analytics;

public final class ReconnectEventHelper {

    /**
     * Goes through the listener's onReconnectPageAction default, so an implementer that overrides
     * it sees action 40 before it reaches onReconnectAction.
     */
    public static void reportPageEvent40(ReconnectListener listener, int pageType) {
        listener.onReconnectPageAction(pageType, 40);
    }

    /**
     * Calls onReconnectAction directly with action 10 and the fail count as decimal text in the
     * extra slot, for example 3 becomes "3"; the button name and selection are null.
     */
    public static void reportPageFailCount(ReconnectListener listener, int pageType, int failCount) {
        listener.onReconnectAction(getReconnectPageName(pageType), 10, null, String.valueOf(failCount), null);
    }

    /**
     * Sends action 20 with a button code through onReconnectPageEventWithName, which resolves both
     * page and button names.
     */
    public static void reportButtonClickWithName(ReconnectListener listener, int pageType, int buttonId, String name) {
        listener.onReconnectPageEventWithName(pageType, 20, buttonId, name);
    }

    /**
     * Hands off to onReconnectButtonEvent with a null selection. A plain click therefore ends as
     * action 20 with a button name and a null selectedName.
     */
    public static void reportButtonClick(ReconnectListener listener, int pageType, int buttonId) {
        listener.onReconnectButtonEvent(pageType, buttonId, null);
    }

    /**
     * Action 30, the code onReconnectPageEvent30 uses.
     */
    public static void reportPageShow(ReconnectListener listener, int pageType) {
        listener.onReconnectPageAction(pageType, 30);
    }

    /**
     * This method and the four after it differ only in their fixed code: 50, 60, 70, 80, 81 and
     * 82.
     */
    public static void reportPageEvent50(ReconnectListener listener, int pageType) {
        listener.onReconnectPageAction(pageType, 50);
    }

    public static void reportPageEvent60(ReconnectListener listener, int pageType) {
        listener.onReconnectPageAction(pageType, 60);
    }

    public static void reportPageEvent70(ReconnectListener listener, int pageType) {
        listener.onReconnectPageAction(pageType, 70);
    }

    public static void reportPageEvent80(ReconnectListener listener, int pageType) {
        listener.onReconnectPageAction(pageType, 80);
    }

    public static void reportPageEvent81(ReconnectListener listener, int pageType) {
        listener.onReconnectPageAction(pageType, 81);
    }

    public static void reportPageEvent82(ReconnectListener listener, int pageType) {
        listener.onReconnectPageAction(pageType, 82);
    }

    /**
     * Common end of the page-only paths: it resolves the page name, which may be null, and sends
     * no button, extra or selection.
     */
    public static void reportReconnectAction(ReconnectListener listener, int pageType, int actionCode) {
        String pageName = getReconnectPageName(pageType);
        listener.onReconnectAction(pageName, actionCode, null, null, null);
    }

    /**
     * End of the button paths. An unknown buttonId sends a null button name, but the action is
     * still reported.
     */
    public static void reportReconnectActionWithButton(ReconnectListener listener, int pageType, int actionCode,
                                                       int buttonId, String name) {
        String pageName = getReconnectPageName(pageType);
        String buttonName = getReconnectButtonName(buttonId);
        listener.onReconnectAction(pageName, actionCode, buttonName, null, name);
    }

    /**
     * Pages 1 to 5 have names; any other code, including 0, returns null.
     */
    public static String getReconnectPageName(int pageType) {
        switch (pageType) {
            case ReconnectListener.PAGE_FIX_SERVER:
                return "reconnect_fix_server";
            case ReconnectListener.PAGE_SMART_ONE_BTN:
                return "reconnect_smart_one_btn";
            case ReconnectListener.PAGE_SMART_TWO_BTN:
                return "reconnect_smart_two_btn";
            case ReconnectListener.PAGE_SUPPORT:
                return "reconnect_support";
            case ReconnectListener.PAGE_OTHER_ERROR:
                return "reconnect_other_error";
            default:
                return null;
        }
    }

    /**
     * Buttons 1 to 6 have names, with BUTTON_CUSTOMER_SUPPORT (6) declared beside the page codes
     * in ReconnectListener. Other codes return null.
     */
    public static String getReconnectButtonName(int buttonId) {
        switch (buttonId) {
            case ReconnectListener.BUTTON_RESET_NETWORK:
                return "reset_network";
            case ReconnectListener.BUTTON_RECONNECT:
                return "reconnect";
            case ReconnectListener.BUTTON_SMART_LOCATION:
                return "smart_location";
            case ReconnectListener.BUTTON_SPECIFIC_SERVER:
                return "specific_server";
            case ReconnectListener.BUTTON_UPGRADE_PLAN:
                return "upgrade_plan";
            case ReconnectListener.BUTTON_CUSTOMER_SUPPORT:
                return "customer_support";
            default:
                return null;
        }
    }
}
