/*
 * Shows text in which each comma-separated word of text_value is turned into a clickable span. The
 * view keeps the unstyled text in plainText and rebuilds every span from it whenever the text or
 * the word list changes, so old spans never pile up. The color, underline flag and word list come
 * from XML attributes when the view is built. Only the first occurrence of each word is linked. A
 * click passes the word's index in text_value to the callback set with setOnClickCallBack, if one
 * has been set.
 */
package com.melnovio.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.melnovio.common.ResourceIds;

/**
 * A TextView whose text_value words (comma separated) show as links in default_color; a click on
 * one reports its index in text_value.
 */
public class AutoLinkStyleTextView extends AppCompatTextView {

    public interface ClickCallBack {
        void onClick(int position);
    }

    private int defaultColor;
    private boolean hasUnderLine;
    private String textValue;
    /**
     * The unstyled text that the spans are applied to. It starts as "" so applyLinks never sees
     * null.
     */
    private CharSequence plainText = "";
    private ClickCallBack clickCallBack;

    public AutoLinkStyleTextView(Context context) {
        this(context, null);
    }

    public AutoLinkStyleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoLinkStyleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Unset attributes fall back to the current text color and to underlined links. The array
        // is recycled once its values have been read.
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableRes.AutoLinkStyleTextView, defStyleAttr, 0);
        defaultColor = a.getColor(ResourceIds.StyleableRes.AutoLinkStyleTextView_default_color, getCurrentTextColor());
        hasUnderLine = a.getBoolean(ResourceIds.StyleableRes.AutoLinkStyleTextView_has_under_line, true);
        textValue = a.getString(ResourceIds.StyleableRes.AutoLinkStyleTextView_text_value);
        Drawable startImage = a.getDrawable(ResourceIds.StyleableRes.AutoLinkStyleTextView_start_image);
        a.recycle();
        if (startImage != null) {
            setCompoundDrawablesRelativeWithIntrinsicBounds(startImage, null, null, null);
        }
        // Captures any text set from XML during the superclass constructor, so it is linked too.
        plainText = getText();
        applyLinks();
    }

    /**
     * This overloads setText rather than overriding setText(CharSequence), so only String calls
     * get links; a null String is stored as "".
     */
    public void setText(String text) {
        plainText = text == null ? "" : text;
        applyLinks();
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
        applyLinks();
    }

    public void setOnClickCallBack(ClickCallBack clickCallBack) {
        this.clickCallBack = clickCallBack;
    }

    private void applyLinks() {
        // With no words or no text, the plain text is shown as it is and no spans are built.
        if (TextUtils.isEmpty(textValue) || TextUtils.isEmpty(plainText)) {
            super.setText(plainText);
            return;
        }
        SpannableString spannable = new SpannableString(plainText);
        String text = plainText.toString();
        String[] values = textValue.split(",");
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            // Empty words, as in "a,,b", are skipped. position keeps the split index, so the later
            // words keep their numbers. Example: "Terms,Privacy" in "Read Terms and Privacy" links
            // 5..10 as index 0 and 15..22 as index 1.
            int start = value.isEmpty() ? -1 : text.indexOf(value);
            if (start < 0) {
                continue;
            }
            final int position = i;
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    if (clickCallBack != null) {
                        clickCallBack.onClick(position);
                    }
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    // The link look is applied each time the span is drawn, using the values read
                    // in the constructor.
                    ds.setColor(defaultColor);
                    ds.setUnderlineText(hasUnderLine);
                }
            }, start, start + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Without LinkMovementMethod, taps would not reach the ClickableSpan.
        setMovementMethod(LinkMovementMethod.getInstance());
        super.setText(spannable);
    }
}
