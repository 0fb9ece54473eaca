/*
 * Receives the consent form once shown and a notice when it is dismissed.
 */
package com.melnovio.common.ad;

public interface ConsentCallback {
    void onDismissed();

    void onFormReady(Object form);
}
