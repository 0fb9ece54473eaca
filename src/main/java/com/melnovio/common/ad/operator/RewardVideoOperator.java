/*
 * Creates rewarded video ads for the reward_ads_main placement and reports whether one is loading
 * or ready. It does not auto-load, and getBlockReason returns a message while the user info flags
 * is_video_ads_max. Each named network needs ad_type reward_video. AdMob uses RewardedAdapter,
 * topon, bigo, yandex and pangle use their rewarded classes, and myTarget or a blocked source goes
 * through AdFactory.createFallbackAd.
 */
package com.melnovio.common.ad.operator;

import android.content.Context;

import androidx.annotation.Nullable;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.AdFactory;
import com.melnovio.common.ad.admob.RewardedAdapter;
import com.melnovio.common.ad.bigo.BigoRewardedAd;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.ad.AdUnit;
import com.melnovio.common.ad.pangle.PangleRewarded;
import com.melnovio.common.ad.topon.TopOnRewardedAd;
import com.melnovio.common.ad.yandex.YandexRewardedAd;
import com.melnovio.common.user.UserManager;

public class RewardVideoOperator extends AbstractAdOperator {


    @Override
    protected String getPlacementId() {
        // Same placement id as RewardAdsMainOperator.
        return "reward_ads_main";
    }

    @Override
    protected boolean isWeakContextRequired() {
        return true;
    }

    @Nullable
    @Override
    protected String getBlockReason() {
        // Checked on each call, so the block lifts once the flag is false again.
        if (UserManager.getInstance().getUserInfoOrEmpty().is_video_ads_max) {
            return "reward[video] ad reach max";
        }
        return null;
    }

    @Override
    protected boolean shouldAutoLoad() {
        return false;
    }

    @Override
    protected AdUnit createAd(@Nullable Context context, AdsInfo.AdListBean.AdSourceBean sourceBean) {
        String source = sourceBean.getType();
        LogUtils.i("new  Reward Ad type is " + source);
        String placeId = getPlacementId();
        if ("admob".equalsIgnoreCase(source)) {
            String adType = sourceBean.getAd_type();
            if ("reward_video".equalsIgnoreCase(adType)) {
                // admob with ad_type reward_video, in any letter case, becomes a RewardedAdapter.
                return new RewardedAdapter(context, placeId, this);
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
                return AdFactory.createFallbackAd(sourceBean, context, placeId, this);
            }
        } else if ("pangle".equalsIgnoreCase(source)) {
            String adType = sourceBean.getAd_type();
            if ("reward_video".equalsIgnoreCase(adType)) {
                return new PangleRewarded(context, placeId, this);
            }
        } else if (AdFactory.isSourceBlocked(sourceBean)) {
            // Networks not named above land here; if isSourceBlocked is false, the result is null.
            return AdFactory.createFallbackAd(sourceBean, context, placeId, this);
        }
        // Named networks with another ad_type, for example topon with interstitial, also return
        // null.
        return null;
    }

    @Override
    public boolean hasLoadedRewardAd() {
        // Counts only ads whose ad_type equals reward_video exactly and that are loading or ready.
        return hasLoadedAd("reward_video");
    }
}
