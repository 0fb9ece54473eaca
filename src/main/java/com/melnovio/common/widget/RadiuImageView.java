/*
 * An image view that clips its content to a rounded rectangle with four corner radii read from XML
 * attributes. A shared radius fills any corner left at the default. Attributes are read during
 * construction, and the view size is cached in onLayout. onDraw builds the clip path from both
 * before the image view draws the image inside it.
 */
package com.melnovio.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.melnovio.common.ResourceIds;

public class RadiuImageView extends AppCompatImageView {
    private int defaultRadius = 0;

    private int leftTopRadius;
    private int rightTopRadius;
    private int rightBottomRadius;
    private int leftBottomRadius;
    private int radius;

    private float viewWidth;
    private float viewHeight;

    public RadiuImageView(Context context) {
        // Chaining runs initAttributes once in each constructor along the chain, three times from
        // here. Each pass reads the same attributes, so the fields end the same.
        this(context, null);
        initAttributes(context, null);
    }

    public RadiuImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initAttributes(context, attrs);
    }

    public RadiuImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.StyleableRes.RoundCornerImageView);
        radius = typedArray.getDimensionPixelOffset(ResourceIds.StyleableRes.RoundCornerImageView_radius, defaultRadius);
        leftTopRadius = typedArray.getDimensionPixelOffset(ResourceIds.StyleableRes.RoundCornerImageView_left_top_radius, defaultRadius);
        rightTopRadius = typedArray.getDimensionPixelOffset(ResourceIds.StyleableRes.RoundCornerImageView_right_top_radius, defaultRadius);
        rightBottomRadius = typedArray.getDimensionPixelOffset(ResourceIds.StyleableRes.RoundCornerImageView_right_bottom_radius, defaultRadius);
        leftBottomRadius = typedArray.getDimensionPixelOffset(ResourceIds.StyleableRes.RoundCornerImageView_left_bottom_radius, defaultRadius);

        // A corner equal to defaultRadius (0), whether unset or set to zero explicitly, takes the
        // shared radius. For example, radius 16 with left_top_radius 8 gives corners 8, 16, 16,
        // 16.
        if (defaultRadius == leftTopRadius) {
            leftTopRadius = radius;
        }
        if (defaultRadius == rightTopRadius) {
            rightTopRadius = radius;
        }
        if (defaultRadius == rightBottomRadius) {
            rightBottomRadius = radius;
        }
        if (defaultRadius == leftBottomRadius) {
            leftBottomRadius = radius;
        }
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // maxTopRadius is the horizontal span the corners need: the larger left radius plus the
        // larger right radius. maxBottomRadius is the vertical span. With 20 on every corner,
        // clipping needs a width of at least 40 and a height above 40; otherwise no clip is
        // applied.
        int maxTopRadius = Math.max(leftTopRadius, leftBottomRadius) + Math.max(rightTopRadius, rightBottomRadius);
        int maxBottomRadius = Math.max(leftTopRadius, rightTopRadius) + Math.max(leftBottomRadius, rightBottomRadius);

        if (viewWidth >= maxTopRadius && viewHeight > maxBottomRadius) {
            // The path runs clockwise from the end of the top-left corner. Each corner is a
            // quadratic curve whose control point sits on the rectangle's corner.
            Path path = new Path();
            path.moveTo(leftTopRadius, 0);
            path.lineTo(viewWidth - rightTopRadius, 0);

            path.quadTo(viewWidth, 0, viewWidth, rightTopRadius);
            path.lineTo(viewWidth, viewHeight - rightBottomRadius);
            path.quadTo(viewWidth, viewHeight, viewWidth - rightBottomRadius, viewHeight);

            path.lineTo(leftBottomRadius, viewHeight);
            path.quadTo(0, viewHeight, 0, viewHeight - leftBottomRadius);

            path.lineTo(0, leftTopRadius);
            path.quadTo(0, 0, leftTopRadius, 0);
            canvas.clipPath(path);
        }
        // Draws the image inside the clip when one was set, or unclipped when the size check
        // failed, including the zero size before the first layout.
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Cached as floats for the path maths; both stay 0 until the first layout.
        viewWidth = getWidth();
        viewHeight = getHeight();
    }
}
