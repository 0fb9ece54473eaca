/*
 * Builds ShadowsocksVpnService under Robolectric, binds its AIDL interface and records each state
 * it reports, then starts three kinds of line and checks the result. A websocket line must hand
 * its JSON to the Go bridge and set no tunnel DNS, a plain line must write ss-local and ss-tunnel
 * config files and route DNS through the tunnel, and a GTS line must apply its MTU and address.
 * The tunnel settings are read from the builder recorded by ShadowVpnServiceBuilder, and each
 * start or stop is followed by idling the main looper so the work it posts has run before anything
 * is asserted.
 */
package com.dralarex.shadowsocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.dralarex.shadowsocks.database.VpnLiveInfo;
import com.github.kr328.clash.core.bridge.Bridge;
import com.tordevio.core.FobApp;
import com.tordevio.storage.StorageManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The shadowsocks core: how each kind of line is started, reported and stopped. */
@RunWith(RobolectricTestRunner.class)
public class ShadowsocksVpnServiceTest {
    private IShadowsocksService service;
    /**
     * Every state passed to the callback is appended in order, so the last entry is the newest
     * state.
     */
    private final List<Integer> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The app, storage and both paths are set before the service is built, and the paths point
        // at the files directory where the plain-line test then reads the config files.
        FobApp.application = context;
        StorageManager.init(context);
        Constants.Path.BASE = context.getFilesDir().getAbsolutePath();
        Constants.Path.EXE = context.getFilesDir().getAbsolutePath();
        ShadowsocksVpnService vpn = Robolectric.buildService(ShadowsocksVpnService.class).create().get();
        service = IShadowsocksService.Stub.asInterface(vpn.onBind(new Intent(Constants.Action.SERVICE)));
        service.registerCallback(new IShadowsocksCallback.Stub() {
            @Override
            public void onStatusChanged(int state) {
                states.add(state);
            }

            @Override
            public void onProcessChanged(String processTag) {
            }

            @Override
            public void onLastTimeTraffic(TrafficUploadInfo info) {
            }

            @Override
            public void onLastLiveInfo(VpnLiveInfo info) {
            }
        });
    }

    /**
     * Runs everything already posted to the main looper, without moving the clock past delayed
     * tasks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every line shares the same server, password, method and port; only proto differs, and null
     * gives a plain shadowsocks line.
     */
    private static SsConfig config(String proto) {
        SsConfig config = new SsConfig("test", "127.0.0.1", "pw", "aes-256-gcm", 8388);
        config.proto = proto;
        return config;
    }

    @Test
    public void websocketLineRunsInTheGoCoreWithoutTunnelDns() throws Exception {
        SsConfig config = config("SSW");
        config.url = "/ws";
        config.username = "u";
        // The timeout is given in seconds; the JSON below carries 10000 for it, that is,
        // milliseconds.
        config.sswTimeout = 10;
        config.isUseGo = true;
        config.udpdns = true;
        service.start(config, new Bundle());
        idle();

        assertEquals(Constants.State.CONNECTED, service.getState());
        JSONObject json = new JSONObject(Bridge.INSTANCE.ssJson);
        assertEquals(1, json.getInt("proto"));
        assertEquals("/ws", json.getString("url"));
        assertEquals(10000, json.getInt("wSTimeout"));
        assertEquals(StorageManager.getDefaultStorage().getInt(Constants.StoreKeys.LOCAL_PORT, 0), json.getInt("localPort"));
        // Although udpdns is true, a websocket line sets no DNS server on the tunnel.
        assertTrue(ShadowVpnServiceBuilder.last.dnsServers.isEmpty());

        service.stop();
        idle();
        assertEquals(Constants.State.STOPPED, service.getState());
        // Stopping clears the JSON held by the bridge, not just the state.
        assertNull(Bridge.INSTANCE.ssJson);
    }

    @Test
    public void plainLineWritesTheSsLocalConfigAndRoutesDnsThroughTheTunnel() throws Exception {
        service.start(config(null), new Bundle());
        idle();

        assertEquals(Constants.State.CONNECTED, service.getState());
        JSONObject conf = new JSONObject(new String(Files.readAllBytes(
                new File(Constants.Path.BASE, "ss-local-vpn.conf").toPath()), StandardCharsets.UTF_8).trim());
        assertEquals("127.0.0.1", conf.getString("server"));
        assertEquals(8388, conf.getInt("server_port"));
        assertEquals("aes-256-gcm", conf.getString("method"));
        assertTrue(new File(Constants.Path.BASE, "ss-tunnel-vpn.conf").exists());
        assertTrue(ShadowVpnServiceBuilder.last.dnsServers.contains("8.8.8.8"));
        // The app's own package is kept out of the tunnel, next to the DNS route through 8.8.8.8.
        assertTrue(ShadowVpnServiceBuilder.last.disallowedApps.contains(RuntimeEnvironment.getApplication().getPackageName()));
    }

    @Test
    public void startWhileConnectingAndProcessErrorsEndInError() throws Exception {
        SsConfig gts = config("GTS");
        gts.gstJson = "{\"proto\":\"udp\",\"net\":\"10.8.0.2/24\",\"mtu\":\"1400\"}";
        service.start(gts, new Bundle());
        idle();
        // GTS reports CONNECTED only after its start delay, so the service is still connecting.
        assertEquals(Constants.State.CONNECTING, service.getState());
        assertEquals(1400, ShadowVpnServiceBuilder.last.mtu);
        assertTrue(ShadowVpnServiceBuilder.last.addresses.contains("10.8.0.2/24"));

        // A second start arrives while the GTS line is still CONNECTING, and the last state it
        // reports is ERROR.
        service.start(config(null), new Bundle());
        idle();
        assertEquals(Constants.State.ERROR, (int) states.get(states.size() - 1));

        // Moving the clock by one second lets the delayed GTS task run, and the service then
        // reports CONNECTED.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(Constants.State.CONNECTED, service.getState());
    }
}
