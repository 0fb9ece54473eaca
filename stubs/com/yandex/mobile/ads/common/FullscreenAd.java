// Stand-in for the Yandex Mobile Ads SDK: a load succeeds unless the ad unit id is empty; a show reports shown, impression, reward and dismissed.
package com.yandex.mobile.ads.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/** What the interstitial and rewarded formats share: the load answer and the show sequence. */
public abstract class FullscreenAd<L extends FullscreenAd.EventListener> {
    private L listener;

    public interface EventListener {
        void onAdShown();

        void onAdFailedToShow(AdError adError);

        void onAdDismissed();

        void onAdClicked();

        void onAdImpression(ImpressionData impressionData);
    }

    public interface LoadListener<T> {
        void onAdLoaded(T ad);

        void onAdFailedToLoad(AdRequestError error);
    }

    public static <T> void answer(AdRequestConfiguration configuration, T ad, LoadListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (TextUtils.isEmpty(configuration.getAdUnitId())) {
                listener.onAdFailedToLoad(new AdRequestError(AdRequestError.Code.INVALID_REQUEST, "Ad unit id is empty"));
            } else {
                listener.onAdLoaded(ad);
            }
        });
    }

    public void setAdEventListener(L listener) {
        this.listener = listener;
    }

    protected void onShowing(L listener) {
    }

    public void show(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            L current = listener;
            if (current == null) {
                return;
            }
            current.onAdShown();
            current.onAdImpression(null);
            onShowing(current);
            current.onAdDismissed();
        });
    }
}
