/*
 * Label lookups for RegisterPageListener codes: entrance, already-registered error type, sign page
 * and third-pay entrance. Every lookup returns an empty string for an unmatched code, and none
 * reads its listener argument.
 */
package app.analytics;

public final class RegisterEventNames {

    /**
     * Entrance codes 1 to 6 have labels; ENTRANCE_UNKNOWN (0) gives an empty string.
     */
    public static String getEntranceName(RegisterPageListener listener, int entrance) {
        switch (entrance) {
            case RegisterPageListener.ENTRANCE_SIDE_BAR_SIGN_IN:
                return "side_bar_sign_in";
            case RegisterPageListener.ENTRANCE_THIRD_PAY:
                return "third_party_payment";
            case RegisterPageListener.ENTRANCE_ACCOUNT_EXIST:
                return "account_exist";
            case RegisterPageListener.ENTRANCE_PAYMENT_AUTO:
                return "finished_payment_auto";
            case RegisterPageListener.ENTRANCE_PAYMENT_REFRESH:
                return "finished_payment_refresh";
            case RegisterPageListener.ENTRANCE_PAYMENT_BITPAY:
                return "finished_payment_bitpay";
            default:
                return "";
        }
    }

    public static String getAlreadyRegisteredName(RegisterPageListener listener, int type) {
        switch (type) {
            case RegisterPageListener.TYPE_ALREADY_REG:
                return "already_reg";
            case RegisterPageListener.TYPE_EMAIL_FORMAT:
                return "email_format";
            default:
                return "";
        }
    }

    /**
     * Code 1 gives the sign-in page label and 2 the sign-up page label; anything else gives an
     * empty string.
     */
    public static String getSignPageName(RegisterPageListener listener, int code) {
        switch (code) {
            case 1:
                return "sign_in_page";
            case 2:
                return "sign_up_page";
            default:
                return "";
        }
    }

    /**
     * Only code 1 has a label here. ENTRANCE_THIRD_PAY is 2 and gives an empty string in this
     * lookup, while getEntranceName turns 2 into the same third_party_payment text.
     */
    public static String getThirdPayEntranceName(RegisterPageListener listener, int entrance) {
        switch (entrance) {
            case 1:
                return "third_party_payment";
            default:
                return "";
        }
    }
}
