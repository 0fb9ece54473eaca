/*
 * Implements PaymentService for a third-party channel: purchases start through an app-built intent
 * and are confirmed later by polling the order status. The pending order's email, pay id and
 * payment type live in SafePreferences; savePendingPayment or recordPendingPayment writes them,
 * and getServiceName, getPlatformName and getConfirmingPayType read them. getDisposable starts a
 * delayed poll for the stored pay id. While the order is processing, handleStatus saves the
 * server's wait seconds and loop count; on completion it clears the stored state, refreshes user
 * info and posts an EventBus event. Report methods forward to ReportManager sinks under this
 * channel's name.
 */
package com.melnovio.common.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melnovio.common.BaseApp;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.pay.entity.ChargeOrderStatus;
import com.melnovio.common.pay.entity.GoodsInfo;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.user.entity.UserInfo;
import com.melnovio.common.utils.DisposableUtils;
import com.melnovio.common.utils.RxErrorUtils;
import com.melnovio.common.utils.SafePreferences;

import io.reactivex.ObservableSource;
import io.reactivex.Observable;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * 三方支付管理类，负责第三方支付流程、确认中的轮询处理以及相关上报。
 */
public class ThirdPartyPayManager implements PaymentService {
    private static final ThirdPartyPayManager INSTANCE = new ThirdPartyPayManager();

    private ThirdPartyPayManager() {
    }

    @NonNull
    public static ThirdPartyPayManager getInstance() {
        return INSTANCE;
    }

    /**
     * Preference keys for the pending order; the delay and loop keys hold ints, the others
     * strings.
     */
    private final String payIdKey = "key_confirming_pay_id";
    private final String delayKey = "key_confirming_pay_delay";
    private final String delayLoopsKey = "key_confirming_pay_delay_loops";
    private final String payTypeKey = "key_confirming_pay_type";
    private final String emailKey = "key_confirming_email";

    /**
     * Live poll, cleared by doFinally when it ends so getDisposable can build a new one.
     */
    private volatile io.reactivex.disposables.Disposable confirmingDisposable;
    /**
     * In-memory wait in milliseconds; 0 means not yet known, which makes getDisposable read the
     * stored seconds, and it also turns retries and the processing check off.
     */
    private volatile long delayMs;

    @Override
    public void handleRestore(Context context, Bundle extras, int requestCode) {

    }

    @Override
    public void handleResult(Context context, Bundle extras, int requestCode) {

    }

    @Override
    public void handleCallback(Context context, Bundle extras) {

    }

    @Override
    public void buyGoods(Activity activity, GoodsInfo goodsInfo, int entrance, int subsPageId, int parentEntrance, PurchasePlan purchasePlan, Bundle extras) {
        activity.startActivityForResult(BaseApp.getInstance().buildPurchaseIntent(activity, goodsInfo, entrance,  subsPageId,  parentEntrance, purchasePlan, extras), 0x123);
    }

    @Override
    public boolean isRestoring() {
        // True whenever a pending pay id is stored, until release or a completed status clears it.
        return !TextUtils.isEmpty(getServiceName());
    }

    @Override
    public String getPlatformName() {
        return SafePreferences.get(emailKey, "");
    }

    @Override
    public String getChannelName() {
        return "third_party";
    }

