package com.dralarex.shadowsocks.support;

import android.os.Bundle;

import com.dralarex.shadowsocks.database.SsConfig;

/**
 * 与 Vpn 服务和流量转发快紧密耦合的一些类
 */
public interface ITrafficPlugin {

    /**
     * Only connect receives the service and the Bundle; disconnect is given just the config.
     */
    void connect(IVpnService vpnService, SsConfig ssConfig, Bundle args);

    void disconnect(SsConfig ssConfig);

    /**
     * 传入数据
     *
     * @param tx 上传
     * @param rx 下载
     */
    void appendTrafficData(long tx, long rx);

    void addWatcher(TrafficWatcher watcher);

    void removeWatcher(TrafficWatcher watcher);

    /**
     * Watchers receive rates in bytes/s, the same unit IVpnService.notifyRealtimeTraffic documents
     * for tx and rx.
     */
    interface TrafficWatcher {
        /**
         * 实时监测
         *
         * @param tx bytes/s
         * @param rx bytes/s
         */
        void onTraffic(long tx, long rx);
    }
}
