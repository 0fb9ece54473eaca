// Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk): a load succeeds unless the slot id is empty; a show reports shown, reward and dismissed.
package com.bytedance.sdk.openadsdk.api.interstitial;

import com.bytedance.sdk.openadsdk.api.PAGAd;

public class PAGInterstitialAd extends PAGAd<PAGInterstitialAdInteractionCallback> {
    public static void loadAd(String slotId, PAGInterstitialRequest request, PAGInterstitialAdLoadCallback callback) {
        answer(slotId, new PAGInterstitialAd(), callback);
    }
}
