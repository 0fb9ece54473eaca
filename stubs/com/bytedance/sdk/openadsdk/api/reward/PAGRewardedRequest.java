// Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk): a load succeeds unless the slot id is empty; a show reports shown, reward and dismissed.
package com.bytedance.sdk.openadsdk.api.reward;

public class PAGRewardedRequest {
    private String adString;

    public void setAdString(String adString) {
        this.adString = adString;
    }
}
