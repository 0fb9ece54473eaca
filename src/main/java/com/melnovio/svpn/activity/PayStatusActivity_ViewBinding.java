/*
 * Fills PayStatusActivity's six view fields from the layout and hooks the close icon to
 * onIvCloseClicked through a debouncing listener. btnStart gets no listener here because the
 * activity sets its own at runtime. unbind clears the fields and the close listener, and throws if
 * it is called a second time.
 */
package com.melnovio.svpn.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class PayStatusActivity_ViewBinding implements Unbinder {
    private PayStatusActivity target;

    private View viewIvClose;

    @UiThread
    public PayStatusActivity_ViewBinding(PayStatusActivity target) {
        // Searching from the window's decor view covers the whole layout, so setContentView must
        // have run before this.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public PayStatusActivity_ViewBinding(final PayStatusActivity target, View source) {
        this.target = target;

        View view;
        target.ivSuccessBg = Utils.findRequiredViewAsType(source, R.id.iv_success_bg, "field 'ivSuccessBg'", ImageView.class);
        // iv_close is both a field and a click target. It is found once as a plain View, kept for
        // unbind, and then cast to ImageView for the field.
        view = Utils.findRequiredView(source, R.id.iv_close, "field 'ivClose' and method 'onIvCloseClicked'");
        target.ivClose = Utils.castView(view, R.id.iv_close, "field 'ivClose'", ImageView.class);
        viewIvClose = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onIvCloseClicked();
            }
        });
        target.ivSuccessIcon = Utils.findRequiredViewAsType(source, R.id.iv_success_icon, "field 'ivSuccessIcon'", ImageView.class);
        target.tvPayTitle = Utils.findRequiredViewAsType(source, R.id.tv_pay_title, "field 'tvPayTitle'", TextView.class);
        target.tvPayDesc = Utils.findRequiredViewAsType(source, R.id.tv_pay_desc, "field 'tvPayDesc'", TextView.class);
        target.btnStart = Utils.findRequiredViewAsType(source, R.id.btn_start, "field 'btnStart'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        PayStatusActivity target = this.target;
        // The first unbind nulls target, so a repeated call stops here with an exception.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivSuccessBg = null;
        target.ivClose = null;
        target.ivSuccessIcon = null;
        target.tvPayTitle = null;
        target.tvPayDesc = null;
        target.btnStart = null;

        viewIvClose.setOnClickListener(null);
        viewIvClose = null;
    }
}
