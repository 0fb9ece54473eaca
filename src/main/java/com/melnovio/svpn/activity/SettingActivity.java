/*
 * Displays and edits app settings. onCreate binds the views, and refreshSettings fills the
 * toggles, language label, version, device id and delete-account row from AppConfigManager,
 * UserManager and the device utilities. Each toggle click flips its icon's selected state and
 * writes the new value back to AppConfigManager, so the icon is the on-screen copy of the stored
 * flag. Other rows open the About or Language screens, copy the device id, rebuild the HTTP
 * client, or run a confirm-then-check sequence before account deletion.
 */
package com.melnovio.svpn.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevio.core.FobApp;
import com.tordevio.core.util.DeviceIdUtils;
import com.tordevio.core.util.DeviceUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.api.HttpClientManager;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.user.entity.UserInfo;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.svpn.R;
import com.melnovio.svpn.dialog.DeleteAccountDialog;
import com.melnovio.svpn.dialog.MsgConfirmDialog;
import com.melnovio.svpn.helper.ShareUtils;
import com.melnovio.svpn.route.PageRouter;

@SuppressLint("NonConstantResourceId")
public class SettingActivity extends BaseActivity {

    @BindView(R.id.iv_right)
    ImageView ivRight;

    @BindView(R.id.tv_about)
    TextView tvAbout;

    @BindView(R.id.rl_about)
    RelativeLayout rlAbout;

    @BindView(R.id.tv_device_info)
    TextView tvDeviceInfo;
    @BindView(R.id.iv_dns_select)
    ImageView ivDnsSelect;
    @BindView(R.id.iv_show_lines)
    ImageView ivShowLines;
    @BindView(R.id.iv_experiment_core)
    ImageView ivExperimentCore;
    @BindView(R.id.rl_change_server)
    RelativeLayout rlChangeServer;
    @BindView(R.id.et_server)
    EditText etServer;
    @BindView(R.id.rl_test_server)
    RelativeLayout rlTestServer;
    @BindView(R.id.iv_test_server)
    ImageView ivTestServer;
    @BindView(R.id.rl_test_trojan)
    RelativeLayout rlTestTrojan;
    @BindView(R.id.iv__test_trojan)
    ImageView ivTestTrojan;
    @BindView(R.id.rl_ad)
    RelativeLayout rlAd;
    @BindView(R.id.iv_show_ad)
    ImageView ivShowAd;
    @BindView(R.id.tv_show_ad)
    TextView tvShowAd;
    @BindView(R.id.tv_language_select)
    TextView tvLanguageSelect;
    @BindView(R.id.rl_smartun)
    RelativeLayout rlSmartun;
    @BindView(R.id.tv_version_name)
    TextView tvVersionName;

    @BindView(R.id.rl_delete_account)
    ViewGroup groupDelAccount;

    /**
     * Dark styling follows whether this is the svpn app.
     */
    @Override
    protected boolean isDarkMode() {
        return AppUtils.isSvpnApp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ButterKnife.bind(this);
        this.refreshSettings();
    }

    @SuppressLint("SetTextI18n")
    private void refreshSettings() {
        // The icons' selected states mirror the stored flags, and the toggle handlers read them
        // back as the current value.
        ivDnsSelect.setSelected(AppConfigManager.getInstance().isUdpRelayEnabled());
        ivShowLines.setSelected(AppConfigManager.getInstance().isShowLines());
        ivExperimentCore.setSelected(AppConfigManager.getInstance().isExperimentCore());
        tvVersionName.setText(getResources().getString(R.string.version) + " " + DeviceUtils.getVersionName(this));
        String selectLanguage = AppConfigManager.getInstance().getSelectLanguage();
        String selectLanguageStr = getString(R.string.language_en_txt);
        // Codes not listed here keep the English label; for example "ru" shows the Russian text
        // while "it" shows English.
        switch (selectLanguage) {
            case "fa":
                selectLanguageStr = getString(R.string.language_fa_txt);
                break;
            case "ru":
                selectLanguageStr = getString(R.string.language_ru_txt);
                break;
            case "de":
                selectLanguageStr = getString(R.string.language_de_txt);
                break;
            case "pt":
                selectLanguageStr = getString(R.string.language_pt_txt);
                break;
            case "es":
                selectLanguageStr = getString(R.string.language_es_txt);
                break;
            case "fr":
                selectLanguageStr = getString(R.string.language_fr_txt);
                break;
            case "ar":
                selectLanguageStr = getString(R.string.language_ar_txt);
                break;
        }
        tvLanguageSelect.setText(selectLanguageStr);

        // This displayed text is what onDeviceInfoClick copies.
        tvDeviceInfo.setText(DeviceIdUtils.getDeviceId(FobApp.getAppContext()));

        // Deletion is offered only for account logins.
        groupDelAccount.setVisibility(UserManager.getInstance().isAccountLogin() ? View.VISIBLE : View.GONE);
    }

