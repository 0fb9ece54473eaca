/*
 * Declares four remote calls; ClashServiceClient implements them by forwarding to ClashManager's
 * startSpeedTest, measureGroupDelay, pingAddress and closeConnectionById, with null results when a
 * call cannot be made.
 */
package com.melnovio.clash;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.kr328.clash.service.remote.ClashManager;

public interface ClashRemoteApi {
    void startStream(@NonNull String url, int timeout, int level, int retry, boolean isDebug, @NonNull ClashManager.Callback2 callback);

    @Nullable
    String fetchInfo(@NonNull String url, int timeout, int level, int retry, int level2, boolean fast);

    @Nullable
    String fetchName(@NonNull String address, int timeout, int level, int retry);

    void setLevel(int level);
}
