/*
 * Draws a panel background whose top edge has rounded corners and a raised bump in the centre,
 * filled with a vertical gradient and outlined along the top edge only. onSizeChanged rebuilds
 * both paths, the gradient and a touch region from the new size, and onDraw just paints the
 * prepared paths. While the view is clickable, a touch that begins outside the filled shape is
 * left unconsumed.
 */
package com.melnovio.svpn.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Keep
public class DragBackground extends View {

    /**
     * 水滴宽度
     */
    private float dropWidth = 0;

    /**
     * 高度
     */
    private float dropHeight = 0;

    /**
     * 圆角
     */
    private float radius = 0;

    private Paint fillPaint = null;

    private Paint linePaint = null;

    private Path fillPath = null;

    private Path linePath = null;

    /**
     * Stop positions matched one to one with colors; updatePath moves the middle stop.
     */
    private float[] colorPositions = {};

    private int[] colors = {};

    /**
     * Hit area built from the closed fill path and used by onTouchEvent.
     */
    private final Region region = new Region();

    /**
     * Adds anti-aliasing and bitmap filtering to every paint drawn on the canvas in onDraw.
     */
    private final PaintFlagsDrawFilter filter =
            new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public DragBackground(@NonNull Context context) {
        super(context);
        init(context);
    }

    public DragBackground(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DragBackground(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public DragBackground(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private Paint createPaint(Paint.Style style) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(style);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        return paint;
    }

    /**
     * Converts dp to pixels using the display density, truncating toward zero; for example, 100 dp
     * at density 3 gives 300.
     */
    public static int dp2px(Context context, float dpVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Sizes are fixed in dp; paints and paths are allocated once here and reused on every size
     * change.
     */
    private void init(Context context) {
        dropWidth = dp2px(context, 100);
        dropHeight = dp2px(context, 30);
        radius = dp2px(context, 12);

        colorPositions = new float[]{0f, 0.3f, 1f};
        colors = new int[]{
                Color.parseColor("#097292"),
                Color.parseColor("#086e8d"),
                Color.parseColor("#004458"),
        };

        fillPaint = createPaint(Paint.Style.FILL);

        linePaint = createPaint(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp2px(getContext(), 1));
        linePaint.setColor(Color.parseColor("#3893af"));

        fillPath = new Path();
        linePath = new Path();
    }

    /**
     * Traces the top outline from the left edge: a quarter-round corner of the given radius
     * starting at (0, dropHeight + radius), a straight run to the bump, two cubic curves rising to
     * y 0 at the centre and back down, then a run to the right corner and its curve. Example:
     * width 1080 and dropWidth 300 give left 390, the peak at x 540 and the end of the bump at
     * 690.
     */
    private void updatePath(int width, int height) {
        float left = (width - dropWidth) / 2;
        float x1 = left + dropWidth / 4;
        float x2 = left + dropWidth / 2;
        float x3 = x2 + dropWidth / 4;

        fillPath.reset();

        fillPath.moveTo(0, dropHeight + radius);
        fillPath.quadTo(0, dropHeight, radius, dropHeight);

        fillPath.lineTo(left, dropHeight);
        fillPath.cubicTo(x1, dropHeight, x1, 0, x2, 0);
        fillPath.cubicTo(x3, 0, x3, dropHeight, x2 + dropWidth / 2, dropHeight);
        fillPath.lineTo(width - radius, dropHeight);

        fillPath.quadTo(width, dropHeight, width, dropHeight + radius);

        // The outline is copied before the sides and bottom are added, so the stroke covers only
        // the top edge. Shifting it down by half the stroke width keeps the stroke's upper half
        // inside the view at the bump's peak.
        linePath.reset();
        linePath.addPath(fillPath);
        linePath.offset(0, linePaint.getStrokeWidth() / 2);

        // Running down both sides and along the bottom closes the outline into the filled body.
        fillPath.lineTo(width, height);
        fillPath.lineTo(0, height);
        fillPath.lineTo(0, dropHeight + radius);
        fillPath.close();

        // The middle stop sits at twice the bump height as a fraction of the view height; for
        // example, dropHeight 90 and height 600 give 0.3.
        if (colorPositions.length > 2) {
            colorPositions[1] = 2 * dropHeight / height;
        }

        fillPaint.setShader(new LinearGradient(0, 0, 0, height, colors, colorPositions, Shader.TileMode.MIRROR));

        // Touch
        RectF rect = new RectF();
        // Region.setPath needs a clip region; using the path's own bounds makes the region exactly
        // the filled shape.
        fillPath.computeBounds(rect, true);
        region.setPath(fillPath, new Region((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.setDrawFilter(filter);
        canvas.drawPath(fillPath, fillPaint);
        canvas.drawPath(linePath, linePaint);
    }

    /**
     * EXACTLY takes the given size, AT_MOST takes the suggested minimum capped by the given size,
     * and UNSPECIFIED takes the suggested minimum, so wrap_content yields only the minimum size,
     * possibly 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defWidth = getSuggestedMinimumWidth();
        int defHeight = getSuggestedMinimumHeight();

        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);

        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;
        if (wMode == MeasureSpec.EXACTLY) {
            width = wSize;
        } else if (wMode == MeasureSpec.AT_MOST) {
            width = Math.min(defWidth, wSize);
        } else {
            width = defWidth;
        }

        if (hMode == MeasureSpec.EXACTLY) {
            height = hSize;
        } else if (hMode == MeasureSpec.AT_MOST) {
            height = Math.min(defHeight, hSize);
        } else {
            height = defHeight;
        }

        setMeasuredDimension(width, height);
    }

    /**
     * The paths and the region are rebuilt only here, so they stay empty until the view first gets
     * a size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updatePath(w, h);
    }

    /**
     * Only ACTION_DOWN is filtered. Returning false outside the shape means this view gets no
     * later events of that gesture; when the view is not clickable, every touch goes to the
     * default handling.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isClickable()) {
                if (!region.contains((int) event.getX(), (int) event.getY())) {
                    return false;
                }
            }
        }

        return super.onTouchEvent(event);
    }
}