    @OnClick(R.id.rl_about)
    public void onRlAboutClicked() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    @OnClick(R.id.rl_delete_account)
    public void onRlDelAccountClicked() {
        new MsgConfirmDialog(this)
                .setMessage(getString(R.string.tips_dialog_delete_account_confirm))
                .setCancelListener((d, w) -> dismissDialog(d, w))
                .setConfirmListener((d, w) -> onDeleteAccountConfirmed(d, w))
                .show();
    }

    @OnClick(R.id.device_info)
    public void onDeviceInfoClick() {
        ShareUtils.copyToClipboard(this, tvDeviceInfo.getText().toString());
    }

    @OnClick(R.id.rl_check_env)
    public void onEnvironmentCheckingClicked() {
        // The client is rebuilt first, and the toast appears only if the hosts are ready right
        // afterward; otherwise the click gives no feedback.
        HttpClientManager.getInstance(FobApp.getAppContext()).rebuildClient();
        if (HttpClientManager.getInstance(FobApp.getAppContext()).isHostsReady()) {
            ToastUtils.showAppResource(R.string.tips_check_env_checking);
        }
    }

    @OnClick(R.id.rl_show_lines)
    public void onShowLinesClicked() {
        boolean flag = ivShowLines.isSelected();
        boolean newSelected = !flag;
        // Turning the option off is always allowed, while turning it on needs VIP. For example,
        // when it is off and the user is not VIP, the routed page opens and the icon stays
        // unselected.
        if (flag || UserManager.getInstance().isVip()) {
            ivShowLines.setSelected(newSelected);
            AppConfigManager.getInstance().setShowLines(newSelected);
        } else {
            PageRouter.launchContainerFromFragment(
                    this,
                    "standard",
                    11
            );
        }
    }

    @OnClick(R.id.rl_experiment_core)
    public void onExperimentCoreClicked() {
        // Flipped and stored in one step, with no VIP gate as in the show-lines toggle.
        boolean newSelected = !ivExperimentCore.isSelected();
        ivExperimentCore.setSelected(newSelected);

        AppConfigManager.getInstance().setExperimentCore(newSelected);

    }

    @OnClick(R.id.rl_dns)
    public void onViewClicked() {
        boolean newSelected = !ivDnsSelect.isSelected();
        ivDnsSelect.setSelected(newSelected);

        AppConfigManager.getInstance().setUdpRelay(newSelected);

    }

    @OnClick(R.id.rl_language)
    public void onLanguageClicked() {
        startActivity(new Intent(this, LanguageActivity.class));
    }

    /**
     * Cancel only closes the confirm dialog.
     */
    private static void dismissDialog(DialogInterface d, int w) {
        d.dismiss();
    }

    /**
     * The confirm dialog closes first, then one of three cases follows: no email shows the
     * is_login toast, a subscribed or purchased user sees a message with no confirm button, and
     * anyone else gets DeleteAccountDialog.
     */
    private void onDeleteAccountConfirmed(DialogInterface d, int w) {
        d.dismiss();

        UserInfo user = UserManager.getInstance().getUserInfoOrEmpty();
        if (TextUtils.isEmpty(user.email)) {
            ToastUtils.showAppResource(R.string.is_login);
        } else if (user.subscribed || user.purchased) {
            // subscribed or purchased accounts cannot be deleted
            new MsgConfirmDialog(this)
                    .setMessage(getString(R.string.tips_dialog_unable_del_subscribed_account))
                    .hideConfirm()
                    .show();
        } else {
            new DeleteAccountDialog(this).show();
        }
    }
}
