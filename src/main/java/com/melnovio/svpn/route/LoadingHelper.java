/*
 * Tracks one loading dialog per container: show dismisses the previous dialog through DialogUtil
 * before opening a new one on the parent's context, and both hide and destroy dismiss it.
 */
package com.melnovio.svpn.route;

import android.app.Dialog;
import android.view.ViewGroup;

import com.tordevio.core.util.DialogUtil;

public class LoadingHelper {
    private Dialog dialog;

    public void show(ViewGroup parent, String message, boolean canCancelable) {
        DialogUtil.dismiss(dialog);
        dialog = DialogUtil.showLoading(parent.getContext(), message, canCancelable);
    }

    public void hide() {
        dismissDialog(false);
    }

    public void dismissDialog(boolean fully) {
        DialogUtil.dismiss(dialog);
    }

    public void destroy() {
        dismissDialog(true);
    }
}
