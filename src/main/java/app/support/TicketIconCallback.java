/*
 * Routes a failed ticket list request back to the support icon. onResult passes the ApiError,
 * together with the captured manager and icon, to TicketManager.applyIconUpdate. accept and
 * handleThrowable hand their work to ConsumerHelper.
 */
package app.support;

import android.widget.ImageView;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ConsumerHelper;
import com.melnovio.common.api.error.ResultConsumer;

public final class TicketIconCallback implements ResultConsumer {
    public final TicketManager manager;
    public final ImageView icon;

    public TicketIconCallback(TicketManager manager, ImageView icon) {
        this.manager = manager;
        this.icon = icon;
    }

    @Override
    public final void onResult(ApiError error) {
        // Resets the icon to the feedback drawable and logs the error message.
        TicketManager.applyIconUpdate(manager, icon, error);
    }

    @Override
    public void accept(Object value) throws Exception {
        ConsumerHelper.accept(this, value);
    }

    @Override
    public void handleThrowable(Throwable throwable) throws Exception {
        ConsumerHelper.handleThrowable(this, throwable);
    }
}
