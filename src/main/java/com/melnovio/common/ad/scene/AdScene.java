/*
 * Marker type for ad scenes; a source scene also exposes its name, a non-null waterfall and a
 * waterfall that may be null.
 */
package com.melnovio.common.ad.scene;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovio.common.ad.patch.AdWaterfall;

public interface AdScene {

    interface AdSceneSource extends AdScene {

        String getSceneName();

        @NonNull
        AdWaterfall getWaterfall();

        @Nullable
        AdWaterfall getAvailableWaterfall();
    }
}
