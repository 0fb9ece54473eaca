/*
 * Ties a ResultConsumer to one RegionListActivity, fixed in the constructor. Every result handed
 * to onResult goes to that activity untouched, with no filtering.
 */
package com.melnovio.svpn.activity;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ResultConsumer;

/**
 * Sends each ApiError result, with the held activity, to
 * RegionListActivity.showServiceFailure.
 */
public final class RegionListLoadConsumer implements ResultConsumer {

    public final RegionListActivity activity;

    public RegionListLoadConsumer(RegionListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ApiError result) throws Exception {
        activity.showServiceFailure(result);
    }
}
