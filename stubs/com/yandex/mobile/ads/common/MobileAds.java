// Stand-in for the Yandex Mobile Ads SDK: a load succeeds unless the ad unit id is empty; a show reports shown, impression, reward and dismissed.
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {
    public static void initialize(Context context, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onInitializationCompleted();
            }
        });
    }

    public static void setUserConsent(boolean consent) {
    }
}
