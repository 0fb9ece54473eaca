/*
 * Creates rewarded video ads for the reward_ads_main placement, the same id RewardVideoOperator
 * returns. Every branch except the blocked-source one requires ad_type reward_video. myTarget and
 * blocked sources go to AdFactory.createFallbackAd, not to createAd as in the interstitial
 * operators. Pangle is matched here without the app-id check that the interstitial operators
 * apply.
 */
package com.melnovio.common.ad.operator;

import android.content.Context;

import androidx.annotation.Nullable;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.AdFactory;
import com.melnovio.common.ad.BaseAdLoader2;
import com.melnovio.common.ad.admob.AdMobReward;
import com.melnovio.common.ad.bigo.BigoRewardedAd;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.ad.AdUnit;
import com.melnovio.common.ad.pangle.PangleRewarded;
import com.melnovio.common.ad.topon.TopOnRewardedAd;
import com.melnovio.common.ad.yandex.YandexRewardedAd;

public class RewardAdsMainOperator extends BaseAdLoader2 {

    @Override
    protected String getPlacementId() {
        return "reward_ads_main";
    }

    @Override
    protected boolean isWeakContextRequired() {
        return true;
    }

    @Override
    protected AdUnit createAd(@Nullable Context context, AdsInfo.AdListBean.AdSourceBean sourceBean) {
        String source = sourceBean.getType();
        LogUtils.i("new  Connect Result Ad type is " + source);
        String placeId = getPlacementId();
        // Network names and ad_type are compared ignoring case; admob with ad_type reward_video
        // becomes AdMobReward.
        if ("admob".equalsIgnoreCase(source)) {
            String adType = sourceBean.getAd_type();
            if ("reward_video".equalsIgnoreCase(adType)) {
                return new AdMobReward(context, placeId, this);
            }
        } else if ("applovin".equalsIgnoreCase(source)) {
            String adType = sourceBean.getAd_type();
            if ("reward_video".equalsIgnoreCase(adType)) {

            }
        } else if ("topon".equalsIgnoreCase(source)) {
            String adType = sourceBean.getAd_type();
            if ("reward_video".equalsIgnoreCase(adType)) {
                return new TopOnRewardedAd(context, placeId, this);
            }
        } else if ("bigo".equalsIgnoreCase(source)) {
            String adType = sourceBean.getAd_type();
            if ("reward_video".equalsIgnoreCase(adType)) {
                return new BigoRewardedAd(context, placeId, this);
            }
        } else if ("yandex".equalsIgnoreCase(source)) {
            String adType = sourceBean.getAd_type();
            if ("reward_video".equalsIgnoreCase(adType)) {
                return new YandexRewardedAd(context, placeId, this);
            }
        } else if ("myTarget".equalsIgnoreCase(source)) {
            String adType = sourceBean.getAd_type();
            if ("reward_video".equalsIgnoreCase(adType)) {
                // myTarget uses the fallback factory path rather than a direct constructor.
                return AdFactory.createFallbackAd(sourceBean, context, placeId, this);
            }
        } else if ("pangle".equalsIgnoreCase(source)) {
            String adType = sourceBean.getAd_type();
            if ("reward_video".equalsIgnoreCase(adType)) {
                return new PangleRewarded(context, placeId, this);
            }
        } else if (AdFactory.isSourceBlocked(sourceBean)) {
            // Any network not named above reaches this check; if it is false, the source returns
            // null.
            return AdFactory.createFallbackAd(sourceBean, context, placeId, this);
        }
        // Named networks whose ad_type is not reward_video also end here, for example bigo with
        // interstitial.
        return null;
    }
}
