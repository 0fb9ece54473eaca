/*
 * Extends AdEventReporter so each reported ad event first runs the parent's handling and is then
 * forwarded to an optional AdEventListener. Events are renamed on the way: request becomes loaded,
 * error stays error, tracked becomes reported and reward becomes shown. setListener can swap or
 * clear the listener at any time.
 */
package com.melnovio.common.ad.patch;

import com.melnovio.common.ad.AdEventReporter;
import com.melnovio.common.ad.BaseAdLoader;
import com.melnovio.common.ad.AdUnit;
import com.melnovio.common.ad.entity.AdsInfo;

import java.util.Map;

public class PatchAdCallback extends AdEventReporter {

    private AdEventListener listener;

    public PatchAdCallback(AdEventListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void onAdRequest(BaseAdLoader baseAdLoader, AdsInfo.AdListBean.AdSourceBean adSourceBean, String errorReason) {
        super.onAdRequest(baseAdLoader, adSourceBean, errorReason);
        // The field is read once into a local, so the null check and the call use the same
        // reference even if setListener runs in between.
        AdEventListener l = listener;
        if (l != null) {
            l.onAdLoaded(baseAdLoader);
        }
    }

    @Override
    public void onAdError(BaseAdLoader baseAdLoader, AdsInfo.AdListBean.AdSourceBean adSourceBean, String adShowPosition, Throwable e) {
        super.onAdError(baseAdLoader, adSourceBean, adShowPosition, e);
        AdEventListener l = listener;
        if (l != null) {
            l.onAdError(baseAdLoader, e);
        }
    }

    @Override
    public void onAdTracked(BaseAdLoader baseAdLoader, AdsInfo.AdListBean.AdSourceBean adSourceBean, String eventName, String itemId, String eventStr, String dataStr, Map<String, String> others) {
        super.onAdTracked(baseAdLoader, adSourceBean, eventName, itemId, eventStr, dataStr, others);
        AdEventListener l = listener;
        if (l != null) {
            // Only itemId, eventStr and dataStr reach the listener; eventName, the ad source and
            // the others map are dropped.
            l.onAdReported(baseAdLoader, itemId, eventStr, dataStr);
        }
    }

    @Override
    public void onAdReward(BaseAdLoader baseAdLoader, AdsInfo.AdListBean.AdSourceBean adSourceBean, String adShowPosition, String eventName) {
        super.onAdReward(baseAdLoader, adSourceBean, adShowPosition, eventName);
        AdEventListener l = listener;
        if (l != null) {
            l.onAdShown(baseAdLoader);
        }
    }

    public void setListener(AdEventListener listener) {
        this.listener = listener;
    }

    public interface AdEventListener {

        void onAdShown(AdUnit baseAdLoader);

        void onAdLoaded(AdUnit baseAdLoader);

        void onAdReported(AdUnit baseAdLoader, String itemId, String eventStr, String dataStr);

        void onAdError(AdUnit baseAdLoader, Throwable e);
    }
}
