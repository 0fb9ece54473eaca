/*
 * Contract for one ad of a single source that can be loaded and shown. An implementation runs as a
 * Runnable and reports whether it is loading, showing, a splash or ready. It can be marked bad and
 * can render its source into a FrameLayout.
 */
package com.melnovio.common.ad;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.melnovio.common.ad.entity.AdsInfo;

public interface AdUnit extends Runnable {
    interface AdFilter{
        boolean matches(AdsInfo.AdListBean.AdSourceBean adSourceBean);
    }

    boolean canLoad(@Nullable Context context);

    void prepare();

    void reset();
    void setBad(boolean bad);
    boolean show(@Nullable Activity activity, String unit_place, AdRequestInfo requestInfo);
    boolean isLoading();
    boolean isShowing();
    boolean isSplash();
    boolean isReady();

    /**
     * These shared filters are method references to AdSourceFilters. Interface fields are
     * implicitly static final, so every unit shares the same instances.
     */
    AdFilter loadedFilter = AdSourceFilters::isInterstitial;
    AdFilter expiredFilter = AdSourceFilters::isRewardVideo;
    AdFilter readyFilter = AdSourceFilters::isNotNative;

    AdFilter failedFilter = AdSourceFilters::acceptAll;

    void close();

    void cleanup();


   void showInLayout(AdsInfo.AdListBean.AdSourceBean adSourceBean, FrameLayout frameLayout);

   boolean isBad();

    String getAdType();

    AdsInfo.AdListBean.AdSourceBean getAdSource();
}
