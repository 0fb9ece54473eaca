/*
 * Base screen for a connection-result page that shows an ad in a container supplied by subclasses
 * and puts an exit ad between the user and leaving. onCreate inflates the layout, binds views and
 * loads the ad. Both the back key and finish() go through finishWithAd, which either shows an exit
 * ad and sets adPending or finishes at once. When the ad-finished event tagged with this class
 * name arrives while adPending is set, onAdFinish runs onAdClosed and then really finishes.
 */
package com.melnovio.common.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import butterknife.ButterKnife;

import com.melnovio.common.ad.AdHolders;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.AdRequest2;
import com.melnovio.common.base.BaseActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

abstract public class BaseConnectResultActivity extends BaseActivity {

    /**
     * Set only once an exit ad has been shown; onAdFinish ignores ad-finished events while it is
     * false.
     */
    boolean adPending = false;

    @LayoutRes
    protected abstract int getLayoutId();

    protected void loadAd() {
        // A cached ad is preferred; a new request into the same container is issued only when no
        // cached ad could be shown.
        if (!AdController.getInstance().showCachedAd(getAdContainer())) {
            AdController.getInstance().requestAd(this, getAdContainer());
        }
    }

    /**
     * Returns null by default; subclasses that display an ad override it with their container.
     */
    protected FrameLayout getAdContainer() {
        return null;
    }

    private boolean showAdIfAvailable() {
        if (canShowAd()) {
            // The placement is the runtime class name, which onAdFinish later compares with the
            // event tag.
            return AdController.getInstance().showAd(this,
                    AdRequest2.createWithPlacement(getClass().getName()));
        }
        return false;
    }

    protected void onAdClosed() {
    }

    protected void onBeforeExit() {
    }

    /**
     * Every finish request, including one from a subclass, is routed through the exit-ad path; the
     * real close is super.finish().
     */
    @Override
    public void finish() {
        finishWithAd();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdFinish(AdHolders.RequestHolder holder) {
        // Events for another placement, or those arriving before an exit ad was shown, are
        // ignored.
        if (holder != null && TextUtils.equals(getClass().getName(), holder.tag) && adPending) {
            onAdClosed();
            // Calls super.finish() directly, because this.finish() would try to show another ad.
            super.finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdLoadSuccess(AdHolders.SceneHolder holder) {
        // Only a load for the "connect_result" scene shows the cached ad in this screen's
        // container.
        if("connect_result".equalsIgnoreCase(holder.scene)){
            AdController.getInstance().showCachedAd(getAdContainer());
        }
    }

    @Override
    public void onBackPressed() {
        onBeforeExit();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        ButterKnife.bind(this);
        loadAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ad view and clears the cache, so a later instance requests its own ad.
        AdController.getInstance().releaseAdView();
        AdController.getInstance().clearAdCache();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here, so onBackPressed is not reached from it; onBeforeExit
        // runs before the exit-ad decision.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBeforeExit();
            finishWithAd();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void finishWithAd() {
        if (showAdIfAvailable()) {
            adPending = true;
        } else {
            super.finish();
        }
    }
}
