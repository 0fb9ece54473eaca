/*
 * Shows one checked row per transport protocol, starting from the one LineManager currently holds.
 * Tapping an unchecked row saves that protocol, announces it on the default EventBus and closes
 * the screen. Both TCP rows save Proto.ss, and only LineManager's classical flag tells them apart,
 * so each TCP handler sets that flag before saving.
 */
package com.melnovio.common.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovio.common.ResourceIds.IdRes;
import com.melnovio.common.ResourceIds.LayoutRes;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.connect.ConnectInfo;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.view.SettingItemView;

import events.ModeEvents;

import org.greenrobot.eventbus.EventBus;

@SuppressLint("NonConstantResourceId")
public class ProtocolActivity extends BaseActivity {

  @BindView(IdRes.proto_auto)
  SettingItemView protoAuto;
  @BindView(IdRes.proto_ssw)
  SettingItemView protoSsw;
  @BindView(IdRes.proto_tcp)
  SettingItemView protoTcp;
  @BindView(IdRes.proto_tcp_classical)
  SettingItemView protoTcpClassical;
  @BindView(IdRes.proto_trojan)
  SettingItemView protoTrojan;
  @BindView(IdRes.proto_gts)
  SettingItemView protoGts;

  /**
   * Name of the protocol active when the screen opened; it is set once in selectCurrentProto.
   */
  private String currentProto;

  @Override
  protected boolean isDarkMode() {
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutRes.activity_protocol);
    ButterKnife.bind(this);
    selectCurrentProto();
  }

  @OnClick(IdRes.proto_auto)
  public void onProtoAutoClicked() {
    // Tapping the row that is already checked does nothing, so no save, event or finish happens.
    if (!protoAuto.isChecked()) {
      connectWithProto(ConnectInfo.Proto.auto);
    }
  }

  @OnClick(IdRes.proto_gts)
  public void onProtoGtsClicked() {
    if (!protoGts.isChecked()) {
      connectWithProto(ConnectInfo.Proto.gts);
    }

  }

  @OnClick(IdRes.proto_ssw)
  public void onProtoSswClicked() {
    if (!protoSsw.isChecked()) {
      connectWithProto(ConnectInfo.Proto.ssw);
    }
  }

  @OnClick(IdRes.proto_tcp_classical)
  public void onProtoTcpClassicalClicked() {
    if (!protoTcpClassical.isChecked()) {
      // The flag is set before saving because Proto.ss alone cannot tell the two TCP rows apart;
      // switching from plain TCP to classical keeps the saved proto as ss and changes only this
      // flag.
      LineManager.getInstance().setSsClassical(true);
      connectWithProto(ConnectInfo.Proto.ss);
    }
  }

  @OnClick(IdRes.proto_tcp)
  public void onProtoTcpClicked() {
    if (!protoTcp.isChecked()) {
      LineManager.getInstance().setSsClassical(false);
      connectWithProto(ConnectInfo.Proto.ss);
    }
  }

  @OnClick(IdRes.proto_trojan)
  public void onProtoTrojanClicked() {
    if (!protoTrojan.isChecked()) {
      connectWithProto(ConnectInfo.Proto.trojan);
    }
  }

  private void selectCurrentProto() {
    currentProto = LineManager.getInstance().getProto().getName();
    // Matches the name exactly, including the lowercase "auto"; a name not listed here leaves
    // every row unchecked.
    switch (currentProto) {
      case "SS":
        if (LineManager.getInstance().isSsClassical()) {
          protoTcpClassical.setCheck(true);
        } else {
          protoTcp.setCheck(true);
        }
        break;
      case "TROJAN":
        protoTrojan.setCheck(true);
        break;
      case "SSW":
        protoSsw.setCheck(true);
        break;
      case "GTS":
        protoGts.setCheck(true);
        break;
      case "auto":
        protoAuto.setCheck(true);
        break;
    }
  }

  private void connectWithProto(ConnectInfo.Proto proto) {
    // The choice is stored before the ModeChangeEvent carrying its name is posted, and the screen
    // finishes right after.
    LineManager.getInstance().saveProto(proto);
    EventBus.getDefault().post(new ModeEvents.ModeChangeEvent(proto.getName()));
    finish();
  }
}
