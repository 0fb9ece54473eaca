package insets;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

/**
 * Pads the root view for the persistent insets (system bars) and the deferred ones (keyboard).
 * While a keyboard animation runs the deferred insets are left out, so that the views moved by a
 * ContentInsetsCallback animate instead of the layout jumping; they are applied when it ends.
 */
public class InsetsAnimationCallback extends WindowInsetsAnimationCompat.Callback implements OnApplyWindowInsetsListener {

    private final int persistentTypes;
    private final int deferredTypes;
    private View view;
    private WindowInsetsCompat lastInsets;
    private boolean deferring;

    public InsetsAnimationCallback(int persistentTypes, int deferredTypes) {
        super(DISPATCH_MODE_CONTINUE_ON_SUBTREE);
        this.persistentTypes = persistentTypes;
        this.deferredTypes = deferredTypes;
    }

    @NonNull
    @Override
    public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
        view = v;
        lastInsets = insets;
        Insets padding = insets.getInsets(deferring ? persistentTypes : persistentTypes | deferredTypes);
        v.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public void onPrepare(@NonNull WindowInsetsAnimationCompat animation) {
        if ((animation.getTypeMask() & deferredTypes) != 0) {
            deferring = true;
        }
    }

    @NonNull
    @Override
    public WindowInsetsCompat onProgress(@NonNull WindowInsetsCompat insets, @NonNull List<WindowInsetsAnimationCompat> runningAnimations) {
        return insets;
    }

    @Override
    public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
        if (deferring && (animation.getTypeMask() & deferredTypes) != 0) {
            deferring = false;
            if (view != null && lastInsets != null) {
                ViewCompat.dispatchApplyWindowInsets(view, lastInsets);
            }
        }
    }
}
