/*
 * Assigns the confirm and cancel views of StreamExitConfirmDialog by id under a source view and
 * nulls them in unbind. Only one target is held, so a second unbind throws IllegalStateException.
 */
package com.melnovio.svpn.dialog;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class StreamExitConfirmDialog_ViewBinding implements Unbinder {
  private StreamExitConfirmDialog target;

  @UiThread
  public StreamExitConfirmDialog_ViewBinding(StreamExitConfirmDialog target) {
    // The decor view is the lookup root, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public StreamExitConfirmDialog_ViewBinding(StreamExitConfirmDialog target, View source) {
    this.target = target;

    // Plain findRequiredView is enough because both fields are declared as View; it throws if an
    // id is missing.
    target.confirm = Utils.findRequiredView(source, R.id.btn_confirm, "field 'confirm'");
    target.cancel = Utils.findRequiredView(source, R.id.btn_cancel, "field 'cancel'");
  }

  @Override
  @CallSuper
  public void unbind() {
    StreamExitConfirmDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.confirm = null;
    target.cancel = null;
  }
}
