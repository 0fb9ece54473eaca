/*
 * Process-wide entry point that starts and stops the VPN's proxy core for the config passed to
 * init. start chooses by protocol: WebSocket and Trojan go to their plugins. Plain shadowsocks
 * writes a config file and launches an ss-local process, plus a pdnsd daemon and an ss-tunnel
 * unless UDP DNS is used without a DNS tunnel. startTun2Sock then runs tun2socks on the VPN file
 * descriptor and points it at the local SOCKS port. killProcess tears everything down, and
 * isSsProcessAlive reports whether the needed processes still run.
 */
package com.dralarex.shadowsocks.operator;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.ShadowsocksVpnService;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.plugin.CommonPlugin;
import com.dralarex.shadowsocks.plugin.GtsPlugin;
import com.dralarex.shadowsocks.plugin.LivePlugin;
import com.dralarex.shadowsocks.plugin.TrafficPlugin;
import com.dralarex.shadowsocks.plugin.TrojanPlugin;
import com.dralarex.shadowsocks.plugin.WsPlugin;
import com.dralarex.shadowsocks.process.PdnsdProcess;
import com.dralarex.shadowsocks.process.SsLocalProcess;
import com.dralarex.shadowsocks.process.SsTunnelProcess;
import com.dralarex.shadowsocks.process.Tun2socksProcess;
import com.dralarex.shadowsocks.support.ILivePlugin;
import com.dralarex.shadowsocks.support.IShadowPlugin;
import com.dralarex.shadowsocks.support.ITrafficPlugin;
import com.dralarex.shadowsocks.utils.ConfigUtils;
import com.dralarex.shadowsocks.utils.ProcessCompat;

import java.io.File;
import java.io.PrintWriter;
import java.util.Locale;

public class SsOperator {

    /**
     * Volatile, so the double-checked locking in get publishes a fully built instance.
     */
    private static volatile SsOperator singleton;

    private SsLocalProcess sslocalProcess;
    private PdnsdProcess pdnsdProcess;
    private Tun2socksProcess tun2socksProcess;
    private SsTunnelProcess sstunnelProcess;

    /**
     * Set by init and read by every start, stop and query method. It stays null until init is
     * called.
     */
    private SsConfig ssConfig;

    private final IShadowPlugin trojanPlugin = new TrojanPlugin();

    private final IShadowPlugin wsPlugin = new WsPlugin();

    private final GtsPlugin gtsPlugin = new GtsPlugin();

    /**
     * killProcess stops it when the config uses the Go library or the SSW protocol.
     */
    private final IShadowPlugin commonAdapt = new CommonPlugin();

    private final ITrafficPlugin trafficPlugin = new TrafficPlugin();

    private final ILivePlugin livePlugin = new LivePlugin();

    private SsOperator() {

    }

    /**
     * Guards against calls made before init. It logs the caller's name and returns false so the
     * caller can stop early.
     */
    private boolean checkInit(String caller) {
        if (ssConfig == null) {
            LogUtils.e("method = " + caller + " call but config not init ");
            return false;
        }
        return true;
    }

    /**
     * Destroys the previous process before a new one is started.
     */
    private static void exitBeforeStart(Process process) {
        ProcessCompat.destroy(process);
    }

    public static SsOperator get() {
        if (singleton == null) {
            synchronized (SsOperator.class) {
                if (singleton == null) {
                    singleton = new SsOperator();
                }
            }
        }
        return singleton;
    }

    private void startDnsDaemon(Context context, SsCallback callback) {
        if (!checkInit("startDnsDaemon")) return;

        // Ends any pdnsd left over from an earlier start before a new one is created.
        exitBeforeStart(pdnsdProcess);

        pdnsdProcess = PdnsdProcess.createPdnsd(context, ssConfig);
        if (pdnsdProcess != null) {
            pdnsdProcess.start(ssConfig, callback);
        }
        LogUtils.i("start DnsDaemon");
    }

