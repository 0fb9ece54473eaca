/*
 * Privacy screen shown from the splash when region change is disabled. It renders the policy HTML
 * from a string resource in a self-scrolling text view. Accepting records that the privacy notice
 * was shown, starts the next screen through AppUtils.startActivitySimple and finishes this one.
 */
package com.melnovio.common.activity;

import android.Manifest;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovio.common.R;
import com.melnovio.common.R2;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.common.view.UserButton;

/**
 * Privacy policy screen shown before entering the main flow.
 * <p>
 * 展示隐私协议内容，接受后进入主页面。
 */
public class PrivacyActivity extends BaseActivity {

    @BindView(R2.id.btn_accept)
    UserButton btnAccept;
    @BindView(R2.id.tv_content)
    TextView tvContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        ButterKnife.bind(this);
        // The string resource is parsed as HTML, so its tags become styled text.
        tvContent.setText(Html.fromHtml(getString(R.string.privacy_content)));
        // Lets the TextView scroll long content by itself without an enclosing ScrollView.
        tvContent.setMovementMethod(new ScrollingMovementMethod());
    }

    @OnClick(R2.id.btn_accept)
    public void onViewClicked() {
        // The flag is recorded before navigating, since this screen finishes right afterwards.
        AppConfigManager.getInstance().setPrivacyDialogShown();
        AppUtils.startActivitySimple(this, false);
        finish();
    }

    private void requestStoragePermission() {
        String[] PERMISSIONS_STORAGE = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
        // Request code 1024 is passed back to onRequestPermissionsResult with the result.
        ActivityCompat.requestPermissions(PrivacyActivity.this,
                PERMISSIONS_STORAGE,
                1024);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the BREAK key is consumed here; Back and every other key follow the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BREAK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