    @Override
    public String getServiceName() {
        // Falls back to "" so callers can use TextUtils.isEmpty as the single pending-order check.
        String payId = SafePreferences.get(payIdKey, "");
        return payId != null ? payId : "";
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public io.reactivex.disposables.Disposable getDisposable() {
        // 已正常订阅就复用；若异常退出或已取消则清理重建。
        io.reactivex.disposables.Disposable current = confirmingDisposable;
        if (current != null && !current.isDisposed()) {
            return current;
        }
        // Drops a disposed or finished poll before building a new one.
        confirmingDisposable = null;
        DisposableUtils.dispose(current);

        // The stored loop count is read only when delayMs is 0; if delayMs is already set,
        // payDelayLoop stays 0 and the poll runs once without retries.
        long nextDelayMs = delayMs;
        int payDelayLoop = 0;
        if (nextDelayMs == 0L) {
            // 优先读取本地保存的延迟配置；未配置时使用 5 分钟兜底。
            int payDelaySeconds = SafePreferences.get(delayKey, 0);
            payDelayLoop = SafePreferences.get(delayLoopsKey, 0);
            // A stored wait of 30 seconds with 3 loops gives a 30000 ms delay and up to 3 retries;
            // with no stored wait the delay is 300000 ms.
            nextDelayMs = payDelaySeconds > 0 ? TimeUnit.SECONDS.toMillis(payDelaySeconds) : TimeUnit.MINUTES.toMillis(5);
            delayMs = nextDelayMs;
        }

        // Catches a negative delayMs left by a negative server wait, which skips the preference
        // read above and is raised here to 1000 ms.
        if (nextDelayMs < TimeUnit.SECONDS.toMillis(1)) {
            nextDelayMs = TimeUnit.SECONDS.toMillis(1);
        }

        // This disposable is not kept, so the next call checks for a pending id again.
        if (TextUtils.isEmpty(getServiceName())) {
            // 没有待确认订单时直接返回新建的 disposable，不发起轮询。
            return new io.reactivex.disposables.CompositeDisposable();
        } else {
            ThirdPartyPayManager thiz = this;
            // Negative loop counts are treated as 0, which means a single poll.
            confirmingDisposable = thiz.buildRetryPoll(nextDelayMs, Math.max(payDelayLoop, 0))
                    .doFinally(thiz::clearSubscription)
                    .as(RxErrorUtils.noopSingleTransformer());
            return confirmingDisposable;
        }
    }

    @Override
    public void release() {
        // 清空待确认的邮箱、单号与支付方式。
        saveConfirming("", "", "");
    }

    @Override
    public Observable<ChargeOrderStatus> queryChargeStatus(String payId) {
        // Every result passes through handleStatus, so a direct query also updates the stored wait
        // and clears state on completion.
        return ApiClient.getInstance()
                .getChargeOrderStatusById(payId)
                .flatMap(this::handleStatus);
    }

    /**
     * 保存接口返回的等待时间与循环次数，供后续轮询延迟与重试策略使用；订单完成时清空待确认信息并刷新用户信息。
     */
    private ObservableSource<ChargeOrderStatus> handleStatus(ChargeOrderStatus status) throws Exception {
        // Failed or data-less responses pass through without touching stored state.
        if (!status.isSuccess() || status.data == null) {
            return Observable.just(status);
        }
        if ("processing".equals(status.data.status)) {
            // The wait is kept both in memory and in preferences, so getDisposable can reuse the
            // server's values after the process restarts.
            delayMs = TimeUnit.SECONDS.toMillis(status.data.wait_seconds);
            SafePreferences.putInt(delayKey, status.data.wait_seconds);
            SafePreferences.putInt(delayLoopsKey, status.data.wait_loops);
            return Observable.just(status);
        }
        if ("completed".equals(status.data.status)) {
            // Zeroing delayMs also makes shouldRetry false and stops checkProcessing from
            // throwing, which ends any retry loop.
            delayMs = 0;
            release();
            SafePreferences.remove(delayKey);
            SafePreferences.remove(delayLoopsKey);
            // A failed user refresh falls back to the cached or empty user, so the completed
            // status is still emitted and the event still posted.
            return UserManager.getInstance().loadUserInfo()
                    .onErrorReturnItem(UserManager.getInstance().getUserInfoOrEmpty())
                    .map(userInfo -> passStatus(status, userInfo))
                    .doOnNext(ThirdPartyPayManager::postPayCompleted);
        }
        // Any other status passes on without changing stored state.
        return Observable.just(status);
    }

    private void clearSubscription() throws Exception {
        confirmingDisposable = null;
    }

    /**
     * 允许重试的异常：仍在待确认状态、延迟有效、网络异常等。
     */
    private boolean shouldRetry(Throwable err) throws Exception {
        // Retries stop once completion has zeroed delayMs or the pending id is gone.
        if (delayMs <= 0 || TextUtils.isEmpty(getServiceName())) {
            return false;
        }
        // The "processing" message matches the marker exception thrown by checkProcessing.
        return err instanceof IOException || "processing".equals(err.getMessage());
    }

    /**
     * 原样返回订单状态，忽略用户信息。
     */
    private static ChargeOrderStatus passStatus(ChargeOrderStatus status, UserInfo userInfo) throws Exception {
        return status;
    }

    /**
     * The show and click reports send the same channel and account type and differ only in the
     * sink callback.
     */
    public void reportPayShow(int entrance, int subsPageId, String productId, PurchasePlan plan, int formerPage) {
        ReportManager.getInstance().getPurchaseEventSink()
                .onSubscribeEvent(getReportChannel(), entrance, subsPageId, productId, plan, getAccountType(), formerPage);
    }

    public void reportPayClick(int entrance, int subsPageId, String productId, PurchasePlan plan, int formerPage) {
        ReportManager.getInstance().getPurchaseEventSink()
                .onPurchaseStartEvent(getReportChannel(), entrance, subsPageId, productId, plan, getAccountType(), formerPage);
    }

    public void reportPayTimes(int entranceId, int subsPageId, String productId, PurchasePlan plan, int times, int formerPage) {
        ReportManager.getInstance().getPurchaseEventSink()
                .onPurchaseStartEvent(getReportChannel(), entranceId, subsPageId, productId, plan, times, formerPage);
    }

    public void reportEmailDialogShow(PurchasePlan plan, String input) {
        ReportManager.getInstance().getRegisterPageListener()
                .onThirdPayPageEmailValidationDialogShow(1, 1, input);
    }

    public void reportEmailDialogCancel(PurchasePlan plan, String input) {
        ReportManager.getInstance().getRegisterPageListener()
                .onThirdPayPageEmailValidationDialogClickCancel(1, 1, input);
    }

    public void reportEmailDialogSignIn(PurchasePlan plan, String input) {
        ReportManager.getInstance().getRegisterPageListener()
                .onThirdPayPageEmailValidationDialogClickSignIn(1, 1, input);
        ReportManager.getInstance().getRegisterPageListener()
                .onRegisterPageShowCallFromThirdPayPageClick(3, 1);
    }

    public void reportEmailValidationShow(PurchasePlan plan, String input) {
        ReportManager.getInstance().getRegisterPageListener()
                .onThirdPayPageEmailValidationDialogShow(1, 2, input);
    }

    public void reportRegisterShow(int entrance, int subsPageId, int regEntrance, String productId, PurchasePlan plan, int formerPage) {
        ReportManager.getInstance().getPurchaseEventSink()
                .onPurchaseLoginEvent(getReportChannel(), entrance, subsPageId, productId, plan, getAccountType(), formerPage);
        ReportManager.getInstance().getRegisterPageListener()
                .onRegisterPageShowCallFromThirdPayPageClick(regEntrance, 1);
    }

    public void reportPaymentClick(int entranceId, int subsPageId, String paymentType, String productId, PurchasePlan plan) {
        ReportManager.getInstance().getPurchaseEventSink()
                .onPurchaseCancelEvent(getInstance().getChannelName(), entranceId, subsPageId, paymentType, productId, plan);
    }

    public void reportPayCancel(int entranceId, int subsPageId, String productId, PurchasePlan plan, int formerPage) {
        ReportManager.getInstance().getPurchaseEventSink()
                .onThirdPayResultEvent(getReportChannel(), entranceId, subsPageId, productId, plan, getAccountType(), formerPage);
    }

    public void reportPayOutcome(int entranceId, int subsPageId, String productId, PurchasePlan plan, int formerPage) {
        ReportManager.getInstance().getPurchaseEventSink()
                .onPurchaseLoginStatusEvent(getReportChannel(), entranceId, subsPageId, productId, plan, getAccountType(), formerPage);
    }

    public void reportPaymentMethodTimes(int entranceId, int subsPageId, String productId, PurchasePlan plan, String rawMethod, int times, int formerPage) {
        ReportManager.getInstance().getPurchaseEventSink()
                .onPurchaseEventWithRaw(getReportChannel(), entranceId, subsPageId, rawMethod, productId, plan, getAccountType(), formerPage);
    }

    public void reportRawPaymentMethod(int entrance, int subsPageId, String rawMethod, String productId, PurchasePlan plan, int formerPage) {
        ReportManager.getInstance().getPurchaseEventSink()
                .onH5PayMethodEvent(getReportChannel(), entrance, subsPageId, rawMethod, productId, plan, getAccountType(), formerPage);
    }

    /**
     * 记录待确认的邮箱、支付单号与支付方式。
     */
    private void saveConfirming(String email, String payId, String paymentType) {
        // Writing empty strings is how release marks that nothing is pending.
        SafePreferences.putString(emailKey, email);
        SafePreferences.putString(payIdKey, payId);
        SafePreferences.putString(payTypeKey, paymentType);
    }

    public String getConfirmingPayType() {
        return SafePreferences.get(payTypeKey, "");
    }

    /**
     * Stores email, pay id and payment type, which makes the order pending for getServiceName and
     * getDisposable.
     */
    public void savePendingPayment(String email, String payId, String paymentType, PurchasePlan purchasePlan) {
        saveConfirming(email, payId, paymentType);
    }

    public void recordPendingPayment(String email, String payId, String paymentType, PurchasePlan purchasePlan) {
        saveConfirming(email, payId, paymentType);
    }

    /**
     * 构建支付轮询链路：延迟后读取待确认单号并查询订单状态。
     */
    private Observable<ChargeOrderStatus> buildPollChain(long delayMs, boolean processingFirst) {
        ThirdPartyPayManager thiz = this;
        // The delay is at least 200 ms, and the pay id is read after it, so a release during the
        // wait makes queryOrder complete with no item.
        return Observable.just(0)
                .delay(Math.max(200, delayMs), TimeUnit.MILLISECONDS)
                .map(this::pollPayId)
                .flatMap(this::queryOrder)
                .map(status -> thiz.checkProcessing(processingFirst, status));
    }

    private String pollPayId(Integer skipCount) throws Exception {
        return getServiceName();
    }

    private ObservableSource<ChargeOrderStatus> queryOrder(String payId) throws Exception {
        // Completes without emitting when nothing is pending.
        if (TextUtils.isEmpty(payId)) {
            return Observable.empty();
        }
        return queryChargeStatus(payId);
    }

    private ChargeOrderStatus checkProcessing(boolean processingFirst, ChargeOrderStatus status) throws Exception {
        // Reads the field, which handleStatus may just have updated from this same response; when
        // it is 0 the status is returned as is.
        if (processingFirst && delayMs > 0) {
            if (status.isSuccess() && status.data != null && !"processing".equals(status.data.status)) {
                return status;
            }
            // Any failed or still-processing answer becomes the "processing" error so that retry
            // can resubscribe.
            throw new Exception("processing");
        }
        return status;
    }

    private static void postPayCompleted(ChargeOrderStatus status) throws Exception {
        org.greenrobot.eventbus.EventBus.getDefault().post(new PaymentService.Placeholder());
    }

    /**
     * 针对待确认的卡单执行后台轮询
     */
    private Observable<ChargeOrderStatus> buildRetryPoll(long delayMs, int maxRetry) {
        // With no retries allowed, the chain polls once and never throws the marker error.
        if (maxRetry <= 0) {
            return buildPollChain(delayMs, false);
        }

        ThirdPartyPayManager thiz = this;
        // retry resubscribes the whole chain, including the delay, with the original delayMs
        // argument, so maxRetry 3 allows up to four queries before the error goes downstream.
        return buildPollChain(delayMs, true)
                .retry(maxRetry, err -> thiz.shouldRetry(err));
    }

    private int getAccountType() {
        // Account type for reports: 2 when logged in to an account, 1 otherwise.
        return UserManager.getInstance().isAccountLogin() ? 2 : 1;
    }

    private String getReportChannel() {
        return getChannelName();
    }
}
