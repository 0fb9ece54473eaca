/*
 * Builds purchase analytics events for a PurchaseEventSink. The get...Name methods translate
 * integer codes (entrance, subscription page, login type, page view, plan) into string labels. The
 * send... methods resolve those labels through the sink's own name helpers and then forward them
 * to one sink callback together with an ACTION_ code. PurchaseEventSink's default methods call
 * these senders, so a single implemented callback such as onThirdPayPurchaseEvent receives many
 * events that differ only in their action argument. The class holds no fields, and every method is
 * static.
 */
package app.analytics;

import androidx.annotation.Nullable;

import com.melnovio.common.pay.PurchasePlan;

import java.io.IOException;

public final class PurchaseEventHelper {

    /**
     * Maps ENTRANCE_ codes 0 to 14 to labels, and values outside that range to an empty string.
     * ENTRANCE_PUSH_MESSAGE_LEGACY shares the value 10 with ENTRANCE_PUSH_MESSAGE, so it also
     * yields push_message.
     */
    public static String getEntranceEventName(PurchaseEventSink sink, int entrance) {
        switch (entrance) {
            case PurchaseEventSink.ENTRANCE_NEW_USER_PAGE:
                return "new_user_page";
            case PurchaseEventSink.ENTRANCE_STARTUP_SUBSCRIBE:
                return "startup_subscribe";
            case PurchaseEventSink.ENTRANCE_SIDE_BAR:
                return "side_bar";
            case PurchaseEventSink.ENTRANCE_KILL_SWITCH:
                return "kill_switch";
            case PurchaseEventSink.ENTRANCE_MAIN_PAGE_CORNER:
                return "main_page_right_corner";
            case PurchaseEventSink.ENTRANCE_ALL_SERVER_LIST:
                return "all_server_list";
            case PurchaseEventSink.ENTRANCE_SPECIAL_SERVER_LIST:
                return "special_server_list";
            case PurchaseEventSink.ENTRANCE_ALL_SERVER_BANNER:
                return "all_server_banner";
            case PurchaseEventSink.ENTRANCE_SPECIAL_SERVER_BANNER:
                return "special_server_banner";
            case PurchaseEventSink.ENTRANCE_ACCOUNT_PAGE:
                return "account_page";
            case PurchaseEventSink.ENTRANCE_PUSH_MESSAGE:
                return "push_message";
            case PurchaseEventSink.ENTRANCE_SETTINGS_LINES:
                return "settings_show_lines";
            case PurchaseEventSink.ENTRANCE_DEEP_LINK_LINKTOGETHER:
                return "deep_link_linktogether";
            case PurchaseEventSink.ENTRANCE_DEEP_LINK_GENR:
                return "deep_link_genr";
            case PurchaseEventSink.ENTRANCE_DEEP_LINK_TURBOLINK:
                return "deep_link_turbolink_app";
            default:
                return "";
        }
    }

    /**
     * Maps SUBS_PAGE_ codes 1 to 6 to the subsPageType string that the senders hand to the sink.
     * Any other code, for example 0, gives an empty string.
     */
    public static String getPageEventName(PurchaseEventSink sink, int subsPageId) {
        switch (subsPageId) {
            case PurchaseEventSink.SUBS_PAGE_SELECT:
                return "select_page";
            case PurchaseEventSink.SUBS_PAGE_BTN_DIRECT:
                return "subs_btn_direct";
            case PurchaseEventSink.SUBS_PAGE_PAY_FAIL:
                return "pay_fail";
            case PurchaseEventSink.SUBS_PAGE_PAY_CANCEL:
                return "pay_cancel";
            case PurchaseEventSink.SUBS_PAGE_AFTER_SIGN_IN:
                return "after_sign_in";
            case PurchaseEventSink.SUBS_PAGE_AFTER_LOG_OUT:
                return "after_log_out";
            default:
                return "";
        }
    }

