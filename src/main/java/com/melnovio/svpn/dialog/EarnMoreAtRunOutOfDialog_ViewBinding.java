/*
 * Assigns the three annotated views of EarnMoreAtRunOutOfDialog by looking them up by id under a
 * source view, and nulls them again in unbind. Only one target is held, so a binding can be
 * unbound once; a second call throws IllegalStateException.
 */
package com.melnovio.svpn.dialog;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class EarnMoreAtRunOutOfDialog_ViewBinding implements Unbinder {
  private EarnMoreAtRunOutOfDialog target;

  @UiThread
  public EarnMoreAtRunOutOfDialog_ViewBinding(EarnMoreAtRunOutOfDialog target) {
    // Uses the dialog window's decor view as the lookup root, so the content view must already be
    // set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EarnMoreAtRunOutOfDialog_ViewBinding(EarnMoreAtRunOutOfDialog target, View source) {
    this.target = target;

    // findRequiredView throws if the id is not in the layout, naming the quoted field in the
    // message.
    target.watchAd = Utils.findRequiredView(source, R.id.btn_get_2_hour, "field 'watchAd'");
    target.ignore = Utils.findRequiredView(source, R.id.tv_ignore_eran, "field 'ignore'");
    target.tvAvailable = Utils.findRequiredViewAsType(source, R.id.tv_available_time, "field 'tvAvailable'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EarnMoreAtRunOutOfDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first makes any later unbind fail the check above.
    this.target = null;

    target.watchAd = null;
    target.ignore = null;
    target.tvAvailable = null;
  }
}
