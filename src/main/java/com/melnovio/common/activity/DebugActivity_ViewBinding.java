/*
 * Binder for DebugActivity: the constructor finds tv_config in the given view, or the window's
 * decor view, and assigns it to tvConfig, and unbind clears that field and the target.
 */
package com.melnovio.common.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.common.R;

public class DebugActivity_ViewBinding implements Unbinder {
    private DebugActivity target;

    @UiThread
    public DebugActivity_ViewBinding(DebugActivity target) {
        // Uses the window's decor view as the root for the view search.
        this(target, target.getWindow().getDecorView());
    }

    @CallSuper
    @Override
    public void unbind() {
        DebugActivity target = this.target;
        // A second unbind throws, because the first call has already nulled target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvConfig = null;
    }

    @UiThread
    public DebugActivity_ViewBinding(DebugActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws, naming the field, when the view is missing or of the
        // wrong type.
        target.tvConfig = Utils.findRequiredViewAsType(source, R.id.tv_config, "field 'tvConfig'", TextView.class);
    }
}