    /**
     * Code 1 is not_login, and codes 2, 3 and 4 all return login. SUBS_PAGE_CANCEL_LEGACY matters
     * here only for its value 4, so loginType 4 counts as logged in. Any other code gives an empty
     * string.
     */
    public static String getLoginTypeEventName(PurchaseEventSink sink, int loginType) {
        switch (loginType) {
            case PurchaseEventSink.LOGIN_TYPE_NOT_LOGIN:
                return "not_login";
            case PurchaseEventSink.LOGIN_TYPE_EMAIL:
            case PurchaseEventSink.LOGIN_TYPE_THIRD_PARTY:
            case PurchaseEventSink.SUBS_PAGE_CANCEL_LEGACY:
                return "login";
            default:
                return "";
        }
    }

    /**
     * Boolean form used by the status senders, which hold a login flag rather than a login type
     * code.
     */
    public static String getLoginStatusEventName(PurchaseEventSink sink, boolean isLogin) {
        return isLogin ? "login" : "not_login";
    }

    /**
     * Names page views and, through getFormerPageName, former pages. Unlike the other lookups,
     * unknown non-negative codes are not blanked: they come back as decimal text, so 9 gives "9"
     * and 0 gives "0". Any negative code returns an empty string before the switch is reached.
     */
    public static String getPageViewEventName(PurchaseEventSink sink, int viewType) {
        if (viewType < 0) {
            return "";
        }
        switch (viewType) {
            case PurchaseEventSink.PAGE_VIEW_INIT:
                return "init_view";
            case PurchaseEventSink.PAGE_VIEW_INIT_NOTRIAL:
                return "init_view_notrial";
            case PurchaseEventSink.PAGE_VIEW_STANDARD:
                return "standard_view";
            case PurchaseEventSink.PAGE_VIEW_SERVERS:
            // Codes 3 and 4 share one label, so the sink cannot tell them apart.
            case PurchaseEventSink.PAGE_VIEW_SERVERS_ALT:
                return "servers_view";
            case PurchaseEventSink.PAGE_VIEW_DISCOUNT_70OFF:
                return "discount_view_70off";
            case PurchaseEventSink.PAGE_VIEW_DISCOUNT_GENERAL:
                return "discount_view_general";
            default:
                return String.valueOf(viewType);
        }
    }

    /**
     * Plan type 1 maps to t2a; 2 and every other value, including 0 and negatives, map to t2b, so
     * the result is never empty.
     */
    public static String getPlanEventName(int planType) {
        switch (planType) {
            case 1:
                return "t2a";
            case 2:
                return "t2b";
            default:
                return "t2b";
        }
    }

    public static String getPlanEventNameOrDefault(PurchaseEventSink sink, @Nullable PurchasePlan plan) {
        // A null plan is treated as plan id 1 and so gives t2a; otherwise the plan's planId field
        // decides, for example planId 2 gives t2b.
        int planId = plan == null ? 1 : plan.planId;
        return getPlanEventName(planId);
    }

    /**
     * Reports ACTION_PURCHASE_LATER (50) through the simple action callback, with the page and
     * plan already resolved to labels; reached from PurchaseEventSink.onPlanStatusEvent.
     */
    public static void sendPurchaseLaterEvent(PurchaseEventSink sink, int entrance, int subsPageId, PurchasePlan plan) {
        sink.onPurchaseSimpleActionEvent(entrance, sink.getSubsPageName(subsPageId),
                sink.getPlanName(plan), PurchaseEventSink.ACTION_PURCHASE_LATER);
    }

    /**
     * Reports ACTION_SUBSCRIBE_STATUS (90) through onThirdPayPurchaseEvent with a null purchase
     * SDK and a null former page. The login slot holds login or not_login, taken from
     * hasUserLogin.
     */
    public static void sendSubscribeStatusEvent(PurchaseEventSink sink, int entrance, int subsPageId, String productId, PurchasePlan plan, boolean hasUserLogin, String lastUserRegion, String gpCurrency) {
        sink.onThirdPayPurchaseEvent(null, entrance, sink.getSubsPageName(subsPageId), productId, sink.getPlanName(plan), sink.getLoginStatusName(hasUserLogin),
                null, PurchaseEventSink.ACTION_SUBSCRIBE_STATUS);
    }

