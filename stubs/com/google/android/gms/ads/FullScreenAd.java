// Stand-in for the Google Mobile Ads SDK (play-services-ads): a load succeeds unless the unit id is empty; a show reports shown, reward and closed.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.rewarded.RewardItem;

/**
 * What the full-screen formats share: the load answer on the main thread and the show sequence
 * shown, impression, reward (rewarded formats only), dismissed.
 */
public abstract class FullScreenAd {
    private static boolean closeNextShowEarly;
    private FullScreenContentCallback fullScreenContentCallback;
    private final ResponseInfo responseInfo = new ResponseInfo();

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    protected static <T extends FullScreenAd> void load(Context context, String adUnitId, T ad, AdLoadCallback<T> callback) {
        post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit ID.", "com.google.android.gms.ads", null, null));
            } else {
                callback.onAdLoaded(ad);
            }
        });
    }

    /** For a test: the user closes the next shown ad before it has earned its reward. */
    public static void closeNextShowEarly() {
        closeNextShowEarly = true;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    protected void showAd(Activity activity, OnUserEarnedRewardListener rewardListener) {
        post(() -> {
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }
            boolean closedEarly = closeNextShowEarly;
            closeNextShowEarly = false;
            if (rewardListener != null && !closedEarly) {
                rewardListener.onUserEarnedReward(new RewardItem(1, ""));
            }
            callback = fullScreenContentCallback;
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
