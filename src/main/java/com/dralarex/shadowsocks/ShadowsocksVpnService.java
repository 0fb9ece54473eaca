/*
 * Runs the Android VPN service for the proxy client: it turns an SsConfig into a tun interface,
 * starts the proxy engines through SsOperator, and tears all of it down again. startRunner checks
 * plugin support and then takes one of two paths. The GTS path parses GtsInfo, calls startVpn,
 * starts the GTS core and reports CONNECTED after one second. The standard path goes through
 * handleConnection, which calls startVpn; startVpn calls buildVpn, launches ss and tun2socks, and
 * the tun descriptor is then passed over a filesystem Unix socket. Stop requests from the stop
 * broadcast, onRevoke, the clock callback and the failure paths of startRunner converge on
 * stopRunner(boolean, int), which reads the same config, conn, vpnThread and liveRunner fields the
 * start path fills.
 */
package com.dralarex.shadowsocks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.ext.clock.ClockManager;
import com.tordevio.storage.StorageManager;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.dralarex.shadowsocks.database.VpnLiveInfo;
import com.dralarex.shadowsocks.gts.CommonMethods;
import com.dralarex.shadowsocks.gts.GtsInfo;
import com.dralarex.shadowsocks.gts.IPHeader;
import com.dralarex.shadowsocks.operator.SsOperator;
import com.dralarex.shadowsocks.support.ILivePlugin;
import com.dralarex.shadowsocks.support.IVpnService;
import com.dralarex.shadowsocks.utils.SsUtils;
import com.dralarex.shadowsocks.utils.VpnUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.melnovio.common.R;

/**
 * Also acts as the IVpnService host handed to SsOperator and its plugins, exposing requireFd,
 * registerHandlerThreadHandler, postLastTimeTraffic and the stop methods through that interface.
 */
public class ShadowsocksVpnService extends BaseService implements IVpnService {
    private static final String TAG = ShadowsocksVpnService.class.getSimpleName();

    private static final String EXTRA_FORCE_TCP_DNS = "force_tcp_dns";
    /**
     * Action of the in-app broadcast sent by sendRestartTcpDns; the receiver compares its boolean
     * extra with config.forceTcpDns.
     */
    private static final String  ACTION_UPDATE_DNS_SERVICE = "vpn_service_dns_serv_update";

    /**
     * Session config set by startRunner; buildVpn's fallback clears isSupportApp and may rewrite
     * route, and the receiver may flip forceTcpDns, all in place on the caller's object.
     */
    private SsConfig config = null;
    /**
     * Descriptor of the established tun interface; null before buildVpn succeeds and after
     * stopRunner closes it, which startVpn and sendFdBlockingWithLog test for.
     */
    private ParcelFileDescriptor conn = null;
    /**
     * Started only on the non-GTS path after a successful handleConnection; stopRunner stops it
     * and clears the reference.
     */
    private ShadowsocksVpnThread vpnThread;
    /**
     * Kept so stopRunner can stop the live check started by startLiveCheck.
     */
    private ILivePlugin.Runner liveRunner;

    // 本地端口偏移量, 超过 10 后归零
    private static final AtomicInteger alterPort = new AtomicInteger(0);

    /**
     * Gates DNS pipeline restarts from the receiver: false during startVpn and after onDestroy,
     * true only once ss and tun2socks are started on the non-GTS path. Volatile so the receiver
     * sees writes made by the start and destroy paths.
     */
    private volatile boolean isRestartDnsEnabled = false;

    /**
     * Its callback stops the session with reason CLOCK; the clock is started in onStartState and
     * stopped in onStopState and stopRunner.
     */
    private final ClockManager clock =
            new ClockManager(() -> stopRunner(true, Constants.StopReason.CLOCK));

    /**
     * One HandlerThread per name handed out by registerHandlerThreadHandler; every access
     * synchronizes on the map itself, and onDestroy quits and clears all entries.
     */
    private final Map<String, HandlerThread> handlerThreadMap = new HashMap<>();

