/*
 * Shows a two-button confirmation whose confirm and cancel clicks go through the inherited
 * handleClick as BUTTON_POSITIVE or BUTTON_NEGATIVE. The listeners are stored by chained setters
 * and read only at click time, so they may be set before or after show as long as it is before the
 * click.
 */
package com.melnovio.svpn.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovio.common.dialog.LifecycleDialog;
import com.melnovio.svpn.R;

public class StreamExitConfirmDialog extends LifecycleDialog {
    @BindView(R.id.btn_confirm)
    protected View confirm;
    @BindView(R.id.btn_cancel)
    protected View cancel;
    private DialogInterface.OnClickListener confirmListener;
    private DialogInterface.OnClickListener cancelListener;

    public StreamExitConfirmDialog(@NonNull Context context) {
        super(context, R.style.alert_dialog);
    }

    /**
     * Forwards the confirm click as BUTTON_POSITIVE with whatever listener is stored at that
     * moment, possibly null.
     */
    private void onConfirmClicked(View v) {
        this.handleClick(confirmListener, DialogInterface.BUTTON_POSITIVE);
    }

    private void onCancelClicked(View v) {
        this.handleClick(cancelListener, DialogInterface.BUTTON_NEGATIVE);
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_exit_stream_web_confirm);
        // Binding must follow setContentView, since the views are looked up under the window's
        // decor view.
        ButterKnife.bind(this);
        confirm.setOnClickListener(this::onConfirmClicked);
        cancel.setOnClickListener(this::onCancelClicked);
    }

    public StreamExitConfirmDialog setCancelListener(DialogInterface.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    public StreamExitConfirmDialog setConfirmListener(DialogInterface.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
        return this;
    }
}
