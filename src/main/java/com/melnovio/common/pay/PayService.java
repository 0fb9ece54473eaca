/*
 * Runs Google Play subscription purchase, restore and alternative-billing choice through a lazily
 * created singleton that wraps GoogleBillingUtil and persists purchase JSON/signature pairs and
 * the last server-bound user id. buySubscription stamps a fresh session id on the shared
 * PayCallbackDispatcher and gives a PaySession to PayChoiceAdapter. The adapter picks a flow from
 * AppInfo flags and the billing config; the plain Play path runs startPurchaseIfReady,
 * startSubscribe, onSubsQueried and launchPurchaseFlow. Billing callbacks return to the
 * dispatcher, which caches purchases, reports to SubsPayManager and notifies PayListeners. Restore
 * reports the first active subscription to the server. Async steps stop once their session id is
 * superseded or their activity dies.
 */
package com.melnovio.common.pay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetails;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.UserChoiceDetails;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tordevio.billingclient.util.BillingCallbacks;
import com.tordevio.billingclient.util.GoogleBillingUtil;
import com.tordevio.core.FobApp;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.PriceFormatter;
import com.tordevio.core.util.StringUtils;
import com.tordevio.core.util.ToastUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.reflect.TypeToken;
import com.melnovio.common.BaseApp;
import com.melnovio.common.R;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.api.entity.AppInfo;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.overwrite.RxSchedulers;
import com.melnovio.common.pay.entity.ChargeReportInfo;
import com.melnovio.common.pay.entity.GoodListInfo;
import com.melnovio.common.pay.entity.GoodsInfo;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.user.entity.LoginInfo;
import com.melnovio.common.user.entity.UserInfo;
import com.melnovio.common.utils.DialogUtils;
import com.melnovio.common.utils.FieldFinder;
import com.melnovio.common.utils.RxErrorUtils;
import com.melnovio.common.utils.SafePreferences;
import com.melnovio.common.web.WebViewActivity;

import app.executor.TaskPoster;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.internal.functions.Functions;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

class PayService implements PayService2 {

    private static final String logTag = "PayService";
    /**
     * Preference flag set once the user presses continue on the alternative-billing agreement
     * sheet; showChoiceIfNeeded reads it so the sheet appears only until then. Both the read and
     * the write hold the class lock.
     */
    private final String noticeShownKey = "KEY_HAS_SHOW_PAY_CHOICE_NOTICE";
    /**
     * Preference key holding payResultCache as JSON; every add and remove rewrites the whole list,
     * and release stores an empty string.
     */
    private final String payCacheKey = "key_pay_cache";
    /**
     * Preference key mirroring subUserId so the last server-bound user survives restarts.
     */
    private final String subUserIdKey = "key_sub_user_id";
    /**
     * One dispatcher shared by all sessions; it is the object this class registers with
     * GoogleBillingUtil, and its sessionId marks which purchase session is current.
     */
    private final PayCallbackDispatcher dispatcher = new PayCallbackDispatcher();
    /**
     * User id from the last successful charge report, 0 when none is recorded; onSubsQueried
     * compares it with the logged-in user before passing an existing Google subscription on to a
     * new purchase.
     */
    private int subUserId;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile PayService sInstance = null;

    /**
     * Set by registerListener; queryActivePurchases and launchPurchaseFlow call it without a null
     * check, so registerListener has to run before purchase or restore flows.
     */
    private GoogleBillingUtil billingUtil;
    /**
     * Purchases received from billing but not yet accepted by the server: handlePurchase adds an
     * entry, and a successful report removes entries with the same original JSON.
     */
    private List<PayResult> payResultCache;

    /**
     * Restores the pending purchase list and the bound user id from preferences; the TypeToken
     * carries the generic ArrayList<PayResult> type that a plain class literal would lose to
     * erasure when Gson parses it.
     */
    private PayService() {
        Type type = new TypeToken<ArrayList<PayResult>>() {
        }.getType();

        payResultCache = JsonUtils.fromJson(
                PrefsUtils.get(payCacheKey, ""), type);
        // A null parse result is replaced by an empty list so later add, iterate and size calls on
        // the cache need no null checks.
        if (payResultCache == null) {
            payResultCache = new ArrayList<>();
        }
        subUserId = PrefsUtils.get(subUserIdKey, 0);
    }

    /**
     * Maps a charge report to whether the server bound it to a user: user_id 0 gives false, any
     * other id true.
     */
    private static Boolean isReportBound(ChargeReportInfo info) throws Exception {
        return info.user_id != 0;
    }

    private static Boolean isReportBoundForRestore(ChargeReportInfo info) throws Exception {
        return info.user_id != 0;
    }

