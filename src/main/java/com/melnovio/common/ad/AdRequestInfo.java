/*
 * Describes one ad request: its page and splash flags, unit, scene, placement, request id,
 * priority and extras. It also carries a result callback and show config that must never be null.
 */
package com.melnovio.common.ad;

import android.os.Bundle;

import androidx.annotation.NonNull;

public interface AdRequestInfo {

    boolean isMainPage();
    /** 获取此次请求ID */
    String getRequestId();

    String getAdUnit();

    String getAdScene();

    /** 获取Bundle */
    Bundle getExtras();

    boolean isSplash();

    String getPlacement();

    /** 获取结果回调 */
    @NonNull
    ResultCallback getCallback();

    /**
     * BaseAdLoader.prepare sets the ad type here as the cache key.
     */
    void setCacheKey(String cacheKey);

    @NonNull
    AdShowConfig getListener();

    int getPriority();

    void setSceneKey(String key);

}
