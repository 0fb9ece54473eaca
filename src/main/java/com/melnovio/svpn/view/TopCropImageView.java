package com.melnovio.svpn.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that scales its drawable to cover the padded area, pinned at the top-left, so any
 * overflow is cut from the right or bottom.
 */
public class TopCropImageView extends AppCompatImageView {

  public TopCropImageView(Context context) {
    super(context);
    initScaleType();
  }

  public TopCropImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initScaleType();
  }

  public TopCropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initScaleType();
  }

  private void initScaleType() {
    // Use MATRIX scaleType for full control over image transformation
    // MATRIX allows manual control without ImageView's internal recalculation
    setScaleType(ScaleType.MATRIX);
  }

  /**
   * Apply top crop: scale to fill view, anchored at the top-left corner
   */
  private void applyTopCropMatrix() {
    Drawable drawable = getDrawable();
    if (drawable == null) {
      return;
    }

    Matrix matrix = getImageMatrix();

    // Get ImageView dimensions (excluding padding)
    int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
    int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();

    // Get Drawable dimensions
    int drawableWidth = drawable.getIntrinsicWidth();
    int drawableHeight = drawable.getIntrinsicHeight();

    // Calculate scale factor to fill the view (like CENTER_CROP)
    // This ensures the image covers the entire view area
    float scale;
    // Compares aspect ratios by cross-multiplying ints. Example: a 1000x500 drawable in a 300x300
    // view gives 300000 > 150000, so scale = 300/500 = 0.6. The image becomes 600x300 and 300px
    // are cut from the right.
    if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
      // Image is wider than view ratio, scale by height
      scale = (float) viewHeight / (float) drawableHeight;
    } else {
      // Image is taller than view ratio, scale by width
      scale = (float) viewWidth / (float) drawableWidth;
    }

    // Set matrix with scale only, so the image stays at the top
    matrix.setScale(scale, scale);
    setImageMatrix(matrix);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Recomputes once the final size is known. With no drawable nothing changes.
    super.onLayout(changed, left, top, right, bottom);
    // Apply top crop after layout is complete
    applyTopCropMatrix();
  }

  @Override
  protected boolean setFrame(int l, int t, int r, int b) {
    // Apply top crop when view frame changes
    applyTopCropMatrix();
    return super.setFrame(l, t, r, b);
  }
}
