/*
 * Runs a Shadowsocks-family VPN service through a bound AIDL interface and exposes it as a
 * ClashProvider. bind() hands serviceConnection to bindService, and onServiceConnected stores the
 * IShadowsocksService proxy, registers a ShadowsocksCallback and replays the current state into
 * it. start() needs the bound service, an attached ConnectSession and a context. If any of them is
 * missing it rebinds and retries itself after one second, up to three times. Once they are present
 * it builds an SsConfig from the session's first BoostInfo and the app settings, adjusts it per
 * protocol and hands it to the service. State changes come back through the callback, which
 * records lastState, posts EventBus messages, notifies ConnectManager and calls stop() on error
 * states.
 */
package com.melnovio.common.connect.vpn;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import app.connect.model.ConnectSession;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ResourceUtils;
import com.tordevio.storage.StorageManager;
import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.FobSs;
import com.dralarex.shadowsocks.IShadowsocksCallback;
import com.dralarex.shadowsocks.IShadowsocksService;
import com.dralarex.shadowsocks.ShadowsocksVpnService;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.dralarex.shadowsocks.database.VpnLiveInfo;
import com.melnovio.common.R;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.connect.DnsBenchmark;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.entity.BoostInfo;
import com.melnovio.common.connect.entity.ProxyAppInfo;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.report.ReportManager;

import d6.ClashProvider;
import d6.ConnectData;
import d6.VpnDefaults;

import org.greenrobot.eventbus.EventBus;

import app.executor.TaskPoster;

public class ShadowsocksVpnController implements ClashProvider {
    /**
     * Binder proxy set in onServiceConnected and cleared in onServiceDisconnected and unbind. Null
     * means not bound, which start(), stop() and isConnected() all check first.
     */
    private IShadowsocksService service = null;
    private ConnectSession config;
    /**
     * Created anew on each connection and registered with the service there. Cleared when the
     * service disconnects.
     */
    private ShadowsocksCallback callback = null;
    /**
     * DNS benchmark helper built around this controller. start() resets it, unbind() stops it,
     * stop() cancels it, and a CONNECTED report schedules it.
     */
    private final DnsBenchmark proxyHelper;
    private final boolean enabled = true;
    /**
     * Counts rebind attempts made by start() while prerequisites are missing. It is reset when
     * start() gets past the check or gives up.
     */
    private int retryCount = 0;
    /**
     * Last state reported by the callback. It is -1 until the first report and is set back to -1
     * by each start(). getState() returns it without a remote call.
     */
    private int lastState = -1;

    public static void initShadowsocks(Application application, Class<?> MainService, Class<?> BootService) {
        // The Application passed to FobSs.init comes from FobApp, together with the two service
        // classes given here.
        FobSs.init(FobApp.application, MainService, BootService);
    }

    public ShadowsocksVpnController() {
        proxyHelper = new DnsBenchmark(this);
    }

    /**
     * The sense is inverted: it returns true, meaning start must not proceed, when the service
     * proxy, the session config or the context is null.
     */
    private boolean checkBeforeConnect(Context context) {
        if (service == null || config == null || context == null) {
            LogUtils.w("checkBeforeConnect but not success , ss = " + service + " | config = " + config + " | context = " + context);
            return true;
        }
        return false;
    }


