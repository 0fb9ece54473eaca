/*
 * Supplies the activity, lifecycle and jump-to-main bundle for an ad request.
 * DefaultRequestContext is a plain holder for the first two. Its of() reuses an activity that
 * already implements this interface and wraps any other activity with the given lifecycle.
 */
package com.melnovio.common.ad;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

public interface RequestContext {

    Activity getRequestActivity();

    Lifecycle getRequestLifecycle();

    Bundle resolveJumpMainBundle();

    class DefaultRequestContext implements RequestContext {
        private final Activity activity;
        private final Lifecycle lifecycle;

        public DefaultRequestContext(Activity activity, Lifecycle lifecycle) {
            this.activity = activity;
            this.lifecycle = lifecycle;
        }

        public static RequestContext of(Activity activity, Lifecycle lifecycle) {
            // Here the lifecycle argument is ignored and the activity's own methods answer. A null
            // activity fails instanceof and is wrapped.
            if (activity instanceof RequestContext) {
                return (RequestContext) activity;
            }
            return new DefaultRequestContext(activity, lifecycle);
        }

        @Override
        public Activity getRequestActivity() {
            return activity;
        }

        @Override
        public Lifecycle getRequestLifecycle() {
            return lifecycle;
        }

        @Override
        public Bundle resolveJumpMainBundle() {
            // The default context supplies no bundle.
            return null;
        }
    }
}
