package com.melnovio.common.pay;

import androidx.activity.ComponentActivity;

import com.melnovio.common.pay.entity.GoodsInfo;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ResultConsumer;

/**
 * Captures the purchase context so an ApiError from the charge is handed to
 * TikH5Pay.onChargeError with the same activity, goods, page ids and plan.
 */
public final class TikH5PayStarter implements ResultConsumer {
    public final TikH5Pay pay;
    public final ComponentActivity activity;
    public final GoodsInfo info;
    public final int entranceId;
    public final int subsPageId;
    public final PurchasePlan plan;

    public TikH5PayStarter(TikH5Pay pay, ComponentActivity activity, GoodsInfo info, int entranceId, int subsPageId, PurchasePlan plan) {
        this.pay = pay;
        this.activity = activity;
        this.info = info;
        this.entranceId = entranceId;
        this.subsPageId = subsPageId;
        this.plan = plan;
    }

    @Override
    public final void onResult(ApiError result) {
        TikH5Pay.onChargeError(pay, activity, info, entranceId, subsPageId, plan, result);
    }
}
