/*
 * Tracks traffic for one VPN connection. appendTrafficData feeds each up/down sample to a running
 * TrafficInfo, the collector, the service's realtime notifier and every watcher. connect works
 * only when the config enables logging and uses the ss proto: it posts the last session's upload
 * info, resets counters, starts a stats thread bound to this plugin and begins the collector loop.
 * disconnect drops the service and, with logging on, stops both.
 */
package com.dralarex.shadowsocks.plugin;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.dralarex.shadowsocks.support.ITrafficPlugin;
import com.dralarex.shadowsocks.support.IVpnService;
import com.dralarex.shadowsocks.trafficstats.TrafficCollectThread;
import com.dralarex.shadowsocks.trafficstats.TrafficInfo;
import com.dralarex.shadowsocks.trafficstats.TrafficStatsThread;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrafficPlugin implements ITrafficPlugin {
    private final TrafficCollectThread collector = new TrafficCollectThread();
    /**
     * Copy-on-write, so appendTrafficData can iterate while watchers are added or removed from
     * other threads.
     */
    private final List<TrafficWatcher> watchers = new CopyOnWriteArrayList<>();
    private final TrafficInfo trafficInfo = new TrafficInfo();
    /**
     * Held weakly so the plugin does not keep the service alive; getService returns null before
     * connect, after disconnect, or once the service is collected.
     */
    private WeakReference<IVpnService> serviceRef;
    private TrafficStatsThread mStatsThread;

    @Nullable
    private IVpnService getService() {
        Reference<IVpnService> ref = serviceRef;
        if (ref == null) {
            return null;
        }
        return ref.get();
    }

    private void stopStatsThread() {
        // The field is cleared before stopping, so a later call sees null and never stops the same
        // thread twice.
        TrafficStatsThread tmp = mStatsThread;
        mStatsThread = null;
        if (tmp != null) {
            tmp.stopThread();
        }
    }

    @Override
    public void addWatcher(TrafficWatcher watcher) {
        if (watcher != null) {
            watchers.add(watcher);
        }
    }

    @Override
    public void appendTrafficData(long up, long down) {
        trafficInfo.update(up, down);
        collector.updateTrafficStats(up, down);

        IVpnService service = getService();
        if (service != null) {
            service.notifyRealtimeTraffic(up, down, up, down);
        }

        for (TrafficWatcher watcher : watchers) {
            watcher.onTraffic(up, down);
        }
    }

    @Override
    public void connect(IVpnService service, SsConfig config, Bundle bundle) {
        if (!config.isEnableLog() || !config.isSsProto()) {
            // no need traffic
            return;
        }
        serviceRef = new WeakReference<>(service);
        TrafficUploadInfo trafficUploadInfo = collector.getUploadInfo();
        if (trafficUploadInfo != null) {
            service.postLastTimeTraffic(trafficUploadInfo);
        }

        trafficInfo.reset();

        // Always true here, since connect has already returned otherwise.
        if (config.isEnableLog()) {
            stopStatsThread();
            mStatsThread = new TrafficStatsThread(this);
            mStatsThread.start();

            // Label: trojan configs give "trojan", otherwise isUseGo picks "ssw", and anything
            // else gets "ss-all".
            collector.beginLoop(service, config.host, config.isTrojan() ? "trojan" : config.isUseGo ? "ssw" : "ss-all");
        }
    }

    @Override
    public void disconnect(SsConfig config) {
        serviceRef = null;
        if (config == null) {
            return;
        }
        if (config.isEnableLog()) {
            // Counters are reset only when a stats thread was running.
            if (mStatsThread != null) {
                stopStatsThread();
                trafficInfo.reset();
            }
            collector.endLoop();
        }
    }

    @Override
    public void removeWatcher(TrafficWatcher watcher) {
        if (watcher != null) {
            watchers.remove(watcher);
        }
    }

}
