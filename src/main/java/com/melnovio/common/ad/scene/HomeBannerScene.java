/*
 * Wraps a HomeBannerAdOperator for the home banner. The caller attaches a container, then
 * initIfNeeded reloads and loads. That happens only when banners are enabled, no valid ad is
 * already loading, the current server time is allowed and the user is not ad-free. show forces
 * foreground request flags, tries the operator without an activity and stores the server time of
 * each success in prefs. isShowIntervalPassed compares that stored time against the configured
 * limit.
 */
package com.melnovio.common.ad.scene;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.ad.operator.HomeBannerAdOperator;

@Deprecated
public class HomeBannerScene {

    private static final String HOME_BANNER_SHOW_TIME_KEY = "HOME_BANNER_AD_SHOW_TIME";

    private final HomeBannerAdOperator bannerOperator;

    public HomeBannerScene() {

        bannerOperator = new HomeBannerAdOperator();
    }

    // =================================================================

    public void attach(Context context, FrameLayout viewParent) {

        bannerOperator.initWithContainer(context, viewParent);
    }

    public void initIfNeeded(Lifecycle lifecycle) {

        if (AdController.getInstance().isHomeBannerEnabled() && !getOperator().isLoadingValidAd()) {

            LogUtils.e("isInitHomeBanner");

            if (AdController.getInstance().isAllowedAt(ServerTimeUtils.getCurrentTime())
                    && !AdController.getInstance().isAdFree()) {

                init();
                load();
            }
        }
    }

    // ==========================================================================

    public void init() {

        bannerOperator.reload();
    }

    public void destroy() {

        bannerOperator.closeHomeBannerAds();
    }

    public String getSceneName() {

        return "home_banner";
    }

    public HomeBannerAdOperator getOperator() {

        return bannerOperator;
    }

    public boolean isShowIntervalPassed() {

        long curTime = ServerTimeUtils.getCurrentTime();

        // When no show has been recorded, this defaults to 0, so the check passes once the current
        // time exceeds the limit.
        long preTime = (Long) PrefsUtils.get(HOME_BANNER_SHOW_TIME_KEY, 0L);

        // banner_limit_time is in seconds and is scaled to milliseconds, and the comparison is
        // strict. For example, with a limit of 60, last shown at 1,000,000 and now 1,050,000, the
        // gap is 50,000, which is not greater than 60,000, so this returns false.
        return (curTime - preTime) > (AppConfigManager.getInstance().getAppInfo().banner_limit_time * 1000L);
    }

    public void load() {

        bannerOperator.load();
    }

    public boolean show(@NonNull AdRequestInfo adRequest) {

        // The request is always marked foreground here, regardless of lifecycle.
        AdController.getInstance().getSceneManager().setupRequestState(adRequest, true);

        if (bannerOperator.tryShow(
                null, "home_banner", adRequest)) {

            // Recorded only on success, so failed attempts do not restart the interval.
            PrefsUtils.put(HOME_BANNER_SHOW_TIME_KEY, ServerTimeUtils.getCurrentTime());

            return true;
        }

        return false;
    }
}