    private void startDnsTunnel(Context context, SsCallback callback) {
        if (!checkInit("startDnsTunnel")) return;

        // Uses the same template as ss-local, but the local side is the DNS port: the ss-local
        // port when UDP DNS is on, otherwise pdnsd's port. The last argument is 10 here, against
        // 600 for ss-local. quote turns the password into a quoted, escaped JSON string.
        String conf = String.format(Locale.ENGLISH, ConfigUtils.SHADOWSOCKS,
                ssConfig.host,
                ssConfig.remotePort,
                ssConfig.isUdpdns() ? ssConfig.localPort : PdnsdProcess.getPdnsdPort(),
                org.json.JSONObject.quote(ssConfig.password),
                ssConfig.method, 10);

        // close flushes the config to disk before the tunnel process is launched.
        PrintWriter dwTunnelWriter = ConfigUtils.printToFile(new File(Constants.Path.BASE + "/ss-tunnel-vpn.conf"));
        dwTunnelWriter.println(conf);
        dwTunnelWriter.close();

        exitBeforeStart(sstunnelProcess);

        sstunnelProcess = SsTunnelProcess.createSsTunnel(context, ssConfig);
        if (sstunnelProcess != null) {
            sstunnelProcess.start(ssConfig, callback);
        }

        LogUtils.i("start DnsTun");
    }

    private void startShadowsocksDaemon(Context context, SsCallback callback) {
        if (!checkInit("startShadowsocksDaemon")) return;

        String conf = String.format(Locale.ENGLISH, ConfigUtils.SHADOWSOCKS,
                ssConfig.host,
                ssConfig.remotePort,
                ssConfig.localPort,
                org.json.JSONObject.quote(ssConfig.password),
                ssConfig.method, 600);

        PrintWriter dwSsWriter = ConfigUtils.printToFile(new File(Constants.Path.BASE + "/ss-local-vpn.conf"));
        dwSsWriter.println(conf);
        dwSsWriter.close();

        exitBeforeStart(sslocalProcess);

        sslocalProcess = SsLocalProcess.createSsLocal(context, ssConfig);
        if (sslocalProcess != null) {
            sslocalProcess.start(ssConfig, callback);
        }
    }

    private void startTcpDns(Context context, ShadowsocksVpnService callback) {
        // In UDP DNS mode without a DNS tunnel, neither pdnsd nor ss-tunnel is started.
        // Boolean.TRUE.equals treats a null flag as false.
        if (ssConfig.isUdpdns() && !Boolean.TRUE.equals(ssConfig.dnsTunnelOnUdpMode)) {
            return;
        }

        // pdnsd is started before ss-tunnel.
        startDnsDaemon(context, callback);
        startDnsTunnel(context, callback);
    }

    /**
     * Returns 0 after storing the route, or -1 when no config has been set.
     */
    public int changeRoute(String route) {
        if (ssConfig != null) {
            ssConfig.route = route;
            return 0;
        }
        return -1;
    }

    @NonNull
    public GtsPlugin getGtsPlugin() {
        return gtsPlugin;
    }

    @NonNull
    public ILivePlugin getLivePlugin() {
        return livePlugin;
    }

    public String getRoute() {
        return ssConfig != null ? ssConfig.route : "";
    }

    @NonNull
    public ITrafficPlugin getTrafficPlugin() {
        return trafficPlugin;
    }

    public void init(Context context, SsConfig ssConfig) {
        this.ssConfig = ssConfig;
    }

    public boolean isSsProcessAlive() {
        // only the ss proto depends on local processes
        if (ssConfig == null || !ssConfig.isSsProto()) {
            return true;
        }

        // Example: shadowsocks with UDP DNS needs only ss-local alive. Without UDP DNS, pdnsd and
        // ss-tunnel must be alive too.
        return sslocalProcess != null && sslocalProcess.isAlive()
                && (ssConfig.isUdpdns() || (pdnsdProcess != null && pdnsdProcess.isAlive()
                && sstunnelProcess != null && sstunnelProcess.isAlive()));
    }

    public boolean isSupportGts() {
        return gtsPlugin.isSupported();
    }

    public boolean isSupportSSW() {
        return wsPlugin.isSupported();
    }

    public boolean isSupportTrojan() {
        return trojanPlugin.isSupported();
    }

    /**
     * state is the VPN state that triggered the teardown. GTS is stopped only for STOPPED or
     * STOPPING, so any other state leaves it running.
     */
    public void killProcess(int state) {
        if (ssConfig != null && ssConfig.isTrojan()) {
            trojanPlugin.stop(ssConfig);
        }

        if (ssConfig != null && ssConfig.isGts()) {
            LogUtils.i("gts closed state => " + state);
            if (state == Constants.State.STOPPED || state == Constants.State.STOPPING) {
                gtsPlugin.stop(ssConfig);
            }
        }

        // Each handle is set to null after destroy, so later alive checks and restarts see no
        // process.
        ProcessCompat.destroy(tun2socksProcess);
        tun2socksProcess = null;
        ProcessCompat.destroy(sslocalProcess);
        sslocalProcess = null;
        ProcessCompat.destroy(sstunnelProcess);
        sstunnelProcess = null;

        ProcessCompat.destroy(pdnsdProcess);
        pdnsdProcess = null;

        // With no config, checkInit logs and the Go-based stop is skipped.
        if (checkInit("stop go lib")) {
            if (ssConfig.isUseGo() || "SSW".equalsIgnoreCase(ssConfig.proto)) {
                commonAdapt.stop(ssConfig);
            }
        }
    }

