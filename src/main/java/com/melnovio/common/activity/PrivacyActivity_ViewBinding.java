/*
 * Binds PrivacyActivity's accept button and content text view from a view tree, routes accept
 * clicks to onViewClicked, and undoes all of it in unbind. The constructor must run before those
 * fields are read, and unbind may run only once.
 */
package com.melnovio.common.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.common.ResourceIds.IdRes;
import com.melnovio.common.view.UserButton;

public class PrivacyActivity_ViewBinding implements Unbinder {
  private PrivacyActivity target;

  private View acceptView;

  @UiThread
  public PrivacyActivity_ViewBinding(PrivacyActivity target) {
    // Uses the window's decor view as the search root, so both ids must exist somewhere in the
    // activity's content or construction throws.
    this(target, target.getWindow().getDecorView());
  }

  @Override
  @CallSuper
  public void unbind() {
    PrivacyActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnAccept = null;
    target.tvContent = null;

    // Detaching the listener drops the anonymous listener's reference to the old target from the
    // button view.
    acceptView.setOnClickListener(null);
    acceptView = null;
  }

  @UiThread
  public PrivacyActivity_ViewBinding(final PrivacyActivity target, View source) {
    this.target = target;

    int __id_idRes = IdRes.btn_accept;
    View acceptView = Utils.findRequiredView(source, __id_idRes, "field 'btnAccept' and method 'onViewClicked'");
    target.btnAccept = Utils.castView(acceptView,__id_idRes,"field 'btnAccept'", UserButton.class);
    this.acceptView = acceptView;
    acceptView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    target.tvContent = Utils.findRequiredViewAsType(source, IdRes.tv_content, "field 'tvContent'", TextView.class);
  }
}