    /**
     * Same shape as the subscribe status event but it carries the purchase SDK and sends
     * ACTION_THIRD_PAY_STATUS (100); reached from PurchaseEventSink.onPurchaseEmailEvent.
     */
    public static void sendThirdPayStatusEvent(PurchaseEventSink sink, String purchaseSdk, int entrance, int subsPageId, String productId, PurchasePlan plan, boolean hasUserLogin, String lastUserRegion, String gpCurrency) {
        sink.onThirdPayPurchaseEvent(purchaseSdk, entrance, sink.getSubsPageName(subsPageId), productId, sink.getPlanName(plan), sink.getLoginStatusName(hasUserLogin),
                null, PurchaseEventSink.ACTION_THIRD_PAY_STATUS);
    }

    /**
     * Reports ACTION_THIRD_PAY_METHOD (140). formerPage is resolved through the page view table,
     * so an unlisted former page code such as 12 is sent as "12".
     */
    public static void sendThirdPayMethodEvent(PurchaseEventSink sink, String purchaseSdk, int entrance, int subsPageId, String rawMethod, String productId, PurchasePlan plan, int loginType, int formerPage) {
        sink.onThirdPayPurchaseEvent(purchaseSdk, entrance, sink.getSubsPageName(subsPageId), productId, sink.getPlanName(plan), sink.getLoginTypeName(loginType),
                sink.getFormerPageName(formerPage), PurchaseEventSink.ACTION_THIRD_PAY_METHOD);
    }

    /**
     * Goes to the dedicated H5 callback rather than onThirdPayPurchaseEvent; that callback takes
     * the raw method string and has no action code.
     */
    public static void sendH5PayStartEvent(PurchaseEventSink sink, String purchaseSdk, int entrance, int subsPageId, String rawMethod, String productId, PurchasePlan plan, int loginType, int formerPage) {
        sink.onH5PayPageStartPurchaseWithSelectedMethod(purchaseSdk, entrance, sink.getSubsPageName(subsPageId), rawMethod, productId, sink.getPlanName(plan),
                sink.getLoginTypeName(loginType), sink.getFormerPageName(formerPage));
    }


    /**
     * Reports ACTION_THIRD_PAY_START (120) with a null login slot and a former page label; reached
     * from PurchaseEventSink.onPurchaseStartEvent.
     */
    public static void sendThirdPayStartEvent(PurchaseEventSink sink, String purchaseSdk, int entrance, int subsPageId, String productId, PurchasePlan plan, int counter, int formerPage) {
        sink.onThirdPayPurchaseEvent(purchaseSdk, entrance, sink.getSubsPageName(subsPageId), productId, sink.getPlanName(plan), null,
                sink.getFormerPageName(formerPage), PurchaseEventSink.ACTION_THIRD_PAY_START);
    }

    /**
     * Reports ACTION_THIRD_PAY_ERROR (131); reached from PurchaseEventSink.onSubscribeEvent.
     */
    public static void sendThirdPayErrorEvent(PurchaseEventSink sink, String purchaseSdk, int entrance, int subsPageId, String productId, PurchasePlan plan, int loginType, int formerPage) {
        sink.onThirdPayPurchaseEvent(purchaseSdk, entrance, sink.getSubsPageName(subsPageId), productId, sink.getPlanName(plan), sink.getLoginTypeName(loginType),
                sink.getFormerPageName(formerPage), PurchaseEventSink.ACTION_THIRD_PAY_ERROR);
    }

    /**
     * Reports ACTION_THIRD_PAY_CANCEL (133); reached from PurchaseEventSink.onThirdPayResultEvent.
     */
    public static void sendThirdPayCancelEvent(PurchaseEventSink sink, String purchaseSdk, int entrance, int subsPageId, String productId, PurchasePlan plan, int loginType, int formerPage) {
        sink.onThirdPayPurchaseEvent(purchaseSdk, entrance, sink.getSubsPageName(subsPageId), productId, sink.getPlanName(plan), sink.getLoginTypeName(loginType),
                sink.getFormerPageName(formerPage), PurchaseEventSink.ACTION_THIRD_PAY_CANCEL);
    }

