/*
 * Explains a VPN permission problem and offers several choices, all reported through one confirm
 * listener told apart by the which code: -1 for install, REINSTALL_WHICH for reinstalling the
 * profile and DISABLE_ALWAYS_ON_WHICH for disabling another always-on VPN. The two cancel views
 * just dismiss. Click handlers are wired in onCreate and read the listener field at click time, so
 * setConfirmListener can be called before or after the dialog is created.
 */
package com.melnovio.svpn.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.melnovio.common.dialog.LifecycleDialog;
import com.melnovio.svpn.R;

public class VpnPermissionDialog extends LifecycleDialog {
    /**
     * Both codes lie outside DialogInterface's button constants (-1 to -3), so a listener can tell
     * them from the install choice.
     */
    public static final int DISABLE_ALWAYS_ON_WHICH = 292;
    public static final int REINSTALL_WHICH = 291;
    private DialogInterface.OnClickListener confirmListener;

    public VpnPermissionDialog(@NonNull Context context) {
        super(context, R.style.alert_dialog);
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    private void onInstallClicked(View view) {
        dispatch(this.confirmListener, -1);
    }

    private void onCancelConnectionClicked(View view) {
        dismiss();
    }

    private void onReinstallProfileClicked(View view) {
        // 291 equals REINSTALL_WHICH.
        dispatch(this.confirmListener, 291);
    }

    private void onDisableAlwaysOnClicked(View view) {
        dispatch(this.confirmListener, DISABLE_ALWAYS_ON_WHICH);
    }

    private void release() {
    }

    /**
     * With no listener set, the click does nothing and the dialog stays open.
     */
    private void dispatch(DialogInterface.OnClickListener listener, int which) {
        if (listener != null) {
            listener.onClick(this, which);
        }
    }

    public VpnPermissionDialog setConfirmListener(DialogInterface.OnClickListener listener) {
        this.confirmListener = listener;
        return this;
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_vpn_permission);
        // Both the back key and taps outside close the dialog.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        findViewById(R.id.tv_cancel).setOnClickListener(view -> onCancelClicked(view));
        findViewById(R.id.btn_install).setOnClickListener(view -> onInstallClicked(view));
        findViewById(R.id.tv_cancel_connection).setOnClickListener(view -> onCancelConnectionClicked(view));
        findViewById(R.id.v_reinstall_vpn_profile).setOnClickListener(view -> onReinstallProfileClicked(view));
        findViewById(R.id.v_disable_other_always_on).setOnClickListener(view -> onDisableAlwaysOnClicked(view));
    }

    @Override
    protected void onStop() {
        super.onStop();
        release();
    }
}
