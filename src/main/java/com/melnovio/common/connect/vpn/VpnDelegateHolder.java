/*
 * Holds the current VpnDelegate and exposes it as a VpnInstance and DelegateSource, mostly by
 * forwarding. setDelegate swaps the delegate and notes whether the holder had none before.
 * matchesDelegate checks a provider against the delegate or the provider it wraps. markSessionOnce
 * uses a static list shared by all holders to report each session id once.
 */
package com.melnovio.common.connect.vpn;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.melnovio.common.connect.entity.BoostInfo;

import d6.ClashProvider;
import d6.DelegateSource;
import d6.VpnDelegate;
import d6.VpnInstance;

import java.util.ArrayList;
import java.util.List;

public class VpnDelegateHolder implements VpnInstance, DelegateSource {
    /**
     * True when the last setDelegate replaced no delegate.
     */
    private boolean attached;
    /**
     * Static, so ids seen through any holder count. It holds at most 51 entries.
     */
    private final static List<Integer> SESSION_IDS = new ArrayList<>();
    private VpnDelegate delegate;
    @Override
    public boolean isEnabled() {
        // All forwarding methods except matchesDelegate need a delegate set; with none they throw
        // NullPointerException.
        return delegate.isEnabled();
    }

    @Override
    public int getLocalPort() {
        return delegate.getLocalPort();
    }

    @Override
    public String getProxyHost() {
        // The local proxy always listens on loopback; only the port comes from the delegate.
        return "127.0.0.1";
    }

    @Nullable
    @Override
    public BoostInfo getBoostInfo() {
        return delegate.getBoostInfo();
    }

    @Nullable
    @Override
    public String getServerHost() {
        // An empty host from the delegate falls back to the server of the boost entry.
        String serverHost = delegate.getServerHost();
        if (!TextUtils.isEmpty(serverHost)) {
            return serverHost;
        }
        BoostInfo boostInfo = getBoostInfo();
        return boostInfo == null ? null : boostInfo.server;
    }

    @Override
    public Class<? extends ClashProvider> getImplClass() {
        return delegate.getImplClass();
    }

    @Override
    public void start() {
        delegate.start();
    }

    @Override
    public String describe() {
        return delegate.describe();
    }

    @Override
    public int getSessionId() {
        // The id is the delegate's shared counter, which TrackedVpnWrapper advances on each start.
        return delegate.nextSessionId();
    }

    @Override
    public boolean matchesDelegate(ClashProvider wrapped) {
        if (delegate == null) return false;
        // Matches either the wrapper itself or the raw provider inside it.
        return delegate == wrapped || delegate.getWrapped() == wrapped;
    }

    @Override
    public int getState() {
        return delegate.getState();
    }

    @Override
    public void pause() {
        delegate.onPause();
    }

    @Override
    public VpnMessages.BoostStatus getStatus() {
        return delegate.getStatus();
    }

    // Returns true only the first time the current session id is seen.
    @Override
    public boolean markSessionOnce() {
        synchronized (this) {
            int session = getSessionId();
            if (SESSION_IDS.contains(session)) {
                return false;
            }
            // The oldest id is dropped only when the size exceeds 50. At 51 it falls to 50 before
            // the add, so the list never holds more than 51 ids.
            if (SESSION_IDS.size() > 50) {
                SESSION_IDS.remove(0);
            }
            SESSION_IDS.add(session);
            return true;
        }

    }

    public VpnDelegate getDelegate() {
        return delegate;
    }

    public boolean isAttached() {
        return attached;
    }

    public void setDelegate(VpnDelegate delegate) {
        // For example, the first call gives true and the next gives false, even when the same
        // delegate is passed. Setting null and then a delegate gives true again.
        this.attached = this.delegate == null;
        this.delegate = delegate;
    }
}
