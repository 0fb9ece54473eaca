/*
 * Contract for an event callback carried between Intents as its class plus a Bundle of state,
 * stored under the two keys below.
 */
package com.melnovio.common.app;

import android.os.Bundle;

public interface EventHandler {

    String HANDLER_KEY = "app_internal_param_event_handler";
    String BUNDLE_KEY = "app_internal_param_event_bundle";

    void loadBundle(Bundle bundle);

    Bundle toBundle();

    void onEvent(String eventId, int event);

    String resolve(String tag);
}
