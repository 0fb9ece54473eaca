/*
 * Wires ProtocolActivity's six protocol rows. Each row is looked up by id in the given view tree,
 * cast to SettingItemView and stored in the matching activity field, then given a debounced click
 * listener that calls that row's handler. Each raw View is kept so unbind can detach its listener.
 * Unbind then clears the activity fields and these references, after which the binding cannot be
 * used again.
 */
package com.melnovio.common.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.common.ResourceIds.IdRes;
import com.melnovio.common.view.SettingItemView;

public class ProtocolActivity_ViewBinding implements Unbinder {
  private ProtocolActivity target;

  /**
   * Views that hold the click listeners, kept apart from the activity fields so unbind can still
   * reach them after nulling those fields.
   */
  private View autoView;
  private View sswView;
  private View tcpView;
  private View tcpClassicalView;
  private View trojanView;
  private View gtsView;

  @UiThread
  public ProtocolActivity_ViewBinding(ProtocolActivity target) {
    // Searches from the decor view, so all six ids must be present in the activity's layout or
    // construction fails.
    this(target, target.getWindow().getDecorView());
  }

  @Override
  @CallSuper
  public void unbind() {
    ProtocolActivity target = this.target;
    // Clearing target first makes a second unbind call fail at once instead of touching
    // already-cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.protoAuto = null;
    target.protoSsw = null;
    target.protoTcp = null;
    target.protoTcpClassical = null;
    target.protoTrojan = null;
    target.protoGts = null;

    // Each listener holds a reference to the activity, so detaching it stops the views from
    // keeping the finished screen reachable.
    autoView.setOnClickListener(null);
    autoView = null;
    sswView.setOnClickListener(null);
    sswView = null;
    tcpView.setOnClickListener(null);
    tcpView = null;
    tcpClassicalView.setOnClickListener(null);
    tcpClassicalView = null;
    trojanView.setOnClickListener(null);
    trojanView = null;
    gtsView.setOnClickListener(null);
    gtsView = null;
  }

  @UiThread
  public ProtocolActivity_ViewBinding(final ProtocolActivity target, View source) {
    this.target = target;

    // One id variable is reused for all six rows; it is passed to castView so a view of the wrong
    // type is reported with the id that was looked up.
    int __id_idRes = IdRes.proto_auto;
    View autoView = Utils.findRequiredView(source, __id_idRes, "field 'protoAuto' and method 'onProtoAutoClicked'");
    target.protoAuto = Utils.castView(autoView,__id_idRes,"field 'protoAuto'", SettingItemView.class);
    this.autoView = autoView;
    // DebouncingOnClickListener ignores clicks until the main thread runs the re-enable it posts
    // after each click, so a quick double tap on any row reaches its handler once.
    autoView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onProtoAutoClicked();
      }
    });
    __id_idRes = IdRes.proto_ssw;
    View sswView = Utils.findRequiredView(source, __id_idRes, "field 'protoSsw' and method 'onProtoSswClicked'");
    target.protoSsw = Utils.castView(sswView,__id_idRes,"field 'protoSsw'", SettingItemView.class);
    this.sswView = sswView;
    sswView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onProtoSswClicked();
      }
    });
    __id_idRes = IdRes.proto_tcp;
    View tcpView = Utils.findRequiredView(source, __id_idRes, "field 'protoTcp' and method 'onProtoTcpClicked'");
    target.protoTcp = Utils.castView(tcpView,__id_idRes,"field 'protoTcp'", SettingItemView.class);
    this.tcpView = tcpView;
    tcpView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onProtoTcpClicked();
      }
    });
    __id_idRes = IdRes.proto_tcp_classical;
    View tcpClassicalView = Utils.findRequiredView(source, __id_idRes, "field 'protoTcpClassical' and method 'onProtoTcpClassicalClicked'");
    target.protoTcpClassical = Utils.castView(tcpClassicalView,__id_idRes,"field 'protoTcpClassical'", SettingItemView.class);
    this.tcpClassicalView = tcpClassicalView;
    tcpClassicalView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onProtoTcpClassicalClicked();
      }
    });
    __id_idRes = IdRes.proto_trojan;
    View trojanView = Utils.findRequiredView(source, __id_idRes, "field 'protoTrojan' and method 'onProtoTrojanClicked'");
    target.protoTrojan = Utils.castView(trojanView,__id_idRes,"field 'protoTrojan'", SettingItemView.class);
    this.trojanView = trojanView;
    trojanView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onProtoTrojanClicked();
      }
    });
    __id_idRes = IdRes.proto_gts;
    View gtsView = Utils.findRequiredView(source, __id_idRes, "field 'protoGts' and method 'onProtoGtsClicked'");
    target.protoGts = Utils.castView(gtsView,__id_idRes,"field 'protoGts'", SettingItemView.class);
    this.gtsView = gtsView;
    gtsView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onProtoGtsClicked();
      }
    });
  }
}
