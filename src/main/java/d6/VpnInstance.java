/*
 * Reads and controls the session currently running, whichever ClashProvider implementation serves
 * it; getImplClass names that implementation.
 */
package d6;

import androidx.annotation.Nullable;

import com.melnovio.common.connect.entity.BoostInfo;
import com.melnovio.common.connect.vpn.VpnMessages;

/**
 * The current VPN session, whichever core runs it.
 */
public interface VpnInstance {
    boolean isEnabled();

    int getLocalPort();

    String getProxyHost();

    @Nullable
    BoostInfo getBoostInfo();

    @Nullable
    String getServerHost();

    Class<? extends ClashProvider> getImplClass();

    void start();

    String describe();

    int getSessionId();

    int getState();

    void pause();

    VpnMessages.BoostStatus getStatus();

    boolean markSessionOnce();
}
