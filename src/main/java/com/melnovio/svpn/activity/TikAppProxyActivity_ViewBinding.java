package com.melnovio.svpn.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.d1_2;
import androidx.annotation.i_2;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

/**
 * Binds the eight views by id into the activity's fields; unbind nulls them all.
 */
public class TikAppProxyActivity_ViewBinding implements Unbinder {
    private TikAppProxyActivity target;

    @d1_2
    public TikAppProxyActivity_ViewBinding(TikAppProxyActivity target) {
        // Uses the window's decor view as the root for the lookups.
        this(target, target.getWindow().getDecorView());
    }

    @d1_2
    public TikAppProxyActivity_ViewBinding(TikAppProxyActivity target, View source) {
        this.target = target;

        target.recyclerView = Utils.f(source, R.id.recyclerview, "field 'recyclerView'", RecyclerView.class);
        target.ivProxyEnable = Utils.f(source, R.id.iv_proxy_enable, "field 'ivProxyEnable'", ImageView.class);
        target.llAppProxy = Utils.f(source, R.id.ll_app_proxy, "field 'llAppProxy'", LinearLayout.class);
        target.ivAll = Utils.f(source, R.id.iv_all, "field 'ivAll'", ImageView.class);
        target.etSearch = Utils.f(source, R.id.et_search, "field 'etSearch'", EditText.class);
        target.llClear = Utils.f(source, R.id.ll_clear, "field 'llClear'", LinearLayout.class);
        target.llSearch = Utils.f(source, R.id.ll_search, "field 'llSearch'", LinearLayout.class);
        target.tvCancel = Utils.f(source, R.id.tv_cancel, "field 'tvCancel'", TextView.class);
    }

    @Override
    @i_2
    public void unbind() {
        TikAppProxyActivity target = this.target;
        // Unbinding is allowed once; a second call throws because target is already null.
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
