/*
 * Process-wide singleton that connects the VPN from outside the home screen. startConnect cancels
 * any earlier attempt, stores a new CancellationSignal as the pending one and returns it. If the
 * user is not registered yet, it registers first through UserManager, with the subscription tied
 * to the owner's lifecycle by RxLife. It then passes the same signal to VpnManager, so either the
 * caller or cancelPendingConnect can stop the attempt. The listener is told about the registration
 * result, error messages and when the user is ready.
 */
package com.melnovio.svpn;

import android.app.Activity;
import android.content.Intent;
import android.os.CancellationSignal;

import androidx.lifecycle.LifecycleOwner;

import com.melnovio.common.api.error.OnError;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.vpn.ConnectAttempt;
import com.melnovio.common.connect.vpn.VpnManager;
import com.melnovio.common.connect.vpn.VpnPreparer;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.user.UserManager;
import com.rxjava.rxlife.RxLife;

/**
 * Connects the VPN to a chosen region from a screen other than home (the streaming page),
 * registering the user first when needed.
 */
public final class QuickConnect {

    public static final QuickConnect INSTANCE = new QuickConnect();

    public interface ConnectListener {
        void onRegistered();

        void onRegisterFailed();

        void onMessage(String message);

        void onUserReady();
    }

    private CancellationSignal pending;

    private QuickConnect() {
    }

    public CancellationSignal startConnect(Activity activity, LifecycleOwner owner, RegionList.Region region, ConnectListener listener) {
        // Cancels an earlier attempt first, so two quick taps cannot both reach VpnManager.
        cancelPendingConnect();
        CancellationSignal signal = new CancellationSignal();
        pending = signal;
        if (UserManager.getInstance().hasRegisterInfo()) {
            connect(activity, region, listener, signal);
        } else {
            // Registration runs asynchronously. On failure the listener gets onRegisterFailed and
            // then the error text, and no connect is attempted.
            UserManager.getInstance().fetchUserInfoOrRegister(true)
                    .as(RxLife.as(owner))
                    .subscribe(info -> {
                        listener.onRegistered();
                        connect(activity, region, listener, signal);
                    }, (OnError) error -> {
                        listener.onRegisterFailed();
                        listener.onMessage(error.getErrorMessage());
                    });
        }
        return signal;
    }

    private void connect(Activity activity, RegionList.Region region, ConnectListener listener, CancellationSignal signal) {
        // The signal is checked again here, because it may have been cancelled while registration
        // was running.
        if (signal.isCanceled()) return;
        listener.onUserReady();
        VpnManager.getInstance().connect(region, activity, ConnectAttempt.createDefault(), signal);
    }

    /**
     * True when a connect started here was still pending and is now cancelled.
     */
    public boolean cancelPendingConnect() {
        // pending is cleared even when its signal was already cancelled. The method returns false
        // when there was nothing pending or it was already cancelled.
        CancellationSignal signal = pending;
        pending = null;
        if (signal == null || signal.isCanceled()) return false;
        signal.cancel();
        return true;
    }

    /**
     * True when a running VPN session is being torn down.
     */
    public boolean disconnect() {
        // Returns false and calls nothing when no VPN is running.
        if (!ConnectManager.getInstance().isVpnRunning()) return false;
        VpnManager.getInstance().disconnect(7);
        return true;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns whatever VpnPreparer reports for this result.
        return VpnPreparer.onActivityResult(requestCode, resultCode, data);
    }
}