    public void restartDnsPipeline() {
        // Only the shadowsocks path has local DNS processes to restart.
        if (ssConfig.isWebSocket() || ssConfig.isTrojan()) {
            LogUtils.w("cancel restart dns for proto => " + ssConfig.proto);
            return;
        }

        if (ssConfig.isUdpdns() && Boolean.TRUE.equals(ssConfig.dnsTunnelOnUdpMode)) {
            if (pdnsdProcess != null && sstunnelProcess != null) {
                // pdnsd is restarted only when the tunnel reports that it restarted, which keeps
                // the two in step.
                if (sstunnelProcess.restartIfStarted(ssConfig)) {
                    pdnsdProcess.restartIfStarted(ssConfig);
                }
            }
        }
    }

    /**
     * Returns false when no config is set or the WebSocket core fails to start. Exceptions from
     * the Trojan plugin pass to the caller. The shadowsocks path returns true after launching its
     * processes.
     */
    public boolean start(Context context, ShadowsocksVpnService callback) throws Exception {
        if (!checkInit("start")) return false;

        if (ssConfig.isWebSocket()) {
            try {
                wsPlugin.startCore(callback, ssConfig);
                return true;
            } catch (Exception e) {
                String msg = e.getMessage();
                callback.changeProcess("error: start go method error => " + e);
                // An error message containing "address" triggers alterPort and SYSTEM_ERROR. Any
                // other failure is reported as SSW_TIME_OUT.
                if (!TextUtils.isEmpty(msg) && msg.contains("address")) {
                    ShadowsocksVpnService.alterPort();
                    LogUtils.e("start GO LIB error!!! => " + e);
                    callback.changeState(Constants.State.SYSTEM_ERROR);
                } else {
                    callback.changeState(Constants.State.SSW_TIME_OUT);
                }
                return false;
            }
        } else if (ssConfig.isTrojan()) {
            trojanPlugin.startCore(callback, ssConfig);
            return true;
        } else {
            LogUtils.i("start ss-local ss ");
            startShadowsocksDaemon(context, callback);
            startTcpDns(context, callback);
        }

        return true;
    }

    public void startTun2Sock(Context context, ParcelFileDescriptor conn, int fd, SsCallback callback) {
        if (!checkInit("startTun2Sock")) return;

        String cmd = String.format(Locale.ENGLISH, Constants.Path.EXE
                        + "/libtun2socks.so --netif-ipaddr %s --netif-netmask 255.255.255.0 --socks-server-addr 127.0.0.1:" +
                        "%d --tunfd %d --tunmtu %d --loglevel 0 --sock-path %s --logger stdout",
                String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN, "2"),
                ssConfig.localPort,
                fd, Constants.Default.VPN_MTU, Constants.Path.getSockPath());

        if (ssConfig.isIpv6()) {
            LogUtils.i("turn2socks ipv6 !!!!!");
            cmd += " --netif-ip6addr " + String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN6, "2");
        }

        // With UDP DNS, UDP is relayed through SOCKS and the pdnsd gateway is added only when the
        // DNS tunnel is on. Otherwise DNS always goes to pdnsd's local port.
        if (ssConfig.isUdpdns()) {
            cmd += " --enable-udprelay";
            if (ssConfig.dnsTunnelOnUdpMode) {
                cmd += String.format(Locale.ENGLISH, " --dnsgw %s:%d",
                        String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN, "1"), PdnsdProcess.getPdnsdLocalPort());
            }
        } else {
            cmd += String.format(Locale.ENGLISH, " --dnsgw %s:%d",
                    String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN, "1"), PdnsdProcess.getPdnsdLocalPort());
        }

        exitBeforeStart(tun2socksProcess);

        tun2socksProcess = Tun2socksProcess.createTun2socks(context);
        if (tun2socksProcess != null) {
            // The lambda lets the process wrapper send the VPN descriptor through
            // sendFdBlockingWithLog at the moment it chooses.
            tun2socksProcess.start(() -> ShadowsocksVpnService.sendFdBlockingWithLog(conn), cmd, callback);
        }
    }
}