    /**
     * Reports ACTION_THIRD_PAY_FAIL (132); reached from
     * PurchaseEventSink.onPurchaseLoginStatusEvent.
     */
    public static void sendThirdPayFailEvent(PurchaseEventSink sink, String purchaseSdk, int entrance, int subsPageId, String productId, PurchasePlan plan, int loginType, int formerPage) {
        sink.onThirdPayPurchaseEvent(purchaseSdk, entrance, sink.getSubsPageName(subsPageId), productId, sink.getPlanName(plan), sink.getLoginTypeName(loginType),
                sink.getFormerPageName(formerPage), PurchaseEventSink.ACTION_THIRD_PAY_FAIL);
    }

    /**
     * Reports ACTION_THIRD_PAY_LOGIN_START (171); reached from
     * PurchaseEventSink.onPurchaseLoginEvent.
     */
    public static void sendThirdPayLoginStartEvent(PurchaseEventSink sink, String purchaseSdk, int entrance, int subsPageId, String productId, PurchasePlan plan, int loginType, int formerPage) {
        sink.onThirdPayPurchaseEvent(purchaseSdk, entrance, sink.getSubsPageName(subsPageId), productId, sink.getPlanName(plan), sink.getLoginTypeName(loginType),
                sink.getFormerPageName(formerPage), PurchaseEventSink.ACTION_THIRD_PAY_LOGIN_START);
    }

    /**
     * Reports ACTION_THIRD_PAY_LOGIN_END (170); reached from
     * PurchaseEventSink.onThirdPayLoginEvent.
     */
    public static void sendThirdPayLoginEndEvent(PurchaseEventSink sink, String purchaseSdk, int entrance, int subsPageId, String productId, PurchasePlan plan, int loginType, int formerPage) {
        sink.onThirdPayPurchaseEvent(purchaseSdk, entrance, sink.getSubsPageName(subsPageId), productId, sink.getPlanName(plan), sink.getLoginTypeName(loginType),
                sink.getFormerPageName(formerPage), PurchaseEventSink.ACTION_THIRD_PAY_LOGIN_END);
    }

    /**
     * The only sender that uses onPurchaseError. It passes the status code and message through
     * unchanged with ACTION_PURCHASE_ERROR (35).
     */
    public static void sendPurchaseErrorEvent(PurchaseEventSink sink, String purchaseSdk, int entrance, int subsPageId, String productId,
                                              PurchasePlan plan, int statusCode, String errorMsg) {
        sink.onPurchaseError(purchaseSdk, entrance, sink.getSubsPageName(subsPageId), productId, sink.getPlanName(plan),
                PurchaseEventSink.ACTION_PURCHASE_ERROR, statusCode, errorMsg);
    }

    /**
     * Reports ACTION_PURCHASE_START (30) with an empty purchase SDK, an empty raw method and a
     * null email. Through onPurchaseEvent it reaches onPurchaseEventWithMsg with a null message.
     */
    public static void sendPurchaseStartEvent(PurchaseEventSink sink, int entrance, int subsPageId, String productId, PurchasePlan plan) {
        sink.onPurchaseEvent("", entrance, sink.getSubsPageName(subsPageId), null, "", productId, sink.getPlanName(plan),
                PurchaseEventSink.ACTION_PURCHASE_START);
    }

    /**
     * The success flag picks ACTION_OUTCOME_SUCCESS (41) or ACTION_OUTCOME_FAIL (42). The page
     * slot and the email are null, and the raw method is an empty string.
     */
    public static void sendPurchaseOutcomeEvent(PurchaseEventSink sink, String purchaseSdk, int entrance, String productId, PurchasePlan plan,
                                                boolean success, Throwable throwable) {
        sink.onPurchaseEvent(purchaseSdk, entrance, null, null, "", productId, sink.getPlanName(plan),
                success ? PurchaseEventSink.ACTION_OUTCOME_SUCCESS : PurchaseEventSink.ACTION_OUTCOME_FAIL);
    }

    /**
     * Passes strings the caller has already resolved straight to onPurchaseEventWithMsg with a
     * null message. The action is whatever the caller supplies, and no name helper is applied.
     */
    public static void sendPurchaseRawEvent(PurchaseEventSink sink, String purchaseSdk, int entrance, String subsPageType, String email,
                                            String rawMethod, String productId, String plan, int action) {
        sink.onPurchaseEventWithMsg(purchaseSdk, entrance, subsPageType, email, rawMethod, productId, plan, null, action);
    }

