/*
 * Turns ActionDialog into a reconnect prompt: the constructor fills in the title and a default
 * message, and chained setters switch between an ad variant and a plain one, put a styled error
 * reason before the message, or replace the message with a region hint. Because T is
 * ReconnectDialog, inherited setters return this type and chain with its own.
 */
package com.melnovio.svpn.dialog;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import androidx.annotation.NonNull;

import com.melnovio.svpn.R;

public class ReconnectDialog extends ActionDialog<ReconnectDialog> {
    public ReconnectDialog(@NonNull Context context) {
        super(context);
        // Runs before onCreate, so ActionDialog buffers these texts and applies them when the
        // layout is created.
        setTitleText(context.getString(R.string.reconnect_title));
        setMessage(context.getString(R.string.reconnect_content_tips));
    }

    public ReconnectDialog setAdMode(boolean adMode) {
        // Ad mode shows the ad icon and the ad-specific action text; otherwise passing 0 hides the
        // icon.
        return setIconResource(adMode ? R.mipmap.ic_ad : 0).setActionText(getContext().getString(adMode ? R.string.reconnect_action_confirm_ad : R.string.reconnect_action_confirm));
    }

    public ReconnectDialog setReason(String errorCodeStr) {
        SpannableStringBuilder contentBuilder = new SpannableStringBuilder();
        contentBuilder.append((CharSequence) errorCodeStr);
        Spannable contentSpan = contentBuilder;
        // Reason in bold black, slightly larger than the rest of the message.
        contentSpan.setSpan(new ForegroundColorSpan(0xFF000000), 0, contentSpan.length(), 17);
        contentSpan.setSpan(new RelativeSizeSpan(1.2f), 0, contentSpan.length(), 17);
        contentSpan.setSpan(new StyleSpan(1), 0, contentSpan.length(), 17);
        contentBuilder.append(" ");
        contentBuilder.append((CharSequence) getContext().getString(R.string.reconnect_content_tips));
        return setMessage(contentBuilder).setDismissText(getContext().getString(R.string.reconnect_action_next_time));
    }

    public ReconnectDialog setRegionTips(String regionCodeStr) {
        // The region code is inserted through the format string; this replaces any reason message,
        // and the dismiss text changes to the give-up label.
        return setMessage(getContext().getString(R.string.reconnect_region_tips_format, regionCodeStr)).setDismissText(getContext().getString(R.string.reconnect_action_give_up));
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
    }
}
