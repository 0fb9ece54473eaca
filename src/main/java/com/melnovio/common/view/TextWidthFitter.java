package com.melnovio.common.view;

import android.text.Layout;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * After the first layout pass, sets the TextView's width to that of its widest line.
 */
public class TextWidthFitter implements ViewTreeObserver.OnGlobalLayoutListener {

    private final TextView textView;

    public TextWidthFitter(TextView textView) {
        this.textView = textView;
    }

    @Override
    public void onGlobalLayout() {
        // Remove first, because the setLayoutParams below triggers another layout pass that would
        // call this again.
        textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        Layout layout = textView.getLayout();
        float width = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            width = Math.max(width, layout.getLineWidth(i));
        }
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        if (layoutParams == null) {
            // Only the width is changed, so any params type works; LinearLayout params are a
            // fallback when none are set.
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Rounds the widest line up and adds the horizontal padding, e.g. 120.7 px becomes 121 plus
        // padding; with no lines only the padding remains.
        layoutParams.width = (int) Math.ceil(width) + textView.getCompoundPaddingLeft() + textView.getCompoundPaddingRight();
        textView.setLayoutParams(layoutParams);
    }

}
