/*
 * Drives a reconnect confirmation dialog: callers set the reason text, cancel-button wording, ad
 * badge and click listeners through chained setters, and onCreate inflates the layout, binds the
 * views and applies whatever was set. Setters called before onCreate only store state, because the
 * update helpers return early while the views are unbound; onCreate then runs both helpers again.
 * Clicks on the confirm view and the cancel label go to handleClick with the matching listener and
 * button constant.
 */
package com.melnovio.svpn.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovio.common.dialog.LifecycleDialog;
import com.melnovio.svpn.R;

public class NewConnectConfirmDialog extends LifecycleDialog {
  @BindView(R.id.tv_work_next_time)
  protected TextView cancel;
  @BindView(R.id.view_ad_icon)
  protected View icAd;
  @BindView(R.id.tv_reconnect_action_text)
  protected TextView textConfirm;
  @BindView(R.id.view_reconnect_with_ad)
  protected View viewConfirm;
  private DialogInterface.OnClickListener cancelListener;
  private DialogInterface.OnClickListener confirmListener;
  @BindView(R.id.tv_reconnect_reason)
  protected TextView tvReason;
  private CharSequence reasonText;
  private boolean giveUpMode = false;
  private boolean showAdIcon = false;

  public NewConnectConfirmDialog(@NonNull Context context) {
    super(context, R.style.alert_dialog);
    reasonText = "";
  }

  /**
   * Returns early until the views are bound; only icAd is checked because all views are bound
   * together in onCreate.
   */
  private void updateConfirmView() {
    if (icAd == null) {
      return;
    }
    if (showAdIcon) {
      icAd.setVisibility(View.VISIBLE);
      textConfirm.setText(R.string.reconnect_action_confirm_ad);
    } else {
      icAd.setVisibility(View.GONE);
      textConfirm.setText(R.string.reconnect_action_confirm);
    }
  }

  /**
   * Uses the same early return as updateConfirmView, and shows a null reason as empty text. The
   * cancel label reads "give up" in region mode and "next time" otherwise.
   */
  private void updateReasonView() {
    if (tvReason == null) {
      return;
    }
    tvReason.setText(reasonText == null ? "" : reasonText);
    cancel.setText(giveUpMode ? R.string.reconnect_action_give_up : R.string.reconnect_action_next_time);
  }

  private void onConfirmClick(View view) {
    handleClick(confirmListener, DialogInterface.BUTTON_POSITIVE);
  }
  private void onCancelClick(View view) {
    handleClick(cancelListener, DialogInterface.BUTTON_NEGATIVE);
  }
  /**
   * giveUpMode is set before setReason so the cancel label changes in the same refresh.
   */
  public NewConnectConfirmDialog setRegionReason(String country) {
    giveUpMode = true;
    return setReason(getContext().getString(R.string.reconnect_region_tips_format, country));
  }
  public NewConnectConfirmDialog setReason(CharSequence text) {
    this.reasonText = text;
    updateReasonView();
    return this;
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_reconnnect_confirm);
    ButterKnife.bind(this);
    // Listeners are attached only after binding; confirm clicks come from the whole viewConfirm
    // container, not from the text inside it.
    viewConfirm.setOnClickListener(this::onConfirmClick);
    cancel.setOnClickListener(this::onCancelClick);

    updateConfirmView();
    updateReasonView();
  }

  public NewConnectConfirmDialog setCancelListener(DialogInterface.OnClickListener cancel) {
    this.cancelListener = cancel;
    return this;
  }

  public NewConnectConfirmDialog setConfirmListener(DialogInterface.OnClickListener confirm) {
    this.confirmListener = confirm;
    return this;
  }

  public NewConnectConfirmDialog setShowAdIcon(boolean showAdIcon) {
    this.showAdIcon = showAdIcon;
    updateConfirmView();
    return this;
  }

  /**
   * Only the region code is styled. For "US" the spans cover 0 to 2 as black, bold and 1.2 times
   * larger. Because each span's end is exclusive, the space and tip text appended afterward stay
   * outside it.
   */
  public NewConnectConfirmDialog setStyledReason(String regionCode) {
    SpannableStringBuilder spannable = new SpannableStringBuilder();
    spannable.append(regionCode);
    int len = spannable.length();
    spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, len, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    spannable.setSpan(new RelativeSizeSpan(1.2F), 0, len, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, len, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    spannable.append(" ");
    spannable.append(getContext().getString(R.string.reconnect_content_tips));

    // Clears region mode so the cancel label reverts to "next time".
    giveUpMode = false;
    return setReason(spannable);
  }
}
