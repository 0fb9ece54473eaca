// Stand-in for the Clash service's client connection (not served): binds the tunnel service and holds its binder.
package com.github.kr328.clash.service.expose;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.github.kr328.clash.service.TunService;
import com.github.kr328.clash.service.remote.ClashService2;

public class ServiceClient {
    private volatile ClashService2 service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ClashService2) {
                service = (ClashService2) binder;
                onAttached((ClashService2) binder);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            onDetached();
        }
    };

    public void bind(Context context) {
        context.getApplicationContext().bindService(new Intent(context, TunService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public ClashService2 getService() {
        return service;
    }

    protected void onAttached(ClashService2 binder) {
    }

    protected void onDetached() {
    }

    public void stop(Context context) {
        ClashKt.stopService(context);
    }
}
