/*
 * Shows a screen with two formatted lines and two buttons. In each line, a string resource is
 * coloured and bolded inside a format resource. One button copies the content passed at launch to
 * the clipboard, and the other copies a string resource. `launch` puts subject, content and page
 * type into the intent. `onCreate` reads the page type, and the copy handler reads the content
 * from the same intent when it is clicked. Opening the screen, each copy and each exit sends a
 * numbered event to the ReportManager reconnect listener, tagged with `pageType`.
 */
package com.melnovio.svpn.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.widget.TikActionBar;
import com.melnovio.svpn.R;
import com.melnovio.svpn.helper.ShareUtils;

@SuppressLint({"NonConstantResourceId", "CheckResult"})
public class SupportEmailActivity extends BaseActivity {
    @BindView(R.id.tik_action_bar)
    TikActionBar tikActionBar;
    @BindView(R.id.tv_step3_email)
    TextView tvStep3Email;
    @BindView(R.id.tv_offer_tips)
    TextView tvOfferTips;
    // Page type used to tag every reported event. It keeps the value 5 unless the launching intent
    // carries one.
    private int pageType = 5;

    // The extra keys are the strings "1", "2" and "3". `launch` and the reads in `onCreate` and
    // `onClick` must use these same constants or the values are lost.
    private static final String KEY_SUBJECT = String.valueOf(1);
    private static final String KEY_CONTENT = String.valueOf(2);
    private static final String KEY_PAGE_TYPE = String.valueOf(3);

    public static void launch(Context context, String subject, String content, int pageType) {
        context.startActivity(new Intent(context, SupportEmailActivity.class)
                .putExtra(KEY_SUBJECT, subject)
                .putExtra(KEY_CONTENT, content)
                .putExtra(KEY_PAGE_TYPE, pageType));
    }

    // Formats `formatResId` with the `contentId` string as its argument, then spans colour and
    // bold over that argument's position. For example, content "abc" formatted into "Send to abc
    // now" gives start 8 and end 11, so only "abc" is styled.
    private CharSequence buildHighlightedText(@StringRes int formatResId, @StringRes int contentId, @ColorInt int highlightColor) {
        final String highlightedText = getString(contentId);
        final String formatted = getString(formatResId, highlightedText);
        // `indexOf` finds the first occurrence. If the format's fixed text contains the same words
        // earlier, that earlier copy is styled instead. If the argument is absent, the result is
        // -1 and plain text is returned.
        final int start = formatted.indexOf(highlightedText);
        if (start >= 0) {
            SpannableString spannable = new SpannableString(formatted);
            int end = start + highlightedText.length();
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(highlightColor);
            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
            spannable.setSpan(colorSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannable.setSpan(styleSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            return spannable;
        } else {
            return formatted;
        }
    }

    @Override
    protected boolean isDarkMode() {
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_email);
        ButterKnife.bind(this);
        Intent intent = getIntent();
        if (intent != null) {
            // Falls back to 5 when the extra is missing, which matches the field's initial value.
            pageType = intent.getIntExtra(KEY_PAGE_TYPE, 5);
        }
        // Both colours are ARGB with full alpha (0xFF prefix); without that alpha byte the text
        // would be transparent.
        tvStep3Email.setText(buildHighlightedText(
                R.string.tips_copy_report_email_step3_addr_format,
                R.string.content_support_email,
                0xFF1C82A1));
        tvOfferTips.setText(buildHighlightedText(
                R.string.support_offer_tip_format,
                R.string.content_offer_data,
                0xFFF47EA6));
        // Event 80 is sent each time `onCreate` runs, so a recreated activity reports it again.
        ReportManager.getInstance().getReconnectListener()
                .onReconnectPageEvent80(pageType);
        // The action bar's left button goes through `reportExit` like the system back key, so
        // event 40 is sent on either exit path.
        tikActionBar.setOnLeftClickListener(this::onBackClick);
    }

    private void onBackClick(View v) {
        reportExit();
        finish();
    }

    private void reportExit() {
        ReportManager.getInstance().getReconnectListener()
                .onReconnectPageEvent40(this.pageType);
    }

    @Override
    public void onBackPressed() {
        // The exit event is sent before `super` finishes the activity.
        reportExit();
        super.onBackPressed();
    }

    @OnClick({R.id.tv_copy_report, R.id.tv_copy_email_address})
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // Content is read from the launch intent at click time. A missing or empty value
            // copies nothing and sends no event 81.
            case R.id.tv_copy_report:
                Intent intent = getIntent();
                if (intent != null) {
                    String content = intent.getStringExtra(KEY_CONTENT);
                    if (content != null && !content.isEmpty()) {
                        ShareUtils.copyToClipboard(this, content);
                        ReportManager.getInstance().getReconnectListener()
                                .onReconnectPageEvent81(pageType);
                    }
                }
                break;
            case R.id.tv_copy_email_address:
                // The address comes from the same string resource that `onCreate` highlights.
                // Event 82 fires only after a non-empty copy.
                String email = getString(R.string.content_support_email);
                if (!TextUtils.isEmpty(email)) {
                    ShareUtils.copyToClipboard(this, email);
                    ReportManager.getInstance().getReconnectListener()
                            .onReconnectPageEvent82(pageType);
                }
                break;
            default:
                break;
        }
    }
}
