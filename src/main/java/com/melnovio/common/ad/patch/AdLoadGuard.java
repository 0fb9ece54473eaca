/*
 * Decides whether an ad load should be blocked, returning true to block. VIP users and a
 * disconnected AdController block every scene. After that, the listed reward scenes block when the
 * user's is_video_ads_max flag is set, and all other scenes block once the click limit is reached.
 */
package com.melnovio.common.ad.patch;

import android.content.Context;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.user.UserManager;

public class AdLoadGuard implements LoadGuard {

    private static final String LOG_TAG = "b";

    public static final LoadGuard INSTANCE = new AdLoadGuard();

    @Override
    public boolean shouldBlock(Context context, String loadScene) {
        if (UserManager.getInstance().isVip()) {
            LogUtils.i(LOG_TAG, "vip");
            return true;
        }
        if (!AdController.getInstance().isConnected()) {
            LogUtils.i(LOG_TAG, "connect load");
            return true;
        }
        // A null loadScene matches none of these literals and takes the click-limit branch.
        if ("reward_ads_main".equals(loadScene)
                || "reward_ads_main".equals(loadScene)
                || "reward_Interstitial_main".equals(loadScene)) {
            if (UserManager.getInstance().getUserInfo().is_video_ads_max) {
                LogUtils.i(LOG_TAG, "video ad max");
                return true;
            }
        } else {
            if (AdController.getInstance().isClickLimitReached()) {
                LogUtils.i(LOG_TAG, "over clicks");
                return true;
            }
        }
        return false;
    }
}
