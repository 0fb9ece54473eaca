/*
 * Screen for using the service on other devices. onCreate binds the views with ButterKnife, and
 * setupLoginViews then shows either the signed-in or the signed-out panel. It also builds a styled
 * tip whose trailing " Live chat." span opens live chat. The sign-in and create-account handlers
 * each start another screen and finish this one. A permission result with PERMISSION_REQUEST_CODE
 * also leads to live chat.
 */
package com.melnovio.svpn.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.unit.SpecialClickableUnit;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.svpn.R;

public class OtherDecvicesActivity extends BaseActivity {

    public static final int PERMISSION_REQUEST_CODE = 1024;

    @BindView(R.id.tv_live_chat)
    TextView tvLiveChat;

    @BindView(R.id.ll_had_login)
    LinearLayout llHadLogin;

    @BindView(R.id.ll_not_login)
    LinearLayout llNotLogin;

    /**
     * Exactly one of the two panels is visible afterwards, chosen from UserManager's login state
     * at the time onCreate calls this.
     */
    private void setupLoginViews() {
        if (UserManager.getInstance().isAccountLogin()) {
            llHadLogin.setVisibility(View.VISIBLE);
            llNotLogin.setVisibility(View.GONE);
        } else {
            llHadLogin.setVisibility(View.GONE);
            llNotLogin.setVisibility(View.VISIBLE);
        }
        SpecialClickableUnit liveChatSpan = new SpecialClickableUnit(tvLiveChat, (widget, view) -> {
            openLiveChat(OtherDecvicesActivity.this);
        });

        // The resource text is partly transparent white and the clickable tail is opaque white.
        // The leading space in " Live chat." separates it from the resource string.
        CharSequence tip = new SimplifySpanBuild()
                .append(new SpecialTextUnit(getString(R.string.use_on_other_devices_tip_2)).setTextColor(Color.parseColor("#ccffffff")))
                .append(new SpecialTextUnit(" Live chat.").setTextColor(Color.parseColor("#ffffff"))
                        .setClickableUnit(liveChatSpan))
                .build();
        tvLiveChat.setText(tip);
    }

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, OtherDecvicesActivity.class));
    }

    @OnClick(R.id.btn_sign_in)
    public void onBtnSignInClicked() {
        LoginActivity.startLogin(this);
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_devices);
        // Binding has to come after setContentView and before setupLoginViews, since it looks
        // views up in the inflated layout and setupLoginViews reads the bound fields.
        ButterKnife.bind(this);
        setupLoginViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Other request codes are ignored, and grantResults is not inspected here.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            AppUtils.openLiveChat(this);
        }
    }

    @OnClick(R.id.tv_create_account)
    public void onTvCreateAccountClicked() {
        startActivity(RegisterActivity.createDevRegIntent(this));
        finish();
    }

    public void openLiveChat(Activity activity) {
        AppUtils.openLiveChat(this);
    }

}
