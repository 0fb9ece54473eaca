/*
 * Wires the password-change screen's views into an EditPwdActivity and clears them again. The
 * constructor looks up three input fields and the change button under a source view, and attaches
 * a debounced click listener that calls onViewClicked. The button view is also kept in its own
 * field so unbind can remove the listener after the activity reference is gone. unbind may run
 * only once; a second call throws.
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

public class EditPwdActivity_ViewBinding implements Unbinder {
    private EditPwdActivity activity;
    private View btnChangePwdView;

    @UiThread
    public EditPwdActivity_ViewBinding(EditPwdActivity target) {
        // Uses the window's decor view as the lookup root, so the layout must already be set
        // before this binding is created.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public EditPwdActivity_ViewBinding(final EditPwdActivity activity, View source) {
        this.activity = activity;
        activity.inputOldPwd = Utils.findRequiredViewAsType(source, R.id.input_old_pwd, "field 'inputOldPwd'", UserInputText.class);
        activity.inputNewPwd = Utils.findRequiredViewAsType(source, R.id.input_new_pwd, "field 'inputNewPwd'", UserInputText.class);
        activity.inputConfirmPwd = Utils.findRequiredViewAsType(source, R.id.input_confirm_pwd, "field 'inputConfirmPwd'", UserInputText.class);
        View view = Utils.findRequiredView(source, R.id.btn_change_pwd, "field 'btnChangePwd' and method 'onViewClicked'");
        activity.btnChangePwd = Utils.castView(view, R.id.btn_change_pwd, "field 'btnChangePwd'", UserButton.class);
        btnChangePwdView = view;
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
        EditPwdActivity target = activity;
        // Clearing the activity reference first marks this binding as spent, so a repeat call
        // fails here before touching any field.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        activity = null;
        target.inputOldPwd = null;
        target.inputNewPwd = null;
        target.inputConfirmPwd = null;
        target.btnChangePwd = null;
        btnChangePwdView.setOnClickListener(null);
        btnChangePwdView = null;
    }
}
