/*
 * Binds FillInviteCodeActivity's action bar and code field, and routes clicks on the submit button
 * and the rule text to the activity's handlers through debounced listeners. The constructor does
 * all lookups against one source view. unbind reverses this by clearing the activity's fields and
 * removing both listeners, and it throws if called a second time. The two clickable views are held
 * in fields of this class because the activity has no fields for them.
 */
package com.melnovio.svpn.activity;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.common.widget.TikActionBar;
import com.melnovio.svpn.R;

public class FillInviteCodeActivity_ViewBinding implements Unbinder {
    private FillInviteCodeActivity activity;
    private View btnSubmitView;
    private View tvRuleView;

    @UiThread
    public FillInviteCodeActivity_ViewBinding(FillInviteCodeActivity target) {
        // Looks up views from the window's decor view, so setContentView must have run first.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public FillInviteCodeActivity_ViewBinding(final FillInviteCodeActivity activity, View source) {
        this.activity = activity;
        activity.mTikActionBar = Utils.findRequiredViewAsType(source, R.id.tik_action_bar, "field 'mTikActionBar'", TikActionBar.class);
        activity.mEtFillCode = Utils.findRequiredViewAsType(source, R.id.et_fill_code, "field 'mEtFillCode'", EditText.class);
        View view = Utils.findRequiredView(source, R.id.btn_submit, "method 'onBtnSubmitClicked'");
        btnSubmitView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                activity.onBtnSubmitClicked();
            }
        });
        // The same local variable is reused for the second view; tvRuleView keeps its own
        // reference so unbind can detach its listener.
        view = Utils.findRequiredView(source, R.id.tv_rule, "method 'onTvRuleClicked'");
        tvRuleView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                activity.onTvRuleClicked();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        FillInviteCodeActivity target = activity;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        activity = null;
        target.mTikActionBar = null;
        target.mEtFillCode = null;

        btnSubmitView.setOnClickListener(null);
        btnSubmitView = null;
        tvRuleView.setOnClickListener(null);
        tvRuleView = null;
    }
}