    /**
     * Opens this app's page in the Play Store app; only when no activity can take that intent does
     * it fall back to the Play Store web page, and if neither resolves nothing is started. Every
     * Throwable is swallowed because this runs from billing callbacks through maybeOpenStore.
     */
    private void openStoreListing(Activity activity) {
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
            marketIntent.setPackage("com.android.vending");
            if (marketIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(marketIntent);
                return;
            }
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse("https://play.google.com/store"));
            if (webIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(webIntent);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sets the goods' Google product ids as the SKUs and asks the billing helper for subscription
     * details. toProductIds returns null for no goods but an empty list when every id is blank, so
     * both are checked. With billingUtil still unset the ids are stored but no query is made.
     */
    @Override
    public void launchPurchase(Activity activity, @Nullable GoodsInfo... goods) {
        List<String> skuIds = toProductIds(goods);
        if (skuIds == null || skuIds.isEmpty()) {
            return;
        }
        GoogleBillingUtil.setSkus(null, skuIds.toArray(new String[0]));
        GoogleBillingUtil billingUtil = this.billingUtil;
        if (billingUtil != null) {
            billingUtil.querySubsDetails(activity);
        }
    }

    @Override
    public void buySubscription(@NonNull Activity activity,
                                int pay_func_id,
                                int pay_scene_id,
                                PurchasePlan purchasePlan,
                                @NonNull GoodsInfo goods,
                                int subs_version) {
        // elapsedRealtimeNanos gives each tap its own id. Writing it to the dispatcher makes every
        // earlier session stale: if a first tap got id 100 and a second 250, the dispatcher holds
        // 250, so the first session's pending callbacks fail isSessionAlive and stop.
        String sessionId = String.valueOf(SystemClock.elapsedRealtimeNanos());
        dispatcher.sessionId.set(sessionId);
        PaySession session = new PaySession();
        session.init(sessionId, activity, goods,
                PayService.getProductId2(goods),
                pay_func_id,
                pay_scene_id,
                subs_version,
                purchasePlan);
        // The adapter decides which payment flow to run and keeps the session until the flow
        // completes or is superseded.
        new PayChoiceAdapter(session).start();
    }

    /**
     * Opens the Play subscription management page, deep-linked when this app has a subscription.
     * The loop keeps the first product of the last purchase whose package matches, so a SKU
     * gold_month adds ?sku=gold_month and the package name; with no match the plain page opens.
     */
    @Override
    public void connect(Activity activity) {
        GoogleBillingUtil billingUtil = getBillingUtil(activity);
        List<Purchase> purchases = billingUtil.queryPurchasesSubs(activity);

        String packageName = AppUtils.getPackageName();
        // find the subscribed sku of this package
        String sku = "";
        if (!CollectionUtils.isEmpty(purchases)) {
            for (Purchase p : purchases) {
                if (p.getPackageName().equals(packageName)) {
                    sku = p.getProducts().get(0);
                }
            }
        }

        String url = "https://play.google.com/store/account/subscriptions";
        if (!TextUtils.isEmpty(sku)) {
            url = url + "?sku=" + sku + "&package=" + packageName;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        activity.startActivity(intent);
    }

    @Override
    public void restore(Activity activity) {
        PayServiceKt.connect(this, activity);
    }

    @Override
    public void handleActivityResult(Activity activity, int requestCode, Intent data) {
        PayServiceKt.handleActivityResult(this, activity, requestCode, data);
    }

    @Override
    public Boolean isRestoreAllowed() {
        return PayServiceKt.isRestoreAllowed(this);
    }

    /**
     * Clears pending purchases in memory and blanks the stored copy; subUserId is left as it is.
     */
    @Override
    public void release() {
        if (!CollectionUtils.isEmpty(payResultCache)) {
            payResultCache.clear();
        }
        PrefsUtils.put(payCacheKey, "");
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isEligibleFor(AppInfo info, String mccMnc, String anchor) {
        return true;
    }

    @Override
    public boolean isAvailableInRegion(AppInfo info, String mccMnc, String anchor) {
        return true;
    }

    /**
     * Returns the learn-more URL field of the app info, or null without info; openLearnMore opens
     * it in WebViewActivity when it is non-empty.
     */
    @Override
    @Nullable
    public String getRegionCode(AppInfo info) {
        return info == null ? null : info.gp_third_pay_learn_more_url;
    }

    /**
     * Returns the Play billing config's country code through the dispatcher, or an empty string;
     * the extra null check covers getTransactionRegion returning null. showAgreementDialog tests
     * this value against the EEA rule in AppInfo.
     */
    @Override
    public String getServiceName() {
        String region = dispatcher.getTransactionRegion();
        return region == null ? "" : region;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public String getPlatformName() {
        return "Google";
    }

    @Override
    public String getProviderName() {
        return "google_play";
    }

    @Override
    public String getChannelName() {
        return "Google Play Store";
    }

    @Override
    public int getFlags() {
        return PayServiceKt.getFlags(this);
    }

    @Override
    public boolean isRenewing() {
        return PayServiceKt.isRenewing(this);
    }

    @Override
    @Nullable
    public Boolean isSubscribed() {
        return Boolean.TRUE;
    }

    /**
     * Double-checked locking: the unlocked read skips synchronization after the first call, and
     * the second check inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static PayService getInstance() {
        if (sInstance == null) {
            synchronized (PayService.class) {
                if (sInstance == null) {
                    sInstance = new PayService();
                }
            }
        }
        return sInstance;
    }

    @Nullable
    private static String getNullableProductId(@Nullable GoodsInfo info) {
        return info == null ? null : PayService.getProductId2(info);
    }

    /**
     * Adds the listener, re-registers the dispatcher with GoogleBillingUtil under this activity,
     * then builds billingUtil for it. When the activity is destroyed the observer calls
     * bindListener, which swaps that activity out of the billing objects for the application
     * context and drops the listener, so neither keeps the dead activity.
     */
    @Override
    public void registerListener(ComponentActivity activity, PayListener listener) {
        dispatcher.addListener(listener);
        GoogleBillingUtil.getInstance().removeListener(dispatcher);
        GoogleBillingUtil.getInstance().addListener(activity, dispatcher);
        billingUtil = getBillingUtil(activity);
        activity.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                bindListener(activity, listener);
            }
        });
    }

    /**
     * Either argument may be null; a null activity skips the context swap and a null listener
     * skips removal.
     */
    @Override
    public void bindListener(@Nullable Activity activity, @Nullable PayListener listener) {
        if (activity != null) {
            rebindBillingContext(activity);
        }
        if (listener != null) {
            dispatcher.removeListenerEntry(listener);
        }
    }

    /**
     * Despite its name, removes the listener from the dispatcher; nothing is added.
     */
    @Override
    public void setListener(PayListener listener) {
        dispatcher.removeListenerEntry(listener);
    }

    /**
     * Returns null, not an empty stream, when no goods or no usable ids are given, so callers must
     * check. The map step calls queryHistoryRecords, which blocks up to 15 seconds on a latch, and
     * no scheduler is set here, so it blocks whichever thread subscribes.
     */
    @Override
    @Nullable
    public Observable<List<IPurchase>> queryPurchases(Activity activity, @Nullable GoodsInfo... goods) {
        List<String> skuIds = toProductIds(goods);
        if (skuIds == null || skuIds.isEmpty()) {
            return null;
        }
        return Observable.just(activity)
                .map(act -> queryHistoryRecords(activity, skuIds, act));
    }

    @Override
    public Observable<Boolean> checkPurchased(Activity activity) {
        return Observable.just(Boolean.TRUE);
    }

    /**
     * Restore that also reports the outcome to SubsPayManager (transferMarket true) and emits
     * whether the server bound the purchase to a user.
     */
    @Override
    public Observable<Boolean> queryPlanEligibility(Activity activity,
                                                    int func_id,
                                                    @NonNull PurchasePlan plan) {
        return createRestoreFlow(activity, true, func_id, plan)
                .map(PayService::isReportBoundForRestore);
    }

    @Override
    public Observable<?> queryPlanStatus(Activity activity,
                                         int func_id,
                                         @NonNull PurchasePlan plan) {
        // Same chain with transferMarket false: the server report still happens, but
        // SubsPayManager gets no result. dispatchPurchaseResult uses this after
        // ITEM_ALREADY_OWNED.
        return createRestoreFlow(activity, false, func_id, plan)
                .map(PayService::isReportBound);
    }

    /**
     * Loads the goods list first so the restore only starts after it arrives; createRestoreChain
     * discards the loaded list, since autoRestoreFlow reads goods again from GoodsPlanManager when
     * building the SKU ids.
     */
    private Observable<ChargeReportInfo> createRestoreFlow(Activity activity,
                                                           boolean transferMarket,
                                                           int func_id,
                                                           @NonNull PurchasePlan plan) {
        return GoodsPlanManager.getInstance()
                .loadGoodList()
                .flatMap(info -> createRestoreChain(activity, transferMarket, func_id, plan, info));
    }

    private ObservableSource createRestoreChain(Activity activity,
                                                boolean transferMarket,
                                                int func_id,
                                                PurchasePlan plan,
                                                GoodListInfo ignored) throws Exception {
        return createPurchaseFlow(activity, transferMarket, func_id, plan);
    }

    /**
     * Requires a PurchaseWrap, such as the purchase passed to onPurchaseSucceeded; a
     * PurchaseRecordWrap from queryPurchases would fail the cast with ClassCastException. JSON and
     * signature go to the server with the plan's campaign and transferMarket true.
     */
    @Override
    public Observable<ChargeReportInfo> reportCharge(Activity activity,
                                                     IPurchase purchase,
                                                     PurchasePlan plan) {
        PurchaseWrap wrapped = (PurchaseWrap) purchase;
        String originalJson = wrapped.originalJson;
        String signature = wrapped.signature;
        List<String> ignoredProducts = wrapped.products;
        return reportCharge(originalJson, signature, plan, true);
    }

    /**
     * Fills one PriceInfo from every SkuDetailsProduct in the list, also writing prices back into
     * the cached goods; other Product types are skipped. With no matches the PriceInfo keeps
     * whatever its constructor set.
     */
    @Override
    public GoodsPlanManager.PriceInfo planUpgrade(List<Product> products,
                                                  GoodsInfo cachedYearGood,
                                                  GoodsInfo cachedMonthGood) {
        GoodsPlanManager.PriceInfo priceInfo = new GoodsPlanManager.PriceInfo();
        for (Product product : products) {
            if (product instanceof SkuDetailsProduct) {
                SkuDetailsProduct skuDetailsProduct = (SkuDetailsProduct) product;
                fillPriceInfo(priceInfo, skuDetailsProduct, cachedYearGood, cachedMonthGood);
            }
        }
        return priceInfo;
    }

    /**
     * Matches by suffix: a goods id pro_year ends with the SKU year. Every matching product is
     * bound to the goods and the last match is returned; null when info is null or nothing
     * matches. Each product in the list must implement ProductBinder or the cast throws.
     */
    @Nullable
    @Override
    public Product findProduct(List<Product> products, @Nullable GoodsInfo info) {
        if (info == null) {
            return null;
        }
        Product selected = null;
        for (Product product : products) {
            ProductBinder productBinder = (ProductBinder) product;
            if (PayService.getProductId2(info).endsWith(productBinder.getProductId3())) {
                productBinder.bindGoods(info);
                selected = productBinder;
            }
        }
        return selected;
    }

    @Override
    public String getProductId(@NonNull GoodsInfo info) {
        return getProductId2(info);
    }

    /**
     * Play micros are the price times 1,000,000, so dividing by 1,000,000 gives the price and by
     * 12,000,000 a yearly price per month: 59,990,000 micros give 59.99 and about 5. A SKU
     * matching both goods keeps the monthly price, as that block runs second. originalPrice and
     * currencySymbol receive the currency code.
     */
    private void fillPriceInfo(GoodsPlanManager.PriceInfo priceInfo,
                               SkuDetailsProduct skuDetailsProduct,
                               GoodsInfo cachedYearGood,
                               GoodsInfo cachedMonthGood) {
        SkuDetails details = skuDetailsProduct.skuDetails;
        if (cachedYearGood != null && PayService.getProductId2(cachedYearGood).endsWith(skuDetailsProduct.getProductId3())) {
            String priceMicros = String.valueOf(details.getPriceAmountMicros());
            cachedYearGood.setLocal_price(details.getPrice());
            cachedYearGood.setGp_price(PriceFormatter.divide(priceMicros, String.valueOf(1000000)));
            cachedYearGood.setPrice_currency_code(details.getPriceCurrencyCode());
            priceInfo.yearlyPrice = cachedYearGood.getGp_price();
            priceInfo.originalPrice = cachedYearGood.getPrice_currency_code();
            priceInfo.yearlyPerMonth = PriceFormatter.divide(priceMicros, String.valueOf(12000000));
            skuDetailsProduct.price = cachedYearGood.getGp_price();

            // The intro price is filled only when the SKU has intro cycles and a positive intro
            // amount; otherwise introPrice and introPricePerMonth stay untouched.
            if (details.getIntroductoryPriceCycles() > 0) {
                long priceMicros2 = details.getIntroductoryPriceAmountMicros();
                if (priceMicros2 > 0) {
                    String priceMicros3 = String.valueOf(priceMicros2);
                    priceInfo.introPrice = PriceFormatter.divide(priceMicros3, String.valueOf(1000000));
                    priceInfo.introPricePerMonth = PriceFormatter.divide(priceMicros3, String.valueOf(12000000));
                }
            }
        }
        if (cachedMonthGood != null && PayService.getProductId2(cachedMonthGood).endsWith(skuDetailsProduct.getProductId3())) {
            String priceMicros = String.valueOf(details.getPriceAmountMicros());
            cachedMonthGood.setLocal_price(details.getPrice());
            cachedMonthGood.setGp_price(PriceFormatter.divide(priceMicros, String.valueOf(1000000)));
            cachedMonthGood.setPrice_currency_code(details.getPriceCurrencyCode());
            priceInfo.monthlyPrice = cachedMonthGood.getGp_price();
            priceInfo.currencySymbol = cachedMonthGood.getPrice_currency_code();
            skuDetailsProduct.price = cachedMonthGood.getGp_price();
        }
    }

    /**
     * Locks on the class so the read cannot interleave with markChoiceNoticeShown; false until the
     * user has pressed continue on the agreement sheet.
     */
    private boolean isChoiceNoticeShown() {
        synchronized (PayService.class) {
            return SafePreferences.get(noticeShownKey, Boolean.FALSE);
        }
    }

    private static boolean isActivityGone(@NonNull Activity activity) {
        return activity.isFinishing() || activity.isDestroyed();
    }

    // Swaps the activity held by the billing builder/client for the application context.
    private static void rebindBillingContext(Activity activity) {
        Field billingField = FieldFinder.getFirstFieldOfType(GoogleBillingUtil.class, BillingClient.Builder.class);
        if (billingField == null) {
            return;
        }
        try {
            BillingClient.Builder billingHolder = (BillingClient.Builder) billingField.get(null);
            if (billingHolder == null) {
                return;
            }
            Context appContext = activity.getApplicationContext();
            Field billingCtxField = FieldFinder.getFirstFieldOfType(BillingClient.Builder.class, Context.class);
            if (billingCtxField != null && billingCtxField.get(billingHolder) == activity) {
                billingCtxField.set(billingHolder, appContext);
            }

            Field clientField = FieldFinder.getFirstFieldOfType(GoogleBillingUtil.class, BillingClient.class);
            if (clientField == null) {
                return;
            }
            BillingClient billingClient = (BillingClient) clientField.get(null);
            if (billingClient == null) {
                return;
            }
            List<Field> contextFields = FieldFinder.getAccessibleFieldsOfType(billingClient.getClass(), Context.class);
            if (contextFields.isEmpty()) {
                return;
            }
            for (Field field : contextFields) {
                Object value = field.get(billingClient);
                if (value == activity) {
                    field.set(billingClient, appContext);
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only after the server accepted the report: records the returned user id as the bound
     * user, drops the matching pending purchase and re-emits the report unchanged.
     */
    private ObservableSource onChargeReported(String originalJson, ChargeReportInfo info) throws Exception {
        saveSubUserId(info.user_id, "");
        removePayCache(originalJson);
        return Observable.just(info);
    }

    private void saveSubUserId(int userId, String transactionId) {
        // Writes both the field and preferences so the constructor reads the same bound user after
        // a restart.
        subUserId = userId;
        PrefsUtils.put(subUserIdKey, userId);
    }

    /**
     * Wrapping the activity in just(...).flatMap defers the billing query until subscription
     * instead of running it while the chain is assembled.
     */
    private Observable<ChargeReportInfo> createPurchaseFlow(Activity activity,
                                                            boolean transferMarket,
                                                            int func_id,
                                                            PurchasePlan plan) {
        return Observable.just(activity).flatMap(act -> autoRestoreFlow(activity, plan, transferMarket, func_id, act));
    }

    private static void noopDialogAction(MaterialDialog ignoredDialog, DialogAction ignoredAction) {
    }

    private void markChoiceNoticeShown() {
        synchronized (PayService.class) {
            SafePreferences.putBoolean(noticeShownKey, true);
        }
    }

    /**
     * Only the first active subscription is reported; success and failure reach SubsPayManager
     * when transferMarket is set. With none, a transferMarket call reports failure with an empty
     * product id, and the stream emits a ChargeReportInfo coded Integer.MIN_VALUE with status and
     * error "nothing to restore" as a value, not an error, so the caller's map still runs.
     */
    private ObservableSource autoRestoreFlow(Activity activity,
                                             PurchasePlan plan,
                                             boolean transferMarket,
                                             int func_id,
                                             Activity ownerActivity) throws Exception {
        if (isActivityGone(activity)) {
            return Observable.error(new IllegalStateException("activity destroy"));
        }
        // Sets the SKU ids from the goods available right now before querying active
        // subscriptions.
        GoogleBillingUtil.setSkus(null, getSubscriptionSkuIds());
        List<Purchase> purchases = queryActivePurchases(activity);
        if (!CollectionUtils.isEmpty(purchases)) {
            Purchase myPurchase = purchases.get(0);
            LogUtils.i("purchase = " + myPurchase + " | isAcknowledged = " + myPurchase.isAcknowledged());

            return reportCharge(myPurchase.getOriginalJson(), myPurchase.getSignature(), plan, transferMarket)
                    .doOnNext(info -> reportSuccess(transferMarket, func_id, myPurchase, plan, info))
                    .doOnError(throwable -> reportFailure(transferMarket, func_id, myPurchase, plan, throwable));
        }
        LogUtils.i("autoRestore but nothing ");
        if (transferMarket) {
            SubsPayManager.getInstance().reportPurchaseResult(func_id, "", plan, false, null);
        }
        ChargeReportInfo result = new ChargeReportInfo();
        result.setCode(Integer.MIN_VALUE);
        result.setStatus("nothing to restore");
        result.setError(result.getStatus());
        return Observable.just(result);
    }

    /**
     * Forwards the server's success flag with the purchase's first product id; does nothing for
     * plain status checks.
     */
    private static void reportSuccess(boolean transferMarket,
                                      int func_id,
                                      Purchase myPurchase,
                                      PurchasePlan plan,
                                      ChargeReportInfo result) throws Exception {
        if (transferMarket) {
            SubsPayManager.getInstance().reportPurchaseResult(func_id, PurchaseWrap.extractPrimaryProductId(myPurchase), plan, result.isSuccess(), null);
        }
    }

    /**
     * Same forwarding for a failed report, with success false and the error attached.
     */
    private static void reportFailure(boolean transferMarket,
                                      int func_id,
                                      Purchase myPurchase,
                                      PurchasePlan plan,
                                      Throwable throwable) throws Exception {
        if (transferMarket) {
            SubsPayManager.getInstance().reportPurchaseResult(func_id, PurchaseWrap.extractPrimaryProductId(myPurchase), plan, false, throwable);
        }
    }

    /**
     * Throws IllegalStateException when the activity is finishing or destroyed, which errors the
     * surrounding stream; a null answer from the billing helper becomes an empty list so callers
     * can test isEmpty directly.
     */
    @NonNull
    private List<Purchase> queryActivePurchases(Activity activity) {
        if (isActivityGone(activity)) {
            throw new IllegalStateException("activity destroy");
        }
        List<Purchase> purchases = billingUtil.queryPurchasesSubs(activity);
        if (purchases == null) {
            purchases = new ArrayList<>();
        }
        return purchases;
    }

    /**
     * Blocks the calling thread: the async history query releases a latch from its callback and
     * this waits at most 15 seconds. A null or not-ready client, a timeout or a null list all
     * yield an empty result. Records are kept only if their first product id is one of skuIds; the
     * set keeps each lookup cheap.
     */
    private static List queryHistoryRecords(Activity activity,
                                            List<String> skuIds,
                                            Activity ownerActivity) throws Exception {
        if (isActivityGone(activity)) {
            throw new IllegalStateException("activity destroy");
        }
        BillingClient billingClient = getBillingClient();
        AtomicReference<List<PurchaseHistoryRecord>> queryResult = new AtomicReference<>(null);
        List<IPurchase> queryInfo = new ArrayList<>();
        if (billingClient != null && billingClient.isReady()) {
            QueryPurchaseHistoryParams queryParams = QueryPurchaseHistoryParams.newBuilder().setProductType("subs").build();
            CountDownLatch countDownLatch = new CountDownLatch(1);
            billingClient.queryPurchaseHistoryAsync(queryParams, (billingResult, purchaseHistoryRecords) ->
                    onHistoryResult(queryResult, countDownLatch, billingResult, purchaseHistoryRecords));
            // The await result is not checked; after a timeout queryResult is read as it is, and a
            // callback arriving later no longer changes the returned list.
            countDownLatch.await(15L, TimeUnit.SECONDS);
        }

        List<PurchaseHistoryRecord> records = queryResult.get();
        if (records != null && !records.isEmpty()) {
            Set<String> targetSkuIds = new HashSet<>(skuIds);
            for (PurchaseHistoryRecord record : records) {
                IPurchase queryInfoItem = new PurchaseRecordWrap(record);
                if (targetSkuIds.contains(queryInfoItem.getProductId())) {
                    queryInfo.add(queryInfoItem);
                }
            }
        }
        return queryInfo;
    }

    /**
     * Sends the raw purchase JSON, its signature, the plan's campaign and the transferMarket flag
     * to the server; only a successful response reaches onChargeReported, while errors pass
     * through untouched and leave the pending cache entry in place.
     */
    private Observable<ChargeReportInfo> reportCharge(String originalJson,
                                                      String signature,
                                                      PurchasePlan plan, boolean transferMarket) {
        return ApiClient.getInstance()
                .reportPlayCharge(originalJson,
                        signature,
                        plan.campaign, transferMarket)
                .flatMap(result -> onChargeReported(originalJson, result));
    }

    private static BillingClient getBillingClient() {
        return GoogleBillingUtil.getInstance().getBillingClient();
    }

    /**
     * Collects the non-empty Google product ids of the available goods; with none it returns an
     * empty array rather than null.
     */
    private String[] getSubscriptionSkuIds() {
        List<GoodsInfo> goods = GoodsPlanManager.getInstance().getAvailableGoods();
        List<String> skuIds = new ArrayList<>();
        for (GoodsInfo info : goods) {
            String nullableId = getNullableProductId(info);
            if (!StringUtils.isEmpty(nullableId)) {
                skuIds.add(nullableId);
            }
        }
        return skuIds.isEmpty() ? new String[0] : skuIds.toArray(new String[0]);
    }

    /**
     * build runs on every call, here from connect and registerListener, with the given activity.
     */
    private GoogleBillingUtil getBillingUtil(Activity activity) {
        return GoogleBillingUtil.getInstance().build(activity);
    }

    private static String getProductId2(@NonNull GoodsInfo info) {
        return info.getGoogle_product_id();
    }

    /**
     * Removes every cached entry whose JSON equals the reported one, so duplicates go too, then
     * starts a user-info refresh and rewrites the stored list. The sizes logged before and after
     * show how many were removed.
     */
    private void removePayCache(String originalJson) {
        LogUtils.i(logTag, "verifySuccess = " + originalJson + " | cacheSize = " + payResultCache.size());

        Iterator<PayResult> itr = payResultCache.iterator();
        while (itr.hasNext()) {
            PayResult r = itr.next();
            if (r.originalJson.equals(originalJson)) {
                itr.remove();
            }
        }
        UserManager.getInstance().refreshUserInfoAsync();
        PrefsUtils.put(payCacheKey, JsonUtils.toJson(payResultCache));
        LogUtils.i(logTag, "afterRemove  cacheSize = " + payResultCache.size());
    }

    /**
     * Persists right after adding so a purchase not yet reported to the server is kept across a
     * restart.
     */
    private void cachePayResult(PayResult payResult) {
        LogUtils.i(logTag, "addPayResult = " + payResult);
        payResultCache.add(payResult);
        PrefsUtils.put(payCacheKey, JsonUtils.toJson(payResultCache));
    }

    /**
     * Returns null for null or empty input, otherwise a list that skips blank ids: goods with ids
     * m1 and an empty string give a list holding only m1. The result can therefore be empty even
     * when goods were given.
     */
    @Nullable
    private static List<String> toProductIds(@Nullable GoodsInfo... goods) {
        if (goods == null || goods.length == 0) {
            return null;
        }
        List<String> skuIds = new ArrayList<>();
        for (GoodsInfo good : goods) {
            String skuId = PayService.getProductId2(good);
            if (!TextUtils.isEmpty(skuId)) {
                skuIds.add(skuId);
            }
        }
        return skuIds;
    }

    /**
     * Errors from the purchase query in startSubscribe are dropped here, so a failed query shows
     * nothing and starts no purchase.
     */
    private static void ignoreError(Throwable ignored) throws Exception {
    }

    /**
     * Adapts queryActivePurchases to the map step in startSubscribe; the second activity is the
     * same one emitted by just.
     */
    private List queryPurchasesInBackground(Activity activity, Activity ownerActivity) throws Exception {
        return queryActivePurchases(activity);
    }

    private boolean hasPayResults() {
        return CollectionUtils.isNotEmpty(payResultCache);
    }

    /**
     * Worked cases: no Google subscription and a user not subscribed starts a fresh purchase; a
     * subscription with subUserId 42 and logged-in user 42 starts a purchase passing the old SKU
     * and its token; user 57 instead gets the mismatch warning and no purchase; subUserId 0 also
     * passes them on. Only the first purchase's first product and token are used.
     */
    private void onSubsQueried(Activity activity,
                               boolean subscribed,
                               GoodsInfo goodsInfo,
                               String userId,
                               PaySession session,
                               List list) throws Exception {
        // The result arrives after the background query, by which time the activity may be gone;
        // no dialog or purchase is started then.
        if (isActivityGone(activity)) {
            return;
        }
        if (CollectionUtils.isEmpty(list)) {
            if (subscribed) {
                //普通用户已经订阅了,则弹窗提示,并在窗口消失后重新拉取用户信息.
                DialogUtils.showMessageDialog(activity, activity.getResources().getString(R.string.already_subscribed),
                        (dialog, action) -> onAlreadySubscribedConfirmed(dialog, action));

                LogUtils.i("buySubs but hasSubscribed and show Dialog");
            } else {
                //普通用户没订阅,则正常订阅
                LogUtils.i("buySubs not Subscribed , to goggleSubs");
                launchPurchaseFlow(activity, getProductId2(goodsInfo), userId, "", "", "", session);
            }
        } else {
            //有谷歌订阅
            for (int i = 0; i < list.size(); i++) {
                LogUtils.i(logTag, "Purchase => " + ((Purchase) list.get(i)).toString());
            }
            Purchase p = (Purchase) list.get(0);
            LogUtils.i("buySubs has google Subscribed and userId = " + subUserId);
            if (subUserId != 0) {
                // google有用户了,sp有用户记录,判断曾经有没有变过用户
                //1 没有
                if (userId.equals(String.valueOf(subUserId))) {
                    launchPurchaseFlow(activity, getProductId2(goodsInfo), userId,
                            p.getProducts().get(0), p.getPurchaseToken(), "", session);
                } else {
                    // 2 有过 sp保存的和服务器保存的不一致,告诉用户google的账号跟现在登录的sid不一致,不能继续购买
                    String s_5 = getPlatformName();
                    String s_6 = getChannelName();
                    DialogUtils.showMessageDialog(activity, activity.getString(R.string.warning_text2_format, s_5, s_6),
                            (dialog, action) -> noopDialogAction(dialog, action));
                }
            } else {
                //有谷歌订阅,但是sp没有,可能原因为删除数据
                launchPurchaseFlow(activity, getProductId2(goodsInfo), userId,
                        p.getProducts().get(0), p.getPurchaseToken(), "", session);
            }
        }
    }

    private static void onAlreadySubscribedConfirmed(MaterialDialog ignoredDialog, DialogAction ignoredAction) {
        UserManager.getInstance().refreshUserInfoAsync();
    }

    /**
     * The session is copied into the dispatcher before billing starts because purchase callbacks
     * report with dispatcher.session, not with the PaySession passed here.
     */
    private void launchPurchaseFlow(Activity activity,
                                    String skuId,
                                    String userId,
                                    String oldSkuId,
                                    String purchaseToken,
                                    String oldExternalTransactionId,
                                    PaySession session) {
        PayCallbackDispatcher dispatcher = this.dispatcher;
        dispatcher.session.copyFrom(session);
        billingUtil.purchaseSubs(activity, skuId, userId, oldSkuId, purchaseToken, oldExternalTransactionId);
    }

    /**
     * Stops when a newer tap has replaced this session or its activity died. Resetting
     * dispatcher.session marks it inactive, so a failure arriving before launchPurchaseFlow copies
     * this session in sends no SubsPayManager report under the previous purchase's ids.
     */
    private void startSubscribe(@NonNull Activity activity,
                                @NonNull GoodsInfo goods,
                                @NonNull PaySession session) {
        if (dispatcher.isStale(session)) {
            return;
        }
        dispatcher.session.reset();
        AnalyticsLogger.getInstance().logEvent("GOODS_CLICK");

        boolean subscribed;
        String userId;
        // The user id comes from UserInfo when loaded, else from LoginInfo; without UserInfo the
        // user counts as not subscribed. With no id at all only the login toast is shown.
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        LoginInfo loginInfo = UserManager.getInstance().getLoginInfo();
        if (userInfo != null) {
            userId = String.valueOf(userInfo.user_id);
            subscribed = userInfo.subscribed;
        } else {
            subscribed = false;
            userId = loginInfo != null ? loginInfo.user_id : null;
        }
        if (TextUtils.isEmpty(userId)) {
            ToastUtils.showAppMessage(activity.getString(R.string.goto_login));
            return;
        }

        // The purchase query runs in a stream composed with RxSchedulers.ioToMainAlt; its result
        // goes to onSubsQueried and any error to ignoreError.
        Observable.just(activity)
                .map(act -> queryPurchasesInBackground(activity, act))
                .compose(RxSchedulers.ioToMainAlt())
                .subscribe(p -> onSubsQueried(activity, subscribed, goods, userId, session, p),
                        throwable -> ignoreError(throwable), Functions.EMPTY_ACTION);
    }

    /**
     * The billing result is ignored: whatever list arrives, even null, is stored before the latch
     * is released, so a waiter that has not timed out reads the callback's value.
     */
    private static void onHistoryResult(AtomicReference queryResult,
                                        CountDownLatch latch,
                                        BillingResult ignoredBillingResult,
                                        List purchaseHistoryRecords) {
        queryResult.set(purchaseHistoryRecords);
        latch.countDown();
    }

    /**
     * Proceeds only for an active session whose activity is still referenced and whose id is still
     * current; startSubscribe repeats the staleness check.
     */
    private void startPurchaseIfReady(@NonNull PaySession session) {
        Activity activity = session.getActivity();
        if (session.active && activity != null) {
            if (dispatcher.isStale(session)) {
                return;
            }
            startSubscribe(activity, session.goods, session);
        }
    }

    /**
     * Products that can be paired with GoodsInfo: bindGoods writes the product's Play prices into
     * the goods, and findProduct uses getProductId3 as the suffix to match.
     */
    private interface ProductBinder extends Product {
        // for matching the Google SKU
        String getProductId3();

        void bindGoods(@NonNull GoodsInfo info);
    }

    /**
     * Snapshot of a live Purchase; primaryProductId is the first product, or an empty string when
     * the list is empty, and reportCharge reads originalJson and signature from it.
     */
    private static class PurchaseWrap implements IPurchase {
        private final String originalJson;
        private final String signature;
        private final List<String> products;
        private final String primaryProductId;

        public static String extractPrimaryProductId(@NonNull Purchase purchase) {
            List<String> products = purchase.getProducts();
            return products.isEmpty() ? "" : products.get(0);
        }

        private PurchaseWrap(Purchase purchase) {
            this.originalJson = purchase.getOriginalJson();
            this.signature = purchase.getSignature();
            this.products = purchase.getProducts();
            this.primaryProductId = extractPrimaryProductId(purchase);
        }

        @Override
        public String getProductId() {
            return primaryProductId;
        }
    }

    /**
     * Same snapshot for a history record; queryHistoryRecords keeps one only when its primary id
     * is among the requested SKUs.
     */
    private static class PurchaseRecordWrap implements IPurchase {
        private final String originalJson;
        private final String signature;
        private final List<String> products;
        private final String primaryProductId;

        public static String extractRecordProductId(@NonNull PurchaseHistoryRecord purchase) {
            List<String> products = purchase.getProducts();
            return products.isEmpty() ? "" : products.get(0);
        }

        private PurchaseRecordWrap(PurchaseHistoryRecord purchase) {
            this.originalJson = purchase.getOriginalJson();
            this.signature = purchase.getSignature();
            this.products = purchase.getProducts();
            this.primaryProductId = extractRecordProductId(purchase);
        }

        @Override
        public String getProductId() {
            return primaryProductId;
        }
    }

    /**
     * Wraps SkuDetails for listeners. productId holds the SKU used for matching, while
     * getProductId returns the currency code. price starts as Play's formatted price and is
     * replaced by the gp_price computed in bindGoods or fillPriceInfo.
     */
    private static class SkuDetailsProduct implements ProductBinder {
        private final SkuDetails skuDetails;
        private final String productId;
        private String price;

        private SkuDetailsProduct(SkuDetails skuDetails, String price) {
            this.skuDetails = skuDetails;
            this.price = price;
            this.productId = skuDetails.getSku();
        }

        /**
         * Wraps every SkuDetails in input order; an empty input gives an empty list.
         */
        public static List<Product> wrapDetails(List<SkuDetails> detailsList) {
            List<Product> products = new ArrayList<>();
            for (SkuDetails details : detailsList) {
                products.add(new SkuDetailsProduct(details, details.getPrice()));
            }
            return products;
        }

        @Override
        public String getProductId() {
            return skuDetails.getPriceCurrencyCode();
        }

        @Override
        public boolean isSubscription() {
            // True only when the SKU has at least one introductory cycle; the SKU type is not
            // consulted.
            return skuDetails.getIntroductoryPriceCycles() > 0;
        }

        @Override
        public String getProductId3() {
            return productId;
        }

        /**
         * Writes Play's formatted price, micros divided by 1,000,000 and the currency code into
         * the goods, then takes the goods' gp_price as this product's price; 9,990,000 micros give
         * 9.99.
         */
        @Override
        public void bindGoods(@NonNull GoodsInfo info) {
            SkuDetails skuDetails = this.skuDetails;
            String localPrice = skuDetails.getPrice();
            String microPrice = String.valueOf(skuDetails.getPriceAmountMicros());
            info.setLocal_price(localPrice);
            info.setGp_price(PriceFormatter.divide(microPrice, String.valueOf(1000000)));
            info.setPrice_currency_code(skuDetails.getPriceCurrencyCode());
            this.price = info.getGp_price();
        }

        @Nullable
        @Override
        public Boolean isIntroOffer() {
            return null;
        }

        @Override
        public String getPrice() {
            return price;
        }
    }

    /**
     * Re-added to GoogleBillingUtil on each registerListener call; it turns billing callbacks into
     * PayListener calls and SubsPayManager reports. The copy-on-write list lets listeners be added
     * or removed while a dispatch iterates, without ConcurrentModificationException.
     */
    private static class PayCallbackDispatcher extends BillingCallbacks {
        private final CopyOnWriteArrayList<PayListener> listeners = new CopyOnWriteArrayList<>();
        /**
         * The dispatcher's own copy of the purchase in flight: launchPurchaseFlow and
         * reportCompleted copy a session in, startSubscribe resets it, and result reports read it.
         */
        private final PaySession session = new PaySession();

        /**
         * Id of the latest buySubscription call; a session holding any other id is stale.
         */
        private final AtomicReference<String> sessionId = new AtomicReference<>("");

        public PayCallbackDispatcher() {
            setKey(PayCallbackDispatcher.class.getSimpleName());
        }

        private boolean isStale(PaySession session) {
            return !isSessionValid(session);
        }

        private void dispatchProducts(List products) {
            for (PayListener listener : listeners) {
                listener.onProductsLoaded(products);
            }
        }

        /**
         * Reports to SubsPayManager only while a session is active, clamping negative ids to -1
         * (-5 gives -1) and using PurchasePlan.EMPTY for a null plan; code 1 is a cancel, any
         * other a failure. Listeners then get the debug message, or for an empty one the cancel
         * text for code 1 and null otherwise, with showError from isRetryableError: a bare cancel
         * shows the cancel text with showError false.
         */
        private void dispatchPurchaseResult(int responseCode, @Nullable String debugMessage) {
            if (session.active) {
                int jt_func_id = session.entranceId < 0 ? -1 : session.entranceId;
                int jt_scene_id = session.subsPageId < 0 ? -1 : session.subsPageId;
                PurchasePlan plan = session.plan == null ? PurchasePlan.EMPTY : session.plan;
                String subsSkuId = session.productId;
                if (responseCode == 1) {
                    // USER_CANCELED
                    SubsPayManager.getInstance().reportPurchaseCancel(jt_func_id, jt_scene_id, subsSkuId, plan);
                } else {
                    SubsPayManager.getInstance().reportPurchaseFailure(jt_func_id, jt_scene_id, subsSkuId, plan, responseCode, debugMessage);
                }
            }
            // Code 7 runs a status restore on the resumed activity with func id -1 and the current
            // plan; transferMarket is false there, so SubsPayManager gets no extra report. The
            // stream goes through RxErrorUtils.noopSingleTransformer and its result is not read.
            if (responseCode == 7) {
                // ITEM_ALREADY_OWNED: restore the existing purchase
                PayService.getInstance()
                        .queryPlanStatus(ActivityStack.getInstance().getResumedActivity(), -1, PurchasePlan.ofCurrentPlan())
                        .as(RxErrorUtils.noopSingleTransformer());
            }
            Iterator<PayListener> itr = listenerIterator();
            String msg = TextUtils.isEmpty(debugMessage) ? getCancelMessage(responseCode) : debugMessage;
            boolean showError = isRetryableError(responseCode);
            while (itr.hasNext()) {
                itr.next().onMessage(msg, showError);
            }
            // Runs for every result code, so it can also open the store after a cancel when
            // billing isn't ready.
            maybeOpenStore(responseCode);
        }

        /**
         * Report failures are swallowed so listeners still hear of the purchase. Both ids are
         * clamped to -1 when negative; the two expressions are equivalent.
         */
        private void dispatchPurchaseSuccess(IPurchase purchase) {
            if (session.active) {
                try {
                    int jt_func_id = session.entranceId < 0 ? -1 : session.entranceId;
                    int jt_scene_id = session.subsPageId >= 0 ? session.subsPageId : -1;
                    PurchasePlan plan = session.plan == null ? PurchasePlan.EMPTY : session.plan;
                    String subsSkuId = session.productId;
                    SubsPayManager.getInstance().reportPurchaseResultWithUser(jt_func_id, jt_scene_id, subsSkuId, plan, true, null);
                } catch (Throwable ignored) {
                }
            }
            for (PayListener listener : listeners) {
                listener.onPurchaseSucceeded(purchase);
            }
        }

        /**
         * Fills in default text only when the error is empty, grouping codes into load failures
         * and retryable errors; any other code passes its message through, possibly empty. Every
         * listener then gets onServiceError with show set to true.
         */
        private void dispatchQueryError(int responseCode, @Nullable String error) {
            switch (responseCode) {
                case -2: // FEATURE_NOT_SUPPORTED
                case 2:  // SERVICE_UNAVAILABLE
                case 3:  // BILLING_UNAVAILABLE
                case 4:  // ITEM_UNAVAILABLE
                    if (TextUtils.isEmpty(error)) {
                        error = "Unable to load product";
                    }
                    break;
                case -3: // SERVICE_TIMEOUT
                case -1: // SERVICE_DISCONNECTED
                case 5:  // DEVELOPER_ERROR
                case 6:  // ERROR
                case 12: // NETWORK_ERROR
                    if (TextUtils.isEmpty(error)) {
                        error = "Error occurred. Try again later";
                    }
                    break;
                default:
                    break;
            }
            Iterator<PayListener> itr = listenerIterator();
            while (itr.hasNext()) {
                itr.next().onServiceError(error, /* show error */true);
            }
        }

        /**
         * Listeners get the product list through TaskPoster's poster rather than inline in the
         * billing callback.
         */
        private void postProducts(List<Product> products) {
            TaskPoster.getPoster().post(() -> dispatchProducts(products));
        }

        /**
         * Any SETUP outcome, success or failure, ends here, and every listener receives
         * onDisconnected; the response code is not used.
         */
        private void dispatchSetup(@Nullable Integer ignored) {
            Iterator<PayListener> itr = listenerIterator();
            while (itr.hasNext()) {
                itr.next().onDisconnected();
            }
        }

        /**
         * Ignores inactive or superseded sessions, sessions whose activity died and sessions
         * without goods. A null transaction id or token becomes an empty string and the region is
         * added only when non-empty, before SubsPayManager logs the event and starts its flow with
         * the session's payFlow.
         */
        private void notifyPaymentDone(PaySession session, String transactionId, String transactionToken) {
            if (!session.active || isStale(session)) {
                return;
            }
            Activity activity = session.getAliveActivity();
            if (activity == null) {
                return;
            }
            GoodsInfo goods = session.goods;
            if (goods == null) {
                return;
            }
            int pay_func_id = session.entranceId;
            int pay_scene_id = session.subsPageId;
            int subs_version = session.formerPage;
            int payFlow = session.payFlow;
            PurchasePlan plan = session.plan;
            Bundle toAsb = new Bundle();
            toAsb.putString("transaction_id", transactionId == null ? "" : transactionId);
            toAsb.putString("transaction_token", transactionToken != null ? transactionToken : "");
            String region = getTransactionRegion();
            if (!TextUtils.isEmpty(region)) {
                toAsb.putString("transaction_region", region);
            }
            SubsPayManager.getInstance().reportEventByPayService(pay_func_id, pay_scene_id, plan, goods, true);
            SubsPayManager.getInstance().startPurchaseFlow(activity, payFlow, pay_func_id, pay_scene_id, plan, goods, subs_version, toAsb);
        }

        /**
         * Opens the Play listing on the resumed activity when the result is BILLING_UNAVAILABLE or
         * when the billing helper is not ready, whatever the code; with no resumed activity
         * nothing happens.
         */
        private void maybeOpenStore(@Nullable Integer responseCode) {
            // BILLING_UNAVAILABLE
            boolean billingUnavailable = responseCode != null && responseCode == 3;
            if (billingUnavailable || !GoogleBillingUtil.getInstance().isReady()) {
                Activity activity = ActivityStack.getInstance().getResumedActivity();
                if (activity != null) {
                    PayService.getInstance().openStoreListing(activity);
                }
            }
        }

        private Iterator<PayListener> listenerIterator() {
            return listeners.iterator();
        }

        /**
         * Valid means the session's activity is alive and its id equals the latest one.
         */
        public boolean isSessionValid(PaySession session) {
            return isSessionAlive(session.getActivity(), session.sessionId);
        }

        /**
         * For a current session, replaces the dispatcher's session with it so later callbacks
         * report with its ids, then hands off with an empty transaction id and the external token,
         * or an empty token when params is null as on the flag-128 choice path.
         */
        public void reportCompleted(@NonNull PaySession session, @Nullable AlternativeBillingOnlyReportingDetails params) {
            if (!isStale(session)) {
                this.session.reset();
                this.session.copyFrom(session);
                notifyPaymentDone(session, "", params == null ? "" : params.getExternalTransactionToken());
            }
        }

        public void addListener(PayListener listener) {
            listeners.add(listener);
        }

        public void removeListenerEntry(PayListener listener) {
            listeners.remove(listener);
        }

        /**
         * Only code 1 gets text; null and every other code give null, so the listener message is
         * null unless a debug message exists.
         */
        private String getCancelMessage(@Nullable Integer code) {
            if (code == null) {
                return null;
            }
            int responseCode = code;
            // USER_CANCELED
            if (responseCode == 1) {
                return FobApp.getAppContext().getString(R.string.purchase_user_cancelled);
            }
            return null;
        }

        /**
         * Null counts as retryable; otherwise true only for -3, -2, -1, 2, 4, 6 and 8, so 1, 3, 5,
         * 7 and 12 reach listeners with showError false.
         */
        private boolean isRetryableError(@Nullable Integer code) {
            if (code == null) {
                return true;
            }
            int responseCode = code;
            return responseCode == -3
                    || responseCode == -2
                    || responseCode == -1
                    || responseCode == 2
                    || responseCode == 4
                    || responseCode == 6
                    || responseCode == 8;
        }

        /**
         * The fromCache argument is ignored; each loading change tells every listener onConnected.
         */
        @Override
        public void onLoadingChanged(boolean fromCache) {
            Iterator<PayListener> itr = listenerIterator();
            while (itr.hasNext()) {
                itr.next().onConnected();
            }
        }

        /**
         * Caches JSON and signature before notifying so the purchase survives a restart until a
         * server report removes it; listeners then get a PurchaseWrap, and the base class's result
         * is returned.
         */
        @Override
        public boolean handlePurchase(@NonNull Purchase purchase, boolean fromCache) {
            if (purchase != null) {
                PayService.getInstance().cachePayResult(new PayResult(purchase.getOriginalJson(), purchase.getSignature()));
            }
            dispatchPurchaseSuccess(new PurchaseWrap(purchase));
            return super.handlePurchase(purchase, fromCache);
        }

        /**
         * Completion and failure callbacks route by tag in the same way, so the response code
         * alone decides how a PURCHASE result is reported.
         */
        @Override
        public void onPurchaseCompleted(@NonNull GoogleBillingUtil.GoogleBillingListenerTag tag,
                                        int responseCode,
                                        String debugMessage,
                                        boolean fromCache) {
            switch (tag) {
                case SETUP:
                    dispatchSetup(responseCode);
                    break;
                case QUERY:
                    dispatchQueryError(responseCode, debugMessage);
                    break;
                case PURCHASE:
                    dispatchPurchaseResult(responseCode, debugMessage);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPurchaseFailed(@NonNull GoogleBillingUtil.GoogleBillingListenerTag tag,
                                     int responseCode,
                                     String debugMessage, boolean fromCache) {
            switch (tag) {
                case SETUP:
                    dispatchSetup(responseCode);
                    break;
                case QUERY:
                    dispatchQueryError(responseCode, debugMessage);
                    break;
                case PURCHASE:
                    dispatchPurchaseResult(responseCode, debugMessage);
                    break;
                default:
                    break;
            }
        }

        /**
         * Records each distinct currency code once, in list order: USD, USD, EUR calls
         * setLastGpConcurrency for USD and then EUR. The wrapped list is posted even when empty,
         * so listeners also learn that nothing loaded.
         */
        @Override
        public void onSkuDetails(@NonNull String skuType, @NonNull List<SkuDetails> skuDetailsList, boolean fromCache) {
            if (!skuDetailsList.isEmpty()) {
                Set<String> processedCurrencyCodes = new HashSet<>();
                for (SkuDetails details : skuDetailsList) {
                    if (processedCurrencyCodes.add(details.getPriceCurrencyCode())) {
                        AppConfigManager.getInstance().setLastGpConcurrency(details.getPriceCurrencyCode());
                    }
                }
            }
            postProducts(SkuDetailsProduct.wrapDetails(skuDetailsList));
        }

        /**
         * User-choice callback: hands on the original external transaction id and token, using the
         * dispatcher's own session, which notifyPaymentDone checks for being active and current.
         */
        @Override
        public void onResult(UserChoiceDetails details, boolean fromCache) {
            super.onResult(details, fromCache);
            notifyPaymentDone(session, details.getOriginalExternalTransactionId(), details.getExternalTransactionToken());
        }

        /**
         * Empty string when GoogleBillingUtil has no billing config yet, otherwise that config's
         * country code.
         */
        @Nullable
        public String getTransactionRegion() {
            BillingConfig config = GoogleBillingUtil.getInstance().getBillingConfig();
            return config == null ? "" : config.getCountryCode();
        }

        /**
         * All conditions must hold; a null id, an older id, a missing activity or a finishing or
         * destroyed one each makes the session stale.
         */
        public boolean isSessionAlive(Activity activity, String sessionId) {
            return sessionId != null
                    && sessionId.equals(this.sessionId.get())
                    && activity != null
                    && !activity.isFinishing()
                    && !activity.isDestroyed();
        }
    }

    /**
     * Holds the activity weakly so a pending session does not keep a closed screen in memory.
     * active is set by init and cleared only by reset; init does not touch payFlow, so reset
     * leaves it as it was.
     */
    private static class PaySession {
        private WeakReference<Activity> activityRef;
        private GoodsInfo goods;
        private String productId;
        private int entranceId;
        private int subsPageId;
        private int formerPage;
        private PurchasePlan plan;
        private String sessionId;
        private int payFlow;
        private boolean active = false;

        /**
         * init sets active to true, so it must be cleared after the call, not before.
         */
        public void reset() {
            init(null, null, null, "", -1, -1, -1, null);
            active = false;
        }

        /**
         * Null when the activity was collected, is finishing or is destroyed; callers check this
         * before showing sheets or starting flows.
         */
        @Nullable
        public Activity getAliveActivity() {
            Activity activity = getActivity();
            return activity == null
                    || activity.isFinishing()
                    || activity.isDestroyed()
                    ? null : activity;
        }

        @Nullable
        public Activity getActivity() {
            return activityRef == null ? null : activityRef.get();
        }

        /**
         * payFlow is copied separately because init does not carry it.
         */
        public void copyFrom(PaySession session) {
            init(session.sessionId, session.getActivity(),
                    session.goods, session.productId,
                    session.entranceId, session.subsPageId,
                    session.formerPage, session.plan);
            this.payFlow = session.payFlow;
        }

        /**
         * Argument order maps skuId to productId, jtFuncId to entranceId, jtSceneId to subsPageId
         * and subsVersion to formerPage; a null activity leaves no reference at all.
         */
        public void init(String sessionId,
                         Activity activity, GoodsInfo goods,
                         String skuId,
                         int jtFuncId, int jtSceneId, int subsVersion,
                         PurchasePlan plan) {
            this.sessionId = sessionId;
            this.activityRef = activity == null ? null : new WeakReference<>(activity);
            this.goods = goods;
            this.entranceId = jtFuncId;
            this.subsPageId = jtSceneId;
            this.formerPage = subsVersion;
            this.productId = skuId;
            this.plan = plan;
            this.active = true;
        }
    }

    // Flow flags are bit masks provided by AppInfo.
    private static class PayChoiceAdapter extends BaseQuickAdapter<Integer, BaseViewHolder>
            implements AlternativeBillingOnlyAvailabilityListener,
            AlternativeBillingOnlyInformationDialogListener,
            AlternativeBillingOnlyReportingDetailsListener {
        /**
         * Row values in the choice list: 1 is the row with the Play logo, 2 the row with the app
         * name and icon; onChoiceClicked turns them into flags 64 and 128. One adapter is made per
         * buySubscription call and serves as the RecyclerView adapter and the listener for the
         * three alternative-billing-only callbacks.
         */
        private final int sdkItemType = 1;
        private final int asmItemType = 2;
        private final PaySession session;
        /**
         * Weak reference to the one sheet this adapter tracks; replaceDialog dismisses the
         * previous sheet whenever a new one is set.
         */
        private WeakReference<DialogInterface> dialogRef = null;
        /**
         * Counts availability re-checks after SERVICE_UNAVAILABLE or NETWORK_ERROR; processFlow
         * resets it before each check.
         */
        private final AtomicInteger retryCount = new AtomicInteger(0);

        private PayChoiceAdapter(PaySession session) {
            super(R.layout.alternative_billing_method, null);
            this.session = session;
        }

        /**
         * With flag 4 and the agreement not yet accepted, shows the agreement sheet and stops; its
         * continue button records acceptance and calls back here, so the second pass goes straight
         * to the purchase.
         */
        private void startPaymentFlow(int payFlow) {
            Activity activity = session.getAliveActivity();
            if (activity == null) {
                return;
            }
            if (showChoiceIfNeeded(payFlow, activity, /*back to SDK*/true)) return;
            PayService.getInstance().startPurchaseIfReady(session);
        }

        /**
         * Polls billing readiness every 200 ms, counting retry down, and at 0 starts anyway: from
         * 6 that is at most six waits, about 1.2 seconds, with the loading sheet shown when the
         * count reaches 3. A superseded session just closes the sheet.
         */
        private void retryStartFlow(int payFlow, int retry) {
            if (isSessionCancelled()) {
                dismissDialog();
                return;
            }
            if (GoogleBillingUtil.getInstance().isReady() || retry <= 0) {
                dismissDialog();
                startPaymentFlow(payFlow);
                return;
            }
            if (retry == 3) {
                showLoading(R.string.loading);
            }
            TaskPoster.postToPosterDelayed(() -> retryStep(payFlow, retry), 200L);
        }

        /**
         * True only when flag 4 is set and the agreement has not been accepted, in which case the
         * agreement sheet is now showing.
         */
        private boolean showChoiceIfNeeded(int payFlow,
                                           Context context,
                                           boolean isBackToSdk) {
            if (!PayServiceKt.hasFlag(payFlow, 4)) {
                return false;
            }
            if (!PayService.getInstance().isChoiceNoticeShown()) {
                showAgreementDialog(payFlow, context, isBackToSdk);
                return true;
            }
            return false;
        }

        /**
         * Flags come from the market rules when a billing config exists, then from geo rules if
         * those gave 0; without an MCC/MNC both are skipped. Zero falls back to 8, which has none
         * of bits 2, 128, 256 or 64, so processFlow rebuilds the client with true and ends in
         * startPaymentFlow. The flags are saved on the session and applied through TaskPoster.
         */
        private void computeFlowFlags(@NonNull AppInfo appInfo,
                                      @Nullable BillingConfig billingConfig) {
            String mcc_mnc = AppUtils.getMccMnc();
            int flags = 0;
            if (mcc_mnc != null) {
                String tag = null;
                String iso = null;
                if (billingConfig != null) {
                    Pair<String, String> region = SubsPayManager.getInstance().getUserInfoPair();
                    iso = region.first;
                    tag = region.second;
                    flags = appInfo.getFlowFlagsBaseOnMkt(mcc_mnc, billingConfig.getCountryCode(), iso, tag);
                }
                if (flags == 0) {
                    Pair<String, String> region = SubsPayManager.getInstance().getUserInfoPair();
                    iso = region.first;
                    tag = region.second;
                    flags = appInfo.getFlowFlagsBaseOnGeo(mcc_mnc, iso, tag);
                }
            }
            if (flags == 0) {
                flags = 8;
            }
            session.payFlow = flags;
            final int flowFlags = flags;
            TaskPoster.getPoster().post(() -> applyFlowFlags(flowFlags));
        }

        /**
         * Replaces the bottom sheet container's background with a transparent ColorDrawable so
         * only the inflated layout's own background shows.
         */
        private BottomSheetDialog createBottomSheet(Context context, @LayoutRes int layoutRes) {
            BottomSheetDialog dialog = new BottomSheetDialog(context);
            dialog.setContentView(layoutRes);
            View bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackground(new ColorDrawable(0));
            }
            return dialog;
        }

        /**
         * Stores the new reference before dismissing the old sheet; passing the sheet already held
         * would dismiss it, and null just closes the current one.
         */
        private void replaceDialog(DialogInterface dialog) {
            Reference<DialogInterface> lastDialog = dialogRef;
            dialogRef = dialog == null ? null : new WeakReference<>(dialog);
            if (lastDialog != null) {
                DialogInterface lastShown = lastDialog.get();
                if (lastShown != null) {
                    lastShown.dismiss();
                }
            }
        }

        private void dismissDialog() {
            replaceDialog(null);
        }

        /**
         * Cancelled means a newer buySubscription has replaced this session's id or its activity
         * is gone.
         */
        private boolean isSessionCancelled() {
            return PayService.getInstance().dispatcher.isStale(session);
        }

        /**
         * Each delayed step re-enters with the count lowered by one.
         */
        private void retryStep(int payFlow, int retry) {
            retryStartFlow(payFlow, retry - 1);
        }

        /**
         * The billing result is ignored; a null config sends computeFlowFlags straight to the geo
         * rules.
         */
        private void onBillingConfigLoaded(BillingResult ignoredResult,
                                           BillingConfig billingConfig) {
            computeFlowFlags(AppConfigManager.getInstance().getAppInfo(), billingConfig);
        }

        private void applyFlowFlags(int flowFlags) {
            processFlow(flowFlags);
        }

        /**
         * Clears bit 2 on a copy of the stored flags so the availability check is skipped: 66
         * becomes 64, which takes the rebuild branch. session.payFlow itself keeps bit 2.
         */
        private void retryWithoutFlag() {
            processFlow(session.payFlow & ~2);
        }

        /**
         * Opens the URL from getRegionCode in WebViewActivity; nothing happens when it is empty.
         */
        private static void openLearnMore(Context context, View ignoredView) {
            String code_url = PayService.getInstance().getRegionCode(AppConfigManager.getInstance().getAppInfo());
            if (!TextUtils.isEmpty(code_url)) {
                WebViewActivity.start(context, code_url);
            }
        }

        /**
         * Acceptance is stored before continuing, since both paths call showChoiceIfNeeded again
         * and would otherwise reopen the agreement. From startPaymentFlow it resumes the purchase;
         * from showChoiceDialog it shows the choice sheet.
         */
        private void onContinueClicked(BottomSheetDialog dialog,
                                       boolean isBackToSdk,
                                       int payFlow,
                                       View ignoredView) {
            PayService.getInstance().markChoiceNoticeShown();
            dialog.dismiss();
            if (isBackToSdk) {
                startPaymentFlow(payFlow);
                return;
            }
            showChoiceDialog(payFlow);
        }

        /**
         * Position is resolved through the displayed order, which depends on flag 32; the app row
         * maps to flag 128 and the Play row to 64.
         */
        private void onChoiceClicked(List choices,
                                     BaseQuickAdapter ignoredAdapter,
                                     View ignoredView,
                                     int position) {
            Integer choice = (Integer) choices.get(position);
            if (choice == asmItemType) {
                processFlow(128);
            } else if (choice == sdkItemType) {
                processFlow(64);
            }
        }

        /**
         * Bits are tested in priority order 2, 128, 256: flags 2 and 256 together only start the
         * availability check. With none of them the client is rebuilt, with true as the second
         * argument unless bit 64 is set; a true result polls readiness up to six times, otherwise
         * the flow starts at once.
         */
        private void processFlow(int flowFlags) {
            if (isSessionCancelled()) {
                dismissDialog();
                return;
            }
            if (PayServiceKt.hasFlag(flowFlags, 2)) {
                retryCount.set(0);
                GoogleBillingUtil.getInstance().checkAlternativeBillingOnlyAvailable(PayChoiceAdapter.this);
            } else if (PayServiceKt.hasFlag(flowFlags, 128)) {
                dismissDialog();
                PayService.getInstance().dispatcher.reportCompleted(session, null);
            } else if (PayServiceKt.hasFlag(flowFlags, 256)) {
                dismissDialog();
                showChoiceDialog(flowFlags);
            } else {
                dismissDialog();
                Activity activity = session.getAliveActivity();
                if (activity == null) {
                    return;
                }
                if (GoogleBillingUtil.getInstance().rebuildBillingClient(activity, !PayServiceKt.hasFlag(flowFlags, 64))) {
                    retryStartFlow(flowFlags, 6);
                } else {
                    retryStartFlow(flowFlags, 0);
                }
            }
        }

        /**
         * Routes alternative-billing errors through the normal purchase-result path, so they
         * produce the same SubsPayManager reports, listener messages and store fallback.
         */
        private void reportBillingError(@NonNull BillingResult billingResult) {
            dismissDialog();
            PayService.getInstance().dispatcher.dispatchPurchaseResult(billingResult.getResponseCode(), billingResult.getDebugMessage());
        }

        /**
         * The EEA body text is used only in English locales and when AppInfo.existCodeEEA accepts
         * the billing country; both buttons must exist in the layout or requireNonNull throws.
         * This sheet is not stored in dialogRef, so the continue button dismisses it itself.
         */
        private void showAgreementDialog(int payFlow,
                                         Context context,
                                         boolean isBackToSdk) {
            BottomSheetDialog dialog = createBottomSheet(context, R.layout.pay_choice_dialog_agreement);
            if (Locale.getDefault().getLanguage().startsWith("en")) {
                TextView contentBody = dialog.findViewById(R.id.content_body);
                String currentGeo = PayService.getInstance().getServiceName();
                if (contentBody != null && currentGeo != null) {
                    boolean existCodeEEA = AppConfigManager.getInstance().getAppInfo().existCodeEEA(currentGeo);
                    if (existCodeEEA) {
                        // overwrite the default text
                        contentBody.setText(R.string.alternative_billing_agreement_body_eea_en);
                    }
                }
            }
            View learnMore = dialog.findViewById(R.id.btn_learn_more);
            View continueBtn = dialog.findViewById(R.id.btn_continue);
            Objects.requireNonNull(learnMore);
            learnMore.setOnClickListener(clickedView -> openLearnMore(context, clickedView));
            Objects.requireNonNull(continueBtn);
            continueBtn.setOnClickListener(clickedView -> onContinueClicked(dialog, isBackToSdk, payFlow, clickedView));
            dialog.show();
        }

        /**
         * With the agreement not yet accepted it shows that first and returns. The row order
         * follows flag 32: set puts the Play row first, unset the app row. If the layout lacks the
         * container or list, the sheet is not shown.
         */
        private void showChoiceDialog(int payFlow) {
            Activity activity = session.getAliveActivity();
            if (activity == null) {
                return;
            }
            if (showChoiceIfNeeded(payFlow, activity, /*not back to SDK*/false)) return;
            boolean preferSdk = PayServiceKt.hasFlag(payFlow, 32);
            BottomSheetDialog dialog = createBottomSheet(activity, R.layout.pay_choice_dialog_discover);

            View choiceContainer = dialog.findViewById(R.id.root_choice);
            View loading = dialog.findViewById(R.id.content_loading);
            RecyclerView rcvChoices = dialog.findViewById(R.id.rcv_choices);
            if (loading != null) {
                loading.setVisibility(View.GONE);
            }
            if (choiceContainer == null || rcvChoices == null) {
                return;
            }
            choiceContainer.setVisibility(View.VISIBLE);

            List<Integer> choiceTypes = Arrays.asList(
                    preferSdk ? sdkItemType : asmItemType,
                    preferSdk ? asmItemType : sdkItemType);

            // The adapter gets its own copy, while the click handler reads positions from
            // choiceTypes; both share the same order.
            setNewData(new ArrayList<>(choiceTypes));

            rcvChoices.setLayoutManager(new LinearLayoutManager(activity));
            rcvChoices.setAdapter(this);

            setOnItemClickListener((adapter, clickedView, position) -> onChoiceClicked(choiceTypes, adapter, clickedView, position));
            dialog.show();
            // Shown first, then registered, so the previous sheet is dismissed only once this one
            // is up.
            replaceDialog(dialog);
        }

        /**
         * An OK response shows the loading text and requests reporting details, whose answer comes
         * to onAlternativeBillingOnlyTokenResponse; any other code goes to reportBillingError.
         */
        @Override
        public void onAlternativeBillingOnlyInformationDialogResponse(@NonNull BillingResult billingResult) {
            if (isSessionCancelled()) {
                dismissDialog();
                return;
            }
            // OK
            if (billingResult.getResponseCode() == 0) {
                showLoading(R.string.alternative_billing_tips_create_transaction_token);
                GoogleBillingUtil.getInstance().createAlternativeBillingOnlyReportingDetails(PayChoiceAdapter.this);
            } else {
                reportBillingError(billingResult);
            }
        }

        /**
         * The loading sheet is closed first in every case. A non-empty external token completes
         * the purchase through the dispatcher; a missing token reports the billing result as an
         * error.
         */
        @Override
        public void onAlternativeBillingOnlyTokenResponse(@NonNull BillingResult billingResult,
                                                          @Nullable AlternativeBillingOnlyReportingDetails params) {
            dismissDialog();
            if (isSessionCancelled()) {
                return;
            }
            if (params != null && !TextUtils.isEmpty(params.getExternalTransactionToken())) {
                PayService.getInstance().dispatcher.reportCompleted(session, params);
                return;
            }
            reportBillingError(billingResult);
        }

        /**
         * OK shows the Play information dialog; SERVICE_DISCONNECTED only asks the helper to
         * reconnect; FEATURE_NOT_SUPPORTED and BILLING_UNAVAILABLE retry without bit 2. For
         * SERVICE_UNAVAILABLE and NETWORK_ERROR, starting from 0, the first and second failures
         * re-check, and the third reaches 3 and closes the sheet with no error message. Other
         * codes do nothing.
         */
        @Override
        public void onAlternativeBillingOnlyAvailabilityResponse(@NonNull BillingResult billingResult) {
            if (isSessionCancelled()) {
                dismissDialog();
                return;
            }
            int responseCode = billingResult.getResponseCode();
            switch (responseCode) {
                case 0: { // OK
                    Activity activity = session.getAliveActivity();
                    if (activity == null) {
                        return;
                    }
                    GoogleBillingUtil.getInstance()
                            .showAlternativeBillingOnlyInformationDialog(activity, this).getResponseCode();
                    return;
                }
                case -1: { // SERVICE_DISCONNECTED
                    Activity activity = session.getAliveActivity();
                    if (activity == null) {
                        return;
                    }
                    GoogleBillingUtil.getInstance().reconnect(activity);
                    return;
                }
                case -2: // FEATURE_NOT_SUPPORTED
                case 3:  // BILLING_UNAVAILABLE
                    TaskPoster.getPoster().post(this::retryWithoutFlag);
                    return;
                case 1:  // USER_CANCELED
                case 5:  // DEVELOPER_ERROR
                    reportBillingError(billingResult);
                    return;
                case 2:  // SERVICE_UNAVAILABLE
                case 12: // NETWORK_ERROR
                    if (retryCount.addAndGet(1) >= 3) {
                        dismissDialog();
                        return;
                    }
                    showLoading(R.string.loading);
                    GoogleBillingUtil.getInstance().checkAlternativeBillingOnlyAvailable(PayChoiceAdapter.this);
                    return;
                default:
                    return;
            }
        }

        /**
         * AppInfo can skip flow selection and go straight to the Play purchase, limit it to geo
         * rules without a billing config, or by default query the billing config asynchronously
         * and compute flags when it arrives.
         */
        public void start() {
            AppInfo appInfo = AppConfigManager.getInstance().getAppInfo();
            if (appInfo.shouldSkipFlow()) {
                PayService.getInstance().startPurchaseIfReady(session);
                return;
            }
            if (appInfo.shouldOnlyProcessGeoFlow()) {
                computeFlowFlags(AppConfigManager.getInstance().getAppInfo(), null);
                return;
            }
            GoogleBillingUtil.getInstance().queryBillingConfig((res, config) -> onBillingConfigLoaded(res, config));
        }

        /**
         * Binds label, icon and banner for the two row types; any other value leaves the row as
         * inflated.
         */
        @Override
        protected void convert(BaseViewHolder helper, Integer item) {
            if (item == asmItemType) {
                helper.setText(R.id.tmpl_label, R.string.app_name);
                helper.setImageResource(R.id.tmpl_icon, BaseApp.getInstance().getAppIconRes());
                helper.setImageResource(R.id.tmpl_banner, R.mipmap.banner_asm_supports);
            } else if (item == sdkItemType) {
                helper.setText(R.id.tmpl_label, R.string.alternative_billing_sdk);
                helper.setImageResource(R.id.tmpl_icon, R.drawable.logo_play_24px_clr);
                helper.setImageResource(R.id.tmpl_banner, R.mipmap.banner_billing_supports);
            }
        }

        /**
         * Reuses the sheet still held in dialogRef, otherwise creates and registers a new one if
         * the activity is alive; then hides the choice list and shows the loading view with the
         * given text. Only BottomSheetDialogs are ever stored in dialogRef, which keeps the cast
         * valid.
         */
        public void showLoading(@StringRes int resText) {
            Reference<DialogInterface> ref = dialogRef;
            BottomSheetDialog dialog = ref == null ? null : (BottomSheetDialog) ref.get();
            if (dialog == null) {
                Activity activity = session.getAliveActivity();
                if (activity == null) {
                    return;
                }
                dialog = createBottomSheet(activity, R.layout.pay_choice_dialog_discover);
                dialog.show();
                replaceDialog(dialog);
            }
            View choiceContainer = dialog.findViewById(R.id.root_choice);
            if (choiceContainer != null) {
                choiceContainer.setVisibility(View.GONE);
            }
            View loading = dialog.findViewById(R.id.content_loading);
            TextView tipsLoading = dialog.findViewById(R.id.content_loading_tips);
            if (loading != null) {
                loading.setVisibility(View.VISIBLE);
            }
            if (tipsLoading != null) {
                tipsLoading.setText(resText);
            }
        }
    }
}
