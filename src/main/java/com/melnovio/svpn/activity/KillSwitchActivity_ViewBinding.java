/*
 * Binds KillSwitchActivity's label, selector and right image, and forwards taps on the selector to
 * onIvSelectClicked through a debounced listener. Only the selector is clickable; it is looked up
 * once, cast for the activity's field and also kept here so unbind can detach its listener. unbind
 * clears the three activity fields and throws if the binding was already cleared.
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

public class KillSwitchActivity_ViewBinding implements Unbinder {
    private KillSwitchActivity activity;
    private View ivSelectView;

    @UiThread
    public KillSwitchActivity_ViewBinding(KillSwitchActivity target) {
        // Looks up views under the decor view, so setContentView must already have run.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public KillSwitchActivity_ViewBinding(final KillSwitchActivity activity, View source) {
        this.activity = activity;
        activity.tvKs = Utils.findRequiredViewAsType(source, R.id.tv_ks, "field 'tvKs'", TextView.class);
        View view = Utils.findRequiredView(source, R.id.iv_select, "field 'ivSelect' and method 'onIvSelectClicked'");
        activity.ivSelect = Utils.castView(view, R.id.iv_select, "field 'ivSelect'", ImageView.class);
        ivSelectView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                activity.onIvSelectClicked();
            }
        });
        // ivRight is bound after the selector's listener is attached; a missing view here throws
        // from findRequiredViewAsType just like the earlier lookups.
        activity.ivRight = Utils.findRequiredViewAsType(source, R.id.iv_right, "field 'ivRight'", ImageView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        KillSwitchActivity target = activity;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        activity = null;
        target.tvKs = null;
        target.ivSelect = null;
        target.ivRight = null;
        ivSelectView.setOnClickListener(null);
        ivSelectView = null;
    }
}
