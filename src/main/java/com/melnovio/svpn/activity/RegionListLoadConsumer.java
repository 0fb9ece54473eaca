package com.melnovio.svpn.activity;

import api.ApiError;
import api.ResultConsumer;

/**
 * Sends each ApiError result, with the held activity, to
 * RegionListActivity.invokeShowServiceFailure.
 */
public final class RegionListLoadConsumer implements ResultConsumer {

    public final RegionListActivity activity;

    public RegionListLoadConsumer(RegionListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ApiError result) {
        RegionListActivity.invokeShowServiceFailure(activity, result);
    }
}
