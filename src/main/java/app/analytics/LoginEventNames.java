/*
 * Label lookups for pending order status and login state, plus a reader of the current login state
 * from the UserManager singleton. The codes that getUserLoginState returns are the same ones
 * getLoginStateName turns into labels.
 */
package app.analytics;

import com.melnovio.common.user.UserManager;

public final class LoginEventNames {

    /**
     * Status 1 is success, 2 failed and 3 processing; any other code gives an empty string.
     */
    public static String getBitpayStateName(ThirdPayPendingOrderListener listener, int state) {
        switch (state) {
            case ThirdPayPendingOrderListener.STATUS_PROCESSING:
                return "bitpay_procesing";
            case ThirdPayPendingOrderListener.STATUS_SUCCESS:
                return "bitpay_successful";
            case ThirdPayPendingOrderListener.STATUS_FAILED:
                return "bitpay_fail";
            default:
                return "";
        }
    }

    /**
     * Returns 1 when an account is logged in and 2 otherwise, which getLoginStateName turns into
     * login and not_login.
     */
    public static int getUserLoginState() {
        return UserManager.getInstance().isAccountLogin() ? 1 : 2;
    }

    public static String getLoginStateName(ThirdPayPendingOrderListener listener, int state) {
        switch (state) {
            case 1:
                return "login";
            case 2:
                return "not_login";
            default:
                return "";
        }
    }
}
