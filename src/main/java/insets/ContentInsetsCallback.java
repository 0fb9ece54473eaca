package insets;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

/**
 * Moves the view, or the target given to it, with the keyboard while its animation runs, by the
 * part of the deferred insets that the persistent ones do not already cover.
 */
public class ContentInsetsCallback extends WindowInsetsAnimationCompat.Callback {

    private final View view;
    private final int persistentTypes;
    private final int deferredTypes;
    private View target;

    public ContentInsetsCallback(View view, int persistentTypes, int deferredTypes) {
        super(DISPATCH_MODE_STOP);
        this.view = view;
        this.persistentTypes = persistentTypes;
        this.deferredTypes = deferredTypes;
    }

    public ContentInsetsCallback withTarget(View target) {
        this.target = target;
        return this;
    }

    @NonNull
    @Override
    public WindowInsetsCompat onProgress(@NonNull WindowInsetsCompat insets, @NonNull List<WindowInsetsAnimationCompat> runningAnimations) {
        Insets diff = Insets.max(Insets.subtract(insets.getInsets(deferredTypes), insets.getInsets(persistentTypes)), Insets.NONE);
        translate(diff.top - diff.bottom);
        return insets;
    }

    @Override
    public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
        translate(0f);
    }

    private void translate(float y) {
        (target != null ? target : view).setTranslationY(y);
    }
}
