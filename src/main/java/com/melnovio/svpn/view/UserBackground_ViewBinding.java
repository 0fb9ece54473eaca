/*
 * Binds UserBackground's title and subtitle TextViews by id and clears them on unbind; the layout
 * must contain both ids as TextViews or construction throws IllegalStateException.
 */
package com.melnovio.svpn.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class UserBackground_ViewBinding implements Unbinder {
  private UserBackground target;

  @UiThread
  public UserBackground_ViewBinding(UserBackground target) {
    // The view searches its own children.
    this(target, target);
  }

  @UiThread
  public UserBackground_ViewBinding(UserBackground target, View source) {
    this.target = target;

    target.tv = Utils.findRequiredViewAsType(source, R.id.tv, "field 'tv'", TextView.class);
    target.tvSubTitle = Utils.findRequiredViewAsType(source, R.id.tv_sub_title, "field 'tvSubTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UserBackground target = this.target;
    // Calling unbind twice throws, since the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv = null;
    target.tvSubTitle = null;
  }
}
