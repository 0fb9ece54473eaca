// Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk): a load succeeds unless the slot id is empty; a show reports shown, reward and dismissed.
package com.bytedance.sdk.openadsdk.api.reward;

import com.bytedance.sdk.openadsdk.api.PAGAd;

public class PAGRewardedAd extends PAGAd<PAGRewardedAdInteractionCallback> {
    public static void loadAd(String slotId, PAGRewardedRequest request, PAGRewardedAdLoadCallback callback) {
        answer(slotId, new PAGRewardedAd(), callback);
    }

    @Override
    protected void onShowing(PAGRewardedAdInteractionCallback listener) {
        listener.onUserEarnedReward(new PAGRewardItem(1, ""));
    }
}
