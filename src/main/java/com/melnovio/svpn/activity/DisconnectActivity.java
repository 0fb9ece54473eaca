/*
 * Shows the result screen after disconnecting: the selected region's label and icon and how long
 * the ended session lasted, with an ad placed in flResult for the base class. All setup runs in
 * the loadAd override after the base loadAd. Both the confirm button and the action bar's back
 * action finish the activity.
 */
package com.melnovio.svpn.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.tordevio.core.util.PrefsUtils;
import com.melnovio.common.activity.BaseConnectResultActivity;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.common.widget.TikActionBar;
import com.melnovio.svpn.ImageLoader;
import com.melnovio.svpn.R;

import java.util.concurrent.TimeUnit;

@SuppressLint("NonConstantResourceId")
public class DisconnectActivity extends BaseConnectResultActivity {
    @BindView(R.id.fl_result)
    FrameLayout flResult;
    @BindView(R.id.iv_region)
    ImageView ivRegion;
    @BindView(R.id.tik_action_bar)
    TikActionBar tikActionBar;
    @BindView(R.id.tv_connect_time)
    TextView tvConnectTime;
    @BindView(R.id.tv_region_name)
    TextView tvRegionName;

    private void onBackClicked(View view) {
        this.finish();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, DisconnectActivity.class);
        context.startActivity(intent);
    }

    private void initListener() {
        tikActionBar.setOnLeftClickListener((this::onBackClicked));
    }

    @OnClick(R.id.btn_confirm)
    public void onClick() {
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tik_disconnect;
    }

    @Override
    protected FrameLayout getAdContainer() {
        return flResult;
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void loadAd() {
        super.loadAd();
        // A full-width colon is appended to the label, ahead of the duration text.
        tvRegionName.setText(LineManager.getInstance().getSelectedLabel() + "：");
        RegionList.Region region = LineManager.getInstance().getSelectedRegion();
        if (region == null) {
            ImageLoader.loadPlaceholder(ivRegion);
        } else {
            ImageLoader.loadUrlWithFallback(ivRegion, region.icon, region.iconRes, region.isInternalBeta());
        }
        // The stored start time defaults to 0, and a 0 here leaves the duration text unset.
        long connectTime = (Long) PrefsUtils.get("KEY_CONNECT_TIME", 0L);
        // With no current connection, a nonzero KEY_CONNECT_TIME_FIX value takes precedence over
        // KEY_CONNECT_TIME.
        if (ConnectManager.getInstance().getCurrentConnect() == null) {
            long fixedConnectTime = (Long) PrefsUtils.get("KEY_CONNECT_TIME_FIX", 0L);
            if (fixedConnectTime != 0L) {
                connectTime = fixedConnectTime;
            }
        }

        if (connectTime != 0L) {
            // Elapsed milliseconds since the stored start: a start 4,000 ms ago gives 4000, which
            // is under the 10,000 ms limit, so a positive reward time replaces it, while a zero
            // reward time leaves 4000 to be formatted.
            long time = System.currentTimeMillis() - connectTime;
            // Very short sessions show the reward time instead of the measured duration
            if (time < TimeUnit.SECONDS.toMillis(10)) {
                long rewardTime = UserManager.getInstance().getRewardTimeLimit().getLastUsedTime();
                if (rewardTime > 0) {
                    time = rewardTime;
                }
            }

            String formatTimeUnits = AppUtils.formatTimeUnits(time);
            tvConnectTime.setText(formatTimeUnits);
        }
        initListener();
    }
}
