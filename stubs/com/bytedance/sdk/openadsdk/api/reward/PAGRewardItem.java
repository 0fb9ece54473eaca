// Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk): a load succeeds unless the slot id is empty; a show reports shown, reward and dismissed.
package com.bytedance.sdk.openadsdk.api.reward;

public class PAGRewardItem {
    private final int rewardAmount;
    private final String rewardName;

    public PAGRewardItem(int rewardAmount, String rewardName) {
        this.rewardAmount = rewardAmount;
        this.rewardName = rewardName;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    public String getRewardName() {
        return rewardName;
    }
}
