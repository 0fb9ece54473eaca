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

    /**
     * Stores the server time of the last successful banner show.
     */
    private static final String HOME_BANNER_SHOW_TIME_KEY = "HOME_BANNER_AD_SHOW_TIME";

    private final HomeBannerAdOperator bannerOperator;

    public HomeBannerScene() {

        bannerOperator = new HomeBannerAdOperator();
    }

    // =================================================================

    public void attach(Context context, FrameLayout viewParent) {

        bannerOperator.attach(context, viewParent);
    }

    public void initIfNeeded(Lifecycle lifecycle) {

        // Initializes and loads once only: the banner must be enabled and not yet initialized, the
        // limit time must have passed by server time, and the user must not be ad-free.
        if (AdController.getInstance().isHomeBannerEnabled() && !getOperator().isInitialized()) {

            LogUtils.e("isInitHomeBanner");

            if (AdController.getInstance().isAfterLimitTime(ServerTimeUtils.getTime())
                    && !AdController.getInstance().isAdFree()) {

                init();
                load();
            }
        }
    }

    // ==========================================================================

    public void init() {

        bannerOperator.init();
    }

    public void destroy() {

        bannerOperator.destroy();
    }

    public String getSceneName() {

        return "home_banner";
    }

    public HomeBannerAdOperator getOperator() {

        return bannerOperator;
    }

    public boolean isShowIntervalPassed() {

        long curTime = ServerTimeUtils.getTime();

        // A missing entry reads as 0, so before any show the check passes as soon as server time
        // exceeds the limit.
        long preTime = (Long) PrefsUtils.get(HOME_BANNER_SHOW_TIME_KEY, 0L);

        // banner_limit_time is multiplied by 1000 to match the server-time unit, so 300 gives
        // 300000. Equal to the limit does not pass.
        return (curTime - preTime) > (AppConfigManager.getInstance().getConfig().banner_limit_time * 1000L);
    }

    public void load() {

        bannerOperator.load();
    }

    public boolean show(@NonNull AdRequestInfo adRequest) {

        // Always marked foreground, and no context is passed to the operator.
        AdController.getInstance().getSceneManager().setupRequestState(adRequest, true);

        if (bannerOperator.show(
                null, "home_banner", adRequest)) {

            // The timestamp is written only after a successful show.
            PrefsUtils.put(HOME_BANNER_SHOW_TIME_KEY, ServerTimeUtils.getTime());

            return true;
        }

        return false;
    }
}
