/*
 * Contract for a billing service. A caller registers or binds a PayListener, connects, and then
 * queries products, purchases, plan status and eligibility as RxJava Observables. It can also
 * launch a purchase or buy a subscription, restore purchases and report charges. The remaining
 * methods answer region, support and subscription questions and give the channel, platform,
 * service and provider names that the callers use in their reports.
 */
package com.melnovio.common.pay;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovio.common.api.entity.AppInfo;
import com.melnovio.common.pay.entity.ChargeReportInfo;
import com.melnovio.common.pay.entity.GoodsInfo;

import io.reactivex.Observable;

import java.util.List;

/**
 * 支付服务接口
 */
public interface PayService2 {

    void registerListener(ComponentActivity activity, PayListener listener);
    void release();
    void connect(Activity activity);
    void handleActivityResult(@NonNull Activity activity, int resultCode, @Nullable Intent data);

    boolean isRenewing();
    boolean isReady();
    boolean isConnected();
    Observable<?> queryPlanStatus(Activity activity, int type, @NonNull PurchasePlan purchasePlan);
    /**
     * The goods are passed as varargs and marked nullable, so a call can pass no goods or null
     * goods.
     */
    void launchPurchase(Activity activity, @Nullable GoodsInfo...goodsInfos);
    @Nullable
    Observable<List<IPurchase>> queryPurchases(Activity activity, @NonNull GoodsInfo...goodsInfos);

    void bindListener(@Nullable Activity activity, @Nullable PayListener payListener);



    void setListener(PayListener listener);
    boolean isEligibleFor(AppInfo appInfo, String userRegion, String gpConcurrency);
    boolean isSupported();
    boolean isAvailableInRegion(AppInfo appInfo, String userRegion, String gpConcurrency);
    /**
     * Returns a boxed Boolean, so null is a third answer beside true and false;
     * PayServiceKt.isRestoreAllowed passes this value through unchanged.
     */
    @Nullable
    Boolean isSubscribed();


    String getPlatformName();
    String getServiceName();

    GoodsPlanManager.PriceInfo planUpgrade(List<Product> products, GoodsInfo goodsInfo, GoodsInfo otherGoodsInfo);

    @Nullable
    Product findProduct(List<Product> products, @Nullable GoodsInfo goodsInfo);
    @Nullable
    String getRegionCode(AppInfo appInfo);

    @Nullable
    Boolean isRestoreAllowed();

    void restore(Activity activity);
    @NonNull
    Observable<Boolean> checkPurchased(Activity activity);
    Observable<ChargeReportInfo> reportCharge(Activity activity, IPurchase purchase, PurchasePlan purchasePlan);
    Observable<Boolean> queryPlanEligibility(Activity activity, int type, @NonNull PurchasePlan purchasePlan);
    /**
     * The result is meant to be tested against the FLAG_BIT_* masks with PayServiceKt.hasFlag; the
     * default in PayServiceKt returns -1, which matches no flag.
     */
    int getFlags();


    void buySubscription(@NonNull Activity activity, int source, int fullOffer, PurchasePlan purchasePlan, @NonNull GoodsInfo goodsInfo, int formerPage);

    String getProductId(@NonNull GoodsInfo goodsInfo);
    String getChannelName();
    String getProviderName();

    /**
     * Single-bit masks that are combined in one int. In SubsPayManager, FLAG_BIT_16 sends a
     * purchase to the official payment link, and FLAG_BIT_128 skips the purchase through the
     * connected service.
     */
    int FLAG_BIT_2 = 2;
    int FLAG_BIT_4 = 4;
    int FLAG_BIT_8 = 8;
    int FLAG_BIT_16 = 16;
    int FLAG_BIT_32 = 32;
    int FLAG_BIT_64 = 64;
    int FLAG_BIT_128 = 128;
    int FLAG_BIT_256 = 256;
}
