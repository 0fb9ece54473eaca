/*
 * Replaces InterstitialScene with a version whose lifecycle, config, show-time and state overrides
 * do nothing and whose showAd always returns false, so it never displays an ad.
 */
package com.melnovio.common.ad.scene;

import androidx.annotation.Nullable;

import com.melnovio.common.ad.RequestContext;
import com.melnovio.common.api.entity.AppInfo;

public class NoopInterstitialScene extends InterstitialScene {
    @Override
    public void start() {

    }

    @Override
    public void updateConfig(@Nullable AppInfo.AdInfo adInfo) {

    }

    @Override
    public void recordShowTime() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void setState(int state) {

    }

    @Override
    protected boolean showAd(RequestContext context, boolean isReward) {

        return false;
    }
}
