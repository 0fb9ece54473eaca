/*
 * Binds UserButton's label and container fields by required lookup under a source view, and nulls
 * them on unbind. The one-argument constructor uses the button itself as that source.
 */
package com.melnovio.common.view;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.common.ResourceIds;

public class UserButton_ViewBinding implements Unbinder {
  private UserButton target;

  @UiThread
  public UserButton_ViewBinding(UserButton target) {
    this(target, target);
  }

  @UiThread
  public UserButton_ViewBinding(UserButton target, View source) {
    this.target = target;

    // Each lookup throws if its id is absent or names another view type.
    target.tv = Utils.findRequiredViewAsType(source, ResourceIds.IdRes.tv, "field 'tv'", TextView.class);
    target.rlContent = Utils.findRequiredViewAsType(source, ResourceIds.IdRes.rl_content, "field 'rlContent'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UserButton target = this.target;
    // A second unbind throws, since the first clears the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv = null;
    target.rlContent = null;
  }
}
