/*
 * Singleton that sends purchase requests from pages down one of three paths and reports purchase
 * events. Flow flags decide the path; they come from the app config, the device geo code, and the
 * user's region and GP concurrency. With FLAG_BIT_16, it fetches the official payment links and
 * opens the payment URL through an ACTION_VIEW intent. Otherwise it hands the goods to the
 * PaymentService backed by ThirdPartyPayManager. launchPurchase instead calls buySubscription on
 * PayService when that service is connected and FLAG_BIT_128 is clear, fetching user info first
 * when the user is not logged in.
 */
package com.melnovio.common.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.ResourceIds;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.entity.AppInfo;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.overwrite.RxSchedulers;
import com.melnovio.common.pay.entity.GoodListInfo;
import com.melnovio.common.pay.entity.GoodsInfo;
import com.melnovio.common.pay.entity.OfficalPaymentInfo;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.entity.UserInfo;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.RxErrorUtils;

import com.melnovio.common.api.error.ErrorInfo;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.observers.LambdaObserver;

import java.util.Locale;

/**
 * 全局 支付(购买商品)的管理类。未登录时会先获取用户信息，再发起购买。
 */
public class SubsPayManager {
    /**
     * Marked volatile so that the double-checked lock in getInstance publishes a fully built
     * instance to every thread.
     */
    private static volatile SubsPayManager instance;

    /**
     * Written by buySubs just before buySubscription, so it holds the last goods sent to the pay
     * service; nothing here clears it.
     */
    private GoodsInfo pendingGoods; //最后一个调起充值的goods


    private SubsPayManager() {
    }

    public static SubsPayManager getInstance(){
        if(instance==null){
            synchronized (SubsPayManager.class) {
                if(instance==null){
                    instance=new SubsPayManager();
                }
            }
        }
        return instance;
    }

    private int getFlowFlags(){
        AppInfo appInfo = AppConfigManager.getInstance().getAppInfo();
        Pair<String, String> userInfoPair = SubsPayManager.getInstance().getUserInfoPair();
        String geoStr = AppUtils.getGeoCode();
        // With no geo code the method returns 0, which hasFlag treats as no flags, so the purchase
        // takes the PaymentService path.
        if (geoStr == null){
            return 0;
        }
        // The geo code is lowercased with Locale.ROOT so the lookup does not depend on the device
        // locale; the region and GP concurrency come from getUserInfoPair, where a failed read
        // leaves an empty string.
        return appInfo.getFlowFlagsBaseOnGeo(geoStr.toLowerCase(Locale.ROOT), userInfoPair.first, userInfoPair.second);
    }

    // ========================================================================
    // Service Access
    // ========================================================================

    /**
     * 查询商品列表
     */
    public Observable<GoodListInfo> getGoodsListObservable(){
        return GoodsPlanManager.getInstance().getGoods();
    }

    public static PayService2 getPayService() {
        return PayService.getInstance();
    }

    public static PaymentService getPaymentService() {
        return ThirdPartyPayManager.getInstance();
    }

    // ========================================================================
    // Public API — Purchase Entry Points
    // ========================================================================

    /**
     * 发起支付，流程标记由当前地区及用户信息决定。
     */
    public void startPurchase(Activity activity, int entrance, int subsPageId, PurchasePlan purchasePlan, GoodsInfo goodsInfo, int paymentMode, @Nullable Bundle paymentMeta){
        // Passing flow 0 makes startPurchaseFlow compute the flags itself.
        startPurchaseFlow(activity, 0, entrance, subsPageId, purchasePlan, goodsInfo, paymentMode, paymentMeta);
    }

