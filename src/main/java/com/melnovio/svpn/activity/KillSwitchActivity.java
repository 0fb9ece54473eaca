/*
 * Shows and toggles the kill-switch setting kept by AppConfigManager. The selector's selected
 * state mirrors the stored flag: it is read once on create, and each tap by a VIP user flips the
 * view and writes the new value. Taps by other users are still logged, but they open a container
 * page instead and leave the setting unchanged.
 */
package com.melnovio.svpn.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.user.UserManager;
import com.melnovio.svpn.R;
import com.melnovio.svpn.route.PageRouter;

public class KillSwitchActivity extends BaseActivity {

    @BindView(R.id.tv_ks)
    TextView tvKs;
    @BindView(R.id.iv_select)
    ImageView ivSelect;
    @BindView(R.id.iv_right)
    ImageView ivRight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kill_switch);
        ButterKnife.bind(this);
        refreshSelectState();
    }

    @OnClick(R.id.iv_select)
    public void onIvSelectClicked() {
        AnalyticsLogger.getInstance().logEvent("kill_switch_click");
        if (!UserManager.getInstance().isVip()) {
            PageRouter.launchContainerFromFragment(this, "standard", 3);
            return;
        }
        // The new value comes from the view rather than a fresh read of the config, so the two
        // must agree, which refreshSelectState ensures on create.
        boolean newState = !ivSelect.isSelected();
        ivSelect.setSelected(newState);
        AppConfigManager.getInstance().setKillSwitch(newState);
    }

    @SuppressLint("SetTextI18n")
    private void refreshSelectState() {
        ivSelect.setSelected(AppConfigManager.getInstance().isKillSwitch());
    }

    @Override
    protected boolean isDarkMode() {
        return true;
    }
}
