/*
 * Callback contract for the sign-in and register page and for the third-pay email validation
 * dialog and status page. Implementers supply the click, show and close callbacks. The default
 * getters turn entrance, error type and page codes into labels through RegisterEventNames. The int
 * constants are code sets for those arguments, and several sets reuse the same small values.
 */
package app.analytics;

public interface RegisterPageListener {
    /**
     * Entrance codes 1 to 6 named by getEntranceName; ENTRANCE_UNKNOWN (0) has no label.
     */
    int ENTRANCE_SIDE_BAR_SIGN_IN = 1;
    int ENTRANCE_THIRD_PAY = 2;
    int ENTRANCE_ACCOUNT_EXIST = 3;
    int ENTRANCE_PAYMENT_AUTO = 4;
    int ENTRANCE_PAYMENT_REFRESH = 5;
    int ENTRANCE_PAYMENT_BITPAY = 6;

    default String getEntranceName(int entrance) {
        return RegisterEventNames.getEntranceName(this, entrance);
    }

    /**
     * Error type codes for getAlreadyRegisteredType; other values give an empty string.
     */
    int TYPE_ALREADY_REG = 1;
    int TYPE_EMAIL_FORMAT = 2;

    default String getAlreadyRegisteredType(int type) {
        return RegisterEventNames.getAlreadyRegisteredName(this, type);
    }

    /**
     * 1 and 2 select the sign-in or sign-up label; any other code gives an empty string.
     */
    default String getSignPageName(int type) {
        return RegisterEventNames.getSignPageName(this, type);
    }

    int ENTRANCE_UNKNOWN = 0;
    int PAGE_EVENT_FORGET_PASSWORD = 10;
    int PAGE_EVENT_PRIMARY = 20;
    int PAGE_EVENT_SECONDARY = 30;
    int PAGE_EVENT_MANUAL_CLOSE = 40;
    int PAGE_EVENT_SHOW = 41;
    int PAGE_EVENT_SHOW_FROM_THIRD_PAY = 42;
    int PAGE_EVENT_EMAIL_DIALOG = 43;

    void onRegisterPageClickForgetPassword(int entrance, int pageType);

    void onRegisterPageClickPrimaryButton(int entrance, int pageType);

    void onRegisterPageClickSecondaryButton(int entrance, int pageType);

    void onRegisterPageManuallyClose(int entrance, int pageType);

    void onRegisterPageShow(int entrance, int pageType);

    void onRegisterPageShowCallFromThirdPayPageClick(int entrance, int pageType);

    /**
     * Only entrance 1 has a label here, whereas getEntranceName uses 2 for third-pay.
     */
    default String getThirdPayEntranceNameForPage(int entrance) {
        return RegisterEventNames.getThirdPayEntranceName(this, entrance);
    }


    /**
     * Shares value 1 with STATUS_CLICK_RESEND_EMAIL and ENTRANCE_SIDE_BAR_SIGN_IN, so the meaning
     * of 1 depends on which callback carries it.
     */
    int DIALOG_CLICK_CANCEL = 1;

    void onThirdPayPageEmailValidationDialogClickCancel(int entrance, int pageType, String keyName);

    int STATUS_CLICK_RESEND_EMAIL = 1;
    int STATUS_CLICK_SUPPORT = 2;

    void onThirdPayStatusPageClickResendEmail(int entrance, int pageType);

    void onThirdPayStatusPageClickSupport(int entrance, int pageType);

    /**
     * Dialog codes 10, 20 and 30, next to the validation dialog show and sign-in callbacks.
     */
    int DIALOG_SHOW = 10;
    int DIALOG_CLICK_SIGN_IN = 20;
    int DIALOG_CLOSE = 30;

    void onThirdPayPageEmailValidationDialogShow(int entrance, int pageType, String keyName);

    void onThirdPayPageEmailValidationDialogClickSignIn(int entrance, int pageType, String keyName);
}
