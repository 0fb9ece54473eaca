/*
 * Asks for Android's VPN permission and then moves to MainActivity. The install tap calls
 * VpnService.prepare; if a consent screen is needed it is started for result under request code
 * 10, and onActivityResult moves on when that code returns. Cancel and an already granted
 * permission go straight to MainActivity.
 */
package com.melnovio.svpn.activity;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.view.UserButton;
import com.melnovio.svpn.R;

public class VpnPermissionActivity extends BaseActivity {

  @BindView(R.id.btn_install)
  UserButton btnInstall;
  @BindView(R.id.tv_cancel)
  TextView tvCancel;
  @BindView(R.id.iv_install_tip)
  ImageView ivInstallTip;
  @BindView(R.id.ll_kitkat)
  LinearLayout llKitkat;
  @BindView(R.id.tv_content)
  TextView tvContent;

  public static void start(Context context) {
    context.startActivity(new Intent(context, VpnPermissionActivity.class));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_vpn_permission);
    ButterKnife.bind(this);
    llKitkat.setVisibility(View.GONE);
    tvContent.setVisibility(View.VISIBLE);
  }

  private void goMain() {
    MainActivity.launch(this);
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Moves on for any result code, so declining the system dialog still leads to MainActivity.
    if (requestCode == 10) {
      goMain();
    }
  }

  @OnClick(R.id.btn_install)
  public void onBtnInstallClicked() {
    // prepare returns null when this app is already prepared, which skips the dialog.
    Intent intent = VpnService.prepare(VpnPermissionActivity.this);
    if (intent != null) {
      try {
        startActivityForResult(intent, 10);
      } catch (Exception e) {
        LogUtils.e("VpnPermissionActivity start ShadowsocksVpnService exception = > " + e);
        ToastUtils.showAppResource(R.string.novpn);
        finish();
      }
    } else {
      goMain();
    }
  }

  @OnClick(R.id.tv_cancel)
  public void onTvCancelClicked() {
    goMain();
  }
}
