/*
 * ButterKnife binding for TikAppProxyActivity: the constructor looks up each @BindView id under a
 * root view and assigns it to the activity's package-private field, and unbind clears those fields
 * again.
 */
package com.melnovio.svpn.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.annotation.CallSuper;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class TikAppProxyActivity_ViewBinding implements Unbinder {
    private TikAppProxyActivity target;

    @UiThread
    public TikAppProxyActivity_ViewBinding(TikAppProxyActivity target) {
        // With no explicit root, the window's decor view is searched, which covers the whole
        // activity layout.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public TikAppProxyActivity_ViewBinding(TikAppProxyActivity target, View source) {
        this.target = target;

        // Each lookup is required: a missing id or a view of the wrong type makes
        // findRequiredViewAsType throw, with the quoted field name in the message.
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerView'", RecyclerView.class);
        target.ivProxyEnable = Utils.findRequiredViewAsType(source, R.id.iv_proxy_enable, "field 'ivProxyEnable'", ImageView.class);
        target.llAppProxy = Utils.findRequiredViewAsType(source, R.id.ll_app_proxy, "field 'llAppProxy'", LinearLayout.class);
        target.ivAll = Utils.findRequiredViewAsType(source, R.id.iv_all, "field 'ivAll'", ImageView.class);
        target.etSearch = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'etSearch'", EditText.class);
        target.llClear = Utils.findRequiredViewAsType(source, R.id.ll_clear, "field 'llClear'", LinearLayout.class);
        target.llSearch = Utils.findRequiredViewAsType(source, R.id.ll_search, "field 'llSearch'", LinearLayout.class);
        target.tvCancel = Utils.findRequiredViewAsType(source, R.id.tv_cancel, "field 'tvCancel'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TikAppProxyActivity target = this.target;
        // target doubles as the bound flag, so a second unbind throws instead of silently doing
        // nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        target.ivProxyEnable = null;
        target.llAppProxy = null;
        target.ivAll = null;
        target.etSearch = null;
        target.llClear = null;
        target.llSearch = null;
        target.tvCancel = null;
    }
}
