/*
 * A clickable text span that passes each click to a supplied listener and leaves the text paint
 * untouched.
 */
package com.melnovio.common.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

public class ListenerClickableSpan extends ClickableSpan {
    private final View.OnClickListener listener;


    public ListenerClickableSpan(View.OnClickListener listener) {
        this.listener = listener;
    }

    // keeps the text's own style: no link color, no underline
    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
    }

    @Override
    public void onClick(@NonNull View widget) {
        // A null listener turns the click into a no-op.
        if (listener != null) {
            listener.onClick(widget);
        }
    }
}
