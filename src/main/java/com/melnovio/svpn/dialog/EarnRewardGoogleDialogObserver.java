/*
 * Passes API results to an EarnRewardGoogleDialog: accept and handleThrowable hand this observer
 * to ConsumerHelper, and the onResult callback forwards each ApiError to the wrapped dialog's
 * showRewardFailed.
 */
package com.melnovio.svpn.dialog;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ResultConsumer;
import com.melnovio.common.api.error.ConsumerHelper;

/**
 * 将接口错误转交给 EarnRewardGoogleDialog 处理
 */
public final class EarnRewardGoogleDialogObserver implements ResultConsumer {
    public final EarnRewardGoogleDialog rewardDialog;

    public EarnRewardGoogleDialogObserver(EarnRewardGoogleDialog rewardDialog) {
        this.rewardDialog = rewardDialog;
    }

    @Override
    public void accept(Object o) throws Exception {
        ConsumerHelper.accept(this, o);
    }

    @Override
    public final void onResult(ApiError error) throws Exception {
        rewardDialog.showRewardFailed(error);
    }

    @Override
    public void handleThrowable(Throwable e) throws Exception {
        ConsumerHelper.handleThrowable(this, e);
    }
}
