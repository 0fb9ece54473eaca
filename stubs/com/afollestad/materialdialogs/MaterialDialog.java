// Stand-in for material-dialogs 0.9.x (com.afollestad.materialdialogs): the served 0.9.6.0 is built on the pre-AndroidX support library. Hands on to android.app.AlertDialog.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

/**
 * Wraps an AlertDialog instead of being a Dialog itself, as the library's MaterialDialog is, so
 * Dialog methods are not available on it.
 */
public class MaterialDialog {
    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    private final AlertDialog dialog;

    private MaterialDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Covers title, content, positive and negative buttons, cancelable and autoDismiss only; the
     * library's Builder also offers neutral buttons, lists, input and progress, and
     * DialogAction.NEUTRAL is never bound here.
     */
    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private SingleButtonCallback onPositive;
        private SingleButtonCallback onNegative;
        private boolean cancelable = true;
        private boolean autoDismiss = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder positiveText(CharSequence positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder negativeText(CharSequence negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** With false, a button press leaves the dialog open. */
        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public MaterialDialog build() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(content)
                    .setCancelable(cancelable);
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, null);
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, null);
            }
            MaterialDialog materialDialog = new MaterialDialog(builder.create());
            materialDialog.dialog.setOnShowListener(d -> {
                bind(materialDialog, DialogInterface.BUTTON_POSITIVE, DialogAction.POSITIVE, onPositive);
                bind(materialDialog, DialogInterface.BUTTON_NEGATIVE, DialogAction.NEGATIVE, onNegative);
            });
            return materialDialog;
        }

        private void bind(MaterialDialog materialDialog, int which, DialogAction action, SingleButtonCallback callback) {
            Button button = materialDialog.dialog.getButton(which);
            if (button == null) {
                return;
            }
            button.setOnClickListener(v -> {
                if (callback != null) {
                    callback.onClick(materialDialog, action);
                }
                if (autoDismiss) {
                    materialDialog.dismiss();
                }
            });
        }

        public MaterialDialog show() {
            MaterialDialog materialDialog = build();
            materialDialog.show();
            return materialDialog;
        }
    }
}
