/*
 * Callback contract for an ad's lifecycle: loaded, failed with a code and message, shown and
 * closed.
 */
package com.melnovio.svpn.helper;

public interface AdListener2 {
    void onAdLoaded();

    void onAdError(int code, String error);

    void onAdShow();

    void onAdClose();
}
