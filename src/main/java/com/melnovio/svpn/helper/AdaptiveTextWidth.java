/*
 * Keeps a container's width between two fractions of its parent's measured width and shrinks a
 * text view's font as its text grows. One instance, made by attach, listens to global layouts, the
 * container's layout changes and the text's edits. Each of these paths runs adjustLayout or
 * afterTextChanged, which share the last parent width, the original text size and a one-sp pixel
 * step. The container must have a View parent by the time these callbacks fire.
 */
package com.melnovio.svpn.helper;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class AdaptiveTextWidth implements TextWatcher, ViewTreeObserver.OnGlobalLayoutListener, View.OnLayoutChangeListener {

    private final View view;
    private final TextView textView;
    private final int wrapLength;
    private final float maxPercent;
    private final float minPercent;
    /**
     * Font size in pixels at attach time; every shrink is counted from it, so repeated shrinks
     * never stack.
     */
    private final float originalTextSize;
    private final float scaledStep;

    private AdaptiveTextWidth(View view, TextView textView, int length, float minPercent, float maxPercent) {
        this.view = view;
        this.textView = textView;
        this.wrapLength = length;
        this.minPercent = minPercent;
        this.maxPercent = maxPercent;
        this.originalTextSize = textView.getTextSize();
        // Pixel size of 1sp on this display, e.g. 3 px when the scaled density is 3.
        scaledStep = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                textView.getResources().getDisplayMetrics());
    }

    private void setTextSizeIfChanged(float textSize) {
        if (textView.getTextSize() != textSize) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    private void setViewWidth(int newWidth) {
        // Only positive sizes or WRAP_CONTENT are applied; zero and other negative values such as
        // MATCH_PARENT are ignored.
        if (newWidth > 0 || newWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = newWidth;
            view.setLayoutParams(view.getLayoutParams());
        }
    }

    public static void attach(@NonNull ViewGroup view, TextView textView,
                              int length, float minPercent, float maxPercent) {
        AdaptiveTextWidth listener = new AdaptiveTextWidth(view, textView, length, minPercent, maxPercent);
        ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(listener);
        view.addOnLayoutChangeListener(listener);
        textView.addTextChangedListener(listener);
    }

    /**
     * Starts at zero, so a parent that is still measured at zero width never sets a minimum.
     */
    private int lastWidth = 0;
    private Integer lastHeight = null;

    private void updateMinWidth() {
        View parent = (View) view.getParent();
        int width = parent.getMeasuredWidth();

        if (width != lastWidth) {
            lastWidth = width;
            view.setMinimumWidth((int) (width * minPercent));
        }
    }

    private void adjustLayout() {
        View parent = (View) view.getParent();
        // Example: a parent of 1000 px with maxPercent 0.8 gives 800, so a view measured at 900 is
        // clamped to 800. If the text length 30 divided by wrapLength 20 gives 1, the font also
        // drops by one sp.
        int maxWidth = (int) (parent.getMeasuredWidth() * maxPercent);
        updateMinWidth();
        int viewWidth = view.getMeasuredWidth();

        if (viewWidth > maxWidth) {
            setViewWidth(maxWidth);

            if (textView.getText().length() / wrapLength < 2) {
                setTextSizeIfChanged(originalTextSize - scaledStep);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        updateMinWidth();
        float toUpdateTextSize = originalTextSize;

        // wrapLength must be non-zero, since the length is divided by it below. With wrapLength
        // 20, 15 chars restore WRAP_CONTENT and the original size, 25 chars only reset the size,
        // and 40 chars shrink the font by five sp and pin the width to the maximum.
        if (editable.length() < wrapLength) {
            if (view.getLayoutParams().width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                setViewWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        } else if (editable.length() / wrapLength >= 2) {
            toUpdateTextSize = originalTextSize - 5 * scaledStep;

            /* 可能未重绘完成 */
            if (view.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT
                    && ((View) view.getParent()).getMeasuredWidth() > 0) {
                setViewWidth((int) (((View) view.getParent()).getMeasuredWidth() * maxPercent));
            }
        }

        setTextSizeIfChanged(toUpdateTextSize);
    }

    /**
     * 布局变化时重新检测宽度，高度稳定后不再监听。
     */
    @Override
    public void onGlobalLayout() {
        // Stop listening once the height no longer changes
        if (lastHeight != null && lastHeight == view.getMeasuredHeight()) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            return;
        }

        // The first pass with a non-zero width records the height and adjusts. A later pass with
        // the same height unregisters above, so this listener stops once layout settles, while the
        // layout-change listener stays.
        if (view.getMeasuredWidth() > 0 && (lastHeight == null || lastHeight != view.getMeasuredHeight())) {
            lastHeight = view.getMeasuredHeight();
            adjustLayout();
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        adjustLayout();
    }
}