    /**
     * Registered in onCreate for two package-scoped actions, both guarded by broadcastPermission,
     * and unregistered in onDestroy.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            if (ACTION_UPDATE_DNS_SERVICE.equals(intent.getAction())) {
                final boolean forceTcpDns = intent.getBooleanExtra(EXTRA_FORCE_TCP_DNS, false);
                // Applies only while a non-GTS session is up and only on an actual change: with
                // config false and extra true, the flag becomes true and the DNS pipeline restarts
                // once, while a repeated true broadcast does nothing.
                if (isRestartDnsEnabled && config != null && config.forceTcpDns != forceTcpDns) {
                    config.forceTcpDns = forceTcpDns;
                    SsOperator.get().restartDnsPipeline();
                }
            } else if (actionStop(context).equals(intent.getAction())) {
                stopRunner(true, Constants.StopReason.MANUALLY);
            }
        }
    };

    @Deprecated
    public static final int defaultLocalPort = 1080;

    @Override
    public Context getContext() {
        return getBaseContext();
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Logs source and destination of TCP (protocol 6) and UDP (protocol 17) packets at debug
     * level; other protocols produce no output.
     */
    private void onIPPacketReceived(String via, IPHeader ipHeader, int size) {
        switch (ipHeader.getProtocol()) {
            case 6:
                LogUtils.d(via, "onIPPacketReceived tcp => sourceIp = " + CommonMethods.ipIntToInet4Address(ipHeader.getSourceIP())
                        + " | destinationIp = > " + CommonMethods.ipIntToInet4Address(ipHeader.getDestinationIP()));
                break;
            case 17:
                LogUtils.d(via, "onIPPacketReceived UDP => sourceIp = " + CommonMethods.ipIntToInet4Address(ipHeader.getSourceIP())
                        + " | destinationIp = > " + CommonMethods.ipIntToInet4Address(ipHeader.getDestinationIP()));
                break;
        }
    }

    /**
     * Same protocol switch as onIPPacketReceived, logged at warning level for the output
     * direction.
     */
    private void onIPPacketOutput(String via, IPHeader ipHeader, int size) {
        switch (ipHeader.getProtocol()) {
            case 6:
                LogUtils.w(via, "onIPPacketReceived tcp => sourceIp = " + CommonMethods.ipIntToInet4Address(ipHeader.getSourceIP())
                        + " | destinationIp = > " + CommonMethods.ipIntToInet4Address(ipHeader.getDestinationIP()));
                break;
            case 17:
                LogUtils.w(via, "onIPPacketReceived UDP => sourceIp = " + CommonMethods.ipIntToInet4Address(ipHeader.getSourceIP())
                        + " | destinationIp = > " + CommonMethods.ipIntToInet4Address(ipHeader.getDestinationIP()));
                break;
        }
    }

