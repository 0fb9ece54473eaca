/*
 * Binds ForgetPasswordActivity's email input and send button, and forwards send-button clicks to
 * onViewClicked through a debounced listener. The send view is looked up once, cast for the
 * activity's field and kept here so unbind can detach its listener. unbind clears the activity's
 * fields and throws on a second call.
 */
package com.melnovio.svpn.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.common.view.UserButton;
import com.melnovio.svpn.R;
import com.melnovio.svpn.view.UserInputText;

public class ForgetPasswordActivity_ViewBinding implements Unbinder {
    private ForgetPasswordActivity activity;
    private View btnSendView;

    @UiThread
    public ForgetPasswordActivity_ViewBinding(ForgetPasswordActivity target) {
        // Binds against the window's decor view, which requires the content view to be set
        // already.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ForgetPasswordActivity_ViewBinding(final ForgetPasswordActivity activity, View source) {
        this.activity = activity;
        activity.inputEmail = Utils.findRequiredViewAsType(source, R.id.input_email, "field 'inputEmail'", UserInputText.class);
        View view = Utils.findRequiredView(source, R.id.btn_send, "field 'btnSend' and method 'onViewClicked'");
        activity.btnSend = Utils.castView(view, R.id.btn_send, "field 'btnSend'", UserButton.class);
        btnSendView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                activity.onViewClicked();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        ForgetPasswordActivity target = activity;
        // Clearing activity first marks the binding as used, so a repeat call fails here instead
        // of touching the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        activity = null;
        target.inputEmail = null;
        target.btnSend = null;
        btnSendView.setOnClickListener(null);
        btnSendView = null;
    }
}
