/*
 * Sink for purchase analytics events. Implementers supply five callbacks: onPurchaseError,
 * onH5PayPageStartPurchaseWithSelectedMethod, onPurchaseEventWithMsg, onThirdPayPurchaseEvent and
 * onPurchaseSimpleActionEvent. The default methods take integer codes and PurchasePlan objects and
 * hand them to PurchaseEventHelper. The helper then calls back into the name helpers at the bottom
 * of this interface and into one of those callbacks with an ACTION_ code. Overriding a name helper
 * therefore relabels every event that uses it, and the action each default sends is noted on that
 * default.
 */
package app.analytics;

import androidx.annotation.Nullable;

import com.melnovio.common.pay.PurchasePlan;

public interface PurchaseEventSink {
    /**
     * Sends ACTION_THIRD_PAY_START (120) through onThirdPayPurchaseEvent, with the formerPage
     * label.
     */
    default void onPurchaseStartEvent(String purchaseSdk, int entrance, int subsPageId, String productId, PurchasePlan plan, int loginType, int formerPage) {
        PurchaseEventHelper.sendThirdPayStartEvent(this, purchaseSdk, entrance, subsPageId, productId, plan, loginType, formerPage);
    }

    /**
     * Sends ACTION_PURCHASE_SUCCESS (31) on clean success; otherwise it sends
     * ACTION_PURCHASE_NETWORK_FAIL (33) or ACTION_PURCHASE_FAIL (32) with the error message, so a
     * failure needs a non-null error.
     */
    default void onPurchaseResultEvent(String purchaseSdk, int entranceId, int subsPageId, String email, String rawMethod, String productId, PurchasePlan plan, boolean success, Throwable error) {
        PurchaseEventHelper.sendPurchaseResultEvent(this, purchaseSdk, entranceId, subsPageId, email, rawMethod, productId, plan, success, error);
    }

    /**
     * Sends ACTION_THIRD_PAY_ERROR (131) through onThirdPayPurchaseEvent.
     */
    default void onSubscribeEvent(String purchaseSdk, int entrance, int subsPageId, String productId, PurchasePlan plan, int loginType, int formerPage) {
        PurchaseEventHelper.sendThirdPayErrorEvent(this, purchaseSdk, entrance, subsPageId, productId, plan, loginType, formerPage);
    }

    /**
     * Sends ACTION_OUTCOME_SUCCESS (41) or ACTION_OUTCOME_FAIL (42), chosen by the success flag.
     */
    default void onPurchaseOutcomeEvent(String purchaseSdk, int entranceId, String productId, PurchasePlan plan, boolean success, Throwable error) {
        PurchaseEventHelper.sendPurchaseOutcomeEvent(this, purchaseSdk, entranceId, productId, plan, success, error);
    }

    default void onPurchaseMethodEvent(String purchaseSdk, int entranceId, int subsPageId, String productId, PurchasePlan plan, String email) {
        PurchaseEventHelper.sendPurchaseEmailEvent(this, purchaseSdk, entranceId, subsPageId, productId, plan, email);
    }

    /**
     * Sends ACTION_THIRD_PAY_CANCEL (133) through onThirdPayPurchaseEvent.
     */
    default void onThirdPayResultEvent(String purchaseSdk, int entrance, int subsPageId, String productId, PurchasePlan plan, int loginType, int formerPage) {
        PurchaseEventHelper.sendThirdPayCancelEvent(this, purchaseSdk, entrance, subsPageId, productId, plan, loginType, formerPage);
    }

    /**
     * Ends in onH5PayPageStartPurchaseWithSelectedMethod with the raw method; loginType and
     * formerPage arrive as labels.
     */
    default void onH5PayMethodEvent(String purchaseSdk, int entrance, int subsPageId, String rawMethod, String productId, PurchasePlan plan, int loginType, int formerPage) {
        PurchaseEventHelper.sendH5PayStartEvent(this, purchaseSdk, entrance, subsPageId, rawMethod, productId, plan, loginType, formerPage);
    }

    /**
     * Sends ACTION_THIRD_PAY_FAIL (132) through onThirdPayPurchaseEvent.
     */
    default void onPurchaseLoginStatusEvent(String purchaseSdk, int entrance, int subsPageId, String productId, PurchasePlan plan, int loginType, int formerPage) {
        PurchaseEventHelper.sendThirdPayFailEvent(this, purchaseSdk, entrance, subsPageId, productId, plan, loginType, formerPage);
    }

