// Stand-in for the Yandex Mobile Ads SDK: a load succeeds unless the ad unit id is empty; a show reports shown, impression, reward and dismissed.
package com.yandex.mobile.ads.rewarded;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.FullscreenAd;

public class RewardedAdLoader {
    private RewardedAdLoadListener listener;

    public RewardedAdLoader(Context context) {
    }

    public void setAdLoadListener(RewardedAdLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequestConfiguration configuration) {
        FullscreenAd.answer(configuration, new RewardedAd(), listener);
    }
}
