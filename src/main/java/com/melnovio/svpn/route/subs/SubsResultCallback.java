package com.melnovio.svpn.route.subs;

import ApiResponses.ApiError;
import ApiResponses.ConsumerHelper;
import ApiResponses.ResultConsumer;

/**
 * Relays accept and onFailure to ConsumerHelper; an ApiError result goes to
 * SubsPageController.runLoadFallback together with the held presenter.
 */
public final class SubsResultCallback implements ResultConsumer {
    public final SubsPageController presenter;

    public SubsResultCallback(SubsPageController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void accept(Object o) throws Exception {
        ConsumerHelper.accept(this, o);
    }

    @Override
    public final void onResult(ApiError error) {
        SubsPageController.runLoadFallback(presenter, error);
    }

    @Override
    public void onFailure(Throwable e) throws Exception {
        ConsumerHelper.onFailure(this, e);
    }
}
