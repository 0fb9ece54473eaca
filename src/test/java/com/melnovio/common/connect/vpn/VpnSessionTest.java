/*
 * Checks the stop rule VpnState applies through its stop checker: a setRunning(false) from a
 * provider other than the one the session's delegate wraps leaves the VPN running. core builds
 * interface proxies whose getWrapped returns the given provider and whose other methods return
 * null.
 */
package com.melnovio.common.connect.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

import d6.ClashProvider;
import d6.VpnDelegate;

/** The session held by VpnManager decides whose stop ends the running VPN. */
@RunWith(RobolectricTestRunner.class)
public class VpnSessionTest {

    private static <T> T core(Class<T> type, ClashProvider wrapped) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> "getWrapped".equals(method.getName()) ? wrapped : null));
    }

    @After
    public void tearDown() {
        // VpnState is static, so the checker and the running flag are reset to keep them from
        // reaching other tests.
        VpnState.setStopChecker(null);
        VpnState.setRunning(null, false);
    }

    @Test
    public void onlyTheCurrentCoreOrTheProviderItWrapsStopsTheSession() {
        ClashProvider ss = core(ClashProvider.class, null);
        ClashProvider clash = core(ClashProvider.class, null);
        VpnDelegateHolder session = new VpnDelegateHolder();
        session.setDelegate(core(VpnDelegate.class, clash));
        VpnState.setStopChecker(session::matchesDelegate);

        VpnState.setRunning(clash, true);
        VpnState.setLastError("203.0.113.9");
        // The stop from the unrelated provider leaves both the running flag and the last error as
        // they were.
        VpnState.setRunning(ss, false);
        assertTrue(VpnState.isRunning());
        assertEquals("203.0.113.9", VpnState.getLastError());

        // The stop from the wrapped provider ends the session and resets the last error to an
        // empty string.
        VpnState.setRunning(clash, false);
        assertFalse(VpnState.isRunning());
        assertEquals("", VpnState.getLastError());
    }
}
