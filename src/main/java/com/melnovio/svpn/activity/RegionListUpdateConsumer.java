package com.melnovio.svpn.activity;

import api.ApiError;
import api.ResultConsumer;

/**
 * Sends each ApiError result, with the held activity, to RegionListActivity.invokeShowLoadError
 * rather than invokeShowServiceFailure.
 */
public final class RegionListUpdateConsumer implements ResultConsumer {

    public final RegionListActivity activity;

    public RegionListUpdateConsumer(RegionListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ApiError result) {
        RegionListActivity.invokeShowLoadError(activity, result);
    }
}
