/*
 * Creates a new Android RenderNode, passing the given string as its name.
 */
package app.rendering;

import android.graphics.RenderNode;

public final class RenderNodeFactory {

    public static RenderNode createRenderNode(String str) {
        return new RenderNode(str);
    }
}
