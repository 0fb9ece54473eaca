/*
 * Runs a web-checkout payment flow behind the PaymentService interface through one eagerly built
 * shared instance. buyGoods stores the goods and a weak reference to the calling activity. With no
 * logged-in account it hands off to BaseApp.startPurchase; otherwise it asks the API for a charge
 * page and opens it in WebViewActivity with a payload bundle. The nested PayInjects bridge
 * receives the page's JavaScript callbacks and reports them, and on success it moves the stored
 * paying id into the confirming keys in SafePreferences. getDisposable later polls that id's order
 * status once after a delay; a completed status clears the keys, reloads the user and posts an
 * EventBus event.
 */
package com.melnovio.common.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.activity.ComponentActivity;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.util.DialogUtil;
import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.BaseApp;
import com.melnovio.common.ResourceIds;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.pay.entity.ChargeOrderStatus;
import com.melnovio.common.pay.entity.ChargeWebInfo;
import com.melnovio.common.pay.entity.GoodsInfo;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.user.entity.LoginInfo;
import com.melnovio.common.user.entity.UserInfo;
import com.melnovio.common.utils.SafePreferences;
import com.melnovio.common.web.WebJavaBridge;
import com.melnovio.common.web.WebViewActivity;

import com.melnovio.common.api.error.ApiError;
import model.ApiModel;

