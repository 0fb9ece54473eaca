// Stand-in for Clash for Android's ClashInternalService (not served): the internal Clash service (local proxy only); the core stand-in runs the active profile.
package com.github.kr328.clash.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.github.kr328.clash.service.expose.ServiceProvider;
import com.github.kr328.clash.service.expose.ServiceProviders;

import java.util.UUID;

import profile.ProfileProvider;

public class ClashInternalService extends Service {
    private final ServiceRuntime runtime = new ServiceRuntime(this, true);

    @Override
    public void onCreate() {
        super.onCreate();
        runtime.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        runtime.start(queryProfile());
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (!runtime.isRunning()) {
            runtime.start(queryProfile());
        }
        return runtime.getBinder();
    }

    @Override
    public void onDestroy() {
        runtime.onDestroy();
        super.onDestroy();
    }

    private UUID queryProfile() {
        ServiceProvider provider = ServiceProviders.getInstance().getProvider();
        ProfileProvider profiles = provider == null ? null : provider.getProfileProvider(this);
        return profiles == null ? null : profiles.createStore(this, true).getInternalProfile();
    }
}
