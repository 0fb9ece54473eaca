/*
 * Declares a listener for ad requests, preload requests, tagged ad requests and activity
 * attachment, plus an immutable holder for a single timestamp.
 */
package com.melnovio.common.ad.scene;

import android.app.Activity;

public interface AdEventListener {

    class TimestampHolder {

        public final long timestamp;

        public TimestampHolder(long timestamp) {

            this.timestamp = timestamp;
        }
    }

    boolean onAdRequest(String adType, String adId, String error);

    void attachActivity(Activity activity);

    void onPreloadRequest(String adType, String adId);

    void requestTaggedAd(String placement, String page, String event);
}
