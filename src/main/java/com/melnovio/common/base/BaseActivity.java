/*
 * Base for app screens that styles the status bar and registers with EventBus on creation. It
 * keeps a single loading dialog behind the LoadingController methods and exposes itself and its
 * lifecycle as a RequestContext. The loading dialog, pending main-thread messages and the EventBus
 * registration are all released in onDestroy, which is what lets subclasses post work or show
 * loading without cleaning up themselves. Activity results are also passed on to the subscription
 * pay service.
 */
package com.melnovio.common.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.tordevio.core.R;
import com.tordevio.core.util.DialogUtil;
import com.tordevio.core.util.status.StatusBarUtil;
import com.melnovio.common.ad.RequestContext;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.pay.SubsPayManager;
import com.melnovio.common.user.UserManager;

import org.greenrobot.eventbus.EventBus;

/**
 * activity base的封装
 * 1. 降低activity内的重复代码
 * 2. 统一activity基础方法的实现（例如：状态栏的显示、loading的显示）
 */
public abstract class BaseActivity extends AppCompatActivity implements LoadingController, RequestContext {

    /**
     * Colour resource id passed to StatusBarUtil in onCreate; transparent by default, so content
     * shows behind the status bar unless a subclass overrides it.
     */
    protected int getStatusBarColor() {
        return android.R.color.transparent;
    }

    protected boolean isDarkMode() {
        return false;
    }

    /**
     * When true, onCreate asks StatusBarUtil to let the window draw the system bar backgrounds
     * before the colour is applied.
     */
    protected boolean isStatusBarDrawsSystem() {
        return true;
    }

    private Dialog dialogLoading;

    // 主线程handler，onDestroy时清除所有未执行的消息
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean isDestroyed = false;


    public Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Order matters: drawing of system bar backgrounds is enabled first, then the colour and
        // optional dark mode are applied to that window.
        if (isStatusBarDrawsSystem()) {
            StatusBarUtil.setDrawsSystemBarBackgrounds(this);
        }
        StatusBarUtil.setStatusBarColor(this, getStatusBarColor());

        if (isDarkMode()) {
            StatusBarUtil.setDarkMode(getWindow(), true);
        }

        // The isRegistered check avoids a second registration. Any exception from register is
        // swallowed, so subclasses that declare no subscriber methods still start normally.
        if (!EventBus.getDefault().isRegistered(this)) {
            try {
                EventBus.getDefault().register(this);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown order: the dialog is dismissed while the window still exists, then queued
        // runnables are dropped so none run against a destroyed screen.
        isDestroyed = true;
        stopLoading();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        // Unregistering after super.onDestroy still matches the registration made in onCreate.
        EventBus.getDefault().unregister(this);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean isDestroyedCompatible17() {
        return  super.isDestroyed();
    }


    protected boolean hasLoadingShowing() {
        return dialogLoading != null && dialogLoading.isShowing();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    protected void updateLoading(int resId, boolean cancelable) {
        updateLoading(getString(resId), cancelable);
    }

    /**
     * Updates the visible loading dialog in place when it has a tipTextView. Otherwise it builds a
     * new dialog through loading(String, boolean). Nothing happens once the screen is finishing or
     * destroyed.
     */
    protected void updateLoading(CharSequence title, boolean cancelable) {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        if (hasLoadingShowing()) {
            TextView tipTextView = dialogLoading.findViewById(R.id.tipTextView);
            if (tipTextView != null) {
                tipTextView.setText(title);
                dialogLoading.setCancelable(cancelable);
            } else {
                loading(String.valueOf(title), cancelable);
            }
        } else {
            loading(String.valueOf(title), cancelable);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded with the result code and data only (no request code), so the
        // pay service sees results meant for other features too.
        SubsPayManager.getPayService().handleActivityResult(BaseActivity.this, resultCode, data);
    }

    /**
     * Answers from the platform's own destroyed state via the API 17 method rather than from a
     * local flag.
     */
    @Override
    public boolean isDestroyed() {
        return isDestroyedCompatible17();
    }

    @Override
    public void loading(String message, boolean cancelable) {
        if (isDestroyed()) {
            return;
        }
        // Any earlier dialog is dismissed first, so at most one loading dialog is tracked in
        // dialogLoading.
        DialogUtil.dismissDialog(dialogLoading);
        dialogLoading = DialogUtil.createLoadingDialog(this, message, cancelable);
    }

    public void loading(int resId, boolean isCancelable) {
        if (isDestroyed()) {
            return;
        }
        DialogUtil.dismissDialog(dialogLoading);
        // Same as loading(String, boolean), but the tip text is centred when the layout has a
        // tipTextView.
        Dialog ld = DialogUtil.createLoadingDialog(this, getString(resId), isCancelable);
        TextView tipTextView = ld.findViewById(R.id.tipTextView);
        if (tipTextView != null) {
            tipTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        dialogLoading = ld;
    }

    @Override
    public void stopLoading() {
        DialogUtil.dismissDialog(dialogLoading);
    }


    @Override
    public Activity getRequestActivity() {
        return this;
    }

    @Override
    public Lifecycle getRequestLifecycle() {
        return getLifecycle();
    }

    @Override
    public Bundle resolveJumpMainBundle() {
        return null;
    }

    /**
     * Ads are allowed only for non-VIP users, while this screen is at least RESUMED and while
     * AppConfigManager reports the app is not leaving; all three must hold.
     */
    protected boolean canShowAd() {
        return !UserManager.getInstance().isVip() && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && AppConfigManager.getInstance().isNotLeaving();
    }
}
