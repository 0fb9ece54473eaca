/*
 * Finds each of the action bar's child views by id in a source view, assigns it to the bar's
 * fields, and routes debounced clicks on the back view to onViewClicked. unbind clears those
 * fields and that listener, and may run only once, because a second call throws.
 */
package com.melnovio.common.widget;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.common.ResourceIds;

public class TikActionBar_ViewBinding implements Unbinder {
    private TikActionBar target;

    /**
     * Kept so unbind can detach the click listener from the back view.
     */
    private View view;

    @UiThread
    public TikActionBar_ViewBinding(TikActionBar target) {
        // The bar serves as its own source, so ids are searched among its inflated children.
        this(target, target);
    }

    @UiThread
    public TikActionBar_ViewBinding(final TikActionBar target, View source) {
        this.target = target;
        // findRequiredView throws when the id is absent, and the description string names the
        // field and method in that error.
        View view = Utils.findRequiredView(source, ResourceIds.IdRes.back, "field 'mBack' and method 'onViewClicked'");
        target.mBack = Utils.castView(view, ResourceIds.IdRes.back, "field 'mBack'", ImageView.class);
        this.view = view;
        // The debouncing wrapper suppresses rapid repeat clicks before calling the bar's handler.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked();
            }
        });
        target.tvTiTle = Utils.findRequiredViewAsType(source, ResourceIds.IdRes.title, "field 'tvTiTle'", TextView.class);
        target.rightTitle = Utils.findRequiredViewAsType(source, ResourceIds.IdRes.right_title, "field 'rightTitle'", TextView.class);
        target.ivSubLeftIcon = Utils.findRequiredViewAsType(source, ResourceIds.IdRes.iv_sub_left_icon, "field 'ivSubLeftIcon'", ImageView.class);
        target.ivRight = Utils.findRequiredViewAsType(source, ResourceIds.IdRes.iv_right, "field 'ivRight'", ImageView.class);
        target.content = Utils.findRequiredViewAsType(source, ResourceIds.IdRes.content, "field 'content'", FrameLayout.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        TikActionBar target = this.target;
        // target doubles as the bound flag: null means unbind has already run.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mBack = null;
        target.tvTiTle = null;
        target.rightTitle = null;
        target.ivSubLeftIcon = null;
        target.ivRight = null;
        target.content = null;

        view.setOnClickListener(null);
        view = null;
    }
}
