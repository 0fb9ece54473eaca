/*
 * A view that draws a white, two-pixel capsule outline made of a left half-arc, a top edge with
 * its middle third left open, a bottom edge and a right half-arc. Its size comes from the measure
 * specs, with a 400 px default. Arc boxes are recomputed after measuring, on size changes and, if
 * still unset, at draw time. setValue animates the stored value with an ease-out curve and redraws
 * on every frame.
 */
package com.melnovio.common.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

public class ProcessStateView extends View {

    public static final int STATE_NONE = 0;

    public static final int STATE_LOADING = 1;

    public static final int STATE_DONE = 2;
    // default view size
    private static final int DEFAULT_SIZE = 400;
    // config values
    private int[] gradientColors = new int[]{Color.parseColor("#ffE0FFFF"), Color.parseColor("#ff40E0D0"), Color.RED};
    // others
    private RectF leftArcBounds;
    private RectF rightArcBounds;
    /**
     * Current animated value; setValue tweens it from whatever it holds now to the new target.
     */
    private float value = 0f;
    private Paint paint = new Paint();
    private int state = STATE_NONE;

    private int viewWidth;
    private int viewHeight;

    public ProcessStateView(Context context) {
        super(context);
    }

    public ProcessStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProcessStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void resetPaint() {
        paint.reset();
        paint.setAntiAlias(true);
    }

    /**
     * Resolves one measure spec. EXACTLY keeps the given size. AT_MOST caps the default at the
     * limit: a limit of 300 gives 300, a limit of 600 gives 400. UNSPECIFIED takes the 400
     * default.
     */
    private int measureSize(int origin) {
        int mode = MeasureSpec.getMode(origin);
        int size = MeasureSpec.getSize(origin);
        if (mode == MeasureSpec.EXACTLY) {
            size = size; // has a certain suggested size
        } else if (mode == MeasureSpec.AT_MOST) {
            size = Math.min(DEFAULT_SIZE, size); // there is an upper limit
        } else {
            size = DEFAULT_SIZE; // UNSPECIFIED: can be any size
        }
        return size;
    }

    /**
     * Subtracting 2 leaves a one-pixel margin on each side. A 400x100 view gives viewWidth 398 and
     * viewHeight 98, a left arc box of (1,1)-(98,98) and a right arc box of (301,1)-(398,98), both
     * squares of side viewHeight.
     */
    private void resetBounds() {
        viewWidth = getWidth() - 2;
        viewHeight = getHeight() - 2;
        new StringBuilder().append("resetParams ").append(viewWidth);

        leftArcBounds = new RectF(1, 1, viewHeight, viewHeight);
        rightArcBounds = new RectF(viewWidth - viewHeight + 1, 1, viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bounds are computed here on demand if drawing happens before either measure or
        // size-change callback has filled them.
        if (viewWidth <= 0 || viewHeight <= 0) {
            resetBounds();
        }

        resetPaint();
        paint.setStrokeWidth(2f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);

        // Android angles run clockwise from three o'clock, so starting at 90 and sweeping 180
        // traces the bottom, through the left, up to the top of the box.
        canvas.drawArc(leftArcBounds, 90, 180, false, paint);

        // The top edge is drawn in two pieces, leaving viewWidth/3 to 2*viewWidth/3 open. With
        // viewWidth 398 and viewHeight 98, the integer maths gives 49..132 and 265..349.
        canvas.drawLine(viewHeight / 2, 1, viewWidth / 3, 1, paint);
        canvas.drawLine(viewWidth * 2 / 3, 1, viewWidth - viewHeight / 2, 1, paint);

        // The bottom edge joins the two arc bottoms at y = viewHeight.
        canvas.drawLine(viewHeight / 2, viewHeight, viewWidth - viewHeight / 2, viewHeight, paint);

        // Starting at -90 (the top), the sweep of 180 runs through the right side down to the
        // bottom.
        canvas.drawArc(rightArcBounds, -90, 180, false, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resetBounds reads getWidth and getHeight, which reflect the last layout rather than the
        // size just measured; onSizeChanged recomputes the bounds once the new size is applied.
        int width = measureSize(widthMeasureSpec);
        int height = measureSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        resetBounds();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetBounds();
    }

    /**
     * Each call starts a new 300 ms animator from the value reached so far, so calling it
     * mid-animation continues from the current point.
     */
    public void setValue(float value) {
        ValueAnimator animator = ValueAnimator.ofFloat(this.value, value);
        animator.setDuration(300);
        animator.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float v) {
                // Ease-out cubic, 1-(1-v)^3: v = 0.5 maps to 0.875, so the value moves fast at
                // first and settles at the end.
                return 1f - (1f - v) * (1f - v) * (1f - v);
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ProcessStateView.this.value = (Float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }
}
