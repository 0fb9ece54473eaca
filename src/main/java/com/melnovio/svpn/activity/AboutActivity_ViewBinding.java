/*
 * Connects AboutActivity's annotated text field and click methods to the inflated layout. The
 * constructor looks each view up under a root view, stores the text view in the activity and
 * attaches four click listeners that call back into it; unbind undoes all of this. The target
 * field doubles as the bound flag, so unbind may run only once.
 */
package com.melnovio.svpn.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class AboutActivity_ViewBinding implements Unbinder {
    private AboutActivity target;

    private View rlUpdateView;
    private View rlServiceView;
    private View rlPrivateView;
    private View ivIconView;

    @UiThread
    public AboutActivity_ViewBinding(AboutActivity target) {
        // Uses the window's decor view as the root, so the content view must already be set before
        // this runs.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AboutActivity_ViewBinding(AboutActivity target, View source) {
        this.target = target;

        // Required lookups throw if the id is absent or the view has the wrong type, and the error
        // message includes the quoted description.
        target.tvVersionName = Utils.findRequiredViewAsType(source, R.id.tv_version_name, "field 'tvVersionName'", TextView.class);
        rlUpdateView = Utils.findRequiredView(source, R.id.rl_update, "method 'onRlUpdateClicked'");
        // The debouncing listener ignores clicks that arrive before the main thread re-enables it
        // after the previous one, so a double tap within one frame calls the handler once.
        rlUpdateView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRlUpdateClicked();
            }
        });
        rlServiceView = Utils.findRequiredView(source, R.id.rl_service, "method 'onRlServiceClicked'");
        rlServiceView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRlServiceClicked();
            }
        });
        rlPrivateView = Utils.findRequiredView(source, R.id.rl_private, "method 'onRlPrivateClicked'");
        rlPrivateView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRlPrivateClicked();
            }
        });
        ivIconView = Utils.findRequiredView(source, R.id.iv_icon, "method 'onIconClick'");
        ivIconView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onIconClick();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        AboutActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared first, so a second unbind fails the null check instead of running again.
        this.target = null;

        target.tvVersionName = null;

        // Removing the listeners drops the views' references to the anonymous listeners, and with
        // them to the activity and this binding.
        rlUpdateView.setOnClickListener(null);
        rlUpdateView = null;
        rlServiceView.setOnClickListener(null);
        rlServiceView = null;
        rlPrivateView.setOnClickListener(null);
        rlPrivateView = null;
        ivIconView.setOnClickListener(null);
        ivIconView = null;
    }
}
