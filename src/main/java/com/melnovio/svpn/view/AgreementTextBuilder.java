/*
 * Turns a string resource into a SpannableString in which each keyword is linked to the URL at the
 * same index, and optionally also coloured. The public overloads differ only in whether a colour
 * span is added.
 */
package com.melnovio.svpn.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;

import androidx.annotation.ColorInt;
import androidx.annotation.StringRes;

/**
 * An agreement text whose keywords (terms, privacy policy) open their pages when tapped.
 */
public final class AgreementTextBuilder {

    private AgreementTextBuilder() {
    }

    public static CharSequence build(Context context, @StringRes int textRes, int[] keywordRes, String[] urls) {
        return build(context, textRes, 0, keywordRes, urls, false);
    }

    public static CharSequence build(Context context, @StringRes int textRes, @ColorInt int linkColor, int[] keywordRes, String[] urls) {
        return build(context, textRes, linkColor, keywordRes, urls, true);
    }

    private static CharSequence build(Context context, int textRes, int linkColor, int[] keywordRes, String[] urls, boolean colored) {
        String text = context.getString(textRes);
        SpannableString span = new SpannableString(text);
        // Pairs run up to the shorter of the two arrays, so extra keywords or URLs are ignored.
        for (int i = 0; i < keywordRes.length && i < urls.length; i++) {
            String keyword = context.getString(keywordRes[i]);
            // Only the first occurrence of each keyword is linked; a keyword absent from the text
            // is skipped.
            int start = text.indexOf(keyword);
            if (start < 0) continue;
            int end = start + keyword.length();
            span.setSpan(new URLSpan(urls[i]), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Checked through the flag rather than the colour, since the plain overload passes 0.
            if (colored) {
                span.setSpan(new ForegroundColorSpan(linkColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return span;
    }
}
