/*
 * Binds and releases the single name TextView of a RegionAdapter.HeaderViewHolder. The constructor
 * finds it by id in the header row, and unbind nulls it after dropping the target, so a repeated
 * unbind throws.
 */
package com.melnovio.svpn.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class RegionAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
  private RegionAdapter.HeaderViewHolder target;

  @UiThread
  public RegionAdapter$HeaderViewHolder_ViewBinding(RegionAdapter.HeaderViewHolder target,
      View source) {
    this.target = target;

    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RegionAdapter.HeaderViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
  }
}
