// Stand-in for the TopOn / AnyThink SDK under the com.brilano.sdk names: a load succeeds unless the placement id is empty; a show reports show, reward and close.
package com.brilano.sdk.rewardvideo.api;

import android.content.Context;

import com.brilano.sdk.core.api.ATAdInfo;
import com.brilano.sdk.core.api.ATFullScreenAd;
import com.brilano.sdk.core.api.AdError;

public class ATRewardVideoAd extends ATFullScreenAd<ATRewardVideoListener> {
    public ATRewardVideoAd(Context context, String placementId) {
        super(placementId);
    }

    @Override
    protected void dispatchLoaded(ATRewardVideoListener listener) {
        listener.onRewardedVideoAdLoaded();
    }

    @Override
    protected void dispatchLoadFail(ATRewardVideoListener listener, AdError error) {
        listener.onRewardedVideoAdFailed(error);
    }

    @Override
    protected void dispatchShow(ATRewardVideoListener listener, ATAdInfo info) {
        listener.onRewardedVideoAdPlayStart(info);
        listener.onReward(info);
        listener.onRewardedVideoAdPlayEnd(info);
        listener.onRewardedVideoAdClosed(info);
    }
}
