/*
 * Binds WebViewActivity's action bar and content container by required lookup and nulls them on
 * unbind. The one-argument constructor searches the window's decor view, so it must run after
 * setContentView, as onCreate does through ButterKnife.bind.
 */
package com.melnovio.common.web;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.common.ResourceIds;
import com.melnovio.common.widget.TikActionBar;

public class WebViewActivity_ViewBinding implements Unbinder {
  private WebViewActivity target;

  @UiThread
  public WebViewActivity_ViewBinding(WebViewActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public WebViewActivity_ViewBinding(WebViewActivity target, View source) {
    this.target = target;

    // A missing id or a view of another type throws here rather than leaving the field null.
    target.tikActionBar = Utils.findRequiredViewAsType(source, ResourceIds.IdRes.tik_action_bar, "field 'tikActionBar'", TikActionBar.class);
    target.content = Utils.findRequiredViewAsType(source, ResourceIds.IdRes.content, "field 'content'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WebViewActivity target = this.target;
    // Unbinding works once: the target is cleared first, so repeating the call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tikActionBar = null;
    target.content = null;
  }
}
