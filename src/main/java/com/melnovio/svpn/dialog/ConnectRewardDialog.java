/*
 * Shows a reward prompt with a primary choice, a secondary choice and a close icon, and forwards
 * the choices to listeners set through chained setters. onCreate inflates the layout and sends
 * every click to onClick, which maps the view id to a listener and a button code. show resizes the
 * window against the screen width once the dialog is shown, and the top hint text gets a
 * TextWidthFitter that runs on global layout passes.
 */
package com.melnovio.svpn.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.melnovio.common.dialog.LifecycleDialog;
import com.melnovio.common.view.TextWidthFitter;
import com.melnovio.svpn.R;

public class ConnectRewardDialog extends LifecycleDialog implements View.OnClickListener {
    /**
     * Both stay null until set; onClick passes them to handleClick unchanged.
     */
    private DialogInterface.OnClickListener primaryListener;
    private DialogInterface.OnClickListener secondaryListener;

    public ConnectRewardDialog(@NonNull Context context) {
        super(context, R.style.alert_dialog);
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
    }

    @Override
    public void onClick(View v) {
        // The whole primary group and its text both count as the primary (-1) choice, so a tap
        // anywhere in the group triggers it; the secondary text reports -2, and the close icon
        // dismisses without calling any listener.
        switch (v.getId()) {
            case R.id.group_primary_choice:
            case R.id.tv_primary_choice:
                handleClick(this.primaryListener, -1);
                return;
            case R.id.iv_close:
                dismiss();
                return;
            case R.id.tv_secondary_choice:
                handleClick(this.secondaryListener, -2);
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_connect_reward);
        View primaryGroup = findViewById(R.id.group_primary_choice);
        View primaryAction = findViewById(R.id.tv_primary_choice);
        View secondaryAction = (TextView) findViewById(R.id.tv_secondary_choice);
        View vClose = findViewById(R.id.iv_close);
        TextView topHintsView = (TextView) findViewById(R.id.tv_top_hints);
        vClose.setOnClickListener(this);
        primaryAction.setOnClickListener(this);
        primaryGroup.setOnClickListener(this);
        secondaryAction.setOnClickListener(this);
        // Registered on the view tree's global layout event, so the fitter runs after layout, once
        // the hint view has a measured width.
        topHintsView.getViewTreeObserver().addOnGlobalLayoutListener(new TextWidthFitter(topHintsView));
    }

    public ConnectRewardDialog setSecondaryListener(DialogInterface.OnClickListener listener) {
        this.secondaryListener = listener;
        return this;
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            // 80% of the screen width, height wraps the content.
            WindowManager.LayoutParams attrs = window.getAttributes();
            Context context = getContext();
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // For example, a display 1080 pixels wide gives 864 pixels; the int cast truncates any
            // fraction.
            attrs.width = (int) (displayMetrics.widthPixels * 0.8f);
            attrs.height = -2;
            window.setAttributes(attrs);
        }
    }

    public ConnectRewardDialog setPrimaryListener(DialogInterface.OnClickListener listener) {
        this.primaryListener = listener;
        return this;
    }
}
