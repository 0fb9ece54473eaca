/*
 * Attaches RegionListActivity's view fields to the views found under a root view and sends clicks
 * on the clear, cancel and upgrade views to the activity's onViewClicked. unbind() nulls those
 * fields, removes the listeners, and throws if it is called a second time.
 */
package com.melnovio.svpn.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.common.widget.TikActionBar;
import com.melnovio.svpn.R;

public class RegionListActivity_ViewBinding implements Unbinder {
  private RegionListActivity target;

  private View llClearView;

  private View tvCancelView;

  private View ivUpgradeView;

  @UiThread
  public RegionListActivity_ViewBinding(RegionListActivity target) {
    // Uses the window's decor view as the root, so the activity's content view must already be
    // set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RegionListActivity_ViewBinding(final RegionListActivity target, View source) {
    this.target = target;

    // Each required lookup throws when the id is missing or the view has the wrong type, and the
    // message names the field.
    target.etSearch = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'etSearch'", EditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.ll_clear, "field 'llClear' and method 'onViewClicked'");
    target.llClear = Utils.castView(view, R.id.ll_clear, "field 'llClear'", LinearLayout.class);
    llClearView = view;
    // DebouncingOnClickListener ignores a click that follows another too quickly, so a double tap
    // on a button is handled only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.llSearch = Utils.findRequiredViewAsType(source, R.id.ll_search, "field 'llSearch'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.tv_cancel, "field 'tvCancel' and method 'onViewClicked'");
    target.tvCancel = Utils.castView(view, R.id.tv_cancel, "field 'tvCancel'", TextView.class);
    tvCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", ListView.class);
    target.tikActionBar = Utils.findRequiredViewAsType(source, R.id.tik_action_bar, "field 'tikActionBar'", TikActionBar.class);
    view = Utils.findRequiredView(source, R.id.iv_upgrade, "field 'ivUpgrade' and method 'onViewClicked'");
    target.ivUpgrade = Utils.castView(view, R.id.iv_upgrade, "field 'ivUpgrade'", ImageView.class);
    ivUpgradeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RegionListActivity target = this.target;
    // Clearing target first means a second call fails here instead of running the cleanup again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etSearch = null;
    target.llClear = null;
    target.llSearch = null;
    target.tvCancel = null;
    target.list = null;
    target.tikActionBar = null;
    target.ivUpgrade = null;
    target.recyclerView = null;

    // Removing the listeners drops their references to the activity.
    llClearView.setOnClickListener(null);
    llClearView = null;
    tvCancelView.setOnClickListener(null);
    tvCancelView = null;
    ivUpgradeView.setOnClickListener(null);
    ivUpgradeView = null;
  }
}
