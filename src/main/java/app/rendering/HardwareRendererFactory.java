/*
 * Creates a new Android HardwareRenderer through one static factory method.
 */
package app.rendering;

import android.graphics.HardwareRenderer;

public final class HardwareRendererFactory {

    public static HardwareRenderer createHardwareRenderer() {
        return new HardwareRenderer();
    }
}
