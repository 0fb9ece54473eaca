/*
 * ButterKnife binding for TikFeedbackDialog: the constructor finds two input fields in the source
 * view and stores them on the target, then attaches debounced click listeners to the submit
 * button, the close icon and the live-chat text, each calling one handler method on the target. It
 * keeps those three views so unbind can detach their listeners and clear the target's fields. Each
 * bind pairs with one unbind; a second unbind throws.
 */
package com.melnovio.svpn.dialog;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class TikFeedbackDialog_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and cleared by unbind; null marks the binding as released.
     */
    private TikFeedbackDialog target;
    private View viewSubmit;
    private View viewLiveChat;
    private View viewLine;

    @UiThread
    public TikFeedbackDialog_ViewBinding(final TikFeedbackDialog target, View source) {
        this.target = target;
        // Throws IllegalStateException naming the field if the view is missing or is not an
        // EditText.
        target.etFeedback = Utils.findRequiredViewAsType(source, R.id.et_feedback, "field 'etFeedback'", EditText.class);
        target.etMail = Utils.findRequiredViewAsType(source, R.id.et_mail, "field 'etMail'", EditText.class);
        // Throws IllegalStateException naming the method if btn_feedback_submit is absent. The view is kept
        // so unbind can detach its listener.
        View findRequiredView = Utils.findRequiredView(source, R.id.btn_feedback_submit, "method 'onFeedbackSubmitClicked'");
        this.viewSubmit = findRequiredView;
        // DebouncingOnClickListener ignores a click that follows an accepted one too quickly, so a
        // rapid double tap reaches the handler once.
        findRequiredView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onFeedbackSubmitClicked();
            }
        });
        View findRequiredView2 = Utils.findRequiredView(source, R.id.iv_close, "method 'onDialogCloseClicked'");
        // The close icon's view is kept in viewLine so unbind can clear its listener.
        this.viewLine = findRequiredView2;
        findRequiredView2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onDialogCloseClicked();
            }
        });
        View findRequiredView3 = Utils.findRequiredView(source, R.id.tv_go_online_chat, "method 'onViewClicked'");
        this.viewLiveChat = findRequiredView3;
        findRequiredView3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        TikFeedbackDialog target = this.target;
        // A second unbind finds target null and throws instead of clearing again.
        if (target != null) {
            this.target = null;
            target.etFeedback = null;
            target.etMail = null;
            this.viewSubmit.setOnClickListener(null);
            this.viewSubmit = null;
            this.viewLine.setOnClickListener(null);
            this.viewLine = null;
            this.viewLiveChat.setOnClickListener(null);
            this.viewLiveChat = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
