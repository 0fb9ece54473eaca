/*
 * ButterKnife binding for TokUseGuideActivity: it finds the confirm button, stores it in the
 * activity field and routes its clicks to onViewClicked; unbind undoes both.
 */
package com.melnovio.svpn.activity;

import android.view.View;
import android.widget.Button;

import androidx.annotation.UiThread;
import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class TokUseGuideActivity_ViewBinding implements Unbinder {
    private TokUseGuideActivity target;

    private View btnConfirmView;

    @UiThread
    public TokUseGuideActivity_ViewBinding(TokUseGuideActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public TokUseGuideActivity_ViewBinding(final TokUseGuideActivity target,
                                           View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.btn_confirm, "field 'btnConfirm' and method 'onViewClicked'");
        target.btnConfirm = Utils.castView(view, R.id.btn_confirm, "field 'btnConfirm'", Button.class);
        btnConfirmView = view;
        // DebouncingOnClickListener ignores further clicks until the current one has been
        // dispatched, so a fast double tap calls finish once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        TokUseGuideActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnConfirm = null;

        // The listener is removed so the button no longer holds the activity through the anonymous
        // class.
        btnConfirmView.setOnClickListener(null);
        btnConfirmView = null;
    }
}
