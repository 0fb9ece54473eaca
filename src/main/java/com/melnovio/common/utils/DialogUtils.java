/*
 * Static helpers that build a MaterialDialog, show it at once and return the shown dialog, so the
 * caller can dismiss or update it later. The helpers differ only in which buttons they add and
 * whether a button press closes the dialog. When a dialog does not close on its own, the button
 * callbacks must dismiss it.
 */
package com.melnovio.common.utils;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Title, text and one or two buttons in a MaterialDialog.
 */
public final class DialogUtils {

    /**
     * A utility holder; it has no instances.
     */
    private DialogUtils() {
    }

    /**
     * One button. A forced dialog ignores the back key; with keepOpen the button leaves it open.
     */
    public static MaterialDialog showDialog(Context context, CharSequence title, CharSequence content,
                                            boolean forced, boolean keepOpen, CharSequence positiveText,
                                            MaterialDialog.SingleButtonCallback onPositive) {
        // keepOpen becomes autoDismiss(false), so onPositive must dismiss the dialog itself.
        // forced becomes cancelable(false), which also blocks closing by touching outside the
        // dialog.
        return new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .positiveText(positiveText)
                .onPositive(onPositive)
                .cancelable(!forced)
                .autoDismiss(!keepOpen)
                .show();
    }

    /**
     * A positive and a negative button. cancelable is left at the builder's default. With
     * autoDismiss false, neither button closes the dialog, so both callbacks must handle
     * dismissal.
     */
    public static MaterialDialog showDialogWithCancel(Context context, CharSequence title, CharSequence content,
                                                      CharSequence positiveText, CharSequence negativeText,
                                                      boolean autoDismiss,
                                                      MaterialDialog.SingleButtonCallback onPositive,
                                                      MaterialDialog.SingleButtonCallback onNegative) {
        return new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .positiveText(positiveText)
                .negativeText(negativeText)
                .onPositive(onPositive)
                .onNegative(onNegative)
                .autoDismiss(autoDismiss)
                .show();
    }

    /**
     * The two-button dialog with autoDismiss true, so a press on either button runs its callback
     * and closes the dialog.
     */
    public static MaterialDialog showConfirmDialog(Context context, CharSequence title, CharSequence content,
                                                   CharSequence positiveText, CharSequence negativeText,
                                                   MaterialDialog.SingleButtonCallback onPositive,
                                                   MaterialDialog.SingleButtonCallback onNegative) {
        return showDialogWithCancel(context, title, content, positiveText, negativeText, true, onPositive, onNegative);
    }

    public static MaterialDialog showMessageDialog(Context context, CharSequence content,
                                                   MaterialDialog.SingleButtonCallback onPositive) {
        // No title. The single button uses the platform's "OK" string, and dismiss and cancel
        // behaviour stay at the builder's defaults.
        return new MaterialDialog.Builder(context)
                .content(content)
                .positiveText(context.getString(android.R.string.ok))
                .onPositive(onPositive)
                .show();
    }
}
