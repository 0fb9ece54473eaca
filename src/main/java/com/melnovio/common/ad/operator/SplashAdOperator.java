/*
 * Creates the ad for one configured source of the splash placement. Named networks other than
 * facebook produce interstitials, and facebook and blocked sources go through AdFactory.createAd.
 * Every remaining source falls into a default AdMob branch that can give a native, app-open or
 * interstitial ad depending on ad_type. A null return means the source gives no ad here.
 */
package com.melnovio.common.ad.operator;

import android.content.Context;

import androidx.annotation.Nullable;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.ad.AdFactory;
import com.melnovio.common.ad.BaseAdLoader2;
import com.melnovio.common.ad.admob.AdMobOpen;
import com.melnovio.common.ad.admob.AdmobInterstitial;
import com.melnovio.common.ad.admob.AdmobNativeAd;
import com.melnovio.common.ad.bigo.BigoInterstitialAd;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.AdUnit;
import com.melnovio.common.ad.pangle.PangleInterstitial;
import com.melnovio.common.ad.topon.TopOnInterstitialAd;
import com.melnovio.common.ad.yandex.YandexInterstitialAd;

public class SplashAdOperator extends BaseAdLoader2 {

    @Override
    protected String getPlacementId() {
        return "splash";
    }

    @Override
    protected boolean isWeakContextRequired() {
        return true;
    }

    @Override
    protected AdUnit createAd(@Nullable Context context, AdsInfo.AdListBean.AdSourceBean sourceBean) {
        String source = sourceBean.getType();
        LogUtils.i("new  Splash Ad type is " + source);
        String placeId = getPlacementId();
        if ("facebook".equalsIgnoreCase(source)) {
            return AdFactory.createAd(
                    sourceBean, context, placeId, this
            );
        } else if ("pangle".equalsIgnoreCase(source) && AdController.getInstance().hasPangleAppId()) {
            String adType = sourceBean.getAd_type();
            if ("interstitial".equalsIgnoreCase(adType)) {
                return new PangleInterstitial(context, placeId, this);
            }
        } else if ("applovin".equalsIgnoreCase(source)) {
            String adType = sourceBean.getAd_type();
            if ("interstitial".equalsIgnoreCase(adType)) {

            }
        } else if ("topon".equalsIgnoreCase(source)) {
            String adType = sourceBean.getAd_type();
            if ("interstitial".equalsIgnoreCase(adType)) {
                return new TopOnInterstitialAd(context, placeId, this);
            }
        } else if ("bigo".equalsIgnoreCase(source)) {
            String adType = sourceBean.getAd_type();
            if ("interstitial".equalsIgnoreCase(adType)) {
                return new BigoInterstitialAd(context, placeId, this);
            }
        } else if ("yandex".equalsIgnoreCase(source)) {
            String adType = sourceBean.getAd_type();
            if ("interstitial".equalsIgnoreCase(adType)) {
                return new YandexInterstitialAd(context, placeId, this);
            }
        } else if ("myTarget".equalsIgnoreCase(source)) {
            String adType = sourceBean.getAd_type();
            if ("interstitial".equalsIgnoreCase(adType)) {
                // myTarget interstitials are built by AdFactory; other myTarget formats return
                // null.
                return AdFactory.createAd(sourceBean, context, placeId, this);
            }
        } else if (AdFactory.isSourceBlocked(sourceBean)) {
            // Only sources that isSourceBlocked flags reach AdFactory here; the rest fall to the
            // AdMob default below.
            return AdFactory.createAd(sourceBean, context, placeId, this);
        } else {
            // Reached by admob, by any unknown network, and by pangle when AdController has no
            // Pangle app id. Pangle with interstitial then becomes an AdmobInterstitial, unless
            // isSourceBlocked returned true.
            String adType = sourceBean.getAd_type();
            if ("native".equalsIgnoreCase(adType)) {
                // Native ads take BaseApp's application context; open and interstitial ads take
                // the passed context.
                return new AdmobNativeAd(BaseApp.getAppContext2(), placeId, this);
            } else if ("open".equalsIgnoreCase(adType)) {
                return new AdMobOpen(context, placeId, this);
            } else if ("interstitial".equalsIgnoreCase(adType)) {
                return new AdmobInterstitial(context, placeId, this);
            }
        }
        // Also reached for a default-branch ad_type outside native, open and interstitial, for
        // example reward_video.
        return null;
    }
}
