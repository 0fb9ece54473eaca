/*
 * Empty connect and disconnect hooks for subclasses to override, plus a one-method result
 * callback.
 */
package com.melnovio.common.connect.vpn;

public class VpnCallbacks {

    public interface ResultCallback {
        void onResult(Object result);
    }

    public void onConnected() {

    }

    public void onDisconnected() {

    }

}