    /**
     * A nonzero flow is used as given, and 0 means the flags are recomputed through getFlowFlags.
     * For example, flow 18 (16|2) opens the official link, while flow 2 calls buyGoods.
     */
    public void startPurchaseFlow(Activity activity, int flow, int entrance, int subsPageId, PurchasePlan purchasePlan, GoodsInfo goodsInfo, int paymentMode, @Nullable Bundle paymentMeta) {
        //未带标记位 16 时由 PaymentService 发起支付，否则打开官方支付链接
        if (!com.melnovio.common.pay.PayServiceKt.hasFlag(flow == 0 ? getFlowFlags() : flow, PayService2.FLAG_BIT_16)) {
            getPaymentService().buyGoods(activity, goodsInfo, entrance, subsPageId, paymentMode, purchasePlan, paymentMeta);
        } else {
            // Fetches the official payment info, then opens its payment URL. Errors go to
            // PaymentResultLogger.
            Observable<OfficalPaymentInfo> reqObservable = ApiClient.getInstance().getOfficialLinks();
            // The lambda adapts openPaymentLinkSafely to the observer's throwing consumer;
            // completion and the subscribe event are ignored.
            LambdaObserver<OfficalPaymentInfo> grouped = new LambdaObserver<>(pay -> this.openPaymentLinkSafely(activity, pay), new PaymentResultLogger(), Functions.EMPTY_ACTION, Functions.emptyConsumer());
            // Only a ComponentActivity can be passed to RxLife.as. Both branches subscribe
            // through RxSchedulers.ioToMain().
            if (activity instanceof ComponentActivity) {
                ((com.rxjava.rxlife.ObservableLife<OfficalPaymentInfo>) reqObservable.compose(RxSchedulers.ioToMain()).as(RxLife.as((ComponentActivity) activity))).subscribe(grouped);
            } else {
                // Without a ComponentActivity, the subscription is not tied to the activity's
                // lifecycle.
                reqObservable.compose(RxSchedulers.ioToMain()).subscribe(grouped);
            }
        }

    }

    /**
     * Declares throws Exception only so that it fits the consumer signature; it adds no handling
     * of its own.
     */
    private void openPaymentLinkSafely(Activity activity, OfficalPaymentInfo pay) throws Exception {
        openPaymentLink(activity, pay);
    }

