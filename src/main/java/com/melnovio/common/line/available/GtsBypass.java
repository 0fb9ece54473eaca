/*
 * Keeps the app process bound to a Wi-Fi or cellular network instead of the system default route.
 * bypassProcessNetwork binds to the current active network when it is of either type, then
 * replaces any earlier callback with one that rebinds to each matching network as it becomes
 * available, so the most recently available network holds the binding. clearBindNetwork
 * unregisters that callback and removes the binding. Only one callback is registered at a time,
 * because registering is always preceded by unregistering the last one.
 */
package com.melnovio.common.line.available;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;

import annotations.MethodMarker;
import app.executor.TaskPoster;
import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.api.ApiClient;
import com.melnovio.common.utils.RxErrorUtils;

/**
 * Binds the app process to a Wi-Fi or cellular network and binds again
 * whenever such a network becomes available.
 */

public class GtsBypass {


    /**
     * Volatile so the double-checked locking in get() never hands out a partly built instance to
     * another thread.
     */
    private volatile static GtsBypass singleton = null;

    /**
     * The callback currently registered with ConnectivityManager, kept so the next bypass or clear
     * can unregister it.
     */
    private ConnectivityManager.NetworkCallback lastRegisterCallback;

    private GtsBypass() {
    }

    public static GtsBypass get() {
        if (singleton == null) {
            synchronized (GtsBypass.class) {
                if (singleton == null) {
                    singleton = new GtsBypass();
                }
            }
        }
        return singleton;
    }

    private void bingNetworkToProcess(ConnectivityManager connectivity, Network network) {
        boolean bind_ = connectivity.bindProcessToNetwork(network);
        LogUtils.i("bind network success => " + bind_);
    }

    private void unregister(ConnectivityManager mgr) {
        // The field is read and nulled under the lock, so two concurrent calls cannot both
        // unregister the same callback.
        final ConnectivityManager.NetworkCallback registerCallback;
        synchronized (this) {
            registerCallback = lastRegisterCallback;
            lastRegisterCallback = null;
        }
        if (registerCallback == null)
            return;
        try {
            // Any exception from the system is only logged, so a clear or rebind continues even
            // when unregistering fails.
            mgr.unregisterNetworkCallback(registerCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @MethodMarker
    private NetworkInfo checkAndBind(ConnectivityManager connectivity, Network network) {
        NetworkInfo net = connectivity.getNetworkInfo(network);
        if (net != null) {
            if (net.getType() == ConnectivityManager.TYPE_WIFI
                    || net.getType() == ConnectivityManager.TYPE_MOBILE) {
                bingNetworkToProcess(connectivity, network);
                LogUtils.i("bind to active network!!!");
            }
        }
        return net;
    }

    public void bypassProcessNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) FobApp.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            LogUtils.w("bypassProcessNetwork but connectivity == null");
            return;
        }
        LogUtils.i("bypassProcessNetwork");

        connectivity.getAllNetworks();
        LogUtils.i("activeNetwork ===> " + checkAndBind(connectivity, connectivity.getActiveNetwork()));

        // With both transports added, the request matches a network that has either one, as long
        // as it offers internet capability.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();

        // The old callback must go before the new one is registered, otherwise each call would
        // leave another callback delivering rebinds.
        unregister(connectivity);
        connectivity.registerNetworkCallback(request, lastRegisterCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                checkAndBind(connectivity, network);
                //激活后异步执行一次ipinfo 地址更新
                TaskPoster.postRunnableDelayed(() -> {
                    ApiClient.getInstance().getIpInfo().as(RxErrorUtils.noopSingleTransformer());
                },2000);
                LogUtils.i("onAvailable", "this_onAvailable ==> " + connectivity.getNetworkInfo(network));
            }

            // This and the remaining callbacks only log; losing or blocking a network does not
            // change the binding.
            @Override
            public void onBlockedStatusChanged(@NonNull Network network, boolean blocked) {
                super.onBlockedStatusChanged(network, blocked);
                LogUtils.i("this_onBlockedStatusChanged");
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
                LogUtils.i("this_onCapabilitiesChanged : isInternet = " + networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
            }

            @Override
            public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties);
                LogUtils.i("this_onLinkPropertiesChanged");
            }

            @Override
            public void onLosing(@NonNull Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
                LogUtils.i("this_onLosing");
            }

            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);
                LogUtils.i("this_onLost");
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                LogUtils.i("onUnavailable", "this_onUnavailable");
            }
        });
    }

    public void clearBindNetwork() {
        LogUtils.i("clear bind network");
        ConnectivityManager connectivity = (ConnectivityManager) FobApp.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            LogUtils.w("clearBindNetwork but connectivity == null");
            return;
        }
        // The callback is removed first, so a network becoming available right after cannot bind
        // the process again.
        unregister(connectivity);
        // Binding to null returns the process to the system default network.
        boolean bind_ = connectivity.bindProcessToNetwork(null);
        LogUtils.i("clear network success => " + bind_);
    }
}
