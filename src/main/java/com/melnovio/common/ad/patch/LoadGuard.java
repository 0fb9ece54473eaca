/*
 * Lets a caller veto a load, given a context and scene name.
 */
package com.melnovio.common.ad.patch;

import android.content.Context;

public interface LoadGuard {

    boolean shouldBlock(Context context, String loadScene);
}
