/*
 * Full-screen host for the native ad view held by AdController. On create it moves that view into
 * its container. On destroy it empties the container, clears the stored view and refreshes the
 * placement passed in the intent. It finishes when a RequestHolder event arrives on the main
 * thread, and it swallows back and home key presses so the ad cannot be left by keys.
 */
package com.melnovio.common.ad.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.AdHolders;
import com.melnovio.common.base.BaseActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.melnovio.common.R;

@SuppressLint("NonConstantResourceId")
public class CustomAdActivity extends BaseActivity {
    FrameLayout container;

    private String place;

    /**
     * The place extra is read back in onCreate and later used in onDestroy to refresh that
     * placement.
     */
    public static Intent newIntent(Context context, String str) {
        Intent intent = new Intent(context, CustomAdActivity.class);
        intent.putExtra("place", str);
        return intent;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdClose(AdHolders.RequestHolder event) {
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_ad);
        container = findViewById(R.id.fl_splash);
        place = getIntent().getStringExtra("place");
        if (AdController.getInstance().getNativeAdView() != null) {
            // A view can have only one parent, so it is detached from any earlier container before
            // it is added here.
            if (AdController.getInstance().getNativeAdView().getParent() != null) {
                ((ViewGroup) AdController.getInstance().getNativeAdView().getParent()).removeView(AdController.getInstance().getNativeAdView());
            }
            container.addView(AdController.getInstance().getNativeAdView());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        container.removeAllViews();
        AdController.getInstance().setNativeAdView(null);
        AdController.getInstance().refreshPlacement(place);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            // disable defaults
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
