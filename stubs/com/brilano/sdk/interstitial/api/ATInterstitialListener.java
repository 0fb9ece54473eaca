// Stand-in for the TopOn / AnyThink SDK under the com.brilano.sdk names: a load succeeds unless the placement id is empty; a show reports show, reward and close.
package com.brilano.sdk.interstitial.api;

import com.brilano.sdk.core.api.ATAdInfo;
import com.brilano.sdk.core.api.AdError;

public interface ATInterstitialListener {
    void onInterstitialAdLoaded();

    void onInterstitialAdLoadFail(AdError adError);

    void onInterstitialAdClicked(ATAdInfo adInfo);

    void onInterstitialAdShow(ATAdInfo adInfo);

    void onInterstitialAdClose(ATAdInfo adInfo);

    void onInterstitialAdVideoStart(ATAdInfo adInfo);

    void onInterstitialAdVideoEnd(ATAdInfo adInfo);

    void onInterstitialAdVideoError(AdError adError);
}
