package com.melnovio.common.ad;

/**
 * true means a consent form is required and the ad SDK has not been started for this request.
 */
public interface ConsentResultCallback {
    void onResult(boolean init);
}
