package com.melnovio.common.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.lifecycle.LiveData;

import com.melnovio.common.ResourceIds;

public class DialogUtils {
    /**
     * Builds, but does not show, a centered dialog whose content fills the window. Touches outside
     * never close it; cancelable only governs the back key.
     */
    public static LifecycleDialog createDialog(Context context, View contentView, boolean cancelable) {
        LifecycleDialog dialog = new LifecycleDialog(context, ResourceIds.StyleRes.CustomDialog);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wmlp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        window.setAttributes(wmlp);
        window.setWindowAnimations(com.melnovio.common.R.style.PopWindowAnimStyle);

        return dialog;
    }

    public static LifecycleDialog showDialog(Context context, View contentView, boolean cancelable) {
        LifecycleDialog lifecycleDialog = createDialog(context, contentView, cancelable);
        lifecycleDialog.show();

        return lifecycleDialog;
    }

    @SuppressLint("SetTextI18n")
    public static Dialog showChoiceDialog(Activity activity,
                                          CharSequence message,
                                          CharSequence chooseA,
                                          DialogInterface.OnClickListener onClickA,
                                          CharSequence chooseB,
                                          DialogInterface.OnClickListener onClickB,
                                          DialogInterface.OnCancelListener onCancel
    ) {
        // Inflated without a parent, so the layout params come from createDialog's MATCH_PARENT.
        View content = LayoutInflater.from(activity).inflate(ResourceIds.LayoutRes.dialog_choice, null, false);
        TextView tipText = content.findViewById(ResourceIds.IdRes.dialog_title);
        TextView messageText = content.findViewById(ResourceIds.IdRes.dialog_message);
        TextView aChooseButtonText = content.findViewById(ResourceIds.IdRes.dialog_action_choose_a);
        TextView bChooseButtonText = content.findViewById(ResourceIds.IdRes.dialog_action_choose_b);
        // In this variant the cancel button keeps the label from the layout.
        TextView cancel = content.findViewById(ResourceIds.IdRes.dialog_action_cancel);

        // The title is always the app name.
        tipText.setText(ResourceIds.StringRes.app_name);
        messageText.setText(message);
        aChooseButtonText.setText(chooseA);
        bChooseButtonText.setText(chooseB);
        // Listeners are attached after createDialog because each lambda needs the dialog
        // reference. Passing false stops the back key from cancelling, so only the buttons react.
        Dialog dialog = createDialog(activity, content, false);
        // None of these buttons dismiss the dialog, so callers must dismiss from their listener. A
        // null listener makes the click do nothing.
        aChooseButtonText.setOnClickListener((v) -> positiveClick(onClickA, dialog, v));
        bChooseButtonText.setOnClickListener((v) -> neutralClick(onClickB, dialog, v));
        // This calls onCancel directly rather than cancel(). The dialog stays open unless the
        // listener dismisses it, and no OnCancelListener set on the dialog runs.
        cancel.setOnClickListener((v) -> invokeCancel(onCancel, dialog, v));
        dialog.show();

        return dialog;
    }

    private static void positiveClick(DialogInterface.OnClickListener onClickA, Dialog dialog, View v) {
        if (onClickA != null)
            onClickA.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void neutralClick(DialogInterface.OnClickListener onClickB, Dialog dialog, View v) {
        if (onClickB != null) onClickB.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
    }

    private static void invokeCancel(DialogInterface.OnCancelListener listener, Dialog dialog, View v) {
        if (listener != null) listener.onCancel(dialog);
    }

    @SuppressLint("SetTextI18n")
    public static Dialog showActionDialog(Activity activity,
                                          CharSequence message,
                                          CharSequence chooseA,
                                          ActionClickListener onClickA,
                                          CharSequence cancel,
                                          DialogInterface.OnCancelListener onCancel
    ) {
        View content = LayoutInflater.from(activity).inflate(ResourceIds.LayoutRes.dialog_choice, null, false);
        TextView tipText = content.findViewById(ResourceIds.IdRes.dialog_title);
        TextView messageText = content.findViewById(ResourceIds.IdRes.dialog_message);
        TextView aChooseButtonText = content.findViewById(ResourceIds.IdRes.dialog_action_choose_a);
        TextView bChooseButtonText = content.findViewById(ResourceIds.IdRes.dialog_action_choose_b);
        TextView cancelButtonText = content.findViewById(ResourceIds.IdRes.dialog_action_cancel);

        tipText.setText(ResourceIds.StringRes.app_name);
        messageText.setText(message);
        aChooseButtonText.setText(chooseA);
        cancelButtonText.setText(cancel);

        // Only button A and the cancel button are shown.
        bChooseButtonText.setVisibility(View.GONE);

        Dialog dialog = createDialog(activity, content, false);
        // The listener gets button A's TextView so it can change that button.
        aChooseButtonText.setOnClickListener((v) -> actionClick(onClickA, dialog, aChooseButtonText, v));
        cancelButtonText.setOnClickListener((v) -> invokeCancelAction(onCancel, dialog, v));
        dialog.show();

        return dialog;
    }

    @SuppressLint("SetTextI18n")
    public static LifecycleDialog showLiveMessageDialog(Activity activity, CharSequence cancelText, LiveData<CharSequence> data) {
        View content = LayoutInflater.from(activity).inflate(ResourceIds.LayoutRes.dialog_choice, null, false);
        TextView tipText = content.findViewById(ResourceIds.IdRes.dialog_title);
        TextView messageText = content.findViewById(ResourceIds.IdRes.dialog_message);
        TextView aChooseButtonText = content.findViewById(ResourceIds.IdRes.dialog_action_choose_a);
        TextView bChooseButtonText = content.findViewById(ResourceIds.IdRes.dialog_action_choose_b);
        TextView cancelButtonText = content.findViewById(ResourceIds.IdRes.dialog_action_cancel);

        tipText.setText(ResourceIds.StringRes.app_name);
        cancelButtonText.setText(cancelText);

        aChooseButtonText.setVisibility(View.GONE);
        bChooseButtonText.setVisibility(View.GONE);

        LifecycleDialog dialog = createDialog(activity, content, false);

        // The dialog is the LifecycleOwner, so LiveData delivers only while it is started or
        // resumed and removes the observer once it reaches DESTROYED.
        data.observe(dialog, messageText::setText);
        // Unlike the other variants, the cancel button here dismisses the dialog itself.
        cancelButtonText.setOnClickListener((v) -> dismissDialog(dialog, v));
        dialog.show();

        return dialog;
    }

    private static void dismissDialog(LifecycleDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * which is always BUTTON_POSITIVE, and the button does not dismiss the dialog.
     */
    private static void actionClick(ActionClickListener onClickA,
                                    Dialog dialog,
                                    TextView choose,
                                    View v) {
        if (onClickA != null) onClickA.onAction(dialog, choose, DialogInterface.BUTTON_POSITIVE);
    }

    private static void invokeCancelAction(DialogInterface.OnCancelListener listener, Dialog dialog, View v) {
        if (listener != null) listener.onCancel(dialog);
    }

    public interface ActionClickListener {
        void onAction(DialogInterface dialog, TextView choose, int which);
    }
}
