/*
 * Turns app analytics callbacks (connect, auth, reward, funnel, purchase, attribution, register,
 * third-party pay, reconnect and turbo-link) into key/value report events and hands them to
 * ReportManager. A root builder from newInstance owns a memo map. Each callback obtains a separate
 * builder that shares that map, either from a static pool or newly created as a recyclable one.
 * That builder is filled with common params, the task flag and event fields, wrapped by buildNow
 * into a ReportSender, and sent. The memo carries the last connect entrance and protocol forward
 * to later connect events, and recyclable builders rejoin the pool through
 * onRequestRecycleForReuse.
 */
package com.melnovio.common.report;

import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.connect.entity.BoostInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import app.analytics.AttributionListener;
import app.analytics.ConfigListener;
import app.analytics.ConnectListener;
import app.analytics.HomePageListener;
import app.analytics.PurchaseEventHelper;
import app.analytics.PurchaseEventSink;
import app.analytics.ReconnectListener;
import app.analytics.RegisterPageListener;
import app.analytics.RewardListener;
import app.analytics.ThirdPayPendingOrderListener;
import app.analytics.TurboLinkListener;

/**
 * Callbacks are meant to be invoked on the root instance. buildNow nulls a child's sharedMemo, so
 * callbacks run on a child would obtain builders with a null memo, and getMemo would then return
 * an empty string.
 */
