/*
 * VPN contract that exposes an underlying IVpn through getImplements and its class through
 * implementsType, along with a name, a launch id and an optional primary BoostInfo.
 */
package com.melnovio.common.connect.vpn.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovio.common.connect.entity.BoostInfo;

import e6.Config;

public interface IQualityVpn extends IVpn {
    @NonNull
    IVpn getImplements();

    Class<? extends IVpn> implementsType();

    String name();

    int getLaunchId();

    @Override
    boolean isMultiSupported();

    @Override
    void setConfig(String host, Config config);

    @Nullable
    BoostInfo getPrimaryConfig();
}
