/*
 * Debug screen that shows the config string of the current connection and copies it to the
 * clipboard on a long press. When there is no current connection, the text view keeps whatever its
 * layout sets.
 */
package com.melnovio.common.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.R;
import com.melnovio.common.R2;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.connect.ConnectManager;

/**
 * Debug panel that shows the current connection config.
 * <p>
 * 展示当前连接配置的调试页面，长按可复制配置内容。
 */
@SuppressLint("NonConstantResourceId")
public class DebugActivity extends BaseActivity {

    /**
     * Bound by ButterKnife in onCreate, after setContentView has inflated the layout.
     */
    @BindView(R2.id.tv_config)
    TextView tvConfig;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        ButterKnife.bind(this);
        // Text is set only when a current connection exists; both calls read it from
        // ConnectManager.
        if (ConnectManager.getInstance().getCurrentConnect() != null)
            tvConfig.setText(ConnectManager.getInstance().getCurrentConnect().smartunConfig);
        // The long-press handler copies whatever the view currently shows.
        tvConfig.setOnLongClickListener(this::copyConfigToClipboard);
    }

    @Override
    protected boolean isDarkMode() {
        // Forces this screen to dark mode whatever the app setting is.
        return true;
    }

    /**
     * The clip is labelled "InvitationCode" and holds the shown text; returning true consumes the
     * long press, so no click follows.
     */
    private boolean copyConfigToClipboard(View view) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("InvitationCode", tvConfig.getText().toString());
        cm.setPrimaryClip(clipData);
        ToastUtils.showText(this, "复制成功");
        return true;
    }
}
