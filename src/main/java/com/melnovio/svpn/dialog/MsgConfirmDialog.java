/*
 * Shows a message with confirm and cancel buttons whose texts, listeners and confirm visibility
 * can be set before or after the views exist. Each setter stores its value in a field and also
 * applies it when the view is already bound; onCreate applies every stored value after binding, so
 * calls made before show are kept. Clicks go through the inherited handleClick with the positive
 * or negative button code.
 */
package com.melnovio.svpn.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovio.common.dialog.LifecycleDialog;
import com.melnovio.svpn.R;

public class MsgConfirmDialog extends LifecycleDialog {
    @BindView(R.id.btn_confirm)
    protected TextView confirm;
    @BindView(R.id.btn_cancel)
    protected TextView cancel;
    @BindView(R.id.tv_info_msg)
    protected TextView msg;
    private CharSequence messageText;
    private CharSequence confirmText;
    private CharSequence cancelText;
    /**
     * Starts visible; hideConfirm switches it to GONE and nothing here switches it back.
     */
    private int confirmVisibility = View.VISIBLE;
    private OnClickListener confirmListener;
    private OnClickListener cancelListener;

    public MsgConfirmDialog(@NonNull Context context) {
        super(context, R.style.alert_dialog);
    }

    /**
     * Returns early when the view is not bound yet, before onCreate, or the text is null, so a
     * null text leaves the layout's label unchanged.
     */
    private void setTextIfNotNull(TextView target, CharSequence text) {
        if (target == null || text == null) {
            return;
        }
        target.setText(text);
    }

    private void onConfirmClicked(View v) {
        this.handleClick(confirmListener, DialogInterface.BUTTON_POSITIVE);
    }

    private void onCancelClicked(View v) {
        this.handleClick(cancelListener, DialogInterface.BUTTON_NEGATIVE);
    }

    public MsgConfirmDialog setConfirm(CharSequence text, OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
        this.confirmText = text;
        // Before onCreate confirm is null and only the fields are kept; onCreate applies the text
        // later.
        setTextIfNotNull(confirm, confirmText);
        return this;
    }

    public MsgConfirmDialog setMessage(CharSequence message) {
        this.messageText = message;
        // Before onCreate msg is null, so only the field is stored and onCreate sets it.
        if (msg != null) {
            msg.setText(message);
        }
        return this;
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_info_confirm);
        ButterKnife.bind(this);
        // Unlike the button texts, the message is applied even when null, which leaves the message
        // view empty.
        msg.setText(messageText);
        confirm.setVisibility(confirmVisibility);

        setTextIfNotNull(cancel, cancelText);
        setTextIfNotNull(confirm, confirmText);

        confirm.setOnClickListener(this::onConfirmClicked);
        cancel.setOnClickListener(this::onCancelClicked);
    }


    public MsgConfirmDialog hideConfirm() {
        confirmVisibility = View.GONE;
        if (confirm != null) {
            confirm.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Replaces only the listener; any cancel text set earlier stays.
     */
    public MsgConfirmDialog setCancelListener(OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    /**
     * Sets text and listener together; a null text keeps the current label but still replaces the
     * listener.
     */
    public MsgConfirmDialog setCancel(CharSequence text, OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
        this.cancelText = text;
        setTextIfNotNull(cancel, cancelText);
        return this;
    }

    public MsgConfirmDialog setConfirmListener(OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
        return this;
    }
}