public class ModsBuilder extends ReportData implements
        ConnectListener, ConfigListener, RewardListener, HomePageListener, PurchaseEventSink,
        AttributionListener, RegisterPageListener,
        ThirdPayPendingOrderListener, ReconnectListener, TurboLinkListener {

    /**
     * Codes written under connect_action. Click, success, failure and cancel come from the connect
     * callbacks; the quality code is used only by onCheckNetBackup.
     */
    private static final String CONNECT_ACTION_CLICK = String.valueOf(10);
    private static final String CONNECT_ACTION_SUCCESS = String.valueOf(20);
    private static final String CONNECT_ACTION_FAILED = String.valueOf(30);
    private static final String CONNECT_ACTION_CANCELLED = String.valueOf(40);
    private static final String CONNECT_ACTION_QUALITY = String.valueOf(300);

    /**
     * Values for mod_event_name. Other event names, such as reg_account, email_info,
     * bitpay_status, reconnect_info and linktogether_event, are literals at their call sites.
     */
    public static final String MOD_AUTH_INFO = "mod_auth_info";
    public static final String MOD_CONNECT_INFO = "mod_connect_info";
    public static final String MOD_TIME_REWARD = "mod_time_reward";
    public static final String MOD_PURCHASE_PAGE = "mod_purchase_page";
    public static final String MOD_MAIN_FUNNEL = "mod_main_funnel";
    public static final String MOD_ATTRIBUTE_INFO = "mod_attribute_info";

    /**
     * Head of a singly linked free list of recyclable builders, chained through next. sPoolSize
     * counts the entries so the list stops growing at MAX_POOL_SIZE. Both fields are read and
     * written only under POOL_SYNC.
     */
    private static ModsBuilder sPool = null;
    private static int sPoolSize = 0;

    private static final int MAX_POOL_SIZE = 50;
    private static final Object POOL_SYNC = new Object();

    /**
     * True only for builders created in obtain. The root from newInstance has false, so
     * onRequestRecycleForReuse never pools it.
     */
    private final boolean recycle;
    /**
     * Link to the next pooled builder; it is reset to null when the builder leaves the pool.
     */
    private ModsBuilder next;
    /**
     * The same map object is handed from the root to every child it starts, so a child's memo
     * writes land in the root's map. This field is null on a child after buildNow or recycle.
     */
    private Map<String, String> sharedMemo;

    /**
     * Creates the root, non-recyclable builder with its own empty memo map; event callbacks are
     * called on this instance.
     */
    public static ModsBuilder newInstance() {
        return new ModsBuilder(false);
    }

    // Takes a builder from the recycle pool, or creates a recyclable one when the pool is empty.
    private static ModsBuilder obtain(Map<String, String> sharedMemo) {
        // Pops the list head under the lock and attaches the caller's memo. When the pool is
        // empty, creation happens outside the lock because it touches no shared state.
        synchronized (POOL_SYNC) {
            if (sPool != null) {
                ModsBuilder m = sPool;
                sPool = m.next;
                m.next = null;
                m.sharedMemo = sharedMemo;
                sPoolSize--;
                return m;
            }
        }

        // The new builder gets recycle=true, so it can enter the pool later.
        return new ModsBuilder(sharedMemo, true);
    }

    /**
     * Drops the memo reference and the report data before pooling, so a reused builder starts
     * empty. If 50 builders are already pooled, this one is not linked and is left to the garbage
     * collector.
     */
    private static void recycle(ModsBuilder mb) {
        mb.sharedMemo = null;
        mb.clearData();

        synchronized (POOL_SYNC) {
            if (sPoolSize < MAX_POOL_SIZE) {
                mb.next = sPool;
                sPool = mb;
                sPoolSize++;
            }
        }
    }

    /**
     * Returns "" when no memo is attached, but null when the map lacks the key, for example on a
     * cancel before any click. params treats both as empty and omits the field.
     */
    private String getMemo(String memoKey) {
        if (sharedMemo == null) {
            return "";
        }

        return sharedMemo.get(memoKey);
    }

    private String getLastEntrance() {
        return getMemo("connect_entrance");
    }

    private String getLastProtocol() {
        return getMemo("protocols");
    }

    /**
     * The String overload reuses an entrance name already resolved and read back from the memo.
     * The int overload below resolves the name first through getConnectSourceName.
     */
    private ModsBuilder setConnectAction(String connectEntrance, String netType,
                                         String protocols, String action) {
        return setModConnectCommon(
                connectEntrance,
                netType,
                protocols
        ).params("connect_action", action);
    }

    private ModsBuilder setConnectAction(int connectEntrance, String netType,
                                         String protocols, String action) {
        return setModConnectCommon(
                connectEntrance,
                netType,
                protocols
        ).params("connect_action", action);
    }

    /**
     * Stamps the connect module name and network type, and records entrance and protocol in the
     * memo as well as in the event. onCheckNetBackup passes "" here, which replaces the remembered
     * entrance, so a later success, failure or cancel carries no entrance.
     */
    private ModsBuilder setModConnectCommon(String connectEventName,
                                            String netType, String protocol) {
        return params("mod_event_name", MOD_CONNECT_INFO)
                .params("connect_net", netType)
                .memoParams("connect_entrance", connectEventName)
                .memoParams("protocols", protocol);
    }

    private ModsBuilder setModConnectCommon(int entrance,
                                            String netType, String protocol) {
        String connectEventName = getConnectSourceName(entrance);
        return setModConnectCommon(connectEventName, netType, protocol);
    }

    /**
     * The memo write is unconditional, so null and empty values are stored too. params then leaves
     * them out of the event itself.
     */
    private ModsBuilder memoParams(String key, String value) {
        if (sharedMemo != null) {
            sharedMemo.put(key, value);
        }

        return params(key, value);
    }

    /**
     * Resolves the entrance name through PurchaseEventHelper from this builder and the event code.
     * The flag goes under purchase_action, and the plan is added only when non-empty.
     */
    private ModsBuilder setPurchaseAction(int purchaseEventNow,
                                          String subsPageType,
                                          String purchasePlanName,
                                          int flag) {
        String purchaseEntranceName =
                PurchaseEventHelper.getEntranceEventName(this, purchaseEventNow);

        return params("mod_event_name", MOD_PURCHASE_PAGE)
                .params("purchase_entrance", purchaseEntranceName)
                .params("purchase_action", String.valueOf(flag))
                .params("subs_page_type_id", subsPageType)
                .paramsNotEmpty("plan", purchasePlanName);
    }

    /**
     * Same fields as setPurchaseAction, except that the flag is written under third_party_action.
     */
    private ModsBuilder setThirdPayPurchaseAction(int purchaseEventNow,
                                                  String subsPageType,
                                                  String purchasePlanName,
                                                  int flag) {
        String purchaseEntranceName =
                PurchaseEventHelper.getEntranceEventName(this, purchaseEventNow);

        return params("mod_event_name", MOD_PURCHASE_PAGE)
                .params("purchase_entrance", purchaseEntranceName)
                .params("third_party_action", String.valueOf(flag))
                .params("subs_page_type_id", subsPageType)
                .paramsNotEmpty("plan", purchasePlanName);
    }

    /**
     * Each create* helper starts a fresh builder and then stamps the module name and a numeric
     * action code on it.
     */
    private ModsBuilder createNewAttributeAction(int type) {
        return createNewEventStore()
                .params("mod_event_name", MOD_ATTRIBUTE_INFO)
                .params("attribute_action", String.valueOf(type));
    }

    private ModsBuilder createNewEventStore() {
        return startNew("client_event");
    }

    private ModsBuilder createNewFunnelAction(int funnelType) {
        return createNewEventStore()
                .params("mod_event_name", MOD_MAIN_FUNNEL)
                .params("funnel_action", String.valueOf(funnelType));
    }

    private ModsBuilder createNewThirdPayStatusAction(int type) {
        return createNewEventStore()
                .params("mod_event_name", "bitpay_status")
                .params("bitpay_action", String.valueOf(type));
    }

    /**
     * Returns a new builder, not this one, so every later chained call fills the child and this
     * builder's data stays untouched. The child shares this memo, is marked as started with store
     * client_event, and gets ReportManager's common params and task flag before any event fields.
     */
    private ModsBuilder startNew(String storeType) {
        ModsBuilder builder = obtain(sharedMemo);
        builder.setStore(storeType);
        builder.setStart(true);

        Map<String, String> dataMap = builder.getMap();

        ReportManager
                .getInstance()
                .addCommonParams(dataMap);

        ReportManager
                .getInstance()
                .addTaskFlag(dataMap);

        return builder;
    }

    /**
     * Skips null or empty values, so absent fields are omitted rather than sent blank. For
     * example, a null memo lookup leaves connect_entrance out of the event. Returns this for
     * chaining.
     */
    private ModsBuilder params(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            super.putDataUnsafe(key, value);
        }

        return this;
    }

    /**
     * Applies the same emptiness check as params; callers use it for fields that are optional.
     */
    private ModsBuilder paramsNotEmpty(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            super.putDataUnsafe(key, value);
        }

        return this;
    }

    /**
     * Root constructor: each root gets its own fresh memo map.
     */
    private ModsBuilder(boolean recycle) {
        this(new HashMap<>(), recycle);
    }

    private ModsBuilder(Map<String, String> sharedMemo, boolean recycle) {
        this.sharedMemo = sharedMemo;
        this.recycle = recycle;
    }

    private ReportSender buildNow() {
        return buildNow(false);
    }

    /**
     * Only the start flag decides this branch. An unstarted builder has its data cleared and a
     * warning logged, yet is still passed on to wrapReportSaved. Builders from startNew are always
     * started, so callback events skip the branch.
     */
    private ReportSender buildNow(boolean saveBeforeReport) {
        if ((isDataEmpty() || !isStart()) && !isStart()) {
            this.clearData();
            LogUtils.w(this.getClass().getSimpleName() + " Report is not started");
        }

        // saveBeforeReport is false for most events; only the purchase error and purchase message
        // events pass true.
        ReportSender mar =
                ReportManager.getInstance().wrapReportSaved(this, saveBeforeReport);

        // Detaches this child from the root's memo so it cannot write into it any further; the map
        // itself stays with the root.
        sharedMemo = null;

        return mar;
    }

    /**
     * Only builders that came from obtain are returned to the pool; on the root this call does
     * nothing.
     */
    @Override
    public void onRequestRecycleForReuse() {
        if (recycle) {
            recycle(this);
        }
    }

    /**
     * The entrance int is resolved to a name, and both the name and the protocol are remembered
     * for the follow-up connect events.
     */
    @Override
    public void connectClicked(int entrance, String protocol) {
        String netType = ReportManager.getInstance().getNetworkSubType();

        createNewEventStore()
                .setConnectAction(entrance, netType, protocol, CONNECT_ACTION_CLICK)
                .buildNow().send();
    }

    /**
     * Takes no arguments, so both entrance and protocol come from the memo left by the last click
     * or quality check.
     */
    @Override
    public void connectCancelled() {
        String netType = ReportManager.getInstance().getNetworkSubType();
        String lastEntrance = getLastEntrance();
        String lastProtocol = getLastProtocol();

        createNewEventStore()
                .setConnectAction(lastEntrance, netType, lastProtocol, CONNECT_ACTION_CANCELLED)
                .buildNow().send();
    }

    /**
     * The entrance comes from the memo, while the protocol argument is sent and also replaces the
     * remembered protocol.
     */
    @Override
    public void connectSuccess(String protocol) {
        String netType = ReportManager.getInstance().getNetworkSubType();
        String lastEntrance = getLastEntrance();

        createNewEventStore()
                .setConnectAction(lastEntrance, netType, protocol, CONNECT_ACTION_SUCCESS)
                .buildNow().send();
    }

    /**
     * An int error code is always included, because String.valueOf of an int is never empty.
     */
    @Override
    public void connectFailed(String protocol, int errorCode) {
        String netType = ReportManager.getInstance().getNetworkSubType();
        String lastEntrance = getLastEntrance();

        createNewEventStore()
                .setConnectAction(lastEntrance, netType, protocol, CONNECT_ACTION_FAILED)
                .params("connect_error_code", String.valueOf(errorCode))
                .buildNow().send();
    }

    /**
     * Unlike the code overload, a null or empty message leaves connect_error_msg out.
     */
    @Override
    public void connectFailed(String protocol, String errorMsg) {
        String netType = ReportManager.getInstance().getNetworkSubType();
        String lastEntrance = getLastEntrance();

        createNewEventStore()
                .setConnectAction(lastEntrance, netType, protocol, CONNECT_ACTION_FAILED)
                .params("connect_error_msg", errorMsg)
                .buildNow().send();
    }

    /**
     * Quality report using action 300 and an empty entrance. minimalDelay starts at -1 in an
     * AtomicLong so getIdDelaysText can write back through the reference; if the helper leaves it
     * untouched, the event reports "-1". active_delay and minimal_delay are always present because
     * they are converted numbers.
     */
    @Override
    public void onCheckNetBackup(int stopRound,
                                 int testId,
                                 String protocol,
                                 List<Pair<Integer, Long>> serverDelays,
                                 BoostInfo activeServer,
                                 int activeServerDelay,
                                 Map<BoostInfo, Integer> coreDelays) {
        String netType = ReportManager.getInstance().getNetworkSubType();
        String netDelay = ConnectBuilder.getDelaysText(coreDelays);

        AtomicLong minimalDelay = new AtomicLong(-1);
        String serversDelay = ConnectBuilder.getIdDelaysText(serverDelays, minimalDelay);

        createNewEventStore().setModConnectCommon("", netType, protocol)
                .params("connect_action", CONNECT_ACTION_QUALITY)
                .params("active", ConnectBuilder.extraIp(activeServer))
                .params("active_delay", String.valueOf(activeServerDelay))
                .params("minimal_delay", String.valueOf(minimalDelay.get()))
                .params("delays_core", netDelay)
                .params("delays_test", serversDelay)
                .buildNow().send();
    }

    /**
     * When getConfigName yields an empty name, the method returns before any builder is obtained,
     * so no event is sent.
     */
    @Override
    public void auth(int authType, int resultCode) {
        String authName = getConfigName(authType);

        if (TextUtils.isEmpty(authName)) {
            return;
        }

        createNewEventStore()
                .params("mod_event_name", MOD_AUTH_INFO)
                .params("auth_type", authName)
                .params("auth_action", String.valueOf(resultCode))
                .buildNow().send();
    }

    /**
     * Reward names that resolve to empty are dropped, but the event is still sent with whatever
     * fields remain.
     */
    @Override
    public void reward(int rewardMethod, int rewardType) {
        String rewardName = getRewardTypeName(rewardMethod);
        String rewardSource = getRewardSourceName(rewardType);

        createNewEventStore()
                .params("mod_event_name", MOD_TIME_REWARD)
                .params("reward_entrance", rewardName)
                .params("reward_type", rewardSource)
                .buildNow().send();
    }

    /**
     * Funnel code 20 is sent with the splash duration, which is always present, and a jump source
     * that is omitted when empty.
     */
    @Override
    public void onShowHomePage(long splashTimeMs, int source) {
        String jumpSource = getHomePageName(source);

        createNewFunnelAction(20)
                .params("splash_ms", String.valueOf(splashTimeMs))
                .params("jump_source", jumpSource)
                .buildNow().send();
    }

    /**
     * Funnel codes 12 and 13 are sent through reportFunnelAction with no extra fields.
     */
    @Override
    public void onShowSubscribePageForNewUser() {
        reportFunnelAction(12);
    }

    @Override
    public void onShowTiktokListPageForNewUser() {
        reportFunnelAction(13);
    }

    /**
     * Plain purchase event: only the common purchase fields plus the action flag.
     */
    @Override
    public void onPurchaseSimpleActionEvent(int purchaseEventNow, String subsPageType,
                                            String purchasePlanName, int action) {
        createNewEventStore()
                .setPurchaseAction(purchaseEventNow, subsPageType, purchasePlanName, action)
                .buildNow().send();
    }

    /**
     * Adds SDK, product and error details, and passes true to buildNow so wrapReportSaved receives
     * saveBeforeReport=true.
     */
    @Override
    public void onPurchaseError(String purchaseSdk, int purchaseEventNow, String subsPageType,
                                String productId, String purchasePlanName,
                                int action, int errorCode, String errorMsg) {
        createNewEventStore()
                .setPurchaseAction(purchaseEventNow, subsPageType, purchasePlanName, action)
                .params("purchase_type", purchaseSdk)
                .params("product_id", productId)
                .params("purchase_error", String.valueOf(errorCode))
                .params("purchase_error_msg", errorMsg)
                .buildNow(true).send();
    }

    /**
     * Like onPurchaseError, this passes true to buildNow, and it also carries the email and raw
     * purchase method when they are non-empty.
     */
    @Override
    public void onPurchaseEventWithMsg(String purchaseSdk, int purchaseEventNow,
                                       String subsPageType, String email, String rawMethod,
                                       String productId, String purchasePlanName,
                                       String msg, int action) {
        createNewEventStore()
                .setPurchaseAction(purchaseEventNow, subsPageType, purchasePlanName, action)
                .params("email", email)
                .params("purchase_type", purchaseSdk)
                .params("raw_purchase_type", rawMethod)
                .params("product_id", productId)
                .params("purchase_msg", msg)
                .buildNow(true).send();
    }

    /**
     * linktogether_action is always present because it comes from an int; the entrance is omitted
     * when empty.
     */
    @Override
    public void onTurboLinkEvent(String entrance, int action) {
        createNewEventStore()
                .params("mod_event_name", "linktogether_event")
                .paramsNotEmpty("linktogether_entrance", entrance)
                .paramsNotEmpty("linktogether_action", String.valueOf(action))
                .buildNow().send();
    }

    /**
     * Only reconnect_action is guaranteed; each nullable string is dropped when null or empty.
     */
    @Override
    public void onReconnectAction(@Nullable String pageType, int actionCode, @Nullable String buttonName, @Nullable String failCount, @Nullable String selectName) {
        createNewEventStore()
                .params("mod_event_name", "reconnect_info")
                .paramsNotEmpty("reconnect_page_type", pageType)
                .paramsNotEmpty("reconnect_action", String.valueOf(actionCode))
                .paramsNotEmpty("button_name", buttonName)
                .paramsNotEmpty("fail_count", failCount)
                .paramsNotEmpty("region_name", selectName)
                .buildNow().send();
    }

    /**
     * The three email-validation dialog callbacks differ only in code: show 10, sign-in 20, cancel
     * 30.
     */
    @Override
    public void onThirdPayPageEmailValidationDialogShow(int entrance, int fromWhere, String email) {
        reportEmailValidationPageAction(
                10,
                entrance,
                fromWhere,
                email
        );
    }

    @Override
    public void onThirdPayPageEmailValidationDialogClickSignIn(int entrance,
                                                               int fromWhere, String email) {
        reportEmailValidationPageAction(
                20,
                entrance,
                fromWhere,
                email
        );
    }

    @Override
    public void onThirdPayPageEmailValidationDialogClickCancel(int entrance,
                                                               int fromWhere, String email) {
        reportEmailValidationPageAction(
                30,
                entrance,
                fromWhere,
                email
        );
    }

    /**
     * Register page codes are show 10, primary 20, secondary 30, close 40, forget password 41 and
     * third-pay call 0.
     */
    @Override
    public void onRegisterPageShow(int entrance, int fromWhere) {
        reportRegisterPageAction(
                10,
                entrance,
                fromWhere
        );
    }

    @Override
    public void onRegisterPageManuallyClose(int entrance, int fromWhere) {
        reportRegisterPageAction(
                40,
                entrance,
                fromWhere
        );
    }

    @Override
    public void onRegisterPageShowCallFromThirdPayPageClick(int entrance, int fromWhere) {
        reportRegisterPageAction(
                0,
                entrance,
                fromWhere
        );
    }

    @Override
    public void onRegisterPageClickPrimaryButton(int entrance, int fromWhere) {
        reportRegisterPageAction(
                20,
                entrance,
                fromWhere
        );
    }

    @Override
    public void onRegisterPageClickSecondaryButton(int entrance, int fromWhere) {
        reportRegisterPageAction(
                30,
                entrance,
                fromWhere
        );
    }

    @Override
    public void onRegisterPageClickForgetPassword(int entrance, int fromWhere) {
        reportRegisterPageAction(
                41,
                entrance,
                fromWhere
        );
    }

    /**
     * The resend-email (42) and support (43) clicks on the third-pay status page also go through
     * the register helper, so they are reported as reg_account events.
     */
    @Override
    public void onThirdPayStatusPageClickResendEmail(int entrance, int fromWhere) {
        reportRegisterPageAction(
                42,
                entrance,
                fromWhere
        );
    }

    @Override
    public void onThirdPayStatusPageClickSupport(int entrance, int fromWhere) {
        reportRegisterPageAction(
                43,
                entrance,
                fromWhere
        );
    }

    /**
     * Attribution start is code 10 and carries the request count.
     */
    @Override
    public void onAttributing(int attributeTimes) {
        createNewAttributeAction(10)
                .params("attribute_req_number", String.valueOf(attributeTimes))
                .buildNow().send();

    }

    /**
     * Successful attribution is code 20, adding the elapsed time as attribute_duration.
     */
    @Override
    public void onAttributed(int attributeTimes, long costTime) {
        createNewAttributeAction(20)
                .params("attribute_req_number", String.valueOf(attributeTimes))
                .params("attribute_duration", String.valueOf(costTime))
                .buildNow().send();
    }

    /**
     * Both timeouts use code 21 and are told apart only by attribute_step: "setup" here,
     * "attribute" in onAttributeButTimeout.
     */
    @Override
    public void onAttributeSetupButTimeout(int attributeTimes) {
        createNewAttributeAction(21)
                .params("attribute_req_number", String.valueOf(attributeTimes))
                .params("attribute_step", "setup")
                .buildNow().send();
    }

    @Override
    public void onAttributeButTimeout(int attributeTimes) {
        createNewAttributeAction(21)
                .params("attribute_req_number", String.valueOf(attributeTimes))
                .params("attribute_step", "attribute")
                .buildNow().send();
    }

    /**
     * Shared by the register and third-pay status callbacks. The entrance is named by
     * getEntranceName and fromWhere by getAlreadyRegisteredType.
     */
    private void reportRegisterPageAction(int action, int entrance, int fromWhere) {
        createNewEventStore()
                .params("mod_event_name", "reg_account")
                .params("reg_page_action", String.valueOf(action))
                .params("reg_entrance", getEntranceName(entrance))
                .params("reg_page_type", getAlreadyRegisteredType(fromWhere))
                .buildNow().send();
    }

    /**
     * The entrance is named by getSignPageName and fromWhere by getThirdPayEntranceNameForPage;
     * the email is included when non-empty.
     */
    private void reportEmailValidationPageAction(int action, int entrance, int fromWhere, String email) {
        createNewEventStore()
                .params("mod_event_name", "email_info")
                .params("email_verify_action", String.valueOf(action))
                .params("email_entrance", getSignPageName(entrance))
                .params("email_verify_type", getThirdPayEntranceNameForPage(fromWhere))
                .params("email", email)
                .buildNow().send();
    }

    /**
     * Sends a funnel event that carries only its numeric code.
     */
    private void reportFunnelAction(int funnelAction) {
        createNewFunnelAction(funnelAction)
                .buildNow().send();
    }

    /**
     * Every main-page and side-bar click below shares funnel code 30 and is told apart only by its
     * click_info label.
     */
    @Override
    public void onOpenSideBar() {
        reportOtherFunnelAction("side_bar_open");
    }

    @Override
    public void onClickMainPageServerList() {
        reportOtherFunnelAction("main_page_full");
    }

    @Override
    public void onClickMainPagePremium() {
        reportOtherFunnelAction("main_page_premium");
    }

    @Override
    public void onClickMainPageSupport() {
        reportOtherFunnelAction("main_page_support");
    }

    @Override
    public void onClickMainPageAds2HBtn() {
        reportOtherFunnelAction("main_page_ads_2h");
    }

    @Override
    public void onClickMainPage15MinBtn() {
        reportOtherFunnelAction("main_page_15min");
    }

    @Override
    public void onClickMainPageSpecial() {
        reportOtherFunnelAction("main_page_special");
    }

    @Override
    public void onClickSideBarSignIn() {
        reportOtherFunnelAction("side_bar_sign_in");
    }

    @Override
    public void onClickSideBarRestore() {
        reportOtherFunnelAction("side_bar_restore");
    }

    @Override
    public void onClickSideBarRedeem() {
        reportOtherFunnelAction("side_bar_redeem");
    }

    @Override
    public void onClickSideBarPremium() {
        reportOtherFunnelAction("side_bar_premium");
    }

    @Override
    public void onClickSideBarProtocols() {
        reportOtherFunnelAction("side_bar_protocols");
    }

    @Override
  public void onClickSideBarDevices() {
    reportOtherFunnelAction("side_bar_devices");
  }

  @Override
    public void onClickSideBarProxy() {
        reportOtherFunnelAction("side_bar_proxy");
    }

    @Override
    public void onClickSideBarKillSwitch() {
        reportOtherFunnelAction("side_bar_switch");
    }

    @Override
    public void onClickSideBarSupport() {
        reportOtherFunnelAction("side_bar_support");
    }

    @Override
    public void onClickSideBarSetting() {
        reportOtherFunnelAction("side_bar_setting");
    }

    @Override
    public void onClickSideBarInvite() {
        reportOtherFunnelAction("side_bar_invite");
    }

    @Override
    public void onClickSideBarShare() {
        reportOtherFunnelAction("side_bar_share");
    }

    /**
     * Common sender for the label-only clicks; any extra field must be added here or in a separate
     * helper.
     */
    private void reportOtherFunnelAction(String action) {
        createNewFunnelAction(30)
                .params("click_info", action)
                .buildNow().send();
    }

    @Override
    public void onClickMainPageConnect(int connGradeType) {
        reportConnectFunnelAction(connGradeType);
    }

    /**
     * Grade 1 maps to "15m" and grade 2 to "2h". Any other value leaves "", which params drops;
     * for example, grade 0 sends only click_info "main_page_connect".
     */
    private void reportConnectFunnelAction(int connGradeType) {
        String connAdsState = "";
        switch (connGradeType) {
            case 1: {
                connAdsState = "15m";
                break;
            }

            case 2: {
                connAdsState = "2h";
                break;
            }

            default:
                break;
        }

        createNewFunnelAction(30)
                .params("click_info", "main_page_connect")
                .params("connect_ads_state", connAdsState)
                .buildNow().send();
    }

    /**
     * Pending-order status codes are show bar 10, check 20, response 30, show notify 40 and close
     * notify 50. All but the first add the login type name.
     */
    @Override
    public void onThirdPayPendingOrderShowBar() {
        createNewThirdPayStatusAction(10)
                .buildNow().send();
    }

    @Override
    public void onThirdPayPendingOrderCheckProcess(int loginType) {
        createNewThirdPayStatusAction(20)
                .params("bitpay_login_type", getPendingOrderActionName(loginType))
                .buildNow()
                .send();
    }

    @Override
    public void onThirdPayPendingOrderGotCheckResponse(int loginType) {
        createNewThirdPayStatusAction(30)
                .params("bitpay_login_type", getPendingOrderActionName(loginType))
                .buildNow()
                .send();
    }

    /**
     * The show and close notifications also add the purchase state name under bitypay_popup_msg.
     */
    @Override
    public void onThirdPayPendingOrderShowStatusNotify(int loginType, int purchaseState) {
        createNewThirdPayStatusAction(40)
                .params("bitpay_login_type", getPendingOrderActionName(loginType))
                .params("bitypay_popup_msg", getPendingOrderStatusName(purchaseState))
                .buildNow()
                .send();
    }

    @Override
    public void onThirdPayPendingOrderCloseStatusNotify(int loginType, int purchaseState) {
        createNewThirdPayStatusAction(50)
                .params("bitpay_login_type", getPendingOrderActionName(loginType))
                .params("bitypay_popup_msg", getPendingOrderStatusName(purchaseState))
                .buildNow()
                .send();
    }

    /**
     * The flag goes under third_party_action, and gatewayName is sent as login_type.
     */
    @Override
    public void onThirdPayPurchaseEvent(String purchaseSdk, int eventTag, String subsPageType,
                                        String productId, String purchasePlan,
                                        String gatewayName, String fromPage, int action) {
        createNewEventStore()
                .setThirdPayPurchaseAction(eventTag, subsPageType, purchasePlan, action)
                .params("product_id", productId)
                .params("login_type", gatewayName)
                .params("purchase_type", purchaseSdk)
                .params("purchase_former_page", fromPage)
                .buildNow().send();
    }

    /**
     * The action is fixed at 130, and the selected method is sent as third_party_type; unlike
     * onThirdPayPurchaseEvent, no login_type is added.
     */
    @Override
    public void onH5PayPageStartPurchaseWithSelectedMethod(String purchaseSdk,
                                                           int eventTag,
                                                           String subsPageType,
                                                           String purchaseMethod,
                                                           String productId,
                                                           String purchasePlan,
                                                           String gatewayName,
                                                           String fromPage) {
        createNewEventStore()
                .setThirdPayPurchaseAction(eventTag, subsPageType, purchasePlan,
                        130)
                .params("product_id", productId)
                .params("purchase_type", purchaseSdk)
                .params("purchase_former_page", fromPage)
                .params("third_party_type", purchaseMethod)
                .buildNow().send();
    }

}
