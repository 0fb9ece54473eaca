/*
 * Contract for an HTTP middleware turned on with a Context and VPN Config and off with deactivate;
 * isWorking and findWorkingNode report its state and proxies, the latter possibly null.
 */
package com.melnovio.common.connect.vpn.api;

import android.content.Context;

import androidx.annotation.Nullable;

import e6.Config;

import java.net.Proxy;
import java.util.List;

public interface IHttpMiddleware {

    /**
     * @param context 上下文
     * @param config  VPN配置信息
     */
    void activate(Context context, Config config);

    void deactivate(Context context);

    boolean isWorking(Context context);

    @Nullable
    List<Proxy> findWorkingNode(Context context);
}
