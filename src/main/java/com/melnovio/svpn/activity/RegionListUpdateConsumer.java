package com.melnovio.svpn.activity;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ResultConsumer;

/**
 * Sends each ApiError result, with the held activity, to RegionListActivity.showLoadError
 * rather than showServiceFailure.
 */
public final class RegionListUpdateConsumer implements ResultConsumer {

    public final RegionListActivity activity;

    public RegionListUpdateConsumer(RegionListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ApiError result) throws Exception {
        activity.showLoadError(result);
    }
}
