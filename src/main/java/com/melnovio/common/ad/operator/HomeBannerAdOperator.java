/*
 * Builds AdMob native ads for the home_banner placement; every other network or ad_type returns
 * null.
 */
package com.melnovio.common.ad.operator;

import android.content.Context;

import androidx.annotation.Nullable;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.ad.BaseAdLoader2;
import com.melnovio.common.ad.admob.AdmobNativeAd;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.ad.AdUnit;

public class HomeBannerAdOperator extends BaseAdLoader2 {
    @Override
    protected String getPlacementId() {
        return "home_banner";
    }

    @Override
    protected AdUnit createAd(@Nullable Context context, AdsInfo.AdListBean.AdSourceBean sourceBean) {
        // Source and ad_type comparisons ignore case, so Admob with NATIVE also matches.
        String source = sourceBean.getType();
        LogUtils.i("new  Connect Result Ad type is " + source);
        String placeId = getPlacementId();
        if ("admob".equalsIgnoreCase(source)) {
            String adType = sourceBean.getAd_type();
            if ("native".equalsIgnoreCase(adType)) {
                // Built on BaseApp's application context, so the nullable context argument is not
                // used.
                return new AdmobNativeAd(BaseApp.getAppContext2(), placeId, this);
            }
        }
        return null;
    }
}
