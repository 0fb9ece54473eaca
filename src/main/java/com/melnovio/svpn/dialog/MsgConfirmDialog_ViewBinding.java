/*
 * Assigns the confirm and cancel buttons and the message view of MsgConfirmDialog by id and type
 * under a source view, and nulls them in unbind. Only one target is held, so a second unbind
 * throws IllegalStateException.
 */
package com.melnovio.svpn.dialog;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class MsgConfirmDialog_ViewBinding implements Unbinder {
  private MsgConfirmDialog target;

  @UiThread
  public MsgConfirmDialog_ViewBinding(MsgConfirmDialog target) {
    // The decor view is the lookup root, so this must run after setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MsgConfirmDialog_ViewBinding(MsgConfirmDialog target, View source) {
    this.target = target;

    target.confirm = Utils.findRequiredViewAsType(source, R.id.btn_confirm, "field 'confirm'", TextView.class);
    target.cancel = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'cancel'", TextView.class);
    target.msg = Utils.findRequiredViewAsType(source, R.id.tv_info_msg, "field 'msg'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MsgConfirmDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first makes any repeated unbind fail the check above.
    this.target = null;

    target.confirm = null;
    target.cancel = null;
    target.msg = null;
  }
}