    private void openPaymentLink(Context context, OfficalPaymentInfo oInfo) {
        // Null info, null links or an empty payment URL end the call silently, without a toast.
        if (oInfo == null || oInfo.getLinks() == null || TextUtils.isEmpty(oInfo.getLinks().getPayment())) {
            return;
        }
        Uri uri = Uri.parse(oInfo.getLinks().getPayment());
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        // Starts the view only when some installed activity resolves the intent, so a URL that no
        // app can handle does nothing instead of making startActivity throw.
        if (intent.resolveActivity(FobApp.getAppContext().getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    // ========================================================================
    // Public API — Purchase Launch (UI-driven)
    // ========================================================================

    /**
     * 由付费页发起的购买操作。商品信息为空时会重新加载商品列表。
     */
    public void launchPurchase(ComponentActivity activity, int entrance, int subsPageId, PurchasePlan purchasePlan, GoodsInfo goodsInfo){
        // Null goods means the list is not loaded yet. The method shows a reloading tip, starts a
        // prefetch and stops without reporting anything, so the user has to start the purchase
        // again.
        if(goodsInfo==null){
            ToastUtils.showAppResource(ResourceIds.StringRes.tips_goods_list_reloading);
            GoodsPlanManager.getInstance().prefetchGoods();
            return;
        }
        String id = getPayService().getProductId(goodsInfo);
        // The product event is reported before any path is chosen, so it is sent even when the
        // purchase later fails or the link is missing.
        ReportManager.getInstance().getPurchaseEventSink().onPurchaseProductEvent(entrance, subsPageId, id, purchasePlan);

        // The flags are computed once here and passed down, so startPurchaseFlow reuses them
        // unless they are 0; both branches that do not use the service pass payment mode 2 and no
        // metadata.
        int flowFlags = getFlowFlags();
        if (com.melnovio.common.pay.PayServiceKt.hasFlag(flowFlags, PayService2.FLAG_BIT_128)) {
            startPurchaseFlow(activity, flowFlags, entrance, subsPageId, purchasePlan, goodsInfo, 2, null);
        } else if (!getPayService().isConnected()) {
            startPurchaseFlow(activity, flowFlags, entrance, subsPageId, purchasePlan, goodsInfo, 2, null);
        } else {
            // Reached only when the service is connected and FLAG_BIT_128 is clear; formerPage is
            // set to 2.
            buySubsOrLogin(activity, entrance, subsPageId, purchasePlan, goodsInfo, 2);
        }
    }

    /**
     * When not logged in, the purchase continues only from the fetchUserInfo callback on the main
     * thread. A failed fetch goes to PaymentResultNotifier and no purchase starts.
     */
    private void buySubsOrLogin(Activity activity, int entrance, int subsPageId, PurchasePlan purchasePlan, GoodsInfo goodsInfo, int formerPage) {
        // When the user is not logged in, the fetched UserInfo only triggers the purchase and is
        // not used for anything else.
        if (!UserManager.getInstance().isLoggedIn()){
            LogUtils.i("buySubs but not login");
            UserManager.getInstance().fetchUserInfo()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(userInfo -> {
                        this.buySubsAfterLogin(activity, entrance, subsPageId, purchasePlan, goodsInfo, formerPage, userInfo);
                    }, new PaymentResultNotifier());
        } else {
            //已经登录了，直接购买。
            buySubs(activity, entrance, subsPageId, purchasePlan, goodsInfo, formerPage);
        }
    }

    /**
     * Drops userInfo and calls buySubs; it declares throws Exception so that it fits the subscribe
     * consumer.
     */
    private void buySubsAfterLogin(Activity activity, int entrance, int subsPageId, PurchasePlan purchasePlan, GoodsInfo goodsInfo, int formerPage, UserInfo userInfo) throws Exception {
        buySubs(activity, entrance, subsPageId, purchasePlan, goodsInfo, formerPage);
    }

    private void buySubs(Activity activity, int entrance, int subsPageId, PurchasePlan purchasePlan, GoodsInfo goodsInfo, int formerPage) {
        // Shows the product error toast and logs; pendingGoods keeps its old value.
        if (goodsInfo == null) {
            ToastUtils.showAppMessage(activity.getResources().getString(ResourceIds.StringRes.product_info_err));
            LogUtils.i("buySubs but info is null");
            return;
        }
        // Set before the call, so pendingGoods already holds these goods even if buySubscription
        // fails.
        pendingGoods = goodsInfo;
        getPayService().buySubscription(activity, entrance, subsPageId, purchasePlan, goodsInfo, formerPage);
    }

    // ========================================================================
    // Public API — Purchase Status & Reporting
    // ========================================================================

    /**
     * 订单发起前上报
     */
    public void reportPurchaseStart(int entranceId, int subsPageType, String productId, PurchasePlan purchasePlan) {
        // Takes the channel from PayService, while reportPurchaseSuccess takes it from
        // PaymentService.
        String channel = getPayService().getChannelName();
        String email = UserManager.getInstance().getUserInfoOrEmpty().email;
        ReportManager.getInstance().getPurchaseEventSink().onPurchaseMethodEvent(channel, entranceId, subsPageType, productId, purchasePlan, email);
    }

    /**
     * 订单取消上报
     */
    public void reportPurchaseCancel(int entranceId, int subsPageType, String productId, PurchasePlan purchasePlan) {
        String channel = getPayService().getChannelName();
        String email = null;
        // Sends a null email to the sink.
        ReportManager.getInstance().getPurchaseEventSink().onPurchaseCancelEvent(channel, entranceId, subsPageType, email, productId, purchasePlan);
    }

    /**
     * 订单充值上报
     */
    public void reportPurchaseSuccess(int entranceId, int subsPageType, String email, String rawMethod, String productId, PurchasePlan purchasePlan, String externalTransactionId, String externalTransactionToken, boolean success, Throwable error) {
        // Takes the channel from PaymentService rather than PayService.
        String channel = getPaymentService().getChannelName();
        ReportManager.getInstance().getPurchaseEventSink().onPurchaseResultEvent(channel, entranceId, subsPageType, email, rawMethod, productId, purchasePlan, success, error);
    }

    /**
     * 订单充值上报
     */
    @Deprecated
    public void reportPurchaseSuccessLegacy(int entranceId, int subsPageType, String email, String rawMethod, String productId, PurchasePlan purchasePlan, boolean success, Throwable error) {
        // Passes an empty transaction id and an empty token.
        reportPurchaseSuccess(entranceId, subsPageType, email, rawMethod, productId, purchasePlan, "", "", success, error);
    }

    /**
     * 购买失败上报
     */
    public void reportPurchaseFailure(int entranceId, int subsPageType, String productId, PurchasePlan purchasePlan, int code, String msg) {
        String channel = getPayService().getChannelName();
        // The numeric code and the message reach the sink exactly as given.
        ReportManager.getInstance().getPurchaseEventSink().onThirdPayCounterEvent(channel, entranceId, subsPageType, productId, purchasePlan, code, msg);
    }

    /**
     * 购买结果上报
     */
    public void reportPurchaseResult(int entranceId, String productId, PurchasePlan purchasePlan, boolean success, Throwable error) {
        String channel = getPayService().getChannelName();
        ReportManager.getInstance().getPurchaseEventSink().onPurchaseOutcomeEvent(channel, entranceId, productId, purchasePlan, success, error);
    }

    /**
     * 购买结果上报，附带当前用户邮箱
     */
    public void reportPurchaseResultWithUser(int entranceId, int subsPageType, String productId, PurchasePlan purchasePlan, boolean success, Throwable error) {
        String channel = getPayService().getChannelName();
        String email = UserManager.getInstance().getUserInfoOrEmpty().email;
        // Passes null as the raw payment method.
        ReportManager.getInstance().getPurchaseEventSink().onPurchaseResultEvent(channel, entranceId, subsPageType, email, null, productId, purchasePlan, success, error);
    }

    /**
     * 上报事件，以 PayService 的 channel 作为来源
     */
    public void reportEventByPayService(int source, int fullOffer, PurchasePlan goodsInfo, GoodsInfo googId, boolean paymentId) {
        // The PurchasePlan argument goodsInfo and the GoodsInfo argument googId pass straight
        // through; nothing is reported unless paymentId is true.
        reportEvent(getPayService().getChannelName(), source, fullOffer, goodsInfo, googId, paymentId);
    }

    /**
     * 上报事件，以 PaymentService 的 channel 作为来源
     */
    public void reportEventByPaymentService(int source, int fullOffer, PurchasePlan goodsInfo, GoodsInfo googId, boolean paymentId) {
        reportEvent(getPaymentService().getChannelName(), source, fullOffer, goodsInfo, googId, paymentId);
    }

    /**
     * 上报事件，仅在用户操作时上报
     */
    private void reportEvent(String from, int source, int fullOffer, PurchasePlan goodsInfo, GoodsInfo googId, boolean paymentId){
        // When paymentId is false nothing happens; any throwable from the lookups or the sink goes
        // to RxErrorUtils.reportError and is not rethrown, so a failed report does not reach the
        // caller.
        if(paymentId)try {
            ReportManager.getInstance().getPurchaseEventSink()
                    .onPurchaseEmailEvent(from, source, fullOffer, getPayService().getProductId(googId), goodsInfo,
                            UserManager.getInstance().isAccountLogin(), AppConfigManager.getInstance().getUserRegion(),
                            AppConfigManager.getInstance().getLastGpConcurrency());

        } catch (Throwable e) {
            RxErrorUtils.reportError(e);
        }
    }

    // ========================================================================
    // Public API — User Info & Misc
    // ========================================================================

    public String getUserId() {
        Pair<String, String> userInfoPair = getUserInfoPair();
        // Returns the first element of the pair, which getUserInfoPair fills with the user region.
        return userInfoPair.first;
    }

    @NonNull
    public Pair<String, String> getUserInfoPair() {
        // Both values start empty and each read has its own guard, so one failing config read
        // still lets the other value through; for example, a throwing getUserRegion gives ("",
        // gpConcurrency).
        String str = "";
        String userRegion = "";
        String gpConcurrency = str;
        try {
            userRegion = AppConfigManager.getInstance().getUserRegion();
        } catch (Throwable e) {
            RxErrorUtils.reportError(e);
        }

        try {
            gpConcurrency = AppConfigManager.getInstance().getLastGpConcurrency();
        } catch (Throwable e) {
            RxErrorUtils.reportError(e);
        }
        return new Pair<>(userRegion, gpConcurrency);
    }

    // ========================================================================
    // Non-public Helpers
    // ========================================================================

    // 供错误回调调用，受检异常原样抛出
    public static void toastError(ErrorInfo error) {
        // Catching Throwable and rethrowing it through sneakyThrow lets a checked exception from
        // showToast escape unchanged, without being declared or wrapped.
        try {
            showToast(error);
        } catch (Throwable e) {
            // sneakyThrow always throws, so this throw never runs; it only satisfies the
            // compiler's flow analysis.
            throw sneakyThrow(e);
        }
    }

    public static void toastErrorQuiet(ErrorInfo error) {
        // Wraps showToastQuiet in the same way that toastError wraps showToast.
        try {
            showToastQuiet(error);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static void showToast(ErrorInfo error) throws Exception {
        ToastUtils.showAppMessage(
                error.getErrorMsg());
    }

    private static void showToastQuiet(ErrorInfo error) throws Exception {
        // Shows the error message in the same way as showToast.
        ToastUtils.showAppMessage(
                error.getErrorMsg());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original throwable is thrown as
        // it is; the RuntimeException return type exists only to allow the form throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
