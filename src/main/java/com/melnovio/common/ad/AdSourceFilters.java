/*
 * Static predicates on an ad source's type and ad_type, each delegating to AdTypeChecks, plus
 * acceptAll, which accepts every source. The static block reads AdUnit.loadedFilter, which makes
 * AdUnit initialize when this class loads.
 */
package com.melnovio.common.ad;

import com.melnovio.common.ad.entity.AdsInfo;

public final class AdSourceFilters {
    static {
        AdUnit.AdFilter filter = AdUnit.loadedFilter;
    }

    public static boolean isRewardVideo(AdsInfo.AdListBean.AdSourceBean adSourceBean) {
        return AdTypeChecks.isRewardVideo(adSourceBean.getType(), adSourceBean.getAd_type());
    }

    public static boolean isInterstitial(AdsInfo.AdListBean.AdSourceBean adSourceBean) {
        return AdTypeChecks.isInterstitial(adSourceBean.getType(), adSourceBean.getAd_type());
    }

    public static boolean isNotNative(AdsInfo.AdListBean.AdSourceBean adSourceBean) {
        return !AdTypeChecks.isNative(adSourceBean.getType(), adSourceBean.getAd_type());
    }

    public static boolean acceptAll(AdsInfo.AdListBean.AdSourceBean adSourceBean) {
        return true;
    }
}
