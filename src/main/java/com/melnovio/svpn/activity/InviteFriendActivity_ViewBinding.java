/*
 * Binds InviteFriendActivity's code text, code row, two buttons and action bar, and connects four
 * clickable views to the activity's handlers through debounced listeners. The invite and fill-code
 * buttons both fill activity fields and get listeners, while the copy and rule texts only get
 * listeners. Each clickable view is also held here so unbind can detach its listener. unbind
 * clears all five activity fields and all four listeners, and a second call throws because the
 * activity reference is already null.
 */
package com.melnovio.svpn.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.common.view.UserButton;
import com.melnovio.common.widget.TikActionBar;
import com.melnovio.svpn.R;

public class InviteFriendActivity_ViewBinding implements Unbinder {
    private InviteFriendActivity activity;
    private View btnInviteView;
    private View btnFillCodeView;
    private View tvCopyCodeView;
    private View tvRuleView;

    @UiThread
    public InviteFriendActivity_ViewBinding(InviteFriendActivity target) {
        // Uses the decor view as the lookup root, so this must run after the content view is set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public InviteFriendActivity_ViewBinding(final InviteFriendActivity activity, View source) {
        this.activity = activity;
        activity.mTvInvitationCode = Utils.findRequiredViewAsType(source, R.id.tv_invitation_code, "field 'mTvInvitationCode'", TextView.class);
        activity.mLlInvitationCode = Utils.findRequiredViewAsType(source, R.id.ll_invitation_code, "field 'mLlInvitationCode'", LinearLayout.class);
        // The description names both the field and the handler because this one view serves both,
        // and a missing view would break each of them.
        View view = Utils.findRequiredView(source, R.id.btn_invite, "field 'mBtnInvite' and method 'onBtnInviteClicked'");
        activity.mBtnInvite = Utils.castView(view, R.id.btn_invite, "field 'mBtnInvite'", UserButton.class);
        btnInviteView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                activity.onBtnInviteClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_fill_code, "field 'mBtnFillCode' and method 'onBtnFillCodeClicked'");
        activity.mBtnFillCode = Utils.castView(view, R.id.btn_fill_code, "field 'mBtnFillCode'", UserButton.class);
        btnFillCodeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                activity.onBtnFillCodeClicked();
            }
        });
        // The action bar is only bound as a field; the activity sets its left-button listener
        // itself, so unbind does not remove that listener.
        activity.mTikActionBar = Utils.findRequiredViewAsType(source, R.id.tik_action_bar, "field 'mTikActionBar'", TikActionBar.class);
        view = Utils.findRequiredView(source, R.id.tv_copy_code, "method 'onTvCopyCodeClicked'");
        tvCopyCodeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                activity.onTvCopyCodeClicked();
            }
        });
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
        InviteFriendActivity target = activity;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        activity = null;
        target.mTvInvitationCode = null;
        target.mLlInvitationCode = null;
        target.mBtnInvite = null;
        target.mBtnFillCode = null;
        target.mTikActionBar = null;

        // Listeners are removed through the stored views because the activity's button fields were
        // already nulled above, and the copy and rule texts have no activity fields at all.
        btnInviteView.setOnClickListener(null);
        btnInviteView = null;
        btnFillCodeView.setOnClickListener(null);
        btnFillCodeView = null;
        tvCopyCodeView.setOnClickListener(null);
        tvCopyCodeView = null;
        tvRuleView.setOnClickListener(null);
        tvRuleView = null;
    }
}
