// Stand-in for the Clash services' engine side (not served): loads the active profile into the core stand-in, reports start, the profile now in use, stop and traffic through the app's hooks and broadcasts.
package com.github.kr328.clash.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.github.kr328.clash.core.Clash;
import com.github.kr328.clash.service.expose.BroadcastBinder;
import com.github.kr328.clash.service.expose.ClashKt;
import com.github.kr328.clash.service.expose.ServiceClock;
import com.github.kr328.clash.service.expose.ServiceProvider;
import com.github.kr328.clash.service.expose.ServiceProviders;
import com.github.kr328.clash.service.expose.TrafficRecorder;

import java.util.UUID;

import intents.IntentActions;
import profile.ImportedProfile;
import profile.ProfileProvider;

class ServiceRuntime {
    private static final long TRAFFIC_INTERVAL_MS = 1000;

    private final Service service;
    private final boolean internal;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocalClashManager manager = new LocalClashManager(this);
    private volatile boolean running;
    private ServiceClock clock;
    private TrafficRecorder recorder;

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            service.stopSelf();
            stop(null);
        }
    };

    private final Runnable trafficTick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            if (recorder != null) {
                recorder.onTraffic(service, Clash.queryTrafficTotal(), 0);
            }
            handler.postDelayed(this, TRAFFIC_INTERVAL_MS);
        }
    };

    ServiceRuntime(Service service, boolean internal) {
        this.service = service;
        this.internal = internal;
    }

    boolean isRunning() {
        return running;
    }

    LocalClashManager getBinder() {
        return manager;
    }

    void onCreate() {
        service.registerReceiver(stopReceiver, new IntentFilter(IntentActions.stopAction()), Context.RECEIVER_NOT_EXPORTED);
        ServiceProvider provider = ServiceProviders.getInstance().getProvider();
        if (provider != null) {
            recorder = provider.createTrafficRecorder(service);
            recorder.onServiceCreate(service);
            clock = provider.createClock(service);
        }
    }

    /**
     * Loads the profile; an unreadable profile stops the service with the failure. With no active
     * profile there is nothing to run: the service stays stopped and reports no failure.
     */
    void start(UUID uuid) {
        if (running) {
            return;
        }
        if (uuid == null) {
            stop(null);
            return;
        }
        try {
            Clash.load(ClashKt.getConfigFile(service, uuid));
        } catch (Exception e) {
            stop(e.getMessage());
            return;
        }
        running = true;
        String name = "";
        ServiceProvider provider = ServiceProviders.getInstance().getProvider();
        if (provider != null) {
            ProfileProvider profiles = provider.getProfileProvider(service);
            ImportedProfile profile = profiles == null ? null : profiles.queryProfile(service, uuid);
            name = profile == null ? "" : profile.name;
        }
        if (recorder != null) {
            recorder.onSessionStart(service, uuid, name);
        }
        if (clock != null && !internal) {
            clock.start(service);
        }
        service.sendBroadcast(new Intent(BroadcastBinder.ACTION_STARTED).setPackage(service.getPackageName()));
        service.sendBroadcast(new Intent(BroadcastBinder.ACTION_PROFILE_CHANGED).setPackage(service.getPackageName())
                .putExtra(BroadcastBinder.EXTRA_MESSAGE, name));
        handler.post(trafficTick);
    }

    void stop(String message) {
        boolean wasRunning = running;
        running = false;
        handler.removeCallbacks(trafficTick);
        Clash.reset();
        if (wasRunning) {
            if (recorder != null) {
                recorder.onSessionStop(service);
            }
            if (clock != null && !internal) {
                clock.stop(service);
            }
        }
        if (wasRunning || message != null) {
            service.sendBroadcast(new Intent(BroadcastBinder.ACTION_STOPPED)
                    .setPackage(service.getPackageName())
                    .putExtra(BroadcastBinder.EXTRA_MESSAGE, message == null ? "" : message));
        }
    }

    void onDestroy() {
        stop(null);
        try {
            service.unregisterReceiver(stopReceiver);
        } catch (Exception ignored) {
        }
    }
}
