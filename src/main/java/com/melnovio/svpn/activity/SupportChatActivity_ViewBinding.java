/*
 * Binds SupportChatActivity's hint text, input field, send icon, message list and swipe-refresh
 * layout through ButterKnife. The hint and send views both forward clicks to the single
 * onClick(View) handler, which gets the clicked view so it can tell them apart. unbind clears the
 * fields and detaches both listeners, and may run only once.
 */
package com.melnovio.svpn.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class SupportChatActivity_ViewBinding implements Unbinder {
  private SupportChatActivity target;

  private View tvHintView;

  private View ivSendView;

  @UiThread
  public SupportChatActivity_ViewBinding(SupportChatActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SupportChatActivity_ViewBinding(final SupportChatActivity target, View source) {
    this.target = target;

    View view;
    // tvHint is both a field and a click target, so it is found untyped first, then the same
    // instance is cast and given a listener.
    view = Utils.findRequiredView(source, R.id.tv_hint, "field 'tvHint' and method 'onClick'");
    target.tvHint = Utils.castView(view, R.id.tv_hint, "field 'tvHint'", TextView.class);
    tvHintView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.etInput = Utils.findRequiredViewAsType(source, R.id.et_input, "field 'etInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.iv_send, "field 'ivSend' and method 'onClick'");
    target.ivSend = Utils.castView(view, R.id.iv_send, "field 'ivSend'", ImageView.class);
    ivSendView = view;
    // A second tap before the listener re-enables on the main thread is dropped, so one press
    // reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.swipe = Utils.findRequiredViewAsType(source, R.id.swipe, "field 'swipe'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The local copy lets the null check reject a second unbind before any field is touched.
    SupportChatActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvHint = null;
    target.etInput = null;
    target.ivSend = null;
    target.recyclerView = null;
    target.swipe = null;

    // Detaching the listeners drops their references to the activity through the captured target.
    tvHintView.setOnClickListener(null);
    tvHintView = null;
    ivSendView.setOnClickListener(null);
    ivSendView = null;
  }
}
