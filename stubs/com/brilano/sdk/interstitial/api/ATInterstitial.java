// Stand-in for the TopOn / AnyThink SDK under the com.brilano.sdk names: a load succeeds unless the placement id is empty; a show reports show, reward and close.
package com.brilano.sdk.interstitial.api;

import android.content.Context;

import com.brilano.sdk.core.api.ATAdInfo;
import com.brilano.sdk.core.api.ATFullScreenAd;
import com.brilano.sdk.core.api.AdError;

public class ATInterstitial extends ATFullScreenAd<ATInterstitialListener> {
    public ATInterstitial(Context context, String placementId) {
        super(placementId);
    }

    @Override
    protected void dispatchLoaded(ATInterstitialListener listener) {
        listener.onInterstitialAdLoaded();
    }

    @Override
    protected void dispatchLoadFail(ATInterstitialListener listener, AdError error) {
        listener.onInterstitialAdLoadFail(error);
    }

    @Override
    protected void dispatchShow(ATInterstitialListener listener, ATAdInfo info) {
        listener.onInterstitialAdShow(info);
        listener.onInterstitialAdVideoStart(info);
        listener.onInterstitialAdVideoEnd(info);
        listener.onInterstitialAdClose(info);
    }
}
