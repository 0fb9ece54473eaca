/*
 * Shows a dialog offering more time after the available time has run out. onCreate inflates and
 * binds the layout, fixes the time label at a zero duration, and routes both buttons through the
 * inherited handleClick with the positive or negative button code. The listeners are read from
 * their fields only when a button is clicked, so the chained setters take effect whenever they are
 * called before the click.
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
import com.melnovio.svpn.rewards.RewardCountdown;

public class EarnMoreAtRunOutOfDialog extends LifecycleDialog {
    @BindView(R.id.btn_get_2_hour)
    protected View watchAd;
    @BindView(R.id.tv_ignore_eran)
    protected View ignore;
    @BindView(R.id.tv_available_time)
    protected TextView tvAvailable;
    private DialogInterface.OnClickListener confirmListener;
    private DialogInterface.OnClickListener cancelListener;

    public EarnMoreAtRunOutOfDialog(@NonNull Context context) {
        super(context, R.style.alert_dialog);
    }

    /**
     * Forwards the confirm click as BUTTON_POSITIVE; the stored listener may still be null here if
     * no setter was called.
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
        setContentView(R.layout.dialog_earn_on_no_more_time);
        // Binding has to follow setContentView, because the generated binding looks the views up
        // under the window's decor view.
        ButterKnife.bind(this);
        // The label is set once to the formatted zero duration and is not updated afterwards.
        tvAvailable.setText(RewardCountdown.formatDuration(0L));
        watchAd.setOnClickListener(this::onConfirmClicked);
        ignore.setOnClickListener(this::onCancelClicked);
    }

    public EarnMoreAtRunOutOfDialog setCancelListener(DialogInterface.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    public EarnMoreAtRunOutOfDialog setConfirmListener(DialogInterface.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
        return this;
    }

}
