/*
 * Builds AdMob native ads for the connect_result placement, and can hand every native ad it holds
 * a layout to render into.
 */
package com.melnovio.common.ad.operator;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.ad.BaseAdLoader2;
import com.melnovio.common.ad.admob.AdmobNativeAd;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.ad.AdUnit;

public class ConnectResultAdOperator extends BaseAdLoader2 {

    @Override
    protected String getPlacementId() {
        return "connect_result";
    }

    @Override
    protected AdUnit createAd(@Nullable Context context, AdsInfo.AdListBean.AdSourceBean sourceBean) {
        String source = sourceBean.getType();
        LogUtils.i("new  Connect Result Ad type is " + source);
        String placeId = getPlacementId();
        if ("admob".equalsIgnoreCase(source)) {
            String adType = sourceBean.getAd_type();
            if ("native".equalsIgnoreCase(adType)) {
                // Uses the application context from BaseApp, not the nullable context argument;
                // any other network or format returns null.
                return new AdmobNativeAd(BaseApp.getAppContext2(), placeId, this);
            }
        }
        return null;
    }

    /**
     * Only ads already in the list get the container; ads added after this call need another call.
     */
    public void bindLayout(FrameLayout content) {
        for (AdUnit ad : ads) {
            if (ad instanceof AdmobNativeAd) {
                ((AdmobNativeAd) ad).setContainer(content);
            }
        }
    }
}