    /**
     * Reports ACTION_PURCHASE_METHOD (34) with the raw method string and a null email; reached
     * from PurchaseEventSink.onPurchaseCancelEvent.
     */
    public static void sendPurchaseMethodEvent(PurchaseEventSink sink, String purchaseSdk, int entranceId, int subsPageId, String rawMethod,
                                               String productId, PurchasePlan plan) {
        sink.onPurchaseEvent(purchaseSdk, entranceId, sink.getSubsPageName(subsPageId), null, rawMethod, productId, sink.getPlanName(plan),
                PurchaseEventSink.ACTION_PURCHASE_METHOD);
    }

    /**
     * Sends the simple action code 10, a literal that matches none of the ACTION_ constants in
     * PurchaseEventSink.
     */
    public static void sendPurchaseActionEvent(PurchaseEventSink sink, int entrance, int subsPageId, PurchasePlan plan) {
        sink.onPurchaseSimpleActionEvent(entrance, sink.getSubsPageName(subsPageId), sink.getPlanName(plan), 10);
    }

    /**
     * Reports ACTION_THIRD_PAY_COUNTER (110) with a null purchase SDK. The login slot is always
     * not_login, and the former page slot carries a counter label instead of a page name.
     */
    @Deprecated
    public static void sendThirdPayCounterEvent(PurchaseEventSink sink, int entrance, int subsPageId, String productId, PurchasePlan plan, int counter) {
        // A counter above 1 picks the _other label, while 1, 0 or a negative value picks the
        // _first label; for example, counter 2 gives third_party_payment_other.
        String loginType = counter > 1 ? "third_party_payment_other" : "third_party_payment_first";
        sink.onThirdPayPurchaseEvent(null, entrance, sink.getSubsPageName(subsPageId), productId, sink.getPlanName(plan), sink.getLoginTypeName(PurchaseEventSink.LOGIN_TYPE_NOT_LOGIN),
                loginType, PurchaseEventSink.ACTION_THIRD_PAY_COUNTER);
    }

    /**
     * Success with no throwable reports ACTION_PURCHASE_SUCCESS (31). Every other combination
     * reports a failure carrying the throwable's message: ACTION_PURCHASE_NETWORK_FAIL (33) when
     * it is an IOException or a subclass of it, otherwise ACTION_PURCHASE_FAIL (32).
     */
    public static void sendPurchaseResultEvent(PurchaseEventSink sink, String purchaseSdk, int entrance, int subsPageId, String email, String rawMethod, String productId, PurchasePlan plan,
                                               boolean success, Throwable throwable) {
        if (success && throwable == null) {
            sink.onPurchaseEvent(purchaseSdk, entrance, sink.getSubsPageName(subsPageId), email, rawMethod, productId, sink.getPlanName(plan),
                    PurchaseEventSink.ACTION_PURCHASE_SUCCESS);
        } else {
            // This branch also runs when success is true but a throwable is present. It reads
            // throwable.getMessage(), so a failure has to be reported with a non-null throwable.
            sink.onPurchaseEventWithMsg(purchaseSdk, entrance, sink.getSubsPageName(subsPageId), email, rawMethod, productId, sink.getPlanName(plan),
                    throwable.getMessage(),
                    throwable instanceof IOException ? PurchaseEventSink.ACTION_PURCHASE_NETWORK_FAIL : PurchaseEventSink.ACTION_PURCHASE_FAIL);
        }

    }

    public static void sendPurchaseEmailEvent(PurchaseEventSink sink, String purchaseSdk, int entranceId, int subsPageId, String
            productId, PurchasePlan plan, String email) {
    }

    /**
     * Reports ACTION_PLAN_CLICK (40) with a null page label; only the entrance and the plan name
     * are sent.
     */
    public static void sendPlanClickEvent(PurchaseEventSink sink, int entrance, PurchasePlan plan) {
        sink.onPurchaseSimpleActionEvent(entrance, null, sink.getPlanName(plan), PurchaseEventSink.ACTION_PLAN_CLICK);
    }
}
