/*
 * Base screen for a region list that preloads ads when created and leaves through an exit ad on
 * the back key. Subclasses supply the layout, initViews and initListener, which run in that order
 * after view binding and ad preloading. The activity closes when the ad-finished event tagged with
 * its class name arrives.
 */
package com.melnovio.common.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import butterknife.ButterKnife;

import com.melnovio.common.ad.AdHolders;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.base.BaseActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

abstract public class BaseRegionListActivity extends BaseActivity {

    @LayoutRes
    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected abstract void initListener();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdFinish(AdHolders.RequestHolder holder) {
        // The tag is matched against the runtime class name, the same key tryShowExitAd passes to
        // showExitAd.
        if (holder != null && TextUtils.equals(getClass().getName(), holder.tag)) {
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        ButterKnife.bind(this);
        // Preload and the foreground notice run before the subclass builds its views.
        AdController.getInstance().preload(this);
        AdController.getInstance().onForeground();
        initViews();
        initListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdController.getInstance().unregister();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While an exit ad is shown the activity stays open, and onAdFinish closes it later.
            if (tryShowExitAd()) {
                return true;
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected boolean tryShowExitAd() {
        // Returns whether the controller showed an exit ad tagged with this class name.
        return AdController.getInstance().showExitAd(this, getClass().getName(), null);
    }
}
