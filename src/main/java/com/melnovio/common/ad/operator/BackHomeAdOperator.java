/*
 * Builds interstitial ads for the back_home placement by mapping each configured source's network
 * type to an ad class. createAd turns one source into an ad, or into null when the source gives no
 * ad here. Every ad receives the placement id and this operator.
 */
package com.melnovio.common.ad.operator;

import android.content.Context;

import androidx.annotation.Nullable;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.AdFactory;
import com.melnovio.common.ad.BaseAdLoader2;
import com.melnovio.common.ad.admob.AdmobInterstitial;
import com.melnovio.common.ad.bigo.BigoInterstitialAd;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.AdUnit;
import com.melnovio.common.ad.pangle.PangleInterstitial;
import com.melnovio.common.ad.topon.TopOnInterstitialAd;
import com.melnovio.common.ad.yandex.YandexInterstitialAd;

public class BackHomeAdOperator extends BaseAdLoader2 {

    @Override
    protected boolean isWeakContextRequired() {
        return true;
    }

    @Override
    protected String getPlacementId() {
        return "back_home";
    }

    @Override
    protected AdUnit createAd(@Nullable Context context, AdsInfo.AdListBean.AdSourceBean sourceBean) {
        // Network names are compared ignoring case, so FaceBook and facebook both match.
        String source = sourceBean.getType();
        LogUtils.i("new  Splash Ad type is " + source);
        String placeId = getPlacementId();
        // Facebook goes to AdFactory whatever its ad_type.
        if ("facebook".equalsIgnoreCase(source)) {
            return AdFactory.createAd(
                    sourceBean, context, placeId, this
            );
        } else if ("pangle".equalsIgnoreCase(source) && AdController.getInstance().hasPangleAppId()) {
            String adType = sourceBean.getAd_type();
            if ("interstitial".equalsIgnoreCase(adType)) {
                return new PangleInterstitial(context, placeId, this);
            }
        } else if ("topon".equalsIgnoreCase(source)) {
            String adType = sourceBean.getAd_type();
            if ("interstitial".equalsIgnoreCase(adType)) {
                return new TopOnInterstitialAd(context, placeId, this);
            }
        } else if ("applovin".equalsIgnoreCase(source)) {
            String adType = sourceBean.getAd_type();
            if ("interstitial".equalsIgnoreCase(adType)) {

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
            // myTarget also goes through AdFactory, but only for interstitial.
            String adType = sourceBean.getAd_type();
            if ("interstitial".equalsIgnoreCase(adType)) {
                return AdFactory.createAd(sourceBean, context, placeId, this);
            }
        } else if (AdFactory.isSourceBlocked(sourceBean)) {
            // A source flagged by isSourceBlocked is handed to AdFactory for any ad_type.
            return AdFactory.createAd(sourceBean, context, placeId, this);
        } else {
            // Reached by any unmatched network, and by pangle when AdController has no Pangle app
            // id. Pangle with ad_type interstitial then becomes an AdmobInterstitial, unless
            // isSourceBlocked returned true.
            String adType = sourceBean.getAd_type();
            if ("interstitial".equalsIgnoreCase(adType)) {
                return new AdmobInterstitial(context, placeId, this);
            }
        }
        // Named networks whose ad_type is not interstitial end here with null.
        return null;
    }
}
