/*
 * Binds UserInputText's EditText, eye icon and underline by id and routes eye taps to
 * onViewClicked through a debounced listener. unbind nulls the fields, detaches that listener, and
 * may only run once.
 */
package com.melnovio.svpn.view;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class UserInputText_ViewBinding implements Unbinder {
  private UserInputText target;

  /**
   * Kept so unbind can remove the listener from the eye icon.
   */
  private View ivLockView;

  @UiThread
  public UserInputText_ViewBinding(UserInputText target) {
    this(target, target);
  }

  @UiThread
  public UserInputText_ViewBinding(final UserInputText target, View source) {
    this.target = target;

    target.et = Utils.findRequiredViewAsType(source, R.id.et, "field 'et'", EditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.iv_lock, "field 'ivLock' and method 'onViewClicked'");
    target.ivLock = Utils.castView(view, R.id.iv_lock, "field 'ivLock'", ImageView.class);
    ivLockView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    // The underline is a plain View with no listener.
    target.line = Utils.findRequiredView(source, R.id.line, "field 'line'");
  }

  @Override
  @CallSuper
  public void unbind() {
    UserInputText target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.et = null;
    target.ivLock = null;
    target.line = null;

    // Removing the listener drops the anonymous class that holds target, so the icon no longer
    // reaches the input after unbind.
    ivLockView.setOnClickListener(null);
    ivLockView = null;
  }
}
