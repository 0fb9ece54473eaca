/*
 * Abstract callback base whose onItemsLoaded hook ignores results unless a subclass overrides it.
 */
package com.melnovio.common.ad.patch;

import java.util.List;

public abstract class PatchBaseCallback {

    public PatchBaseCallback() {
        super();
    }

    protected void onItemsLoaded(List<?> results) {
        // do nothing
    }
}
