/*
 * Contract for the payment dispatch layer. buyGoods starts a payment with a mode mask, an
 * entrance, a plan and extra Bundle data. handleCallback, handleResult and handleRestore take the
 * outcome back as Bundles, the last two with a pay code. queryChargeStatus polls an order by its
 * id, and release frees the service.
 */
package com.melnovio.common.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.melnovio.common.pay.entity.ChargeOrderStatus;
import com.melnovio.common.pay.entity.GoodsInfo;

import io.reactivex.Observable;

/**
 * 支付的调度层接口
 */
public interface PaymentService {

    /**
     * Bundle keys under which the transaction token, region and id are passed between components.
     */
    public static final String TRANSACTION_TOKEN = "transaction_token";
    public static final String TRANSACTION_REGION = "transaction_region";
    public static final String TRANSACTION_ID = "transaction_id";

    /**
     * 支付方式的 channel 串，用于上报
     */
    String getChannelName();

    String getServiceName();

    String getPlatformName();


    /**
     * Exposes an RxJava Disposable from the implementation, so callers can see or cancel its
     * current work.
     */
    io.reactivex.disposables.Disposable getDisposable();

    boolean isReady();

    boolean isRestoring();

    /**
     * 发起支付
     */
    void buyGoods(Activity activity, GoodsInfo goodsInfo, int modeMask, int entrance, int subHash, PurchasePlan payLoad, Bundle payLoad2);

    public void handleCallback(Context activity, Bundle params);

    public void handleResult(Context activity, Bundle data, int payCode);

    public void handleRestore(Context activity, Bundle data, int payCode);

    /**
     * 查询充值结果
     */
    public Observable<ChargeOrderStatus> queryChargeStatus(String orderId);
    /**
     * 释放资源
     */
    public void release();

    class DefaultImpls {
    }

    /**
     * Posted on the EventBus when a third-party payment has completed.
     */
    class Placeholder {
    }
}
