/*
 * Assigns the four annotated views of EarnMoreDialog, including the ad-wait hint, by id under a
 * source view, and nulls them in unbind. Only one target is held, so a second unbind throws
 * IllegalStateException.
 */
package com.melnovio.svpn.dialog;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class EarnMoreDialog_ViewBinding implements Unbinder {
  private EarnMoreDialog target;

  @UiThread
  public EarnMoreDialog_ViewBinding(EarnMoreDialog target) {
    // The decor view is the lookup root, so this must run after setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EarnMoreDialog_ViewBinding(EarnMoreDialog target, View source) {
    this.target = target;

    target.watchAd = Utils.findRequiredView(source, R.id.btn_get_2_hour, "field 'watchAd'");
    target.ignore = Utils.findRequiredView(source, R.id.tv_ignore_eran, "field 'ignore'");
    target.tvAvailable = Utils.findRequiredViewAsType(source, R.id.tv_available_time, "field 'tvAvailable'", TextView.class);
    // findRequiredViewAsType also checks the class, so a hint view that is not a TextView fails
    // here and not at first use.
    target.tvBlockAdHint = Utils.findRequiredViewAsType(source, R.id.tv_block_ad_hint, "field 'tvBlockAdHint'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EarnMoreDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first makes a repeated unbind fail the check above.
    this.target = null;

    target.watchAd = null;
    target.ignore = null;
    target.tvAvailable = null;
    target.tvBlockAdHint = null;
  }
}