    /**
     * Sends ACTION_THIRD_PAY_LOGIN_START (171) through onThirdPayPurchaseEvent.
     */
    default void onPurchaseLoginEvent(String purchaseSdk, int entrance, int subsPageId, String productId, PurchasePlan plan, int loginType, int formerPage) {
        PurchaseEventHelper.sendThirdPayLoginStartEvent(this, purchaseSdk, entrance, subsPageId, productId, plan, loginType, formerPage);
    }

    /**
     * Sends ACTION_PURCHASE_START (30) with an empty SDK and raw method.
     */
    default void onPurchaseProductEvent(int entranceId, int subsPageId, String productId, PurchasePlan plan) {
        PurchaseEventHelper.sendPurchaseStartEvent(this, entranceId, subsPageId, productId, plan);
    }

    /**
     * Sends simple action code 10 with the page and plan labels.
     */
    default void onPlanActionEvent(int entrance, int subsPageId, PurchasePlan plan) {
        PurchaseEventHelper.sendPurchaseActionEvent(this, entrance, subsPageId, plan);
    }

    /**
     * Sends ACTION_PURCHASE_LATER (50) through onPurchaseSimpleActionEvent.
     */
    default void onPlanStatusEvent(int entrance, int subsPageId, PurchasePlan plan) {
        PurchaseEventHelper.sendPurchaseLaterEvent(this, entrance, subsPageId, plan);
    }

    /**
     * Sends ACTION_PLAN_CLICK (40) with a null page label.
     */
    default void onPlanEvent(int entrance, PurchasePlan plan) {
        PurchaseEventHelper.sendPlanClickEvent(this, entrance, plan);
    }

    /**
     * Sends ACTION_THIRD_PAY_STATUS (100), with login or not_login taken from hasUserLogin in the
     * login slot.
     */
    default void onPurchaseEmailEvent(String purchaseSdk, int entrance, int subsPageId, String productId, PurchasePlan plan, boolean hasUserLogin, String lastUserRegion, String gpCurrency) {
        PurchaseEventHelper.sendThirdPayStatusEvent(this, purchaseSdk, entrance, subsPageId, productId, plan, hasUserLogin, lastUserRegion, gpCurrency);
    }

    /**
     * Sends ACTION_THIRD_PAY_LOGIN_END (170) through onThirdPayPurchaseEvent.
     */
    default void onThirdPayLoginEvent(String purchaseSdk, int entrance, int subsPageId, String productId, PurchasePlan plan, int loginType, int formerPage) {
        PurchaseEventHelper.sendThirdPayLoginEndEvent(this, purchaseSdk, entrance, subsPageId, productId, plan, loginType, formerPage);
    }

    /**
     * Sends ACTION_PURCHASE_METHOD (34) with the raw method and a null email.
     */
    default void onPurchaseCancelEvent(String purchaseSdk, int entranceId, int subsPageId, String rawMethod, String productId, PurchasePlan plan) {
        PurchaseEventHelper.sendPurchaseMethodEvent(this, purchaseSdk, entranceId, subsPageId, rawMethod, productId, plan);
    }

    /**
     * Sends ACTION_SUBSCRIBE_STATUS (90) with a null purchase SDK and a null former page.
     */
    default void onPurchaseEventFromPlan(int entrance, int subsPageId, String productId, PurchasePlan plan, boolean hasUserLogin, String lastUserRegion, String gpCurrency) {
        PurchaseEventHelper.sendSubscribeStatusEvent(this, entrance, subsPageId, productId, plan, hasUserLogin, lastUserRegion, gpCurrency);
    }

    /**
     * Sends ACTION_THIRD_PAY_METHOD (140) with login type and former page labels.
     */
    default void onPurchaseEventWithRaw(String purchaseSdk, int entrance, int subsPageId, String rawMethod, String productId, PurchasePlan plan, int loginType, int formerPage) {
        PurchaseEventHelper.sendThirdPayMethodEvent(this, purchaseSdk, entrance, subsPageId, rawMethod, productId, plan, loginType, formerPage);
    }

