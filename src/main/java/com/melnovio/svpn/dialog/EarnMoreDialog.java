/*
 * Offers to earn more time, showing the live available time and, while an ad wait is still
 * running, a countdown hint. onCreate inflates and binds the layout, wires both buttons to the
 * inherited handleClick, subscribes the time label to the app-wide available-time LiveData with
 * this dialog as lifecycle owner, and reads the remaining ad wait once from the timer scene.
 * Listeners are set by chained setters and read only at click time.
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

import com.melnovio.common.BaseApp;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.dialog.LifecycleDialog;
import com.melnovio.svpn.R;
import com.melnovio.svpn.rewards.DelayedCountdown;
import com.melnovio.svpn.rewards.RewardCountdown;

import java.util.concurrent.TimeUnit;

public class EarnMoreDialog extends LifecycleDialog {
    @BindView(R.id.btn_get_2_hour)
    protected View watchAd;
    @BindView(R.id.tv_ignore_eran)
    protected View ignore;
    @BindView(R.id.tv_available_time)
    protected TextView tvAvailable;
    @BindView(R.id.tv_block_ad_hint)
    protected TextView tvBlockAdHint;
    private DialogInterface.OnClickListener confirmListener;
    private DialogInterface.OnClickListener cancelListener;

    public EarnMoreDialog(@NonNull Context context) {
        super(context, R.style.alert_dialog);
    }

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


    /**
     * Called for each value the available-time LiveData emits; the value must be non-null because
     * it is unboxed before formatting.
     */
    private void updateAvailableTime(Long duration) {
        tvAvailable.setText(RewardCountdown.formatDuration(duration.longValue()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_earn_more_time);
        ButterKnife.bind(this);
        watchAd.setOnClickListener(this::onConfirmClicked);
        ignore.setOnClickListener(this::onCancelClicked);
        // Observing with the dialog as lifecycle owner lets LiveData drop this observer when the
        // dialog's lifecycle is destroyed.
        BaseApp.getInstance().getAvailableTime().observe(this, this::updateAvailableTime);
        // This is a one-time snapshot; the countdown below runs from it and does not follow later
        // changes to the timer.
        long blockDur2show = AdController.getInstance().timerScene().getTimer().remainingWaitMillis();
        // One second in milliseconds, used both as the threshold and as the value handed to the
        // countdown.
        long note_duration = TimeUnit.SECONDS.toMillis(1L);
        // show the "wait" countdown only when at least one second is left
        if (blockDur2show >= note_duration) {
            // Example: 5000 ms left passes 5000 >= 1000, so a countdown on tvBlockAdHint gets
            // duration 5000 before start; with 800 ms left nothing starts and the hint keeps its
            // layout text.
            DelayedCountdown countdown = new DelayedCountdown(tvBlockAdHint, note_duration, "wait ");
            countdown.setDuration(blockDur2show);
            countdown.start();
        }
    }

    public EarnMoreDialog setCancelListener(DialogInterface.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    public EarnMoreDialog setConfirmListener(DialogInterface.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
        return this;
    }

}
