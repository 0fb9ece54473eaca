/*
 * Builds a BlendModeColorFilter from a color and a blend mode; that class needs Android API level
 * 29.
 */
package app.graphics;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;

public final class BlendFilterFactory {
    public static BlendModeColorFilter create(int color, BlendMode blendMode) {
        return new BlendModeColorFilter(color, blendMode);
    }
}
