/*
 * Builds app-styled dialogs and a popup. A lazily created singleton keeps the WindowManager and
 * Display of the activity passed to the latest showRedeemDialog or showConfirmDialog call, and
 * uses them to size that dialog to 80% of the screen width. Both dialogs are shown before their
 * content layout is set, then their views are found in the window and click listeners dismiss the
 * dialog before invoking the callback. showPopupWindow is static and uses none of that state: it
 * drops a popup under an anchor, dims the content behind it and closes on a click.
 */
package com.melnovio.svpn.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.svpn.R;

import java.util.Objects;

public class DialogHelper {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile DialogHelper instance = null;

    private Display display;
    private WindowManager windowManager;

    /**
     * Each show method calls this first, replacing the fields with the current activity's window
     * manager and display before display.getSize reads them.
     */
    private void initDisplay(BaseActivity activity) {
        windowManager = activity.getWindowManager();
        display = windowManager.getDefaultDisplay();
    }

    public static DialogHelper getInstance() {
        if (instance == null) {
            synchronized (DialogHelper.class) {
                if (instance == null) {
                    instance = new DialogHelper();
                }
            }
        }
        return instance;
    }

    public static PopupWindow showPopupWindow(Context context, View anchor, View view) {
        PopupWindow pw = new PopupWindow(context);
        pw.setWindowLayoutMode(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        pw.setContentView(view);

        // Measures the content at its unconstrained natural size before the popup is shown.
        pw.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // 实现点击立即关闭popupWindow
        pw.getContentView().setOnClickListener(view1 -> dismissPopup(pw, view1));

        // Touches outside do not dismiss the popup, and the transparent background drawable shows
        // no visible frame of its own.
        pw.setOutsideTouchable(false);
        pw.setTouchable(true);
        pw.setFocusable(true);
        pw.setBackgroundDrawable(new ColorDrawable(0x00000000));

        pw.showAsDropDown(anchor, 0, 0, Gravity.NO_GRAVITY);

        // 使PopupWindow之后的内容变暗
        View container = pw.getContentView().getRootView();
        if (container != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
                // Adds FLAG_DIM_BEHIND while keeping the popup's other window flags.
                p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                // 0.5 darkens the content behind the popup by half; it takes effect only with
                // FLAG_DIM_BEHIND set above.
                p.dimAmount = 0.5f;
                wm.updateViewLayout(container, p);
            }
        }
        return pw;
    }

    /**
     * 点击立即关闭popupView
     *
     * @param popup
     * @param view
     */
    private static void dismissPopup(PopupWindow popup, View view) {
        popup.dismiss();
    }

    /**
     * The dialog is returned so the caller can dismiss it; it is shown only if the activity is not
     * finishing, but the window setup below runs either way.
     */
    public DialogInterface showRedeemDialog(BaseActivity activity,String initialCode
            , RedeemCallback callback) {
        initDisplay(activity);
        final AlertDialog dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        if (!activity.isFinishing()) {
            dialog.show();
        }
        Window window = dialog.getWindow();
        // Throws NullPointerException if the created dialog has no window, before any LayoutParams
        // are touched.
        Objects.requireNonNull(window);
        WindowManager.LayoutParams lp = window.getAttributes();
        Point outSize = new Point();
        display.getSize(outSize);
        // set width
        lp.width = (int) (0.8 * outSize.x);
        window.setAttributes(lp);
        window.setContentView(R.layout.dialog_redeem);
        //清除 FLAG_ALT_FOCUSABLE_IM 标志，允许弹出输入法
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                |WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        EditText input =  window.findViewById(R.id.et_redeem);
        TextView tvConfirm = window.findViewById(R.id.tv_confirm);

        if(!TextUtils.isEmpty(initialCode)){
            //设置初始值
            input.setText(initialCode);
        }

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input keeps the dialog open with a toast; otherwise the dialog is
                // dismissed first and the callback gets the untrimmed text, so whitespace-only
                // input passes.
                if(TextUtils.isEmpty(input.getText().toString())){
                    //空的输入，提示用户
                    ToastUtils.showAppResource(R.string.redeem_code_input_tips);
                }else {
                    dialog.dismiss();
                    callback.onRedeem(input.getText().toString());
                }
            }
        });
        return dialog;
    }


    /**
     * cancelable controls both back-press and outside-touch cancelling; this method returns
     * nothing and has no callback for cancelling.
     */
    public void showConfirmDialog(BaseActivity activity, boolean cancelable
            ,String title,String content
            ,String confirmText,String cancelText
            , ConfirmCallback callback) {
        initDisplay(activity);
        final AlertDialog dialog = new AlertDialog.Builder(activity,AlertDialog.THEME_HOLO_LIGHT).create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setCancelable(cancelable);
        if (!activity.isFinishing()) {
            dialog.show();
        }
        Window window = dialog.getWindow();
        Objects.requireNonNull(window);
        WindowManager.LayoutParams lp = window.getAttributes();
        Point outSize = new Point();
        display.getSize(outSize);
        // set width
        lp.width = (int) (0.8 * outSize.x);

        window.setAttributes(lp);
        window.setContentView(R.layout.dialog_vertical_confirm);

        TextView tvTitle = window.findViewById(R.id.tv_title);
        TextView tvContent = window.findViewById(R.id.tv_content);
        TextView tvConfirm = window.findViewById(R.id.tv_confirm);
        TextView tvCancel= window.findViewById(R.id.tv_cancel);

        // Empty title, confirm and cancel texts keep the layout's defaults, while content is set
        // unconditionally.
        if(!TextUtils.isEmpty(title)){
            tvTitle.setText(title);
        }
        if(!TextUtils.isEmpty(confirmText)){
            tvConfirm.setText(confirmText);
        }

        if(!TextUtils.isEmpty(cancelText)){
            tvCancel.setText(cancelText);
        }

        tvContent.setText(content);

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                callback.onConfirm();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only dismisses; the ConfirmCallback is not invoked.
                dialog.dismiss();
            }
        });
    }

    public interface RedeemCallback{
        void onRedeem(String code);
    }

    public interface ConfirmCallback{
        void onConfirm();
    }
}
