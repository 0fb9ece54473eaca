/*
 * Draws an animated progress bar: a background fill and repeating slanted stripes, both clipped to
 * a rounded rectangle whose width is the current progress. One infinite ValueAnimator drives it;
 * each update steps any width transition, shifts the stripes, rebuilds the paths and invalidates.
 * setSize must give a positive height before the animator runs, since the stripe period derived
 * from height is a modulo divisor.
 */
package app.ui.progress;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class StripedProgressDrawable extends Drawable implements ValueAnimator.AnimatorUpdateListener, Animatable {
    private final int stripeColor;
    private final int backgroundColor;
    private final int stripeSteps = 30;
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Its int values are unused; only the fraction of each 750 ms cycle is read. stripeSteps also
     * sets how many updates a width transition takes.
     */
    private final ValueAnimator animator = ValueAnimator.ofInt(0, stripeSteps);
    private int width = 0;
    private int height = 0;
    private float cornerRadius = 0;
    private int visualWidth = 0;
    private int visualHeight = 0;
    private int targetWidth = 0;
    private int startWidth = 0;
    private int frameCount = 0;
    private int baseX = 0;
    private final Paint paint = new Paint();
    private final Path clipPath = new Path();
    private volatile List<Path> stripes = new ArrayList<>();

    public StripedProgressDrawable(@ColorInt int backgroundColor, @ColorInt int stripeColor) {
        this.backgroundColor = backgroundColor;
        this.stripeColor = stripeColor;
        animator.setDuration(750);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(this);
    }

    private void updateOffset(int baseX) {
        this.baseX = baseX;
        buildStripes(width, height, visualWidth, visualHeight, baseX);
    }

    private void buildStripes(int w, int h, int visualWidth, int visualHeight, int baseX) {
        // For h = 20: offsetX is 6 and strideX 35, so each stripe is a parallelogram 20 wide
        // leaning right by 6, with 15 px gaps.
        var offsetX = h / 3;
        var strideX = (int) (h * 0.75) + h;
        // baseX 40 gives 40 % 35 - 35 = -30, so the first stripe starts left of 0 and the left
        // edge stays covered.
        var startX = baseX % strideX - strideX;
        // Reuses and rewinds Path objects from the previous list, so steady animation creates no
        // new Path objects once enough exist.
        var solderPath = new ArrayList<>(stripes);
        final List<Path> paths = new ArrayList<>();
        while (startX < visualWidth) {
            Path path;
            if (solderPath.isEmpty()) {
                path = new Path();
            } else {
                path = solderPath.remove(0);
                path.rewind();
            }
            path.moveTo(startX, visualHeight);
            // left top
            path.lineTo(startX + offsetX, 0);
            // right top
            path.lineTo(startX + offsetX + h, 0);
            // right bottom
            path.lineTo(startX + h, visualHeight);
            path.close();
            paths.add(path);
            startX += strideX;
        }
        stripes = paths;
    }

    private void buildClipPath(int width, int height, float cornerRadius) {
        // Also sets visualWidth and visualHeight, which draw and buildStripes read, so every width
        // change passes through here.
        visualWidth = width;
        visualHeight = height;

        clipPath.reset();
        clipPath.addRoundRect(0, 0, width, height, cornerRadius, cornerRadius, Path.Direction.CW);
        clipPath.close();
    }

    public void setSize(int width, int height, float cornerRadius) {
        this.width = width;
        this.height = height;
        this.cornerRadius = cornerRadius;

        buildClipPath(width, height, cornerRadius);
        // visualWidth becomes the full width here without changing targetWidth, so a running
        // animator moves it back toward targetWidth on its next update.
        buildStripes(width, height, width, height, baseX);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.save();
        canvas.clipPath(clipPath);

        paint.setColor(backgroundColor);
        canvas.drawRect(0, 0, visualWidth, visualHeight, paint);

        paint.setColor(stripeColor);
        for (var path : stripes) {
            canvas.drawPath(path, paint);
        }
        canvas.restore();
    }

    public void startTransition(int clientWidth) {
        targetWidth = clientWidth;
        // Starts from the width currently shown, so a new target given mid-transition continues
        // from there.
        startWidth = visualWidth;
        frameCount = 0;
    }

    public void setProgress(double percent, boolean animate) {
        if (animate) {
            animateProgress(percent);
        } else {
            jumpToProgress(percent);
        }
    }

    public void animateProgress(double percent) {
        // Example: width 400 and percent 0.5 target 200; values above 1 are capped at the full
        // width.
        this.startTransition((int) (Math.min(percent, 1.0) * width));
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    public void jumpToProgress(double percent) {
        // Setting all three widths equal makes onAnimationUpdate skip the transition step.
        visualWidth = targetWidth = startWidth = (int) (Math.min(percent, 1.0) * width);
        buildClipPath(visualWidth, visualHeight, cornerRadius);
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    @Override
    public void onAnimationUpdate(@NonNull ValueAnimator animation) {
        if (visualWidth != targetWidth) {
            // Progress counts updates, not time: going from 100 to 200, the 15th update gives 0.5
            // and width 150, and the 30th reaches 200, which ends the transition.
            var process = Math.min(1f, ++frameCount / (float) stripeSteps);
            var newValue = startWidth + (int) (process * (targetWidth - startWidth));
            if (visualWidth != newValue) {
                visualWidth = newValue;
                buildClipPath(visualWidth, visualHeight, cornerRadius);
            }
        }
        // Shifts by one whole stripe period over a cycle, so the restart at fraction 0 looks
        // seamless.
        updateOffset((int) ((height + (int) (height * 0.75)) * animation.getAnimatedFraction()));
        invalidateSelf();
    }

    @Override
    public void setAlpha(int i) {
        paint.setAlpha(i);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public void start() {
        // compareAndSet keeps repeated start calls from restarting the animator until stop clears
        // the flag.
        if (running.compareAndSet(false, true)) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        this.running.set(false);
        animator.cancel();
        // Dropping the stripes leaves only the background drawn until the animator rebuilds them.
        stripes = new ArrayList<>();
        invalidateSelf();
    }
}
