/*
 * Fills SettingItemView's three bound view fields by looking each id up under a source view, and
 * clears them again on unbind. The one-argument constructor uses the view itself as the source.
 */
package com.melnovio.common.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.common.ResourceIds;

public class SettingItemView_ViewBinding implements Unbinder {
  private SettingItemView target;

  @UiThread
  public SettingItemView_ViewBinding(SettingItemView target) {
    this(target, target);
  }

  @UiThread
  public SettingItemView_ViewBinding(SettingItemView target, View source) {
    this.target = target;

    // Required lookups: a missing id or a view of another type throws at bind time instead of
    // leaving a null field.
    target.ivProtoCheck = Utils.findRequiredViewAsType(source, ResourceIds.IdRes.iv_proto_check, "field 'ivProtoCheck'", ImageView.class);
    target.tvProtoTitle = Utils.findRequiredViewAsType(source, ResourceIds.IdRes.tv_proto_title, "field 'tvProtoTitle'", TextView.class);
    target.tvProtoContent = Utils.findRequiredViewAsType(source, ResourceIds.IdRes.tv_proto_content, "field 'tvProtoContent'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingItemView target = this.target;
    // Unbinding works once, because the target reference is dropped before the fields are nulled,
    // so a second call finds null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivProtoCheck = null;
    target.tvProtoTitle = null;
    target.tvProtoContent = null;
  }
}
