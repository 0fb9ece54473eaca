// Stand-in for the TopOn / AnyThink SDK under the com.brilano.sdk names: a load succeeds unless the placement id is empty; a show reports show, reward and close.
package com.brilano.sdk.rewardvideo.api;

import com.brilano.sdk.interstitial.api.ATInterstitial;
import com.brilano.sdk.interstitial.api.ATInterstitialListener;

/** Reads back the listener set on an ad, which the SDK keeps to itself. */
public class Helper {
    public static ATInterstitialListener getListener(ATInterstitial ad) {
        return ad.getAdListener();
    }

    public static ATRewardVideoListener getListener(ATRewardVideoAd ad) {
        return ad.getAdListener();
    }
}
