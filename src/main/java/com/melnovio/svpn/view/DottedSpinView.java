/*
 * Shows an indeterminate progress indicator as three dots whose colour blends back and forth,
 * drawn by a ColorDotsDrawable installed at construction. The view starts the drawable's animator
 * when it is attached, becomes visible or regains window focus, and stops it on detach, when
 * hidden or when the screen turns off. The drawable's endless ValueAnimator serves only as a frame
 * clock. On each update DotsSpinDrawable turns the elapsed play time into one value in 0..1 per
 * dot, then invalidates through its callback so drawDots repaints with those values. Dot
 * rectangles are laid out in onBoundsChange, and no dot is drawn until bounds have been set.
 */
package com.melnovio.svpn.view;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.view.animation.PathInterpolatorCompat;

@Keep
public class DottedSpinView extends ProgressBar {

    /**
     * Returned by getIndeterminateDrawable below in place of the superclass's value.
     */
    private AnimatedSpinDrawable drawable;

    @Override
    public Drawable getIndeterminateDrawable() {
        return drawable;
    }

    public DottedSpinView(Context context) {
        this(context, null);
    }

    public DottedSpinView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DottedSpinView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Every shorter constructor ends here; the dot drawable is installed before indeterminate mode
     * is switched on.
     */
    public DottedSpinView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
        setIndeterminate(true);
    }

    private void init() {
        drawable = new ColorDotsDrawable(3);
        setIndeterminateDrawable(drawable);
    }

    /**
     * Starts only while this view's own visibility is VISIBLE; the null check covers callbacks
     * that run before init assigns the field.
     */
    private void startAnimation() {
        if (drawable != null && getVisibility() == VISIBLE) {
            drawable.start();
        }
    }

    private void stopAnimation() {
        if (drawable != null) {
            drawable.stop();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    /**
     * Only screen-off is handled here; the animator comes back through the visibility or
     * window-focus callbacks, not on screen-on.
     */
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        if (screenState == SCREEN_STATE_OFF) {
            stopAnimation();
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (visibility == VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    /**
     * Losing focus does nothing; regaining it restarts the animator, and start ignores that if it
     * is already started.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            startAnimation();
        }
    }

    /**
     * Stores the colour on the drawable, where getColor exposes it, then requests a redraw; with
     * no drawable only the redraw happens.
     */
    public void setColor(int color) {
        if (drawable != null) {
            drawable.setColor2(color);
        }
        invalidate();
    }

    /**
     * Calls onSizeChanged with the current width and height as both new and old size, so
     * size-dependent setup runs for a newly set drawable without waiting for a layout change; the
     * drawable is then started if this view is visible.
     */
    @Override
    public void setIndeterminateDrawable(Drawable d) {
        super.setIndeterminateDrawable(d);
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());

        if (getVisibility() == VISIBLE && d instanceof AnimatedSpinDrawable) {
            ((AnimatedSpinDrawable) d).start();
        }
    }

    /**
     * When the framework unschedules one of these drawables, its animator is stopped too, so a
     * drawable that was taken away does not keep animating.
     */
    @Override
    public void unscheduleDrawable(Drawable who) {
        super.unscheduleDrawable(who);

        if (who instanceof AnimatedSpinDrawable) {
            ((AnimatedSpinDrawable) who).stop();
        }
    }

    /**
     * Base for animated drawables: a lazily created ValueAnimator paces frames, each update
     * invalidates through the callback, and subclasses supply the animator and the drawing. alpha
     * is only stored for subclasses to read, and scheduling requests are ignored.
     */
    protected abstract static class AnimatedSpinDrawable extends Drawable implements ValueAnimator.AnimatorUpdateListener, Animatable, Drawable.Callback {
        private ValueAnimator animator;
        private int alpha = 255;
        private int color;

        @Override
        public void draw(@NonNull Canvas canvas) {
            drawDots(canvas);
        }

        public int getColor() {
            return color;
        }

        /**
         * Creates the animator on first use and attaches this drawable as update listener on every
         * call. stop removes all listeners, so re-adding them here is what lets a restarted
         * animator drive frames again. Returns null if createAnimator does.
         */
        public ValueAnimator getAnimator() {
            if (animator == null) {
                animator = createAnimator();
            }

            if (animator != null) {
                animator.addUpdateListener(this);
                animator.setStartDelay(0);
            }

            return animator;
        }

        @Override
        public int getAlpha() {
            return alpha;
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        public void setColor2(int color) {
            this.color = color;
        }

        /**
         * A child drawable asking for a redraw becomes a redraw of this whole drawable.
         */
        @Override
        public void invalidateDrawable(@NonNull Drawable who) {
            invalidateSelf();
        }

        @Override
        public boolean isRunning() {
            return AnimatorHelper.isAnimatorRunning(animator);
        }

        /**
         * Runs on every animator frame; asking the callback, normally the hosting view, to
         * invalidate makes it call draw again.
         */
        @Override
        public void onAnimationUpdate(@NonNull ValueAnimator animation) {
            Callback callback = getCallback();
            if (callback != null) {
                callback.invalidateDrawable(this);
            }
        }

        @Override
        protected void onBoundsChange(@NonNull Rect bounds) {
            super.onBoundsChange(bounds);
        }

        @Override
        public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {

        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        /**
         * Does nothing if the animator is already started; otherwise fetches or creates it, starts
         * it and requests a first redraw.
         */
        @Override
        public void start() {
            if (AnimatorHelper.isAnimatorStarted(animator)) {
                return;
            }

            animator = getAnimator();
            if (animator == null) {
                return;
            }

            AnimatorHelper.startAnimator(animator);
            invalidateSelf();
        }

        /**
         * Listeners are removed before end(), so the final frame that end() dispatches never
         * reaches onAnimationUpdate; nothing happens if the animator was never started.
         */
        @Override
        public void stop() {
            if (AnimatorHelper.isAnimatorStarted(animator)) {
                animator.removeAllUpdateListeners();
                animator.end();
            }
        }

        @Override
        public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {
        }

        protected abstract void drawDots(Canvas canvas);

        public abstract ValueAnimator createAnimator();
    }

    /**
     * Shared logic for dot drawables: one Rect and one scale per dot, where scales[i] follows a
     * staggered, eased triangle wave in 0..1.
     */
    protected abstract static class DotsSpinDrawable extends AnimatedSpinDrawable {
        protected final Paint paint = new Paint();
        protected final Rect bounds[];
        protected final float scales[];
        /**
         * Cubic Bezier easing that maps 0 to 0 and 1 to 1, with a slow start and a slow end.
         */
        private final Interpolator interpolator = PathInterpolatorCompat.create(0.3f, 0f, 0.7f, 1f);
        /**
         * Milliseconds by which each dot leads the next in the wave; the first dot gets the
         * largest lead.
         */
        private int staggerDelay = 160;
        /**
         * Length in ms of one full rise and fall for every dot.
         */
        private int duration = 1000;

        // Constructor

        public DotsSpinDrawable(int dots) {
            // Init
            bounds = new Rect[dots];
            scales = new float[dots];

            // Paint
            paint.setAntiAlias(true);
        }

        /**
         * The animated value 0..1 is never read, because onAnimationUpdate works from the play
         * time; the animator only has to run forever and fire frames.
         */
        @Override
        public ValueAnimator createAnimator() {
            // ===============
            //    Animator
            // ===============

            // Dot animation
            int max = 1;
            ValueAnimator animator = ValueAnimator.ofInt(0, max);
            animator.setInterpolator(new LinearInterpolator());
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setDuration(2000);
            return animator;
        }

        protected void setDuration(int frameTimeMs) {
            duration = frameTimeMs;
        }

        protected void setStaggerDelay(int timeMs) {
            staggerDelay = timeMs;
        }

        /**
         * Example with 3 dots, stagger 160 and duration 1000: at play time 0 the leads are 320,
         * 160 and 0 ms, giving progress 320/500 = 0.64, then 0.32 and 0. At play time 400, dot 0
         * reaches 720/500 = 1.44, which is folded back to 0.56.
         */
        @Override
        public void onAnimationUpdate(@NonNull ValueAnimator animation) {
            long playTime = animation.getCurrentPlayTime();

            for (int i = 0; i < scales.length; i++) {
                // Dot i leads by the stagger times the number of dots after it, so the last dot
                // has no lead.
                long delay = staggerDelay * (scales.length - i - 1);
                // Adding the lead puts each dot at a different point of the same cycle. The modulo
                // repeats that cycle every duration ms, and duration / 2 is an integer half
                // period.
                long elapsedPlayTime = delay + playTime;

                // Triangle wave: rises 0 -> 1 over the first half of the duration, falls back over the second
                float scaleProgress = (float) (elapsedPlayTime % duration) / (duration / 2);

                if (scaleProgress > 1f) {
                    scaleProgress = 2f - scaleProgress;
                }

                // The eased value stays in 0..1 because the folded progress does.
                scales[i] = interpolator.getInterpolation(scaleProgress);
            }

            // The redraw is requested only after all scales are updated, so one frame never mixes
            // old and new values.
            super.onAnimationUpdate(animation);
        }

        /**
         * Lays the dots in a row through the vertical centre. Each dot is a square of side width/5
         * (twice width/10), placed at left + width*i/3. Example: width 300 gives 60x60 squares
         * starting at x 0, 100 and 200. The parameter shadows the field, hence this.bounds for the
         * array.
         */
        @Override
        protected void onBoundsChange(@NonNull Rect bounds) {
            super.onBoundsChange(bounds);
            // Calculate the drawing bounds
            int dW = bounds.width() / 10;
            int dH = bounds.centerY() - dW;
            int dY = bounds.centerY() + dW;

            for (int i = 0; i < this.bounds.length; i++) {
                int gap = bounds.width() * i / 3;
                int dX = bounds.left + gap;

                this.bounds[i] = new Rect(dX, dH, dX + 2 * dW, dY);
            }
        }
    }

    /**
     * Dots keep a fixed size and sink below their centre by up to half their height as their scale
     * rises; the 300 ms stagger spaces the dots further apart in time than the default.
     */
    protected static final class BounceDotsDrawable extends DotsSpinDrawable {
        public BounceDotsDrawable(int dots) {
            super(dots);
            setStaggerDelay(300);
        }

        @Override
        protected void drawDots(Canvas canvas) {
            paint.setAlpha(getAlpha());
            for (int i = 0; i < bounds.length; i++) {
                Rect b = bounds[i];
                if (b != null) {
                    int r = Math.min(b.width(), b.height()) / 2;

                    // Downward offset: scale 1 on a 60 px tall rect moves the centre 30 px down.
                    int cY = (int) (scales[i] * b.height() / 2f);
                    paint.setColor(-14835005);
                    canvas.drawCircle(b.centerX(), b.centerY() + cY, r, paint);
                }
            }
        }
    }

    /**
     * Dots keep their position and grow from radius 0 at scale 0 to half the smaller rect side at
     * scale 1.
     */
    protected static final class ScaleDotsDrawable extends DotsSpinDrawable {

        public ScaleDotsDrawable(int dots) {
            super(dots);
        }

        @Override
        protected void drawDots(Canvas canvas) {
            paint.setAlpha(getAlpha());
            for (int i = 0; i < bounds.length; i++) {
                Rect b = bounds[i];
                if (b != null) {
                    float r = scales[i] * Math.min(b.width(), b.height()) / 2f;
                    paint.setColor(-14835005);
                    canvas.drawCircle(b.centerX(), b.centerY(), (int) r, paint);
                }
            }
        }
    }

    /**
     * Dots keep a fixed size and position, and only their colour follows the scale; this is the
     * variant the view installs.
     */
    protected static final class ColorDotsDrawable extends DotsSpinDrawable {
        private final ArgbEvaluator evaluator = new ArgbEvaluator();

        public ColorDotsDrawable(int dots) {
            super(dots);
        }

        @Override
        protected void drawDots(Canvas canvas) {
            paint.setAlpha(getAlpha());
            for (int i = 0; i < bounds.length; i++) {
                Rect b = bounds[i];
                if (b != null) {
                    int r = Math.min(b.width(), b.height()) / 2;

                    // ArgbEvaluator blends each channel linearly: scale 0 gives the first fixed
                    // colour, 1 the second and 0.5 the midpoint.
                    paint.setColor((int) evaluator.evaluate(scales[i], 1830658755, -14835005));
                    canvas.drawCircle(b.centerX(), b.centerY(), r, paint);
                }
            }
        }
    }

    /**
     * Wrappers that accept null. isStarted also counts an animator that is still waiting out its
     * start delay, while isRunning does not.
     */
    private static class AnimatorHelper {
        public static boolean isAnimatorRunning(ValueAnimator animator) {
            return animator != null && animator.isRunning();
        }

        public static boolean isAnimatorStarted(ValueAnimator animator) {
            return animator != null && animator.isStarted();
        }

        public static void startAnimator(Animator animator) {
            if (animator != null) {
                if (!animator.isStarted()) {
                    animator.start();
                }
            }
        }

        public static void endAnimator(Animator animator) {
            if (animator != null) {
                if (!animator.isRunning()) {
                    animator.end();
                }
            }
        }
    }
}
