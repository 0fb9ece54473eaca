/*
 * Helps scene sources: it returns the scene's waterfall only when that waterfall has any ready ad,
 * and returns null otherwise.
 */
package com.melnovio.common.ad.scene;

import androidx.annotation.Nullable;

import com.melnovio.common.ad.patch.AdWaterfall;

/*
 * 描述:
 * 广告场景辅助类.
 */
public final class AdSceneUtils {

    // ===============================================================

    @Nullable
    public static AdWaterfall availableWaterfall(AdScene.AdSceneSource adScene) {

        AdWaterfall adProvider = adScene.getWaterfall();

        return (adProvider.hasAnyReady() ? adProvider : null);
    }
}
