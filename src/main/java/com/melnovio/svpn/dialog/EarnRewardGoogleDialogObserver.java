package com.melnovio.svpn.dialog;

import api.ApiError;
import api.ApiErrorConsumer;
import api.ApiErrorConsumerDefaults;

/**
 * 将接口错误转交给 EarnRewardGoogleDialog 处理
 */
public final class EarnRewardGoogleDialogObserver implements ApiErrorConsumer {
    /**
     * A strong reference, so this observer keeps the dialog reachable for as long as it is
     * subscribed.
     */
    public final EarnRewardGoogleDialog rewardDialog;

    public EarnRewardGoogleDialogObserver(EarnRewardGoogleDialog rewardDialog) {
        this.rewardDialog = rewardDialog;
    }

    @Override
    public void accept(Object o) throws Exception {
        ApiErrorConsumerDefaults.accept(this, o);
    }

    @Override
    public final void onApiError(ApiError error) {
        // The dialog is passed explicitly because the handler is static.
        EarnRewardGoogleDialog.handleApiError(rewardDialog,error);
    }

    @Override
    public void onError(Throwable e) throws Exception {
        ApiErrorConsumerDefaults.onError(this, e);
    }
}
