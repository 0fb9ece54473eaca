/*
 * Shows the about screen. On creation it fills the version label from fixed literals. Its click
 * handlers start an update check, open the terms or privacy page in a web view, or upload logs
 * after a fast run of taps on the icon. The only state is the tap counter and the last tap time,
 * and both last only as long as this activity instance.
 */
package com.melnovio.svpn.activity;

import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.report.LogUploader;
import com.melnovio.common.utils.RxErrorUtils;
import com.melnovio.common.web.WebViewActivity;
import com.melnovio.svpn.R;

public class AboutActivity extends BaseActivity {
    private long lastClickTime = 0l;
    private int clickCount = 0;

    @BindView(R.id.tv_version_name)
    TextView tvVersionName;

    private void showVersion() {
        String appVersionName = "3.0.1";
        int appVersionCode = 560;
        tvVersionName.setText(String.format("v%s  build %d", appVersionName, appVersionCode));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Must run after setContentView, because binding looks the views up in the inflated
        // layout; showVersion then relies on tvVersionName being bound.
        ButterKnife.bind(this);
        showVersion();
    }

    @OnClick(R.id.rl_update)
    public void onRlUpdateClicked() {
        AppConfigManager.getInstance().checkUpdate(this, false);
    }

    @OnClick(R.id.rl_service)
    public void onRlServiceClicked() {
        WebViewActivity.start(this, getResources().getString(R.string.terms_service_rul));
    }

    @OnClick(R.id.rl_private)
    public void onRlPrivateClicked() {
        WebViewActivity.start(this, getResources().getString(R.string.privacy_rul));
    }

    @OnClick(R.id.iv_icon)
    public void onIconClick() {
        long currentTimeMillis = System.currentTimeMillis();
        // A gap of more than a second starts a new run. For example, taps at 0, 400, 800, 1200,
        // 1600 and 2000 ms give counts 0 to 5, so the sixth tap uploads; a 1500 ms pause anywhere
        // restarts the count at zero.
        if (currentTimeMillis - lastClickTime > 1000) {
            clickCount = 0;
        } else {
            // 判断 两次按键点击的时间于指定毫秒之内
            clickCount++;
        }
        lastClickTime = currentTimeMillis;
        if (clickCount == 5) {
            clickCount = 0;
            try {
                ToastUtils.showText(this, getResources().getString(R.string.uploading_log));
                // RxLife ties the upload to this activity's lifecycle. Only success shows a toast
                // here; errors go to the shared observer's handling rather than to the catch
                // below.
                LogUploader.getInstance().uploadLogs("click")
                        .as(RxLife.as(AboutActivity.this))
                        .subscribe(RxErrorUtils.createObserver(
                                response -> {
                                    LogUtils.i("Uploading Success");
                                    ToastUtils.showText(this, getResources().getString(R.string.upload_success));
                                }
                        ));

            } catch (Exception e) {
                LogUtils.e("LogHelper  upLoadLog .. Exception == " + e.toString());
            }
        }
    }
}
