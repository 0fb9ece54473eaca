/*
 * Shows the result screen after a VPN connection succeeds, filling in the selected region's name
 * and icon and hiding the confirm button. For non-VIP users it also adds an earn-time banner and
 * may offer a reward dialog. All setup runs in the loadAd override after the base class's loadAd.
 * The dialog reports its get, close and first-show events and is dismissed in onDestroy. Two
 * main-thread EventBus handlers refresh or hide the banner and tolerate a null banner, which is
 * the VIP case.
 */
package com.melnovio.svpn.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.melnovio.common.activity.BaseConnectResultActivity;
import com.melnovio.common.connect.vpn.VpnMessages;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.widget.TikActionBar;
import com.melnovio.svpn.ImageLoader;
import com.melnovio.svpn.R;
import com.melnovio.svpn.dialog.EarnMoreDialog;
import com.melnovio.svpn.view.EarnTimeBanner;

import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("NonConstantResourceId")
public class ConnectSucceedActivity extends BaseConnectResultActivity {
    private static final String EXTRA_NAME_CONNECT_TYPE = "type";
    /**
     * Stays null until showRewardDialog passes its limit check; loadAd and onDestroy dismiss it
     * when present.
     */
    private EarnMoreDialog earnMoreDialog;
    @BindView(R.id.fl_result)
    FrameLayout flResult;
    @BindView(R.id.iv_region)
    ImageView ivRegion;
    @BindView(R.id.tik_action_bar)
    TikActionBar tikActionBar;
    @BindView(R.id.tv_region_name)
    TextView tvRegionName;
    /**
     * Created only for non-VIP users in loadAd, so it stays null for VIP users and every use
     * checks for null first.
     */
    private EarnTimeBanner earnTimeBanner;


    /**
     * 获取连接类型
     * 返回获取的类型,如果Intent为空或者没带该参数则返回-1
     *
     * @param data Intent
     * @return 连接类型
     */
    private static int getConnectType(Intent data) {
        // An explicit type of -1 passed to start cannot be told apart from a missing extra.
        if (data == null) {
            return -1;
        }
        return data.getIntExtra(EXTRA_NAME_CONNECT_TYPE, -1);
    }

    private void onBackClicked(View view) {
        this.finish();
    }

    private void onRewardGetClicked(DialogInterface dialog, int which) {
        ReportManager.reportEvent("reward_popup_get");
        earnTimeBanner.onDialogGetMoreClick();
    }

    private static void onRewardCloseClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        ReportManager.reportEvent("reward_popup_close");
    }

    private static void onRewardShown(AtomicBoolean hasShowReportGuard, DialogInterface dialog) {
        // compareAndSet lets only the first show callback report, even if the same dialog is shown
        // again; each dialog gets its own guard.
        if (hasShowReportGuard.compareAndSet(false, true)) {
            ReportManager.reportEvent("reward_popup_show");
        }
    }

    private void showRewardDialog() {
        // The hint is recorded before the limit is checked, so every call counts toward the limit
        // even when no dialog follows.
        UserManager.getInstance().getRewardTimeLimit().addHintRecord();
        if (!UserManager.getInstance().getRewardTimeLimit().shouldShowHint()) {
            return;
        }
        // A fresh guard is made for each dialog and captured by the show listener below.
        AtomicBoolean hasShowReportGuard = new AtomicBoolean(false);
        earnMoreDialog = new EarnMoreDialog(this)
                .setConfirmListener(this::onRewardGetClicked)
                .setCancelListener(ConnectSucceedActivity::onRewardCloseClicked)
        ;

        earnMoreDialog.withShowListener(dialog -> {
            onRewardShown(hasShowReportGuard, dialog);
        });
        earnMoreDialog.show();
    }

    public static void start(Context context, int type) {
        Intent intent = new Intent(context, ConnectSucceedActivity.class);
        intent.putExtra(EXTRA_NAME_CONNECT_TYPE, type);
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
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps a still-open dialog from outliving its
        // activity's window.
        if (earnMoreDialog != null && earnMoreDialog.isShowing()) {
            earnMoreDialog.dismiss();
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VpnMessages.ServiceTarget event) {
        if (earnTimeBanner != null) {
            earnTimeBanner.forceRefreshVisibility();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_connect_succeed;
    }

    @Override
    protected FrameLayout getAdContainer() {
        return flResult;
    }

    @Override
    protected void loadAd() {
        super.loadAd();

        // The confirm button is hidden on this screen, so the user leaves through the action bar's
        // back action.
        View view = this.findViewById(R.id.btn_confirm);
        view.setVisibility(View.GONE);

        RegionList.Region region = LineManager.getInstance().getSelectedRegion();
        tvRegionName.setText(LineManager.getInstance().getSelectedLabel());
        // With no selected region a placeholder image is shown; the label is still set from
        // getSelectedLabel above.
        if (region == null) {
            ImageLoader.loadPlaceholder(ivRegion);
        } else {
            ImageLoader.loadUrlWithFallback(ivRegion, region.icon, region.iconRes, region.isInternalBeta());
        }

        initListener();
        // Dismisses a dialog left from an earlier call before a new one may be created below.
        if (null != this.earnMoreDialog) {
            this.earnMoreDialog.dismiss();
        }

        if (!UserManager.getInstance().isVip()) {
            earnTimeBanner = EarnTimeBanner.createForActivity(this, this, "page_id_conn_success_act");
            earnTimeBanner.refreshVisibility();
            // The reward dialog is offered only when getConnectType yields -1; start always writes
            // the extra, so a launch through start shows it only when -1 was passed.
            if (getConnectType(getIntent()) == -1) {
                showRewardDialog();
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VpnMessages.StatusFlags event) {
        if (earnTimeBanner != null) {
            earnTimeBanner.hideBanner();
        }
    }
}