    /**
     * Sends ACTION_THIRD_PAY_COUNTER (110); a counter above 1 selects the
     * third_party_payment_other label, placed in the former page slot.
     */
    @Deprecated
    default void onPurchaseLegacyEvent(int entrance, int subsPageId, String productId, PurchasePlan plan, int counter) {
        PurchaseEventHelper.sendThirdPayCounterEvent(this, entrance, subsPageId, productId, plan, counter);
    }

    /**
     * Receives ACTION_PURCHASE_ERROR with the status code and message exactly as the caller gave
     * them, and with plan already a label.
     */
    void onPurchaseError(String purchaseSdk, int entranceId, String subsPageType, String productId, String plan, int action, int code, String msg);

    /**
     * Sends ACTION_PURCHASE_ERROR (35) through onPurchaseError.
     */
    default void onThirdPayCounterEvent(String purchaseSdk, int entranceId, int subsPageId, String productId, PurchasePlan plan, int code, String msg) {
        PurchaseEventHelper.sendPurchaseErrorEvent(this, purchaseSdk, entranceId, subsPageId, productId, plan, code, msg);
    }

    void onH5PayPageStartPurchaseWithSelectedMethod(String purchaseSdk, int entrance, String subsPageType, String rawMethodName, String productId, String plan, String loginType, String formerPage);

    /**
     * Terminal callback for onPurchaseEvent, sendPurchaseRawEvent and the purchase failure path.
     * msg is null on every path except purchase failures, which pass the throwable's message, and
     * that message may itself be null.
     */
    void onPurchaseEventWithMsg(String purchaseSdk, int entrance, String subsPageType, String email, String rawMethod, String productId, String plan, String msg, int action);

    /**
     * Receives actions 90, 100, 110, 120, 131 to 133, 140, 170 and 171. loginType may hold a login
     * type label, a login status label or null, and formerPage a page view label, a counter label
     * or null.
     */
    void onThirdPayPurchaseEvent(String purchaseSdk, int entrance, String subsPageType, String productId, String plan, String loginType, String formerPage, int action);

    /**
     * Forwards with a null message, so implementers see plain events and failures through the same
     * callback.
     */
    default void onPurchaseEvent(String purchaseSdk, int entranceId, String subsPageType, String email, String rawMethod, String productId, String plan, int action) {
        onPurchaseEventWithMsg(purchaseSdk, entranceId, subsPageType, email, rawMethod, productId, plan, null, action);
    }

    /**
     * Receives actions 10, 40 and 50; subsPageType is null for plan clicks (40).
     */
    void onPurchaseSimpleActionEvent(int entrance, String subsPageType, String plan, int action);

    // ===== Constants =====
    int PAGE_VIEW_INIT = 1;
    /**
     * Page view codes for getPageViewName and getFormerPageName. 3 and 4 share the servers_view
     * label, and codes outside this set are reported as their number.
     */
    int PAGE_VIEW_STANDARD = 2;
    int PAGE_VIEW_SERVERS = 3;
    int PAGE_VIEW_SERVERS_ALT = 4;
    int PAGE_VIEW_DISCOUNT_GENERAL = 5;
    int PAGE_VIEW_DISCOUNT_70OFF = 6;
    int PAGE_VIEW_INIT_NOTRIAL = 7;

    /**
     * Subscription page codes for getSubsPageName; unknown codes become an empty string.
     */
    int SUBS_PAGE_SELECT = 1;
    int SUBS_PAGE_BTN_DIRECT = 2;
    int SUBS_PAGE_PAY_FAIL = 3;
    int SUBS_PAGE_PAY_CANCEL = 4;
    int SUBS_PAGE_AFTER_SIGN_IN = 5;
    int SUBS_PAGE_AFTER_LOG_OUT = 6;

    int LOGIN_TYPE_NOT_LOGIN = 1;
    int LOGIN_TYPE_EMAIL = 2;
    int LOGIN_TYPE_THIRD_PARTY = 3;
    /**
     * Declared among the login types with value 4, which getLoginTypeEventName also labels login.
     */
    int SUBS_PAGE_CANCEL_LEGACY = 4;

