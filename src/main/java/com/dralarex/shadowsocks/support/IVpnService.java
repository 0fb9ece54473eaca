package com.dralarex.shadowsocks.support;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.dralarex.shadowsocks.database.VpnLiveInfo;

/**
 * Passed to ITrafficPlugin.connect so a plugin can stop the runner, protect sockets and report
 * traffic through it.
 */
public interface IVpnService {
    void stopRunner(final boolean stopService);

    /**
     * Unlike stopRunner, this variant also takes a stopRunnerCode.
     */
    void stopRunnerIfRunning(final boolean stopService, int stopRunnerCode);

    void postLastTimeLive(@NonNull final VpnLiveInfo vpnLiveInfo);

    void postLastTimeTraffic(@NonNull final TrafficUploadInfo trafficUploadInfo);


    /**
     * 注册一个 HandlerThread
     *
     * @param name 名称
     * @return Handler，可能为 null
     */
    @Nullable
    Handler registerHandlerThreadHandler(String name);

    boolean protect(int socket);

    /**
     * 请求 socket fd
     *
     * @return 返回的 fd
     */
    int requireFd();

    /**
     * 通知最新的实时流量
     *
     * @param tx bytes/s
     * @param rx bytes/s
     */
    void notifyRealtimeTraffic(long tx, long rx, long lastSecondTx, long lastSecondRx);

    Context getContext();
}
