/*
 * Base screen that loads a reward ad and polls once a second until the ad can be shown or a
 * countdown runs out. loadRewardAd starts loading when needed and posts CountdownTask. Each tick
 * decrements countNum and tries to show the ad, and it reposts itself through scheduleCountdown
 * while the count is positive and an ad is ready. A reward-success event closes the activity.
 * initCountdown runs in onCreate and must run before loadRewardAd, so that the task exists.
 */
package com.melnovio.common.activity;

import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import butterknife.ButterKnife;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.ad.AdHolders;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.base.BaseActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

abstract public class BaseRewardAdActivity extends BaseActivity {

    private CountdownTask countdownTask;
    /**
     * Ticks remaining; initCountdown sets it from config, with a default of 6.
     */
    private int countNum = 6;

    class CountdownTask implements Runnable {
        @Override
        public void run() {
            // The decrement comes before the show attempt; with 6 and the ad always ready but not
            // shown, ticks leave 5,4,3,2,1,0, and the sixth tick stops, giving six attempts.
            countNum--;
            LogUtils.i("mCountNum = " + countNum);
            // isAdShowing tries to show the ad, so each tick is a show attempt.
            if (!isAdShowing()) {
                scheduleCountdown();
            } else {
                LogUtils.i("show Ad stop loading");
                stopLoading();
            }
        }
    }

    private void scheduleCountdown() {
        if (countdownTask != null) {
            // Stops early when the ad is not ready, not only when the count runs out.
            if (countNum > 0 && AdController.getInstance().isAdReady()) {
                mainHandler.postDelayed(countdownTask, 1000L);
            } else {
                ToastUtils.showCentered(this, "No ad,please re-acquire later");
                // After a failure, the next loadRewardAd gets 4 ticks instead of the configured
                // count.
                countNum = 4;
                stopLoading();
            }
        }
    }

    protected void initCountdown() {
        countdownTask = new CountdownTask();
        // A configured value of 0 means the default of 6 is used.
        if (AppConfigManager.getInstance().getAppInfo().reward_ad_load_time != 0) {
            countNum = AppConfigManager.getInstance().getAppInfo().reward_ad_load_time;
        } else {
            countNum = 6;
        }
    }

    @LayoutRes
    protected abstract int getLayoutId();

    protected abstract void initListener();

    protected boolean isAdShowing() {
        // Shows the reward ad as a side effect and returns whether it was shown.
        return AdController.getInstance().showRewardAd(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        ButterKnife.bind(this);
        initCountdown();
        initListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRewardSuccess(AdHolders.FlagHolder flagEvent) {
        if (flagEvent != null && flagEvent.enabled) {
            finish();
        }
    }

    protected void loadRewardAd() {
        // Three cases: not loaded, so start a load if idle and poll; loaded and idle, so try to
        // show now; still loading, so keep polling.
        if (!AdController.getInstance().isAdLoaded()) {
            if (!AdController.getInstance().isLoading()) {
                AdController.getInstance().startLoad();
            }
            // Removing first keeps only one pending tick when this method is called repeatedly.
            mainHandler.removeCallbacks(countdownTask);
            mainHandler.postDelayed(countdownTask, 1000L);
        } else if (!AdController.getInstance().isLoading()) {
            if (isAdShowing()) {
                stopLoading();
            }
        } else {
            mainHandler.removeCallbacks(countdownTask);
            mainHandler.postDelayed(countdownTask, 1000L);
        }
    }
}
