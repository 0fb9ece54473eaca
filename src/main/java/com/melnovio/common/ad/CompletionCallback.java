/*
 * Callback with a single no-argument onComplete method and no result.
 */
package com.melnovio.common.ad;

public interface CompletionCallback {
    void onComplete();
}
