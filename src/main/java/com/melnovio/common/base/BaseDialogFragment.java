/*
 * Base for dialogs that open as full-width panels anchored to the bottom of the screen. Subclasses
 * supply a layout and an initView hook. The layout is inflated and bound with ButterKnife in
 * onCreateView, and initView runs afterwards in onViewCreated, so bound views are ready there.
 * Results of activities started from the dialog go to the host activity, and messages posted to
 * the shared handler are dropped when the view is destroyed.
 */
package com.melnovio.common.base;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import butterknife.ButterKnife;

import com.tordevio.core.FobApp;
import com.melnovio.common.R;

public abstract class BaseDialogFragment extends DialogFragment {
    @LayoutRes
    protected abstract int getLayoutRes();

    protected abstract void initView();

    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Returns the host activity, so it is null whenever the fragment is detached.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }

    /**
     * fragment未关联activity时，使用application的resources
     *
     * @return 可用的resources
     */
    public Resources getSafeResources() {
        if (getActivity() != null) {
            return getResources();
        }
        return FobApp.getAppContext().getResources();
    }

    /**
     * Makes the dialog window full width, as tall as its content, pinned to the bottom, with the
     * slide-from-bottom animation. Subclasses can override it to change the placement.
     */
    protected void setBottomLayoutParams(WindowManager.LayoutParams layoutParams) {
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.windowAnimations = R.style.AnimationFromBottom;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style must be set here, before onCreateDialog builds the dialog, or it has no effect on
        // the window.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Widget_Dialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Window setup happens here because the dialog already exists when onCreateView runs. Each
        // step is null-guarded for the case where the fragment is used without a dialog.
        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        View decorView = window == null ? null : window.getDecorView();
        if (decorView != null) {
            // 去除window的padding，使内容能够填满窗口
            decorView.setPadding(0, 0, 0, 0);
        }
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            setBottomLayoutParams(layoutParams);
            window.setAttributes(layoutParams);
        }

        // With attachToRoot true, the returned view is the container when one is given, and
        // otherwise the inflated layout itself. ButterKnife binds against that view.
        View root = inflater.inflate(getLayoutRes(), container, true);
        ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops callbacks posted by subclasses so none touch views that no longer exist.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Starting through the host activity means the result arrives in the activity's
        // onActivityResult (in BaseActivity, also the pay service) rather than in this fragment.
        if (getActivity() != null) {
            getActivity().startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        if (getActivity() != null) {
            getActivity().startActivityForResult(intent, requestCode, options);
        } else {
            super.startActivityForResult(intent, requestCode, options);
        }
    }

    /**
     * Returns null before the view is created or after it is destroyed. The result is cast to
     * whatever view type the caller expects.
     */
    protected <V extends View> V findView(int viewId) {
        if (getView() != null) {
            return getView().findViewById(viewId);
        } else {
            return null;
        }
    }

}
