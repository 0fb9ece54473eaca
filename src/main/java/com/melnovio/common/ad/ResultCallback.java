/*
 * Callback that receives one string result through onResult.
 */
package com.melnovio.common.ad;

public interface ResultCallback {
    void onResult(String result);
}
