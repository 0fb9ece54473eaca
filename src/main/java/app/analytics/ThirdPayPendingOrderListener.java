/*
 * Callback contract for checking and notifying about pending third-pay orders. Implementers supply
 * five callbacks, and the default getters turn codes into labels through LoginEventNames.
 */
package app.analytics;

public interface ThirdPayPendingOrderListener {
    int ACTION_CHECK_PROCESS = 10;
    int ACTION_SHOW_BAR = 20;
    int ACTION_CLOSE_NOTIFY = 30;
    int ACTION_GOT_RESPONSE = 40;
    int ACTION_SHOW_NOTIFY = 50;
    int CLOSE_BY_USER = 1;
    int CLOSE_BY_TIMEOUT = 2;
    /**
     * Status codes for getPendingOrderStatusName: 1 success, 2 failed, 3 processing; other values
     * give an empty string.
     */
    int STATUS_SUCCESS = 1;
    int STATUS_FAILED = 2;
    int STATUS_PROCESSING = 3;

    /**
     * Uses the login state table, so action 1 gives login, 2 gives not_login, and the ACTION_
     * codes 10 to 50 give an empty string.
     */
    default String getPendingOrderActionName(int action) {
        return LoginEventNames.getLoginStateName(this, action);
    }

    void onThirdPayPendingOrderCheckProcess(int action);

    void onThirdPayPendingOrderGotCheckResponse(int action);

    void onThirdPayPendingOrderShowBar();

    void onThirdPayPendingOrderShowStatusNotify(int action, int status);

    void onThirdPayPendingOrderCloseStatusNotify(int action, int status);

    default String getPendingOrderStatusName(int status) {
        return LoginEventNames.getBitpayStateName(this, status);
    }
}