    /**
     * Configures and establishes the tun interface from config, leaving the result in conn; on
     * failure conn is null and an ERROR or NOT_SUPPORT_APP state is posted with bundle. Android
     * forbids mixing allowed and disallowed applications on one Builder, which is why the per-app
     * section tracks whether any app was allowed.
     */
    private void buildVpn(Bundle bundle) {
        VpnService.Builder builder = new VpnService.Builder();
        String ipv4Models = Constants.Default.PRIVATE_VLAN;
        // The private VLAN template is formatted with "1" to get the interface's own IPv4 address.
        String ip = String.format(Locale.ENGLISH, ipv4Models, "1");
        String localIP;
        // A GTS node supplies its own address as net; from "a.b.c.d/n" only the address is kept
        // and the prefix is replaced by the fixed 24 used below, while a value without exactly one
        // slash is used whole.
        if (config.isGts()) {
            localIP = config.getGtsInfo().getNet();
            if (!TextUtils.isEmpty(localIP)) {
                String[] split = localIP.split("/");
                if (split != null && split.length == 2) {
                    LogUtils.i("add addAddress localNet[0] = " + split[0]);
                    localIP = split[0];
                } else {
                    LogUtils.i("add addAddress localIP = " + localIP);
                }
            } else {
                LogUtils.w(" localIP is null");
                localIP = ip;
            }
        } else {
            localIP = ip;
        }
        // An MTU of 0 from GtsInfo means unset and falls back to Constants.Default.VPN_MTU.
        builder.setSession(config.name).setMtu(config.getGtsInfo().getMtuInt() == 0 ? Constants.Default.VPN_MTU : config.getGtsInfo().getMtuInt()).
                addAddress(localIP, 24);

        // 使用WS功能的节点不设置DNS
        if (!config.isWebSocket() && config.isRemoteDns) {
            // Three fixed resolver addresses; they get /32 routes further down unless route_path
            // already routes everything.
            builder.addDnsServer("8.8.8.8");
            builder.addDnsServer("208.67.222.222");
            builder.addDnsServer("1.1.1.1");
        }

        // IPv6 gets a /126 address and a default route ::/0, so all IPv6 traffic enters the tunnel
        // whatever IPv4 routes are chosen below.
        if (config.isIpv6()) {
            LogUtils.i("add ipv6 !!!!!");
            String ipv6Models = Constants.Default.PRIVATE_VLAN6;
            String ipv6 = String.format(Locale.ENGLISH, ipv6Models, "1");
            builder.addAddress(ipv6, 126);
            builder.addRoute("::", 0);
        }

        boolean isSupportApp = config.isSupportApp;
        LogUtils.i("isSupportApp ==> " + isSupportApp);
        // Per-app rules apply only on Lollipop or later and while isSupportApp is set; the
        // fallback in the catch below clears that flag and rebuilds without them.
        if (SsUtils.isLollipopOrAbove() && isSupportApp) {
            int added = 0;
            // directApps is a comma list of packages that bypass the tunnel; an empty value gives
            // no entries.
            String[] directApp = TextUtils.isEmpty(config.directApps) ? new String[0] : config.directApps.split(",");
            // Explicit app lists are used only when route is not ALL and proxyApps is on;
            // individual is then read as a comma list.
            if (!Constants.Route.ALL.equals(config.route) && config.proxyApps) {
                String[] Apps = config.individual.split(",");
                for (String name : Apps) {
                    try {
                        LogUtils.i("bypass... " + config.bypass);
                        // Without bypass each listed app is allowed, skipping empty names, direct
                        // apps (compared ignoring case) and this package. With bypass each listed
                        // app is disallowed instead, and added stays 0.
                        if (!config.bypass) {
                            if (!TextUtils.isEmpty(name) && isNotInArrays(directApp, name) && !name.equals(getPackageName())) {
                                builder.addAllowedApplication(name);
                                added = 1;
                                LogUtils.i("addAllowedApplication... " + name);
                            }
                        } else {
                            builder.addDisallowedApplication(name);
                            LogUtils.i("addDisallowedApplication... " + name);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        LogUtils.e("Invalid package name" + e);
                    } catch (UnsupportedOperationException e) {
                        LogUtils.e("UnsupportedOperationException");
                    }
                }
            }
            // Disallowed entries are added only when nothing was allowed, because once an allowed
            // app exists addDisallowedApplication throws UnsupportedOperationException.
            if (added == 0) {
                // 屏蔽直连APP流量
                try {
                    // Here one try wraps the whole loop, so the first unknown package ends the
                    // rest of the direct-app list.
                    for (String app : directApp) {
                        LogUtils.i("addDisallowedApplication name = " + app);
                        builder.addDisallowedApplication(app);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtils.e("Invalid package name" + e);
                } catch (UnsupportedOperationException e) {
                    LogUtils.e("UnsupportedOperationException");
                }
                // 屏蔽本APP流量
                try {
                    // This package is excluded only when isBypassSelf is set.
                    if (!TextUtils.isEmpty(getPackageName()) && config.isBypassSelf){
                        LogUtils.i("addDisallowedApplication self = " + getPackageName());
                        builder.addDisallowedApplication(getPackageName());
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    changeProcess("Invalid package name" + e);
                } catch (UnsupportedOperationException e) {
                    changeProcess("UnsupportedOperationException" );
                }
            }
        } else {
            LogUtils.w("remove all app  config !!!");
        }

        if(Constants.Route_PATH.ALL.equals(config.route_path)){
            LogUtils.i("route_path is all add route 0.0.0.0 ~~~~~~~~~~");
            builder.addRoute("0.0.0.0", 0);
        }else if(Constants.Route_PATH.BYPASS.equals(config.route_path)) {
            LogUtils.i("route_path is bypass add route bypass_private_route ~~~~~~~~~~");
            String[] privateList = getResources().getStringArray(R.array.bypass_private_route);
            for (int i = 0; i < privateList.length; i++) {
                String[] privateAddr = privateList[i].split("/");
                builder.addRoute(privateAddr[0], Integer.parseInt(privateAddr[1]));
            }
        }else {
            LogUtils.w("route_path is old");
            //启用智能代理
            if (Constants.Route.AI_PROXY.equals(config.route) || Constants.Route.BYPASS_CHN.equals(config.route)) {
                LogUtils.i("AI proxy route !!!!!!!! 智能应用模式");
                // AI_PROXY and BYPASS_CHN route all IPv4 into the tunnel; every other route value
                // in this branch uses the private-route list.
                builder.addRoute("0.0.0.0", 0);
            } else {
                LogUtils.i("all route 全局模式");
                String[] privateList = getResources().getStringArray(R.array.bypass_private_route);
                for (int i = 0; i < privateList.length; i++) {
                    String[] privateAddr = privateList[i].split("/");
                    builder.addRoute(privateAddr[0], Integer.parseInt(privateAddr[1]));
                }
            }
        }

        // 使用WS功能的节点不设置DNS路由
        if (!config.isWebSocket() && config.isRemoteDns && !Constants.Route_PATH.ALL.equals(config.route_path)) {
            // Host routes send the resolvers through the tunnel when only a partial route set was
            // added; with route_path ALL the default route already covers them.
            builder.addRoute("8.8.8.8", 32);
            builder.addRoute("208.67.222.222", 32);
            builder.addRoute("1.1.1.1", 32);
        }

        try {
            LogUtils.i("startVpn.builder.establish().. ");
            // establish returns null when the app is not, or no longer, prepared for VPN use; that
            // case posts ERROR but returns normally with conn null.
            conn = builder.establish();
            LogUtils.i("startVpn.builder.establish(),conn:" + conn);
            if (conn == null) {
                LogUtils.i("error:builder.establish() get null?");
                changeProcess("error:builder.establish() get null?");
                intoState(Constants.State.ERROR, bundle);
            }
        } catch (Exception e) {
            LogUtils.e("error:builder.establish() get  " + e.getMessage());
            // 如果是添加分支应用异常 去除分支应用
            if (isSupportApp) {
                // A SecurityException, or a message naming INTERACT_ACROSS_USERS, is taken as the
                // per-app rules being rejected. The state becomes NOT_SUPPORT_APP, per-app routing
                // is turned off, AI_PROXY is downgraded to BYPASS_CHN, and buildVpn runs once
                // more. The retry cannot take this branch again because isSupportApp is now false.
                if (e instanceof SecurityException || e.getMessage().contains("android.permission.INTERACT_ACROSS_USERS")) {
                    intoState(Constants.State.NOT_SUPPORT_APP, bundle);
                    config.isSupportApp = false;
                    if (Constants.Route.AI_PROXY.equals(config.route)) {
                        config.route = Constants.Route.BYPASS_CHN;
                        LogUtils.i("switch route ai to bypass_chn");
                    }
                    buildVpn(bundle);
                    LogUtils.i("buildVpn Again");
                    return;
                }
            }
            LogUtils.i("exception happen and stop");
            changeProcess("error: " + TAG + " vpn establish but fail: " + e.getMessage());
            intoState(Constants.State.ERROR, e.getMessage(), bundle);
            // Ensures callers see no tun interface after any other establish failure.
            conn = null;
        }
    }

    /**
     * Returns false when array contains string ignoring case; a null array counts as empty, so the
     * result is true.
     */
    private boolean isNotInArrays(String[] array, String string) {
        if (array != null) {
            for (String u : array) {
                if (u.equalsIgnoreCase(string)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Brings up the tun interface and, for non-GTS nodes, the local engines. It returns the tun
     * descriptor number, or -1 after the service has already been stopped with INVALID_CONFIG. DNS
     * restarts stay blocked until tun2socks is launched, so a broadcast cannot restart the
     * pipeline mid-start.
     */
    private int startVpn(Bundle bundle) throws Exception {
        isRestartDnsEnabled = false;
        LogUtils.i("startVpn... ");
        intoState(Constants.State.CONNECTING, bundle);
        buildVpn(bundle);
        if (conn == null) {
            LogUtils.i(TAG + " startVpn stopRunner");
            stopRunner(true, Constants.StopReason.INVALID_CONFIG);
            return -1;
        }
        // GTS nodes return right after establishing, because startRunner starts the GTS core
        // itself.
        int fd = conn.getFd();
        if (!config.isGts()) {
            // 启动 ss
            SsOperator.get().start(this, this);
            // 启动 tun2socks
            SsOperator.get().startTun2Sock(this, this.conn, fd, this);
            isRestartDnsEnabled = true;
        }
        LogUtils.i("conn.getFd() " + fd);
        return fd;
    }

    /**
     * Makes up to four attempts, sleeping 1, 2, 3 and 4 seconds before them (10 s at most), and
     * returns true on the first result other than -1. An fd of -1 returns false at once.
     */
    private boolean sendFd(int fd) {
        if (fd != -1) {
            LogUtils.i("sendFd:" + fd + "," + Constants.Path.BASE);
            int tries = 1;
            while (tries < 5) {
                try {
                    Thread.sleep(1000L * tries);
                } catch (InterruptedException e) {
                    LogUtils.w("InterruptedException => " + e);
                }
                if (System.sendfd(fd, Constants.Path.getSockPath()) != -1) {
                    return true;
                }
                tries += 1;
            }
        }
        return false;
    }

    /**
     * Connects to the filesystem socket, attaches the tun descriptor as ancillary data and writes
     * a single byte, since a descriptor travels only with at least one byte of payload. Each
     * IOException triggers a retry after 100 ms times the attempt count. That gives 12 attempts
     * with 6.6 s of total sleep, after which it returns false. Interrupts are only logged and do
     * not end the loop.
     */
    private static boolean sendFdBlocking(final String socketPath, final ParcelFileDescriptor fd) {
        final String absolutePathToSocketFile = new File(socketPath).getAbsolutePath();
        int tries = 0;
        while (true) {
            try {
                Thread.sleep(100L * tries);
            } catch (InterruptedException e) {
                LogUtils.w("InterruptedException => " + e);
            }
            // try-with-resources closes the socket after each attempt, successful or not.
            try (final LocalSocket clientLocalSocket = new LocalSocket()) {
                clientLocalSocket.connect(new LocalSocketAddress(absolutePathToSocketFile, LocalSocketAddress.Namespace.FILESYSTEM));
                clientLocalSocket.setFileDescriptorsForSend(new FileDescriptor[]{fd.getFileDescriptor()});
                clientLocalSocket.getOutputStream().write(42);
            } catch (final IOException e) {
                if (tries > 10) {
                    LogUtils.w("Error sendFd => " + e);
                    return false;
                } else ++tries;
                continue;
            }
            break;
        }
        return true;
    }

    /**
     * A null conn, as after a failed startVpn, fails at once without touching the socket.
     */
    public static boolean sendFdBlockingWithLog(ParcelFileDescriptor conn) {
        if (conn == null) {
            return false;
        }
        if (!sendFdBlocking(Constants.Path.getSockPath(), conn)) {
            return false;
        }
        return true;
    }

    /**
     * Advances the shared offset that startRunner adds to the local port; it cycles through 0 to
     * 10, e.g. from 10 the next call reaches 11 and is reset to 0.
     */
    public static void alterPort() {
        if (alterPort.addAndGet(1) > 10) {
            alterPort.set(0);
        }
    }

    /**
     * Runs startVpn, then passes conn to whatever listens on Constants.Path.getSockPath(). Any
     * exception or failed hand-off posts ERROR and returns false, leaving the stop to the caller.
     * When startVpn returned -1, conn is null, so the hand-off check fails too.
     */
    private boolean handleConnection(Bundle bundle) {
        try {
            int fd = startVpn(bundle);

            LogUtils.i("startVpn return:" + fd);
            if (!sendFdBlockingWithLog(conn)) {
                intoState(Constants.State.ERROR, bundle);
                LogUtils.w("error:!sendFd(fd)..");
                return false;
            }
        } catch (Exception e) {
            LogUtils.e("startVpn handleConnection error: " + e);
            intoState(Constants.State.ERROR, bundle);
            return false;
        }
        LogUtils.i("handleConnection config = " + config);
        return true;
    }

    /**
     * Starts a session for config: it applies the port offset, persists the port and DNS values,
     * rejects nodes whose plugin is missing, then follows the GTS or the standard start path.
     * Failures end in stopRunner, either directly inside startVpn or through stopRunnerWith.
     */
    @Override
    public void startRunner(SsConfig config, Bundle args) {
        LogUtils.i("startRunner config =>" + config.toString());
        SsOperator.get().init(this, config);
        ShadowsocksVpnService.this.config = config;
        // The prepare result is only logged; a missing permission shows up later as a null from
        // establish.
        if (VpnService.prepare(this) != null) {
            LogUtils.i("startRunner..prepare!= null");
        } else {
            LogUtils.i("startRunner..prepare== null");
        }
        intoState(Constants.State.CONNECTING, args);
        if (this.config == null) {
            stopRunnerWith(TAG + " startRunner config null", args);
            return;
        }

        // Called before any engine is started for this session.
        SsOperator.get().killProcess(Constants.State.CONNECTING);
        // The offset is added to the port in config itself, e.g. 1080 with offset 3 becomes 1084,
        // and that value is what gets saved.
        this.config.localPort += alterPort.get();
        // 保存本地端口与 DNS 配置
        StorageManager.getDefaultStorage().putInt("local-port", this.config.localPort);
        // The DNS address and port are stored under test-dns-ip and test-dns-port next to
        // local-port.
        StorageManager.getDefaultStorage().putString("test-dns-ip", this.config.getDnsIp());
        StorageManager.getDefaultStorage().putInt("test-dns-port", this.config.getDnsPort());
        // Node types whose plugin is unavailable stop the session before any VPN interface is
        // built.
        if (this.config.isTrojan()) {
            if (!SsOperator.get().isSupportTrojan()) {
                String error = "Not support trojan plugin";
                stopRunnerWith(error, args);
                return;
            }
        }
        if (this.config.isWebSocket()) {
            if (!SsOperator.get().isSupportSSW()) {
                String error = "Not support ssw plugin";
                stopRunnerWith(error, args);
                return;
            }
        }
        if (this.config.isGts()) {
            if (!SsOperator.get().isSupportGts()) {
                String error = "Not support gts plugin";
                stopRunnerWith(error, args);
                return;
            }
        }
        if (this.config.isGts()) {
            try {
                // GtsInfo must be parsed before startVpn, because buildVpn reads its address and
                // MTU.
                this.config.setGtsInfo(JsonUtils.fromJson(this.config.gstJson, GtsInfo.class));
                // -1 means startVpn has already stopped the service, so nothing is left to undo
                // here.
                if (startVpn(args) == -1) {
                    return;
                }
                SsOperator.get().getGtsPlugin().startCore(this, this.config);
                // CONNECTED is posted one second after the core starts, and on this path the live
                // check always runs.
                handler.postDelayed(() -> {
                    intoState(Constants.State.CONNECTED, args);
                    startLiveCheck(config, args);
                }, 1000L);
            } catch (Exception e) {
                LogUtils.w("exp => " + e);
                stopRunnerWith(e.getMessage(), args);
            }
        } else if (handleConnection(args)) {
            // Traffic reporting and the worker thread start only after the descriptor hand-off
            // succeeded, and CONNECTED is posted last.
            SsOperator.get().getTrafficPlugin().connect(this, config, args);
            vpnThread = new ShadowsocksVpnThread(this);
            vpnThread.start();
            intoState(Constants.State.CONNECTED, args);
            // The live check is skipped with kill switch on, below Android N, or with per-app
            // support off, including when buildVpn's fallback turned it off.
            if (!config.isKillSwitch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ShadowsocksVpnService.this.config.isSupportApp) {
                startLiveCheck(config, args);
            }
        } else {
            stopRunnerWith(TAG + " startRunner stopRunner", args);
        }
    }

    /**
     * Stores the runner so stopRunner can stop it later.
     */
    private void startLiveCheck(final SsConfig config, final Bundle args) {
        liveRunner = SsOperator.get().getLivePlugin().createRunner(this, config, args);
        liveRunner.startCheck();
    }

    /**
     * Swallows any exception so a failing check cannot interrupt the rest of teardown.
     */
    private void stopLiveCheckSafely(final ILivePlugin.Runner liveRunner) {
        if (liveRunner == null) return;
        try {
            liveRunner.stopCheck();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts STOPPED with args, logs the message, and stops the service with reason ERROR.
     */
    private void stopRunnerWith(final String simpleMessage,
                                final Bundle args) {
        intoState(Constants.State.STOPPED, args);
        LogUtils.i(simpleMessage);
        stopRunner(true, Constants.StopReason.ERROR);
    }

    /**
     * Stops with the generic ERROR reason.
     */
    @Override
    public void stopRunner(boolean stopService) {
        this.stopRunner(stopService, Constants.StopReason.ERROR);
    }

    /**
     * Delegates to BaseService with the given reason.
     */
    @Override
    public void stopRunnerIfRunning(final boolean stopService,
                                    int reason) {
        super.stopRunnerWithReasonIfRunning(reason);

    }

    /**
     * Tears the session down with each risky step guarded. It marks GTS as not running, stops the
     * worker thread, disconnects traffic reporting when logging is on, stops the live check, posts
     * STOPPING, closes the tun descriptor and stops the clock. It then optionally stops the
     * service, posts STOPPED and kills leftover processes in a finally block. Every stop path runs
     * it, so it checks the thread, config, runner and conn for null.
     */
    @Override
    protected void stopRunner(boolean stopService, int reason) {
        LogUtils.i(TAG + " stopRunner stopService:" + stopService + ", reason:" + reason);
        SsOperator.get().getGtsPlugin().setGtsRunning(false);

        if (vpnThread != null) {
            changeProcess(TAG + " stopRunner vpnThread stopThread");
            vpnThread.stopThread();
            vpnThread = null;
        }
        if (config != null && config.isEnableLog()) {
            try {
                SsOperator.get().getTrafficPlugin().disconnect(config);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        stopLiveCheckSafely(liveRunner);
        try {
            changeState(Constants.State.STOPPING);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (conn != null) {
            try {
                conn.close();
                // conn is cleared only after a successful close; if close throws, the reference is
                // kept.
                conn = null;
            } catch (IOException e) {
                LogUtils.e("ParcelFileDescriptor error = > " + e);
            }
        }

        clock.stop(this);
        if (stopService) {
            LogUtils.i("stop self");
            stopSelf();
        }
        try {
            changeState(Constants.State.STOPPED);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when posting STOPPED throws.
            SsOperator.get().killProcess(Constants.State.STOPPED);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // On Android 12 and later the current process name with ":background" appended is
                // killed as well.
                VpnUtil.killProcess(FobApp.getAppContext(), AppUtils.getProcessName() + ":background");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The system binds with VpnService.SERVICE_INTERFACE and gets the platform binder,
     * Constants.Action.SERVICE gets the inherited binder, and any other action gets null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.i("onBind");
        String action = intent.getAction();
        if (VpnService.SERVICE_INTERFACE.equals(action)) {
            return super.onBind(intent);
        } else if (Constants.Action.SERVICE.equals(action)) {
            LogUtils.i("getBinder");
            return binder;
        }
        return null;
    }

    /**
     * Called when the system withdraws the VPN, e.g. when another VPN app starts or the user
     * revokes it; the session stops with reason REVOKE.
     */
    @Override
    public void onRevoke() {
        LogUtils.i("onRevoke");
        stopRunner(true, Constants.StopReason.REVOKE);

    }

    /**
     * Without VPN consent the FobSs.sMainCls screen opens in a new task and the service stops with
     * START_NOT_STICKY, so the system does not restart it. The base class still sees the command,
     * but its result is discarded.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // 尚未获得 VPN 授权: 打开主界面并停止服务
        if (VpnService.prepare(this) != null) {
            LogUtils.i("onStartCommand 1..");
            Intent intent1 = new Intent(this, FobSs.sMainCls);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent1);
            LogUtils.i(TAG + " onStartCommand stopRunner");
            stopRunner(true, Constants.StopReason.SERVICE_START);
            super.onStartCommand(intent, flags, startId);
            return START_NOT_STICKY;
        }
        LogUtils.i("onStartCommand 2..");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Unregistering first is harmless when nothing is registered, since the helper swallows the
     * error. The receiver is not exported and requires broadcastPermission from senders.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        unregisterReceiverSafely(this, receiver);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATE_DNS_SERVICE);
        filter.addAction(actionStop(this));
        registerReceiver(receiver, filter,
                broadcastPermission(this), null, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * DNS restarts are disabled first so a late broadcast does nothing; the threads are then
     * copied and cleared under the lock and quit outside it.
     */
    @Override
    public void onDestroy() {
        isRestartDnsEnabled = false;
        unregisterReceiverSafely(this, receiver);
        final List<HandlerThread> handlerThreadList;
        synchronized (handlerThreadMap) {
            if (handlerThreadMap.isEmpty()) handlerThreadList = Collections.emptyList();
            else handlerThreadList = new ArrayList<>(handlerThreadMap.values());
            handlerThreadMap.clear();
        }
        for (final HandlerThread item : handlerThreadList) {
            quitSafely(item);
        }
        super.onDestroy();
    }

    /**
     * Built from the application package, so each app embedding this service gets its own stop
     * action.
     */
    public static String actionStop(final Context context) {
        return context.getApplicationContext().getPackageName() + ".intent.action.SSC_REQUEST_STOP";
    }

    /**
     * Same package prefix as actionStop; the send helpers require it from receivers, and onCreate
     * requires it from senders.
     */
    public static String broadcastPermission(final Context context) {
        return context.getApplicationContext().getPackageName() + ".permission.RECEIVE_BROADCASTS";
    }

    /**
     * Delivered only inside this package; the receiver answers with stopRunner(true, MANUALLY).
     */
    public static void sendStop(final Context context) {
        final String applicationId = context.getApplicationContext().getPackageName();
        context.sendBroadcast(new Intent(actionStop(context))
                        .setPackage(applicationId),
                broadcastPermission(context));
    }

    /**
     * Asks a running service to switch DNS to TCP or back; the receiver ignores it unless a
     * non-GTS session is up and the value changes.
     */
    public static void sendRestartTcpDns(final Context context,
                                         final boolean forceTcpDns) {
        final String applicationId = context.getApplicationContext().getPackageName();
        context.sendBroadcast(new Intent(ACTION_UPDATE_DNS_SERVICE).setPackage(applicationId)
                        .putExtra(EXTRA_FORCE_TCP_DNS, forceTcpDns),
                broadcastPermission(context));
    }

    /**
     * Any exception, such as unregistering a receiver that was never registered, is ignored.
     */
    private static void unregisterReceiverSafely(final Context context,
                                                 final BroadcastReceiver receiver) {
        if (context != null && receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (final java.lang.Exception ignored) {
            }
        }
    }

    /**
     * quitSafely lets messages already due finish before the looper stops; failures are only
     * printed.
     */
    private void quitSafely(final HandlerThread thread) {
        try {
            thread.quitSafely();
        } catch (final Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    public void notifyRealtimeTraffic(final long rxRate,
                                      final long txRate,
                                      final long rxBytes,
                                      final long txBytes) {
    }

    /**
     * Returns a Handler on a thread shared by name: the first call creates and starts it, and
     * later calls get a new Handler on the same looper. Returns null when the stored thread is no
     * longer alive; after onDestroy clears the map, the next call starts a fresh thread.
     */
    @Nullable
    @Override
    public Handler registerHandlerThreadHandler(String name) {
        HandlerThread handlerThread;
        synchronized (handlerThreadMap) {
            handlerThread = handlerThreadMap.get(name);
            if (handlerThread == null) {
                handlerThread = new HandlerThread(name);
                handlerThread.start();
                handlerThreadMap.put(name, handlerThread);
            }
        }
        if (!handlerThread.isAlive()) return null;
        return new Handler(handlerThread.getLooper());
    }

    @Override
    protected void onPreStartState(final Bundle args) {
        super.onPreStartState(args);
    }

    /**
     * Starts the clock whose callback stops the session with reason CLOCK.
     */
    @Override
    protected void onStartState(final Bundle args) {
        super.onStartState(args);
        clock.start(this);
    }

    /**
     * Stops the clock once the base class has handled the stop state.
     */
    @Override
    protected void onStopState() {
        super.onStopState();
        clock.stop(this);
    }

    /**
     * Stops the service only, without running stopRunner's teardown.
     */
    @Override
    public void stopBackgroundService() {
        LogUtils.i(TAG + " stopBackgroundService");
        stopSelf();
    }

    /**
     * Valid only while conn is open; with conn null this throws NullPointerException.
     */
    @Override
    public int requireFd() {
        return conn.getFd();
    }

    /**
     * Forwards the traffic record to BaseService.updateTrafficRate.
     */
    @Override
    public void postLastTimeTraffic(@NonNull TrafficUploadInfo trafficUploadInfo) {
        super.updateTrafficRate(trafficUploadInfo);
    }

    @Override
    public void postLastTimeLive(@NonNull VpnLiveInfo liveInfo) {
        super.updateLiveInfo(liveInfo);
    }
}
