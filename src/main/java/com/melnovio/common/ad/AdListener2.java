/*
 * Callback contract for the life of one ad source: request, load, prepare, show, tracking with a
 * CPM string and a value map, close, error, reward, release and an empty result. Most events name
 * the sender as a BaseAdLoader, while load, prepare and release pass the AdUnit instead. Event
 * strings name the step being reported.
 */
package com.melnovio.common.ad;

import com.melnovio.common.ad.entity.AdsInfo;

import java.util.Map;

public interface AdListener2 {
    void onAdRequest(BaseAdLoader loader, AdsInfo.AdListBean.AdSourceBean adSourceBean, String event);

    void onAdLoaded(AdUnit adScheduler, AdsInfo.AdListBean.AdSourceBean adSourceBean, AdLoadInfo loadInfo, String event);

    void onAdShown(BaseAdLoader loader, AdsInfo.AdListBean.AdSourceBean adSourceBean, AdLoadInfo loadInfo, String event, String adValue);

    void onAdTracked(BaseAdLoader loader, AdsInfo.AdListBean.AdSourceBean adSourceBean, String adsInfo,String adType, String placer, String cpm, Map<String, String> adValue);

    void onAdPrepared(AdUnit unit, AdsInfo.AdListBean.AdSourceBean adSourceBean, AdLoadInfo listener);

    void onAdReleased(AdUnit unit);

    void onAdClosed(BaseAdLoader loader, AdsInfo.AdListBean.AdSourceBean adSourceBean, AdLoadInfo loadInfo);

    void onAdError(BaseAdLoader loader, AdsInfo.AdListBean.AdSourceBean adSourceBean, String event, Throwable throwable);

    void onAdReward(BaseAdLoader loader, AdsInfo.AdListBean.AdSourceBean adSourceBean, String reward, String code);

    void onAdEmpty();
}
