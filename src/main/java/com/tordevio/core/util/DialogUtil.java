/*
 * Shows and dismisses a full-screen loading dialog. createLoadingDialog does the work, and every
 * show variant forwards to it and every dismiss variant to dismiss. A caller keeps the returned
 * Dialog and later passes it to any dismiss variant.
 */
package com.tordevio.core.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordevio.core.R;

/**
 * The loading dialog: a spinner with a tip text in the loading_dialog style.
 */
public final class DialogUtil {

    /**
     * Builds the loading dialog and shows it.
     */
    public static Dialog createLoadingDialog(Context context, String msg, boolean cancelable) {
        // Inflated with no parent, so the layout's own root parameters are dropped; setContentView
        // below supplies MATCH_PARENT in both directions instead.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        TextView tipTextView = view.findViewById(R.id.tipTextView);
        tipTextView.setText(msg);
        // The context must be able to host a window, such as an Activity, for show() to succeed.
        Dialog dialog = new Dialog(context, R.style.loading_dialog);
        dialog.setCancelable(cancelable);
        // A touch outside never closes the dialog; only back can, and only when cancelable is
        // true.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.show();
        return dialog;
    }

    public static Dialog showLoading(Context context, String msg, boolean cancelable) {
        return createLoadingDialog(context, msg, cancelable);
    }

    public static Dialog showLoadingDialog(Context context, String msg, boolean cancelable) {
        return createLoadingDialog(context, msg, cancelable);
    }

    public static void dismiss(Dialog dialog) {
        // Null dialogs and dialogs that are not showing are ignored, so calling dismiss twice does
        // nothing the second time.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static void dismissDialog(Dialog dialog) {
        dismiss(dialog);
    }

    public static void dismissLoading(Dialog dialog) {
        dismiss(dialog);
    }
}
