/*
 * Image view that adds no behaviour to AppCompatImageView; each of its three constructors passes
 * context, attributes and default style attribute straight to the matching superclass constructor.
 */
package com.melnovio.common.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class BlackBgImageView extends AppCompatImageView {
    public BlackBgImageView(Context context) {
        super(context);
    }

    public BlackBgImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BlackBgImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
