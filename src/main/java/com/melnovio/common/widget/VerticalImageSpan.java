/*
 * An image span that draws its drawable against the bottom of the line, on the baseline, or
 * centred between the line's top and bottom. getSize reserves the drawable's height above the
 * baseline and returns its width. draw translates the canvas by the offset for the chosen
 * alignment and paints the drawable there.
 */
package com.melnovio.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class VerticalImageSpan extends ImageSpan {
    public static final int ALIGN_BOTTOM = 0;
    public static final int ALIGN_BASELINE = 1;
    public static final int ALIGN_CENTER = 2;

    private final int verticalAlignment;

    public VerticalImageSpan(@NonNull Context context, @NonNull Bitmap bitmap) {
        this(context, bitmap, ALIGN_BOTTOM);
    }

    /**
     * The alignment is stored only here; the superclass keeps its own default.
     */
    public VerticalImageSpan(@NonNull Context context, @NonNull Bitmap bitmap, int verticalAlignment) {
        super(context, bitmap);
        this.verticalAlignment = verticalAlignment;
    }

    public VerticalImageSpan(@NonNull Context context, int resourceId) {
        this(context, resourceId, ALIGN_BOTTOM);
    }

    public VerticalImageSpan(@NonNull Context context, int resourceId, int verticalAlignment) {
        // The alignment is also handed to the superclass, but draw and getSize here read only the
        // stored field.
        super(context, resourceId, verticalAlignment);
        this.verticalAlignment = verticalAlignment;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        Drawable drawable = getDrawable();
        canvas.save();
        // Bottom alignment, the default, puts the drawable's bottom on the line's bottom: bottom
        // 60 with a 40 px drawable gives transY 20.
        int transY = bottom - drawable.getBounds().bottom;
        if (verticalAlignment == ALIGN_BASELINE) {
            // Baseline alignment lifts the drawable by the font descent, so a descent of 8 turns
            // that example into 12.
            transY -= paint.getFontMetricsInt().descent;
        } else if (verticalAlignment == ALIGN_CENTER) {
            // Centre alignment takes the midpoint of top and bottom minus half the drawable
            // height: top 0, bottom 60 and height 40 give 10.
            transY = top + (bottom - top) / 2 - drawable.getBounds().height() / 2;
        }
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable drawable = getDrawable();
        Rect rect = drawable.getBounds();
        if (fm != null) {
            // Ascent becomes minus the drawable's bottom and descent becomes 0, replacing the font
            // values, so the line reserves the image's full height above the baseline; the span's
            // width is the drawable's right edge.
            fm.ascent = -rect.bottom;
            fm.descent = 0;
            fm.top = fm.ascent;
            fm.bottom = 0;
        }
        return rect.right;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface VerticalAlignment {
    }
}