import io.reactivex.internal.functions.Functions;
import io.reactivex.Observable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class TikH5Pay implements PaymentService {

    /**
     * Pay id of a payment the page reported as paid; getServiceName reads it, and release clears
     * it.
     */
    private final String confirmingPayIdKey = "key_confirming_pay_id";

    /**
     * Email of the user at the moment onPaySuccess ran, stored next to the confirming pay id and
     * returned by getPlatformName.
     */
    private final String confirmingEmailKey = "key_confirming_email";
    /**
     * Pay id of the charge page currently open, written by openPayWebView and moved to the
     * confirming key by onPaySuccess.
     */
    private final String payingPayIdKey = "key_paying_pay_id";


    /**
     * Intent extra carrying the payload bundle; PayInjects.onPreCreateWeb reads the same literal
     * string, so both must change together.
     */
    private final String h5PayPayloadKey = "h5_pay_payload";

    private final String productIdKey = "product_id";

    private final String entranceIdKey = "entrance_id";

    private final String subsPageIdKey = "subs_page_id";

    private final String subsPlanKey = "subs_plan";

    /**
     * Goods of the latest startPay call, read back by handleCallback and by PayInjects.setOwner,
     * which runs in a separate bridge object.
     */
    private final AtomicReference<GoodsInfo> pendingGoods = new AtomicReference<>(null);

    /**
     * Incremented by every launchPayPage call and reset to zero by buyGoods, so it counts
     * hand-offs per purchase attempt.
     */
    private static final AtomicInteger launchCounter = new AtomicInteger(0);

    /**
     * Held weakly so the shared instance does not keep a finished activity alive; handleCallback
     * may therefore pass a null owner on.
     */
    private WeakReference<ComponentActivity> ownerRef = null;

    /**
     * Active one-shot status poll; getDisposable reuses it while undisposed, and doFinally nulls
     * it so the next call starts a new one.
     */
    private io.reactivex.disposables.Disposable pollSubscription;

    /**
     * Delay for the next status poll, set from a processing order's wait_seconds; zero makes
     * getDisposable fall back to five minutes.
     */
    private long pollDelayMillis;

    private static final PaymentService INSTANCE;

    private TikH5Pay() {

    }

    static {
        // Built at class load, so getInstance never returns null and all callers share
        // pendingGoods, ownerRef and the poll state.
        INSTANCE = new TikH5Pay();
    }


    /**
     * Returns -1 both for a null bundle and for a bundle without the key, so callers cannot tell
     * the two apart.
     */
    private int getEntranceId(@Nullable Bundle intent) {

        return intent != null ? intent.getInt(entranceIdKey, -1) : -1;
    }


    private String getPayingPayId() {
        return SafePreferences.get(payingPayIdKey, "");
    }

    private Bundle getSubsPlanBundle(@Nullable Bundle intent) {
        return intent == null ? null : intent.getBundle(subsPlanKey);
    }


    /**
     * A null bundle gives PurchasePlan.EMPTY; otherwise the nested plan bundle, which may be
     * absent, is handed to fromBundle.
     */
    private PurchasePlan getSubsPlan(@Nullable Bundle intent) {
        return intent == null ? PurchasePlan.EMPTY : PurchasePlan.fromBundle(getSubsPlanBundle(intent));
    }


    @Nullable
    private String getProductId(@Nullable Bundle intent) {
        return intent == null ? null : intent.getString(productIdKey);
    }

    /**
     * 获取google支付商品的产品id
     */

    private String getGoogleProductId(GoodsInfo goodsInfo) {
        // Returns null for null goods; buildPayBundle stores this value under productIdKey, which
        // getProductId later reads back.
        return goodsInfo == null ? null : goodsInfo.google_product_id;
    }

    private int getSubsPageId(@Nullable Bundle intent) {
        return intent != null ? intent.getInt(subsPageIdKey, -1) : -1;
    }

    /**
     * Adapter for the getDisposable timer: the tick becomes one queryChargeStatus call for the pay
     * id captured when polling was scheduled.
     */
    private io.reactivex.ObservableSource<ChargeOrderStatus> pollOrderStatus(String payID, Long i) throws Exception {
        return queryChargeStatus(payID);
    }

    private static ChargeOrderStatus attachUser(ChargeOrderStatus statusRes, UserInfo it) throws
            Exception {
        return statusRes;
    }

    /**
     * Posts a PaymentService.Placeholder on the default EventBus once a completed order has been
     * confirmed.
     */
    private static void postPaySuccessEvent(ChargeOrderStatus it) throws Exception {
        // 支付成功
        org.greenrobot.eventbus.EventBus.getDefault().post(new PaymentService.Placeholder());
    }

    private void handleChargeError(ComponentActivity activity, GoodsInfo goodsInfo,
                                   int entranceId, int subsPageId, PurchasePlan plan, ApiError error) throws Exception {
        // Error code 401 or a lost login sends the user to the BaseApp purchase page; any other
        // error only shows its message as a toast.
        if (error.getCode() == 401 || (!UserManager.getInstance().isAccountLogin())) {
            launchPayPage(activity, goodsInfo, buildPayBundle(entranceId, subsPageId, goodsInfo, plan));
            return;
        }
        ToastUtils.showText(FobApp.getAppContext(), error.getMessage());
    }

    /**
     * Static entry that lets callers without a throws clause run handleChargeError; anything
     * thrown, checked or not, propagates unchanged through rethrow.
     */
    public static void onChargeError(TikH5Pay pay, ComponentActivity activity, GoodsInfo goodsInfo,
                                     int entranceId, int subsPageId, PurchasePlan plan, ApiError error) {
        try {
            pay.handleChargeError(activity, goodsInfo, entranceId, subsPageId, plan, error);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Packs entrance id, subscription page id and plan into the bundle used by every fallback
     * launch and by the web view payload.
     */
    private Bundle buildPayBundle(int entranceId, int subsPageId, GoodsInfo goodsInfo,
                                  PurchasePlan plan) {
        Bundle intent = new Bundle();
        intent.putInt(entranceIdKey, entranceId);
        intent.putInt(subsPageIdKey, subsPageId);
        intent.putBundle(subsPlanKey, plan.toBundle());
        // The product id is added only when goods are present, so getProductId on such a bundle
        // returns null otherwise.
        if (goodsInfo != null) intent.putString(productIdKey, getGoogleProductId(goodsInfo));

        return intent;
    }

    /**
     * Every fallback path goes through here, which keeps launchCounter in step with each hand-off
     * to BaseApp.startPurchase.
     */
    private static void launchPayPage(Context context, GoodsInfo goodsInfo, Bundle intent) {
        launchCounter.addAndGet(1);
        BaseApp.getInstance().startPurchase(context, goodsInfo, intent);
    }

    private void handleChargeWebInfo(ComponentActivity owner, int entranceId, int subsPageId,
                                     LoginInfo loginInfo, UserInfo userInfo, GoodsInfo goodsInfo,
                                     PurchasePlan plan, ChargeWebInfo webInfoRes) throws Exception {
        // Only a successful response that also carries data opens the web page; a success without
        // data falls through to the handling below.
        if (webInfoRes.isSuccess()) {
            ChargeWebInfo.Data data = webInfoRes.data;
            if (data != null) {
                openPayWebView(owner, entranceId, subsPageId, loginInfo, userInfo, goodsInfo,
                        plan,
                        data.id, data.url);
                return;
            }
        }
        // Codes 20010 and 20001, or a lost login, lead to the BaseApp purchase page instead of a
        // toast.
        if (webInfoRes.getCode() == 20010 || webInfoRes.getCode() == 20001 || (!UserManager.getInstance().isAccountLogin())) {
            launchPayPage(owner, goodsInfo, buildPayBundle(entranceId, subsPageId, goodsInfo,
                    plan));
            return;
        }
        String message = webInfoRes.getError();
        // Uses the localized pay_retry text when the server sent no error message.
        if (message == null) {
            message = FobApp.getAppContext().getString(ResourceIds.StringRes.pay_retry);
        }
        ToastUtils.showText(FobApp.getAppContext(), message);
    }

    private void requestChargeWebInfo(ComponentActivity owner, int entranceId,
                                      int subsPageId, LoginInfo loginInfo, UserInfo userInfo,
                                      GoodsInfo goodsInfo, PurchasePlan plan) {
        // Returns without a request when no goods are pending or the weakly held owner has been
        // collected.
        if (goodsInfo == null || owner == null) return;
        // RxLife ties the request to the owner's lifecycle; failures go to a TikH5PayStarter built
        // with the same purchase context.
        ApiClient.getInstance().createChargeWeb(String.valueOf(getGoogleProductId(goodsInfo)))
                .as(RxLife.as(owner))
                .subscribe(it -> handleChargeWebInfo(owner, entranceId, subsPageId, loginInfo, userInfo,
                                goodsInfo,
                                plan, it)
                        , new TikH5PayStarter(this, owner, goodsInfo, entranceId, subsPageId,
                                plan));
    }


    private io.reactivex.ObservableSource<ChargeOrderStatus> handleOrderStatus(ChargeOrderStatus statusRes) throws Exception {
        // Failed responses or responses without data pass through unchanged, so the poll ends
        // without touching stored state.
        if (!statusRes.isSuccess() || statusRes.data == null) return Observable.just(statusRes);
        if ("processing".equals(statusRes.data.status)) {
            // For example, wait_seconds 30 gives 30000 ms for the next getDisposable call; this
            // method does not reschedule the poll itself.
            pollDelayMillis = TimeUnit.SECONDS.toMillis(statusRes.data.wait_seconds);
        } else if ("completed".equals(statusRes.data.status)) {
            // Clears the confirming email and pay id before reloading the user, so isRestoring
            // turns false even if the reload fails.
            release();
            // A failed reload is replaced by the cached user, so the success event is still
            // posted.
            return UserManager.getInstance().loadUserInfo()
                    .onErrorReturnItem(UserManager.getInstance().getUserInfoOrEmpty())
                    .map(it -> attachUser(statusRes, it))
                    .doOnNext(it -> postPaySuccessEvent(it));
        }
        return Observable.just(statusRes);
    }

    private void clearPollSubscription() throws Exception {
        pollSubscription = null;
    }

    @SuppressLint("CheckResult")
    private void startPay(Activity activity, int entranceId, int subsPageId, GoodsInfo goodsInfo,
                          PurchasePlan plan) {
        // Stored before the login check, so even the fallback path leaves these goods for setOwner
        // and handleCallback.
        pendingGoods.set(goodsInfo);
        // The cast requires the caller to be a ComponentActivity; any other Activity throws
        // ClassCastException here.
        ownerRef = new WeakReference<>((ComponentActivity) activity);
        UserInfo userInfo = UserManager.getInstance().getUserInfoOrEmpty();
        LoginInfo loginInfo = UserManager.getInstance().getLoginInfo();
        // Any missing piece of login state sends the user to the BaseApp purchase page instead of
        // requesting a charge page.
        if ((!UserManager.getInstance().isAccountLogin()) || userInfo == null || loginInfo == null) {
            launchPayPage(activity, goodsInfo, buildPayBundle(entranceId, subsPageId,
                    goodsInfo, plan));
            return;
        }
        requestChargeWebInfo((ComponentActivity) activity, entranceId, subsPageId, loginInfo,
                userInfo, goodsInfo, plan);
    }

    private void saveConfirmingPayment(String email, String payId) {
        SafePreferences.putString(confirmingEmailKey, email);
        SafePreferences.putString(confirmingPayIdKey, payId);
    }

    private void savePayingPayId(String id) {
        SafePreferences.putString(payingPayIdKey, id);
    }

    private void openPayWebView(Activity activity, int entranceId, int subsPageId,
                                LoginInfo loginInfo,
                                UserInfo userInfo, GoodsInfo goodsInfo, PurchasePlan plan
            , String payId, String webLink) {
        // Checked again because this runs from the asynchronous charge response, after startPay's
        // own check.
        if (userInfo == null || loginInfo == null) return;
        Intent intent = WebViewActivity.createStartIntent(activity, webLink, PayInjects.class);
        // A rejected url only shows a message; nothing is saved and no activity is started.
        if (intent == null) {
            ToastUtils.showAppMessage("invalid url");
            return;
        }
        Bundle payload = buildPayBundle(entranceId, subsPageId, goodsInfo, plan);
        intent.putExtra(h5PayPayloadKey, payload);
        // Saved only after the intent is built, so a rejected url leaves any earlier paying id in
        // place; null is stored as an empty string.
        savePayingPayId(payId == null ? "" : payId);

        // The result returns to the calling activity's onActivityResult under request code 291.
        activity.startActivityForResult(intent, 291);
    }

    @NonNull
    public static PaymentService getInstance() {
        return INSTANCE;
    }

    @Override
    public String getChannelName() {
        // Channel name passed to every PayInjects report event.
        return "third_party";
    }

    @Override
    public void handleResult(Context activity, @Nullable Bundle intent, int resultCode) {
        if (intent == null) return;
        PurchasePlan plan = getSubsPlan(intent);
        // Reports the legacy purchase event with ids read from the bundle; handleRestore does the
        // same with its request code in place of the result code.
        ReportManager.getInstance().getPurchaseEventSink().onPurchaseLegacyEvent(getEntranceId(intent),
                getSubsPageId(intent), getProductId(intent), plan, resultCode);
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isRestoring() {
        // True while a confirming pay id is stored, that is, from onPaySuccess until release.
        return !TextUtils.isEmpty(getServiceName());
    }

    @Override
    public void buyGoods(Activity activity, GoodsInfo goodsInfo, int entranceId,
                         int subsPageId, int fromPageId, PurchasePlan plan, Bundle extra) {
        // Resets the launch count for this attempt before startPay may increment it.
        launchCounter.set(0);
        startPay(activity, entranceId, subsPageId, goodsInfo, plan);
    }

    @Override
    public String getPlatformName() {
        // Returns the email saved with the confirming payment, or empty when none is stored or
        // after release.
        return SafePreferences.get(confirmingEmailKey, "");
    }

    @Override
    public void handleRestore(Context activity, @Nullable Bundle intent, int requestCode) {
        if (intent == null) return;
        PurchasePlan plan = getSubsPlan(intent);
        ReportManager.getInstance().getPurchaseEventSink().onPurchaseLegacyEvent(getEntranceId(intent), getSubsPageId(intent),
                getProductId(intent), plan, requestCode);
    }

    @Override
    public String getServiceName() {
        return SafePreferences.get(confirmingPayIdKey, "");
    }


    @Override
    public void handleCallback(Context activity, @Nullable Bundle intent) {
        UserInfo userInfo = UserManager.getInstance().getUserInfoOrEmpty();
        LoginInfo loginInfo = UserManager.getInstance().getLoginInfo();
        // Does nothing without a full login; unlike startPay there is no fallback purchase page
        // here.
        if ((!UserManager.getInstance().isAccountLogin()) || loginInfo == null
                || userInfo == null)
            return;
        GoodsInfo goodsInfo = pendingGoods.get();
        PurchasePlan plan = getSubsPlan(intent);


        // Requests a charge page again for the goods of the last startPay; the owner comes from
        // the weak reference, and requestChargeWebInfo returns early if it is null.
        requestChargeWebInfo(ownerRef == null ? null : ownerRef.get(),
                getEntranceId(intent), getSubsPageId(intent), loginInfo, userInfo, goodsInfo,
                plan);
    }

    /**
     * 订阅订单状态查询
     */
    @Override
    public io.reactivex.disposables.Disposable getDisposable() {
        // An undisposed poll is returned as is, so repeated calls never stack timers.
        if (pollSubscription != null && (!pollSubscription.isDisposed())) {
            return pollSubscription;
        }
        // Example: with no processing status seen yet, the delay is 300000 ms; a wait_seconds of
        // -2 gives -2000, which the next line raises to 1000.
        long delay = pollDelayMillis == 0 ? TimeUnit.MINUTES.toMillis(5) : pollDelayMillis;
        if (delay < TimeUnit.SECONDS.toMillis(1)) delay = TimeUnit.SECONDS.toMillis(1);
        // The pay id is read once here, when the poll is scheduled, not when the timer fires.
        final String payId = getServiceName();
        // Errors are only printed; doFinally runs on completion, error or disposal and nulls the
        // field.
        pollSubscription =
                Observable.timer(delay, TimeUnit.MILLISECONDS)
                        .flatMap(i -> pollOrderStatus(payId, i))
                        .doFinally(this::clearPollSubscription)
                        .subscribe(Functions.emptyConsumer(),
                                Throwable::printStackTrace, Functions.EMPTY_ACTION);
        return pollSubscription;
    }

    @Override
    public Observable<ChargeOrderStatus> queryChargeStatus(String payId) {
        // Each status response goes through handleOrderStatus, which may update pollDelayMillis or
        // finish the payment.
        return ApiClient.getInstance().getChargeOrderStatus(payId)
                .flatMap(this::handleOrderStatus);
    }

    @Override
    public void release() {
        // Empties both confirming keys, which ends isRestoring and blanks getPlatformName.
        saveConfirmingPayment("", "");
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at call sites, so the compiler accepts the unchecked
        // cast and the original exception escapes unwrapped; the return type only lets callers
        // write throw rethrow(...).
        throw (T) thrown;
    }


    @Keep
    public static class PayInjects implements WebJavaBridge, ApiModel {
        private WeakReference<ComponentActivity> ownerRef = new WeakReference<>(null);
        private GoodsInfo goodsInfo;
        private Bundle payload;
        private Dialog loading;
        private final AtomicBoolean callSuccess = new AtomicBoolean(false);
        /**
         * Makes onPageLoaded report the start event only once per bridge instance, even when
         * several pages load.
         */
        private final AtomicBoolean urlLoaded = new AtomicBoolean(false);

        private String selectedType;
        /**
         * Final but mutable: onPreCreateWeb overwrites it in place from the payload's plan bundle.
         */
        private final PurchasePlan plan = PurchasePlan.ofCurrentPlan();
        private String productId;
        private int entranceId = -1;
        /**
         * Never assigned here, so reports pass -1.
         */
        private int requestCode = -1;
        private int subsPageId = -1;

        public PayInjects() {
        }

        private volatile Integer showTimes;

        private volatile PaymentService supports;

        /**
         * Lazily fetches the configured service with double-checked locking on the volatile field;
         * the cast requires that service to be a TikH5Pay.
         */
        private TikH5Pay getH5Pay() {
            if (supports == null) {
                synchronized (this) {
                    if (supports == null) {
                        supports = SubsPayManager.getPaymentService();
                    }
                }
            }
            return (TikH5Pay) supports;
        }

        @Nullable
        private ComponentActivity getOwner() {
            return ownerRef.get();
        }

        /**
         * Increments the stored memo_third_show counter once per bridge instance: a stored 4
         * becomes 5 and is saved, and later calls return 5 without another write.
         */
        private synchronized int getShowTimes() {
            Integer times = this.showTimes;
            if (times == null) {
                times = SafePreferences.getInt("memo_third_show", 0) + 1;
                SafePreferences.putInt("memo_third_show", times);
                showTimes = times;
            }
            return times;
        }

        @Override
        public Map<String, Object> getJavaObjects() {
            // Exposes this object to page scripts as "android"; only methods annotated with
            // JavascriptInterface are callable from them.
            Map<String, Object> values = new HashMap<>();
            values.put("android", this);
            return values;
        }

        @JavascriptInterface
        public void onPayCancel() {
            // Finishes the page only while it is still alive, then reports the cancel with the
            // last selected method, which may be null.
            Activity owner = getOwner();
            if (owner != null && (!owner.isFinishing()) && (!owner.isDestroyed()))
                owner.finish();
            ReportManager.getInstance().getPurchaseEventSink().onPurchaseCancelEvent(getH5Pay().getChannelName(),
                    entranceId, subsPageId,
                    selectedType, productId, plan);
        }

        @JavascriptInterface
        public void onPayMethodSelected(String type) {
            // Kept for the cancel report and for BaseApp.buildIntent on success.
            selectedType = type;
            // Bumps the show counter even if the page never reported a load.
            getShowTimes();
            ReportManager.getInstance().getPurchaseEventSink().onH5PayMethodEvent(getH5Pay().getChannelName(),
                    entranceId, subsPageId,
                    type, productId, plan, 3, 1);
        }

        @JavascriptInterface
        public void onPaySuccess() {
            callSuccess.set(true);
            Activity owner = getOwner();
            // callSuccess is already set even when no owner is left, but then no ids are moved.
            if (owner == null) return;
            // Moves the paying id into the confirming keys with the current email and clears the
            // paying key, so isRestoring and getDisposable pick it up.
            String payingPayId = getH5Pay().getPayingPayId();
            String userEmail = UserManager.getInstance().getUserInfoOrEmpty().email;
            getH5Pay().saveConfirmingPayment(userEmail, payingPayId);
            getH5Pay().savePayingPayId("");
            Intent intent = BaseApp.getInstance().buildIntent(owner,
                    entranceId, subsPageId, userEmail, selectedType
                    , productId, payingPayId);
            // A null intent from BaseApp still finishes the page.
            if (intent != null) owner.startActivity(intent);
            owner.finish();
        }

        /**
         * Static wrapper so callers without a throws clause can run performLogoutAndExit;
         * exceptions pass through unchanged.
         */
        public static void logoutAndExit(PayInjects injects, ComponentActivity owner,
                                         ApiError error) {
            try {
                injects.performLogoutAndExit(owner, error);
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        /**
         * Local-only version of the onLogout ending: logs out, reopens the purchase page with the
         * saved goods and payload, closes the dialog and finishes the page.
         */
        private void performLogoutAndExit(ComponentActivity owner, ApiError error)
                throws Exception {
            UserManager.getInstance().logout();
            launchPayPage(owner, goodsInfo, payload);
            DialogUtil.dismissLoading(loading);
            owner.finish();
        }

        @JavascriptInterface
        public void onLogout() {
            ReportManager.getInstance().getPurchaseEventSink().onThirdPayLoginEvent(getH5Pay().getChannelName(),
                    entranceId, subsPageId, productId, plan
                    , 3, requestCode);
            // Dismisses any dialog left from an earlier logout before the field is replaced.
            DialogUtil.dismissLoading(loading);
            ComponentActivity owner = getOwner();
            if (owner == null) return;
            loading = DialogUtil.showLoading(owner, owner.getString(ResourceIds.StringRes.tips_logging_out),
                    false);
            // After the server logout, the local user, the confirming ids and the paying id are
            // cleared and fresh user info is fetched; only then is the purchase page relaunched.
            ApiClient.getInstance().logout()
                    .flatMap(it -> {
                        UserManager.getInstance().logout();
                        getH5Pay().release();
                        getH5Pay().savePayingPayId("");
                        return UserManager.getInstance().fetchUserInfo();
                    }).as(RxLife.as(owner))
                    .subscribe(it -> {
                        launchPayPage(owner, goodsInfo, payload);
                        DialogUtil.dismissLoading(loading);
                        owner.finish();
                    }, new PayInjectsCallback(this, owner));
        }

        @Override
        public boolean interceptOnBackPressed(ComponentActivity owner) {
            // Reports a result event on every back press, then returns false.
            ReportManager.getInstance().getPurchaseEventSink().onThirdPayResultEvent(getH5Pay().getChannelName(),
                    entranceId, subsPageId, productId, plan, 3
                    , requestCode);
            return false;
        }

        @Override
        public void onPreCreateWeb(ComponentActivity owner, Intent intent) {
            if (intent == null) return;
            // Same key as h5PayPayloadKey in the outer class.
            this.payload = intent.getBundleExtra("h5_pay_payload");
            // Without a payload the ids stay -1, productId stays null and the plan keeps its
            // ofCurrentPlan value.
            if (payload != null) {
                this.productId = getH5Pay().getProductId(payload);
                this.entranceId = getH5Pay().getEntranceId(payload);
                this.subsPageId = getH5Pay().getSubsPageId(payload);
                this.plan.readBundle(getH5Pay().getSubsPlanBundle(payload));
            }
        }

        @Override
        public void onPageLoaded(Context context, Intent intent, String url) {
            if (urlLoaded.compareAndSet(false, true)) {
                int times = getShowTimes();
                ReportManager.getInstance().getPurchaseEventSink().onPurchaseStartEvent(getH5Pay().getChannelName(),
                        entranceId,
                        subsPageId, productId, plan, times, 1);
            }
        }

        @Override
        public void onOwnerPostCreate(Context context, Intent intent) {

        }

        @Override
        public void setOwner(ComponentActivity owner) {
            ownerRef = new WeakReference<>(owner);
            // Copies the goods of the last startPay so a logout can relaunch the purchase page
            // with them.
            goodsInfo = getH5Pay().pendingGoods.get();
        }

        @Override
        public void onOwnerPostDestroy(Context context) {

        }

        // Rethrows a checked exception without declaring it
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }


}
