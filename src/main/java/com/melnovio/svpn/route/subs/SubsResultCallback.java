/*
 * Connects a SubsPageController to the shared ResultConsumer error-handling callbacks, so that API
 * failures reach its fallback goods loading.
 */
package com.melnovio.svpn.route.subs;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ConsumerHelper;
import com.melnovio.common.api.error.ResultConsumer;

/**
 * Relays accept and handleThrowable to ConsumerHelper; an ApiError result goes to
 * SubsPageController.fetchGoodsFallback together with the held presenter.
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
    public final void onResult(ApiError error) throws Exception {
        // The error is passed on unchanged, and any exception thrown by fetchGoodsFallback
        // propagates to the caller.
        presenter.fetchGoodsFallback(error);
    }

    @Override
    public void handleThrowable(Throwable e) throws Exception {
        ConsumerHelper.handleThrowable(this, e);
    }
}