    /**
     * Entrance codes that the senders forward unchanged as the int entrance argument rather than
     * as labels.
     */
    int ENTRANCE_NEW_USER_PAGE = 0;
    int ENTRANCE_STARTUP_SUBSCRIBE = 1;
    int ENTRANCE_SIDE_BAR = 2;
    int ENTRANCE_KILL_SWITCH = 3;
    int ENTRANCE_MAIN_PAGE_CORNER = 4;
    int ENTRANCE_ALL_SERVER_LIST = 5;
    int ENTRANCE_SPECIAL_SERVER_LIST = 6;
    int ENTRANCE_ALL_SERVER_BANNER = 7;
    int ENTRANCE_SPECIAL_SERVER_BANNER = 8;
    int ENTRANCE_ACCOUNT_PAGE = 9;
    int ENTRANCE_PUSH_MESSAGE = 10;
    int ENTRANCE_SETTINGS_LINES = 11;
    int ENTRANCE_DEEP_LINK_LINKTOGETHER = 12;
    int ENTRANCE_DEEP_LINK_GENR = 13;
    int ENTRANCE_DEEP_LINK_TURBOLINK = 14;
    /**
     * Same value 10 as ENTRANCE_PUSH_MESSAGE, so the two cannot be told apart once sent.
     */
    int ENTRANCE_PUSH_MESSAGE_LEGACY = 10;

    /** @deprecated legacy action code 20 */
    @Deprecated
    int ACTION_LEGACY_20 = 20;
    /** @deprecated legacy action code 21 */
    @Deprecated
    int ACTION_LEGACY_21 = 21;
    /** @deprecated legacy action code 22 */
    @Deprecated
    int ACTION_LEGACY_22 = 22;

    /**
     * Action codes the helper's senders pass as the callbacks' action argument; the number, not
     * the constant's name, is what reaches the sink.
     */
    int ACTION_PURCHASE_START = 30;
    int ACTION_PURCHASE_SUCCESS = 31;
    int ACTION_PURCHASE_FAIL = 32;
    int ACTION_PURCHASE_NETWORK_FAIL = 33;
    int ACTION_PURCHASE_METHOD = 34;
    int ACTION_PURCHASE_ERROR = 35;
    int ACTION_PLAN_CLICK = 40;
    int ACTION_OUTCOME_SUCCESS = 41;
    int ACTION_OUTCOME_FAIL = 42;
    int ACTION_PURCHASE_LATER = 50;
    int ACTION_SUBSCRIBE_STATUS = 90;
    int ACTION_THIRD_PAY_STATUS = 100;
    /** @deprecated legacy action code 110 */
    @Deprecated
    int ACTION_THIRD_PAY_COUNTER = 110;
    int ACTION_THIRD_PAY_START = 120;
    int ACTION_THIRD_PAY_LEGACY_130 = 130;
    int ACTION_THIRD_PAY_ERROR = 131;
    int ACTION_THIRD_PAY_FAIL = 132;
    int ACTION_THIRD_PAY_CANCEL = 133;
    int ACTION_THIRD_PAY_METHOD = 140;
    int ACTION_THIRD_PAY_LOGIN_END = 170;
    int ACTION_THIRD_PAY_LOGIN_START = 171;

    // ===== Name helpers =====
    default String getPageViewName(int pageType) {
        return PurchaseEventHelper.getPageViewEventName(this, pageType);
    }

    /**
     * Overriding this relabels the subsPageType of every sender that resolves a subsPageId.
     */
    default String getSubsPageName(int subsPage) {
        return PurchaseEventHelper.getPageEventName(this, subsPage);
    }

    /**
     * Uses the page view table, so formerPage codes share PAGE_VIEW_ values and unknown
     * non-negative codes appear as digits.
     */
    default String getFormerPageName(int formerPage) {
        return PurchaseEventHelper.getPageViewEventName(this, formerPage);
    }

    /**
     * 1 gives not_login, 2 to 4 give login, and anything else an empty string.
     */
    default String getLoginTypeName(int loginType) {
        return PurchaseEventHelper.getLoginTypeEventName(this, loginType);
    }

    /**
     * A null plan is reported as t2a, because it is treated as plan id 1.
     */
    default String getPlanName(@Nullable PurchasePlan plan) {
        return PurchaseEventHelper.getPlanEventNameOrDefault(this, plan);
    }

    default String getLoginStatusName(boolean isLogin) {
        return PurchaseEventHelper.getLoginStatusEventName(this, isLogin);
    }
}
