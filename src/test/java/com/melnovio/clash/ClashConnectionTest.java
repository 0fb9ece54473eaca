/*
 * Builds a ClashConnection whose service bind is answered by a TunService built in the test, hands
 * it a session with two shadowsocks lines, and starts it. Robolectric records the startService
 * call instead of running it, so the test passes the recorded intent to onStartCommand itself and
 * idles the main looper. The connection must then be running, its status must name the first line
 * added, and a stop must return true and leave nothing running.
 */
package com.melnovio.clash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.github.kr328.clash.service.TunService;
import com.melnovio.common.connect.entity.BoostInfo;
import com.melnovio.common.connect.vpn.VpnMessages;
import com.melnovio.common.connect.vpn.VpnState;
import com.tordevio.core.FobApp;
import com.tordevio.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.connect.model.ConnectSession;

/** The Clash core: the config it writes reaches the engine, and the engine's answers come back as status. */
@RunWith(RobolectricTestRunner.class)
public class ClashConnectionTest {

    /**
     * Every line built here differs only in its server address and is marked as a shadowsocks
     * profile.
     */
    private static BoostInfo ssBoost(String server) {
        BoostInfo boost = new BoostInfo();
        boost.server = server;
        boost.port = 8388;
        boost.method = "aes-256-gcm";
        boost.password = "pw";
        boost.setProfileProto(BoostInfo.TYPE_SS, "ss");
        return boost;
    }

    @Test
    public void generatedProfileRunsInTheTunnelServiceAndStatusNamesItsSelectedLine() {
        Application app = RuntimeEnvironment.getApplication();
        FobApp.application = app;
        StorageManager.init(app);
        ClashConnection connection = new ClashConnection();
        connection.init(app, true, TunService.class, TunService.class, null);
        TunService tun = Robolectric.buildService(TunService.class).create().get();
        // Registering the binder makes bindService on the TunService component return this
        // service's binder, so the bind below reaches it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TunService.class), tun.onBind(new Intent()));
        connection.bind(app);

        ConnectSession session = new ConnectSession(null, "svc", "key");
        BoostInfo first = ssBoost("127.0.0.1");
        session.addBoost(first);
        session.addBoost(ssBoost("127.0.0.2"));
        connection.attachConfig("flow", session);
        connection.start();
        // The start only queues an intent with Robolectric; its component shows which service
        // class the connection chose.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TunService.class.getName(), started.getComponent().getClassName());

        tun.onStartCommand(started, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VpnState.isRunning());
        VpnMessages.BoostStatus status = connection.getStatus();
        // The status holds the very object added first, not a copy, and its run type has been set
        // to "SS".
        assertSame(first, status.boost);
        assertEquals("SS", first.virtualRunType);

        assertTrue(connection.stop());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(VpnState.isRunning());
    }
}