    private boolean isConnected() {
        if (service == null) {
            return false;
        }
        try {
            // A failed remote call counts as not connected, so callers such as
            // restartDnsIfConnected simply do nothing.
            return service.getState() == Constants.State.CONNECTED;
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * True once three retries have been made. start() then posts an error and disconnects instead
     * of retrying. The count is then reset, so a later start retries again.
     */
    private boolean checkRetryOutNumber() {
        return retryCount > 2;
    }

    /**
     * Acts only while bound and CONNECTED. The report is wrapped so that a report failure cannot
     * block the TCP DNS restart sent to the service.
     */
    public void restartDnsIfConnected() {
        if (service == null) return;
        if (!isConnected()) return;
        try {
            ReportManager.getInstance().getTestBuilder().reportDnsSwitchFly();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ShadowsocksVpnService.sendRestartTcpDns(VpnManager.getInstance().getContext(), true);

    }

    @Override
    public boolean isEnabled() {
        return VpnDefaults.isEnabled(this);

    }

    @Override
    public int getLocalPort() {
        // Reads the port stored under "local-port" and falls back to the library default. reset()
        // writes or removes this key.
        return StorageManager.getDefaultStorage().getInt("local-port", Constants.Default.LOCAL_PORT);
    }

    @Override
    public String getServerHost() {
        return VpnDefaults.serverHost(this);
    }

    @Override
    public void start() {
        // Cleared so that getState() does not return the previous session's state before the
        // service reports again.
        lastState = -1;
        Context context = VpnManager.getInstance().getContext();
        proxyHelper.reset();
        // check connect before start
        if (checkBeforeConnect(context)) {
            // Retry trace: calls with the count at 0, 1 and 2 each increment it and rebind. The
            // fourth failing call sees 3 > 2, resets the count to 0, posts an error result and
            // disconnects.
            if (checkRetryOutNumber()) {
                retryCount = 0;
                EventBus.getDefault().post(VpnMessages.ConnectResult.srtError("checkBeforeConnect but not success , ss = " + service + " | config = " + config + " | context = " + context));
                ConnectManager.getInstance().disconnect();
            } else {
                retryCount++;
                bind(context);
                // A retry is posted only when a context exists. With none, bind() returns at once
                // and nothing further is scheduled, so start has to be called again from outside.
                if (context != null) {
                    LogUtils.w("retry bind Service");
                    // Re-enters start one second later, which gives the bind time to deliver
                    // onServiceConnected.
                    TaskPoster.postToPosterDelayed(this::start, 1000);
                }
            }

            return;
        }
        boolean useDnsBenchmark = false;
        retryCount = 0;
        Intent intent = new Intent(context, ShadowsocksVpnService.class);
        // Starts the service as well as binding it, so its lifetime is not tied to this binding
        // alone.
        context.startService(intent);
        String directApps = AppConfigManager.getInstance().getDirectAppsString();
        LogUtils.i("directs = " + directApps);
        try {
            // Only the first boost entry of the session supplies server, password, method and
            // port.
            BoostInfo boostInfo = config.getFirstBoost();
            ProxyAppInfo info = new ProxyAppInfo();
            SsConfig ssConfig = new SsConfig(FobApp.channel, boostInfo.server, boostInfo.password, boostInfo.method, boostInfo.port);
            ssConfig.bypass = info.bypass;
            ssConfig.proxyApps = info.proxyApps;
            // Direct apps are set only when the list is not empty and ConnectManager reports that
            // the line does not support BT.
            if (!TextUtils.isEmpty(directApps) && !ConnectManager.getInstance().supportsBT()) {
                LogUtils.i("线路不支持bt。。。");
                ssConfig.directApps = directApps;
            }
            ssConfig.route = Constants.Route.ALL;
            ssConfig.isEnableLog = AppConfigManager.getInstance().getAppInfo().is_enable_aliyun_log;
            // kill switch
            ssConfig.isKillSwitch = AppConfigManager.getInstance().isKillSwitch();
            ssConfig.udpdns = Boolean.TRUE.equals(boostInfo.udpOn);
            // Starts from the app setting. The WS and Trojan branches turn it off, and it only
            // takes effect outside GTS.
            boolean dnsAutoSwitch = AppConfigManager.getInstance().getAppInfo().ss_dns_auto_switch;
            // These protocol checks are separate ifs, not else-ifs. If several ConnectManager
            // flags are true, later branches overwrite proto, udpdns and isUseGo set by earlier
            // ones.
            if (ConnectManager.getInstance().isSs()) {
                ssConfig.route_path = Constants.Route_PATH.ALL;
            }
            if (ConnectManager.getInstance().isWs()) {
                ssConfig.proto = "SSW";
                ssConfig.host = boostInfo.getHostOrServer();
                ssConfig.isEnableMpx = boostInfo.enableMpx;
                ssConfig.username = boostInfo.username;
                ssConfig.url = boostInfo.url;
                ssConfig.sswTimeout = 10;
                ssConfig.isUseGo = true;
                ssConfig.udpdns = true;
                dnsAutoSwitch = false;
            }
            if (ConnectManager.getInstance().isTrojan()) {
                ssConfig.proto = "TROJAN";
                ssConfig.udpdns = true;
                ssConfig.isUseGo = false;
                ssConfig.trojanJson = boostInfo.trojanJson;
                dnsAutoSwitch = false;
            }
            // In the GTS branch the benchmark is never used, whatever dnsAutoSwitch holds.
            // Bypass-self follows isGtsTcp.
            if (ConnectManager.getInstance().isGtsConnected()) {
                ssConfig.proto = "GTS";
                ssConfig.udpdns = true;
                ssConfig.isUseGo = false;
                ssConfig.gstJson = boostInfo.gtsJson;
                ssConfig.isBypassSelf = false;
                if (boostInfo.isGtsTcp) {
                    ssConfig.isBypassSelf = true;
                } else {
                    ssConfig.isBypassSelf = false;
                }
                ssConfig.route_path = Constants.Route_PATH.ALL;
            } else {
                // For example, on a WS line dnsAutoSwitch has been set false above, so no
                // benchmark runs even when the app setting is on.
                useDnsBenchmark = dnsAutoSwitch;
            }
            LogUtils.i("start..ss config = " + ssConfig.toString());
            if (useDnsBenchmark) {
                // If the benchmark says to use its DNS, DNS is forced over TCP as well.
                boolean dohPass = proxyHelper.shouldUseBenchmarkDns(ssConfig);
                if (dohPass) {
                    ssConfig.dnsTunnelOnUdpMode = true;
                    ssConfig.forceTcpDns = true;
                }
                try {
                    ReportManager.getInstance().getTestBuilder().reportSetupDnsMode(dohPass);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Whenever the benchmark path runs, DNS tunnelling in UDP mode is on whatever
                // dohPass was. The helper then receives the finished config.
                ssConfig.dnsTunnelOnUdpMode = true;
                proxyHelper.updateConfig(ssConfig);
            }

            // Posted before the remote start, so listeners receive the boost request even if
            // service.start then throws.
            EventBus.getDefault().post(new VpnMessages.BoostRequest(config, boostInfo, true));

            service.start(ssConfig, new Bundle());
            EventBus.getDefault().post(new VpnMessages.ToggleState());
        } catch (RemoteException e) {
            LogUtils.e("realStartService exception " + e);
            VpnMessages.ConnectResult result = VpnMessages.ConnectResult.srtError("RemoteException e = " + e);
            EventBus.getDefault().post(result);
        }
    }


    @Override
    public String describe() {
        return VpnDefaults.describe(this);
    }

    @Override
    public void attachConfig(String flowId, ConnectSession config) {
        this.config = config;
    }

    @Override
    public int getState() {
        return lastState;
    }

    @Override
    public void bind(Context context) {
        if (context == null) return;
        Intent intent = new Intent(context, ShadowsocksVpnService.class);
        intent.setAction(Constants.Action.SERVICE);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean isPrepared() {
        return VpnDefaults.isPrepared(this);
    }

    @Override
    public ConnectSession getConfig() {
        return config;
    }

    @Override
    public void reset() {
        if (config == null) {
            StorageManager.getDefaultStorage().remove("local-port");
        } else {
            StorageManager.getDefaultStorage().putInt("local-port", Constants.Default.LOCAL_PORT);
        }
    }

    @Override
    public void init(Application application, boolean isMainProcess, Class AMainService, Class BMainService, Object preloader) {
        VpnDefaults.init(this, application, isMainProcess, AMainService, BMainService, preloader);
    }

    @Override
    public boolean isRunning(Context context) {
        return RunningStateUtils.isServiceRunning(context, ShadowsocksVpnService.class);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public VpnMessages.BoostStatus getStatus() {
        return null;
    }

    @Override
    public void onDelegateChanged(ClashProvider wrapped) {

    }

    @Override
    public BoostInfo getCurrentBoost() {
        return null;
    }

    @Override
    public void clearConfig() {
        // After this, start() fails its check and goes down the retry path until a config is
        // attached again.
        this.config = null;
    }

    @Override
    public void unbind(Context context) {
        // The helper is stopped even when context is null.
        proxyHelper.stop();
        LogUtils.i("unbindService...");
        if (context == null) {
            LogUtils.w("unbindService but context is null");
            return;
        }
        // Unbinds only while a proxy is held. Failures from unbindService are printed and ignored,
        // and the proxy is cleared here because Android does not call onServiceDisconnected for a
        // deliberate unbind.
        if (service != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            service = null;
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.i("onServiceConnected");
            ShadowsocksVpnController.this.service = IShadowsocksService.Stub.asInterface(service);
            callback = new ShadowsocksCallback();
            try {
                int state = ShadowsocksVpnController.this.service.getState();
                // When the service is already connected, for instance when rebinding to a running
                // VPN, ConnectManager is told straight away.
                if (state == Constants.State.CONNECTED) {
                    ConnectManager.getInstance().onVpnConnected(ShadowsocksVpnController.this, true);
                }
                ShadowsocksVpnController.this.service.registerCallback(callback);
                // Replays the current state through the callback so that lastState and listeners
                // match the service even if no change follows.
                callback.onStatusChanged(state);
            } catch (RemoteException ignore) {
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.i("onServiceDisconnected");
            if (ShadowsocksVpnController.this.service != null) {
                try {
                    // Unregistering on a binder that has gone may fail; that failure is ignored.
                    ShadowsocksVpnController.this.service.unregisterCallback();
                } catch (RemoteException ignore) {
                }
            }
            // StatusFlags marks a disconnect. TrackedVpnWrapper records its time and session.
            EventBus.getDefault().post(new VpnMessages.StatusFlags());
            ShadowsocksVpnController.this.service = null;
            callback = null;
        }
    };


    @Override
    public boolean stop() {
        proxyHelper.cancel();
        if (service == null) {
            if (!isRunning(FobApp.getAppContext())) {
                return false;
            }
            LogUtils.i("stopSS, sss=null");
            ShadowsocksVpnService.sendStop(FobApp.getAppContext());
            return true;
        }

        try {
            int state = service.getState();
            if (state == Constants.State.CONNECTED
                    || state == Constants.State.ERROR
                    || state == Constants.State.SYSTEM_ERROR
                    || state == Constants.State.SSW_TIME_OUT) {
                LogUtils.i("stopSS, state=" + state);
                service.stop();
                // After the remote stop, ConnectManager is disconnected and listeners get
                // StatusFlags.
                ConnectManager.getInstance().disconnect();
                EventBus.getDefault().post(new VpnMessages.StatusFlags());
                return true;
            } else {
                return false;
            }
        } catch (RemoteException e) {
            LogUtils.e("stopSS() e = > "+e);
            return false;
        }


    }


    /**
     * Remote calls on this stub arrive on binder threads. Reporting is therefore posted to the
     * poster or the main thread, not done inline.
     */
    private class ShadowsocksCallback extends IShadowsocksCallback.Stub {

        @Override
        public void onLastLiveInfo(VpnLiveInfo vpnLiveInfo) throws RemoteException {
            LogUtils.i("onLastLiveInfo => " + vpnLiveInfo);
            // The live-info report is sent two seconds later; the traffic report below waits
            // three.
            TaskPoster.postToPosterDelayed(new Runnable() {
                @Override
                public void run() {
                    ReportManager.getInstance().getLiveCheckBuilder().setLiveInfo(vpnLiveInfo).build().send();
                }
            }, 2 * 1000);
        }

        @Override
        public void onLastTimeTraffic(TrafficUploadInfo trafficUploadInfo) throws RemoteException {
            LogUtils.i("onLastTimeTraffic => " + trafficUploadInfo);
            TaskPoster.postToPosterDelayed(new Runnable() {
                @Override
                public void run() {
                    ReportManager.getInstance().getTrafficBuilder().setTraffic(trafficUploadInfo).build().send();
                }
            }, 3 * 1000);
        }

        @Override
        public void onProcessChanged(String message) throws RemoteException {
            LogUtils.i("onProcessChanged ==> " + message);
            // "error:" messages report a core error and a connect failure under the protocol name
            // of the current session's owner, which is null without a session. "ssw-error:"
            // messages only report a build error. Any other message is just logged.
            if (message.startsWith("error:")) {
                TaskPoster.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ReportManager.getInstance().getConnectBuilder().connectError().vpnCoreError(message).build().send();
                        ConnectSession config = ShadowsocksVpnController.this.config;
                        ConnectData data = config == null ? null : config.getOwner();
                        String proto = LineManager.getInstance().getProtoName(data);
                        ReportManager.getInstance().getConnectListener().connectFailed(proto, message);
                    }
                });
            } else if (message.startsWith("ssw-error:")) {
                TaskPoster.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ReportManager.getInstance().getConnectBuilder().sswBuildError(message);
                    }
                });
            }
        }

        @Override
        public void onStatusChanged(final int state) throws RemoteException {
            // Set on the calling thread before the posted work runs, so getState() sees the new
            // value at once.
            lastState = state;
            TaskPoster.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    LogUtils.i("onStatusChanged.State : " + state);
                    EventBus.getDefault().post(new VpnMessages.ProgressState(state));
                    // For CONNECTED, ConnectManager receives onVpnConnected(true) here and again
                    // from the unconditional call below. Every other state gives false.
                    boolean isConnected = state == Constants.State.CONNECTED;
                    if (isConnected) {
                        LogUtils.i("Connected...");
                        ConnectManager.getInstance().onVpnConnected(ShadowsocksVpnController.this, true);
                        EventBus.getDefault().post(new VpnMessages.ServiceTarget());
                        proxyHelper.scheduleIfEnabled();
                    }
                    ConnectManager.getInstance().onVpnConnected(ShadowsocksVpnController.this, isConnected);
                    if (state == Constants.State.STOPPED) {
                        EventBus.getDefault().post(new VpnMessages.StatusFlags());
                    }

                    if (state == Constants.State.CONNECTING) {
                        EventBus.getDefault().post(new VpnMessages.MessageEvent(ResourceUtils.getString(R.string.traning)));
                    }
                    if (state == Constants.State.ERROR
                            || state == Constants.State.DEAD
                            || state == Constants.State.SYSTEM_ERROR
                            || state == Constants.State.SSW_TIME_OUT) {
                        LogUtils.w("vpn error : " + state);
                        // Calls this controller's own stop(), so no wrapper's stop bookkeeping
                        // runs. stop() acts only on the states it lists.
                        ShadowsocksVpnController.this.stop();
                    }
                }
            });

        }
    }


}
