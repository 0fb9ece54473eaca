/*
 * Drives the app's VPN connections. It is a singleton that picks one of several tunnel cores,
 * fetches connection configs, turns them into a ConnectSession profile and hands that profile to
 * the core through a VpnPreparer. A connect call first stops any running core. getConfigAndConnect
 * then fetches configs through ConnectHelper, and onConfigReady or onSupplierError handles the
 * first result. handleConnectInfo chooses a core and sends a single config to startConfig or a
 * config list to startMultiConfig. The active core lives in coreHolder, which activateCore updates
 * and EventBus events can switch, while pending subscriptions and the current StepTracer are reset
 * at each attempt and on disconnect.
 */
package com.melnovio.common.connect.vpn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Supplier;

import app.connect.model.ConfigSource;
import app.connect.model.ConnectSession;
import app.executor.TaskPoster;

import com.melnovio.common.api.error.ApiError;
import com.melnovio.common.api.error.ResultConsumer;
import com.melnovio.common.api.error.ExceptionHelper;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.ResourceUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.tordevio.core.util.StringUtils;
import com.tordevio.core.util.ToastUtils;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.dralarex.shadowsocks.gts.GtsInfo;
import com.melnovio.clash.ClashConnection;
import com.melnovio.clash.ClashConnector;
import com.melnovio.clash.ConfigKeyWriter;
import com.melnovio.common.BaseApp;
import com.melnovio.common.R;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.api.ApiConfigManager;
import com.melnovio.common.api.BestUrlManager;
import com.melnovio.common.api.HttpClientManager;
import com.melnovio.common.api.entity.AppInfo;
import com.melnovio.common.api.entity.ReqConnectionInfo;
import com.melnovio.common.api.error.TikCommonException;
import com.melnovio.common.api.error.TikServerException;
import com.melnovio.common.api.host.HttpsDnsResolver;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.connect.ConnectConfig;
import com.melnovio.common.connect.ConnectHelper;
import com.melnovio.common.connect.ConnectInfo;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.MultiConnectInfo;
import com.melnovio.common.connect.ProtoState;
import com.melnovio.common.connect.entity.BoostInfo;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.line.available.GOAvailable;
import com.melnovio.common.line.available.GtsBypass;
import com.melnovio.common.line.available.TikAvailable;
import com.melnovio.common.overwrite.RxSchedulers;
import com.melnovio.common.report.ConnectBuilder;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.utils.RxErrorUtils;
import com.melnovio.common.utils.StepTracer;

import d6.ClashProvider;
import d6.ConnectData;
import d6.VpnDelegate;
import d6.VpnInstance;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import rxhttp.RxHttpPlugins;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VpnManager {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed manager
     * to other threads.
     */
    private static volatile VpnManager instance;
    /**
     * Stop reason codes for stopAllCores and disconnect; connect passes 5, the reconnect reason,
     * when it clears running cores before a new attempt.
     */
    public static final int STOP_REASON_USER = 1;
    public static final int STOP_REASON_ERROR = 2;
    public static final int STOP_REASON_TIMEOUT = 3;
    public static final int STOP_REASON_NETWORK = 4;
    public static final int STOP_REASON_RECONNECT = 5;
    public static final int STOP_REASON_REVOKED = 6;
    public static final int STOP_REASON_SYSTEM = 7;
    public static final int STOP_REASON_OTHER = 8;
    private static final String KEY_AGREE_VPN = "IS_AGREE_VPN";
    /**
     * Weak so a held activity can still be collected; setActivity fills it and resetConnection
     * clears it.
     */
    private WeakReference<Activity> activityRef;
    private RegionList.Region currentRegion;
    private final String tag = "TikVpn";
    /**
     * Non-null cores in the order clash, ss; the constructor strips null slots, so loops over this
     * list never meet null even where they check for it.
     */
    private final List<VpnDelegate> cores = new ArrayList<>();
    private final VpnDelegate ssCore;
    private final VpnDelegate gtsCore;
    private final VpnDelegate smartunCore;
    private final VpnDelegate clashCore;
    /**
     * Holds the active core; its matchesDelegate is also handed to VpnState as the stop checker.
     */
    private final VpnDelegateHolder coreHolder = new VpnDelegateHolder();

    /**
     * Runs once, through getInstance. coreHolder is initialised before this body, so the method
     * reference is valid when VpnState receives it. The gts and smartun slots stay null, which
     * sends those protocols to ssCore in chooseCoreFor.
     */
    private VpnManager() {
        VpnState.setStopChecker(coreHolder::matchesDelegate);
        ssCore = TrackedVpnWrapper.wrap("ss", new ShadowsocksVpnController());
        gtsCore = null;
        smartunCore = null;
        clashCore = TrackedVpnWrapper.wrap("clash", new ClashConnection());
        // The array keeps one slot per core kind; removeAll drops every null slot so only real
        // cores remain in the list.
        cores.addAll(Arrays.asList(new VpnDelegate[]{clashCore, ssCore, null, null}));
        cores.removeAll(Collections.singleton(null));
        ConnectInfo.Proto proto = ConnectManager.getInstance().getBoostProto();
        // Picks the start-up core from the saved boost proto under a 'default' mode; this happens
        // before EventBus registration, so no event can switch the core first.
        activateCore(chooseCore(new ProtoState(proto, "", proto, "", "default"), proto));
        // A registration failure is only printed, leaving a working manager that receives no
        // VpnMessages events.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Builds the minimal profile used by startBackgroundConnect: the issCode group, or 'New
     * profile' when that is empty, the boot parameters of the configs and the key file when
     * present. Unlike buildProfile it adds no routing lists, overrides or custom rule.
     */
    private ConnectSession createProfile(ConnectData request, ConnectConfig configs) {
        String group = FobApp.issCode;
        if (TextUtils.isEmpty(group)) {
            group = "New profile";
        }
        ConnectSession profile = new ConnectSession(request, "New profile", group);
        profile.putParameters(configs.getBootChunks());
        File keyFile = ConfigKeyWriter.keyFile(BaseApp.getAppContext2());
        // The key file is optional; without it the profile simply carries no file.
        if (keyFile.exists()) {
            profile.addFile(keyFile);
        }
        return profile;
    }

    /**
     * Subscriptions of the running attempt; disposePending cancels them before a new attempt and
     * on disconnect.
     */
    private List<Disposable> disposables = new ArrayList<>();
    /**
     * Tracker of the config fetch in flight; cleared when that fetch ends, and read by disconnect
     * to report how far it got.
     */
    private StepTracer supplierTracker;

    /**
     * The list is swapped for a new one before disposal, so anything added while disposing lands
     * in the fresh list rather than in the one being iterated.
     */
    private void disposePending() {
        if (!disposables.isEmpty()) {
            List<Disposable> pending = new ArrayList<>(disposables);
            disposables = new ArrayList<>();
            disposeAll(pending);
        }
    }

    /**
     * Makes vpn the holder's delegate and passes its wrapped provider to every core so each can
     * react to the switch; unlike selectCore it resumes or pauses nothing.
     */
    private void activateCore(@NonNull VpnDelegate vpn) {
        coreHolder.setDelegate(vpn);
        ClashProvider provider = vpn.getWrapped();
        for (VpnDelegate core : cores) {
            if (core != null) {
                core.onDelegateChanged(provider);
            }
        }
    }

    /**
     * Returns at once for null or empty input.
     */
    private void disposeAll(Collection<Disposable> disposables) {
        if (disposables == null || disposables.isEmpty()) {
            return;
        }
        for (Disposable d : disposables) {
            d.dispose();
        }
    }

    /**
     * Resumes only the chosen core, pauses every other one, then activates it. Matching is by
     * identity, so core must be one of the instances in cores.
     */
    private void selectCore(@NonNull VpnDelegate core) {
        for (VpnDelegate c : cores) {
            if (c == null) {
                continue;
            }
            if (c == core) {
                c.onResume();
            } else {
                c.onPause();
            }
        }
        activateCore(core);
    }

    public boolean pending = false;
    /**
     * Separate client for the background connection of startBackgroundConnect; it does not go
     * through coreHolder.
     */
    private final ClashConnector proxyHelper = new ClashConnector();
    /**
     * Lets only one background connect run at a time; only resetConnecting clears it.
     */
    private final AtomicBoolean connecting = new AtomicBoolean(false);

    /**
     * Posts an Init stage error carrying the user-facing text extracted from t; toast decides
     * whether the user also sees that text.
     */
    private void reportError(@NonNull Throwable t, ConnectAttempt request, boolean toast) {
        String errorMessage = ExceptionHelper.extractUserTips(t);
        if (toast) {
            ToastUtils.showAppMessage(errorMessage);
        }
        EventBus.getDefault().post(VpnMessages.ConnectResult.error("Init", errorMessage, t, request));
    }

    /**
     * Skips a null core and swallows init failures, so one failing core does not stop initCores
     * from reaching the next.
     */
    private void initCore(Application application, boolean isMainProcess,
                          Class<?> mainCls,
                          Class<?> bootCls,
                          ClashProvider core) {
        if (core != null) {
            try {
                core.init(application, isMainProcess, mainCls, bootCls, null);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * 检测 VPN模式
     */
    public static boolean isVpnNetwork(Context context) {
        // Primary check: whether the active network has the VPN transport. getNetworkCapabilities
        // returns null when there is no active network, and the exception that follows, like a
        // SecurityException, drops to the interface scan below.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getNetworkCapabilities(cm.getActiveNetwork()).hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Throwable t) {
            // 兜底方案：扫描底层网络接口
            try {
                // Fallback: any interface that is up and whose name contains tun, ppp or pptp
                // counts as a VPN, so an up tun0 returns true. An error during the scan gives
                // false.
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces) {
                    if (intf.isUp()) {
                        String name = intf.getName();
                        if (name.contains("tun") || name.contains("ppp") || name.contains("pptp")) {
                            return true;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            return false;
        }
    }

    /**
     * Builds the full profile for one config and attaches it under the config's session id; the
     * rule name is reported only when the core reports itself enabled.
     */
    private void attachProfile(VpnDelegate vpn, ConnectData request, ConnectInfo info) {
        ConnectSession profile = buildProfileForInfo(request, info, vpn.name());
        vpn.attachConfig(info.session, profile);
        if (vpn.isEnabled()) {
            ReportManager.getInstance().getConnectBuilder().setRuleName(profile.getRegion());
        }
    }

    /**
     * Turns one config into a BoostInfo, or null when config is null or has no active config for
     * its protocol. The raw JSON goes to the field for its protocol: gtsJson, trojanJson, or
     * inJson for vless only when neither vlessConf nor inJson is already set. Other protocols
     * ignore it.
     */
    @Nullable
    private BoostInfo buildBoostInfo(@Nullable ConnectInfo.Config config) {
        if (config == null) {
            return null;
        }
        BoostInfo info = config.getActiveConfigBaseOnProto();
        if (info != null) {
            info.setProfileProto(config.getBoostProtoCode(), config.getLocalProtoName());
            String json = config.inJson;
            if (!TextUtils.isEmpty(json)) {
                if (config.isGts()) {
                    info.gtsJson = json;
                } else if (config.isTrojan()) {
                    info.trojanJson = json;
                } else if (config.isVless() && info.vlessConf == null && TextUtils.isEmpty(info.inJson)) {
                    info.inJson = json;
                }
            }
        }
        return info;
    }

    /**
     * Fills udpOn from the app-wide UDP relay switch only when it is null, so an explicit true or
     * false from the config stays.
     */
    private BoostInfo applyUdpDefault(BoostInfo info, ConnectInfo.Config config) {
        if (info.udpOn == null) {
            info.udpOn = AppConfigManager.getInstance().isUdpRelayEnabled();
        }
        return info;
    }

    /**
     * Smartun connections get a fresh BoostInfo holding only the smartun config, stamped with code
     * 6 and name SMARTUN; every other kind goes through buildBoostInfo, which can return null.
     */
    private BoostInfo buildBoostInfoFor(ConnectInfo info) {
        ConnectInfo.Config config = info.config;
        if (info.isSmartun()) {
            BoostInfo boost = new BoostInfo();
            boost.smartunConfig = info.smartunConfig;
            boost.setProfileProto(6, "SMARTUN");
            return boost;
        }
        return buildBoostInfo(config);
    }

    /**
     * Smartun boosts are re-stamped as code 6 SMARTUN and skip the UDP default; all others get the
     * default from the original info's config.
     */
    private BoostInfo applyProtoOverride(BoostInfo info, ConnectInfo original) {
        if (original.isSmartun()) {
            info.setProfileProto(6, "SMARTUN");
            return info;
        }
        return applyUdpDefault(info, original.getConfig());
    }

    /**
     * Wraps connectWithInfo as an Rx consumer, so a region fetched in startConfig re-enters
     * handleConnectInfo with the same mode, preparer and request.
     */
    private <T extends ConnectConfig> io.reactivex.functions.Consumer<T> bindConnect(ProtoState mode, VpnPreparer preparer,
                                                                @NonNull ConnectAttempt request) {
        return configs -> connectWithInfo(mode, preparer, request, configs);
    }

    /**
     * Lazy singleton with double-checked locking; the first call runs the constructor, which also
     * registers on EventBus.
     */
    public static VpnManager getInstance() {
        if (instance == null) {
            synchronized (VpnManager.class) {
                if (instance == null) {
                    instance = new VpnManager();
                }
            }
        }
        return instance;
    }

    /**
     * 尝试配网
     */
    private <T extends ConnectConfig> void handleConnectInfo(ProtoState mode, T info,
                                                                        VpnPreparer preparer,
                                                                        @NonNull ConnectAttempt request) {
        // Dispatches on the type of the fetched config. Every branch selects a core first, so the
        // holder is up to date even on failure; a null or unknown type only reports a ParseConf
        // failure. A single ConnectInfo registers its host with LineManager and goes to
        // startConfig. A MultiConnectInfo registers every host and goes to startMultiConfig with
        // the multi-config core choice. Multi mode follows whether the chosen core is enabled.
        ConnectInfo.Proto proto = info == null ? null : info.getBoostProto();
        VpnDelegate core;
        if (info == null) {
            core = chooseCore(mode, null);
            selectCore(core);
            reportParseFailure(request, "configs return null");
        } else if (info instanceof ConnectInfo) {
            ConnectInfo single = (ConnectInfo) info;
            if (single.config != null) {
                LineManager.getInstance().addIp(single.config.host);
            }
            core = chooseCoreForInfo(mode, proto, single);
            selectCore(core);
            ConnectManager.getInstance().setMultiMode(core.isEnabled());
            startConfig(mode, proto, single, preparer, request, core);
        } else if (info instanceof MultiConnectInfo) {
            MultiConnectInfo multi = (MultiConnectInfo) info;
            if (multi.configs != null && !multi.configs.isEmpty()) {
                for (ConnectInfo.Config c : multi.configs) {
                    LineManager.getInstance().addIp(c.host);
                }
            }
            core = chooseMultiCore(mode, proto);
            selectCore(core);
            ConnectManager.getInstance().setMultiMode(core.isEnabled());
            startMultiConfig(mode, proto, multi, preparer, request, core);
        } else {
            core = chooseCore(mode, proto);
            selectCore(core);
            reportParseFailure(request, "unknown type " + info.getClass());
        }
        // After dispatch, any TCP test of the GO check is stopped with no delay; a failure is only
        // recorded.
        try {
            GOAvailable.Companion.getShared().stopTcpTestWithDelayMs(0);
        } catch (Throwable t) {
            AnalyticsLogger.getInstance().recordException2(t);
        }
    }

    /**
     * Prepares one ConnectInfo and starts the core. An unusable info triggers a fetch for the free
     * region, whose result comes back through bindConnect into handleConnectInfo, so this method
     * can run again with new configs. SS and GTS configs with a host wait for DNS before
     * attaching, so applyServerIp can swap the server for the resolved IP; the other kinds attach
     * at once.
     */
    private void startConfig(@NonNull ProtoState mode,
                             @Nullable ConnectInfo.Proto proto,
                             ConnectInfo info, VpnPreparer preparer,
                             @NonNull ConnectAttempt request, VpnDelegate core) {
        LogUtils.i("startConfig info => " + info);
        if (ConnectHelper.isUnusable(info)) {
            RegionList.Region free = LineManager.getInstance().getFreeRegion();
            disposables.add(ConnectHelper.requestRegion(free, mode, true)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bindConnect(mode, preparer, request),
                            (ResultConsumer) error -> handleTokenError(request, error)));
            return;
        }
        // The app must still be in the foreground; otherwise a State message ends the attempt
        // before any core starts.
        if (!AppConfigManager.getInstance().isNotLeaving()) {
            postState(request, "App is not Foreground before connect");
            return;
        }
        RegionList.Region region = getRegion(request);
        // Clears the server address recorded by an earlier attempt; the resolutions below may
        // record a new one.
        clearLatestIp();
        // resolveConnectMode runs here, before the profile is built, and for GTS it rewrites
        // config.inJson, so the boost built later in attachProfile sees the rewritten JSON.
        ReportManager.getInstance().getConnectBuilder().getSession()
                .setConnectLineInfo(region.getLineById(info.lineID), null)
                .setRequestMode(mode.source, mode.currentProto.getName())
                .setConnectMode(resolveConnectMode(info, core))
                .setImplementMode(core.name())
                .setRetryCount(ConnectHelper.getManualRetryCount());
        // Example: an SS config with host set resolves the host first, while an SS config with an
        // empty host skips DNS and goes to the else branch.
        boolean needsIpResolve = (info.isSs() || info.isGts()) && !StringUtils.isEmpty(info.config.host);
        if (needsIpResolve) {
            resolveHostAsync2(info.config.host, ip -> applyServerIp(core, request, info, preparer, ip));
        } else {
            // Trojan and WS start without waiting; a host name is resolved in the background only
            // so its IP is recorded through excludeAddress for getServerIp.
            if (info.isTrojan() && !isValidIp(info.config.trojanConf.server)) {
                resolveHostAsync2(info.config.trojanConf.server, this::excludeAddress);
            }
            if (info.isWs() && !isValidIp(info.config.sswConf.server)) {
                resolveHostAsync2(info.config.sswConf.server, this::excludeAddress);
            }
            attachProfile(core, request, info);
            runPreparer(preparer, request, core);
        }
    }

    /**
     * Merges several configs into one profile. A null or empty list or a backgrounded app ends the
     * attempt early. Configs that give no BoostInfo are skipped and their proto codes collected;
     * if no boost remains, the failure names those codes when there are any.
     */
    private void startMultiConfig(@NonNull ProtoState mode,
                                  @Nullable ConnectInfo.Proto proto,
                                  MultiConnectInfo multi, VpnPreparer preparer,
                                  @NonNull ConnectAttempt request, VpnDelegate core) {
        List<ConnectInfo.Config> configs = multi.configs;
        if (configs == null) {
            reportParseFailure(request, "configs return null");
            return;
        }
        if (configs.isEmpty()) {
            reportParseFailure(request, "configs return empty");
            return;
        }
        if (!AppConfigManager.getInstance().isNotLeaving()) {
            postState(request, "App is not Foreground before connect");
            return;
        }
        ConnectSession profile = buildProfile(request, multi, core.name());
        profile.setHeaders(multi.hosts);

        Set<String> methodNames = new HashSet<>();
        Set<String> implementNames = new HashSet<>();
        // LinkedHashSet keeps each unknown code once in first-seen order, so protos 9, 12, 9 are
        // reported as [9, 12].
        Set<Integer> unknownProtos = new LinkedHashSet<>();
        for (int i = 0; i < configs.size(); i++) {
            ConnectInfo.Config c = configs.get(i);
            // The boost is built before resolveCoreName, which for GTS may rewrite c.inJson, so
            // the boost keeps the JSON as fetched.
            BoostInfo boost = buildBoostInfo(c);
            if (boost == null) {
                unknownProtos.add(c.proto);
                continue;
            }
            profile.addBoost(applyUdpDefault(boost, c));
            String method = boost.method;
            if (method != null) {
                methodNames.add(method);
            }
            String implement = resolveCoreName(c, core);
            if (!TextUtils.isEmpty(implement)) {
                implementNames.add(implement);
            }
        }
        if (profile.getBoosts().isEmpty()) {
            if (unknownProtos.isEmpty()) {
                reportParseFailure(request, "configs contains no valid");
            } else {
                reportParseFailure(request, "unsupported proto " + Arrays.toString(unknownProtos.toArray()));
            }
            return;
        }
        // Both name sets are sorted so the reported strings do not depend on hash order; for
        // example {vless, trojan} is reported as [trojan, vless].
        Object[] implementArray = implementNames.toArray();
        Arrays.sort(implementArray);
        Object[] methodArray = methodNames.toArray();
        Arrays.sort(methodArray);
        ReportManager.getInstance().getConnectBuilder().setConnectMethod(Arrays.toString(methodArray));
        clearLatestIp();
        ReportManager.getInstance().getConnectBuilder().getSession()
                .setConnectLineInfo(null, multi)
                .setRequestMode(mode.source, mode.currentProto.getName())
                .setConnectMode(Arrays.toString(implementArray))
                .setImplementMode(core.name())
                .setRetryCount(ConnectHelper.getManualRetryCount())
                .setRuleName(profile.getRegion());
        // A multi-config profile gets a random session id, since no single config supplies one.
        core.attachConfig(UUID.randomUUID().toString(), profile);
        runPreparer(preparer, request, core);
    }

    /**
     * Stops and unbinds each provider; an exception from one is printed and the loop moves on to
     * the next.
     */
    private void stopCores(Context context, List<ClashProvider> cores) {
        for (ClashProvider core : cores) {
            new StringBuilder().append("stopping ").append(core);
            try {
                core.stop();
                core.unbind(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts one attempt for region: builds the line mode, cancels the previous attempt's
     * subscriptions and subscribes to the config fetch. A canceled token, a missing context or a
     * backgrounded app stops it, and a missing context is also reported as a failed connect.
     */
    @SuppressLint("CheckResult")
    private void getConfigAndConnect(@NonNull RegionList.Region region, VpnPreparer preparer,
                                     @NonNull ConnectAttempt request, @Nullable CancellationSignal token) {
        LogUtils.i("getConfigAndConnect region is => " + region);
        if (token != null && token.isCanceled()) {
            LogUtils.w("token invalid, stop");
            return;
        }
        // A null, empty or whitespace-only required scene falls back to 'default', so a scene of
        // two spaces becomes 'default'.
        String forced = request.getRequiredModeScene();
        if (forced == null || forced.isEmpty() || TextUtils.isEmpty(forced.trim())) {
            forced = "default";
        }
        ProtoState mode = ConnectManager.getInstance().buildLineMode(forced, region);
        ConnectInfo.Proto proto = mode.currentProto;
        // The request records source, proto and region before any early return, so later reports
        // and getRegion can read them.
        request.setSourceAndProto(mode.source, proto);
        request.setRegion(region);
        Context context = getContext();
        if (context == null) {
            LogUtils.w("getConfigAndConnect but context is null, stop");
            ReportManager.getInstance().getConnectBuilder().connectError()
                    .error("Init", request, "context is null")
                    .build()
                    .send();
            ReportManager.getInstance().getConnectListener().connectFailed(proto.getName(), "context is null");
            return;
        }
        disposePending();
        // Clears any GTS network binding left by an earlier connection before fetching.
        releaseBypass();
        if (!AppConfigManager.getInstance().isNotLeaving()) {
            postState(request, "App is not Foreground before connect");
            return;
        }
        // Kept both in a local and in the field: the callbacks use the local, while disconnect
        // reads the field to report the path of a fetch still in flight.
        StepTracer supplierTracker = ConnectHelper.newTracker();
        this.supplierTracker = supplierTracker;
        ReportManager.getInstance().getConnectBuilder().setRequestMode(mode.source, proto.getName()).recaptureHost();
        boolean clashReady = isClashReady();
        // A config refresh failure is only reported, not thrown, so the connect goes on with
        // whatever ConnectHelper supplies.
        try {
            ApiConfigManager.getInstance().fetchConfig(true);
        } catch (Throwable t) {
            RxErrorUtils.reportError(t);
        }
        // Only the first emission is used, and an empty stream becomes an error. Callbacks run on
        // the main thread, doFinally clears supplierTracker after success, error or disposal, and
        // the subscription is kept so disposePending can cancel it.
        disposables.add(ConnectHelper.connect(request, region, mode, clashReady, supplierTracker)
                .firstOrError()
                .toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::clearSupplier)
                .subscribe(configs -> onConfigReady(token, mode, proto, supplierTracker, preparer, request, configs),
                        (ResultConsumer) error -> onSupplierError(token, supplierTracker, mode, proto, request, error)));
    }

    /**
     * Names the protocol variant for reports: gts-* from resolveGtsMode, ssw or ssw-mpx when WS
     * multiplexing is on, trojan, vless, the adaptive line mode name, and ss-all for anything
     * else.
     */
    @NonNull
    private String resolveCoreName(ConnectInfo.Config config, VpnDelegate core) {
        if (config.isGts()) {
            return resolveGtsMode(config, core);
        }
        if (config.isWs()) {
            return config.sswConf.enableMpx ? "ssw-mpx" : "ssw";
        }
        if (config.isTrojan()) {
            return "trojan";
        }
        if (config.isVless()) {
            return "vless";
        }
        if (config.isFromAdaptive()) {
            return config.getAdaptiveLineModeName();
        }
        return "ss-all";
    }

    /**
     * An info without a config is reported as ss-all.
     */
    @NonNull
    private String resolveConnectMode(ConnectInfo info, VpnDelegate core) {
        if (info.config != null) {
            return resolveCoreName(info.config, core);
        }
        return "ss-all";
    }

    /**
     * Reads the GTS transport from the config's JSON. Empty JSON, or the gts core, gives gts-all
     * without touching the config. Otherwise the parsed proto maps udp to gts-udp and kcp to
     * gts-kcp, ignoring case, and anything else to gts-tcp, which also sets isGtsTcp. When
     * isLegacyFlagOff is true the proto is forced to UDP first. The parsed object is written back
     * to config.inJson, so this call changes the config.
     */
    private String resolveGtsMode(ConnectInfo.Config config, VpnDelegate core) {
        String json = AppConfigManager.getInstance().isLegacyOptionOff()
                ? config.inJson
                : config.inJson;
        if (TextUtils.isEmpty(json) || (core != null && core == gtsCore)) {
             return "gts-all";
        }
        GtsInfo gtsInfo = JsonUtils.fromJson(json, GtsInfo.class);
        if (AppConfigManager.getInstance().isLegacyFlagOff()) {
            gtsInfo.setProto("UDP");
        }
        String result;
        if (gtsInfo != null) {
            String proto = gtsInfo.getProto();
            if ("udp".equalsIgnoreCase(proto)) {
                result = "gts-udp";
            } else if ("kcp".equalsIgnoreCase(proto)) {
                result = "gts-kcp";
            } else {
                result = "gts-tcp";
                config.gtsConf.isGtsTcp = true;
            }
        } else {
            result = "gts-tcp";
            config.gtsConf.isGtsTcp = true;
        }
        config.inJson = JsonUtils.toJson(gtsInfo);
        return result;
    }

    /**
     * The request keeps its region untyped; getConfigAndConnect stores a RegionList.Region, so the
     * cast holds for requests that passed through it.
     */
    private RegionList.Region getRegion(@NonNull ConnectData request) {
        return (RegionList.Region) request.getRegion();
    }

    private VpnDelegate chooseCore(@NonNull ProtoState mode, @Nullable ConnectInfo.Proto proto) {
        return chooseCoreForInfo(mode, proto, null);
    }

    private VpnDelegate chooseCoreForInfo(@NonNull ProtoState mode,
                                      @Nullable ConnectInfo.Proto proto,
                                      @Nullable ConnectInfo info) {
        return chooseCoreFor(mode, proto, false, info);
    }

    /**
     * GTS without the is_gts_go flag and smartun only look at their own core slots, and when those
     * are null they fall straight to ssCore without trying clash. For other protocols clash wins
     * when it exists, when the call is for a config list or ConnectHelper says clash suits this
     * mode, and when the info's protocol is allowed. Example: proto gts, is_gts_go false and
     * gtsCore null return ssCore.
     */
    private VpnDelegate chooseCoreFor(@NonNull ProtoState mode,
                                  @Nullable ConnectInfo.Proto proto,
                                  boolean multiConfig,
                                  @Nullable ConnectInfo info) {
        if (proto == ConnectInfo.Proto.gts
                && !AppConfigManager.getAppInfoOrDefault().is_gts_go) {
            if (gtsCore != null) {
                return gtsCore;
            }
        } else if (proto == ConnectInfo.Proto.smartun) {
            if (smartunCore != null) {
                return smartunCore;
            }
        } else if (isClashReady()) {
            boolean clash;
            if (multiConfig) {
                clash = true;
            } else {
                clash = ConnectHelper.shouldClashForInfo(mode, proto, info);
            }
            if (clash && (info == null || ConnectHelper.isProtocolAllowed(info))) {
                return clashCore;
            }
        }
        return ssCore;
    }

    private VpnDelegate chooseMultiCore(@NonNull ProtoState mode, @Nullable ConnectInfo.Proto proto) {
        return chooseCoreFor(mode, proto, true, null);
    }

    /**
     * True whenever the clash slot holds a core; it says nothing about whether that core is
     * running.
     */
    private boolean isClashReady() {
        return clashCore != null;
    }

    public Context getContext() {
        return FobApp.getAppContext().getApplicationContext();
    }

    private VpnDelegateHolder getCoreHolder() {
        return coreHolder;
    }

    /**
     * Null when no activity was set or the set one has been collected.
     */
    @Deprecated
    @Nullable
    public Activity getActivity() {
        WeakReference<Activity> ref = activityRef;
        return ref == null ? null : ref.get();
    }

    /**
     * Stop service.
     */
    public boolean stopAllCores(int stopReason) {
        // Asks every core to stop and returns true if at least one reported a stop; a report flush
        // is posted 800 ms later whatever the result.
        boolean killed = false;
        for (VpnDelegate core : cores) {
            if (core != null) {
                if (core.stop()) {
                    killed = true;
                }
            }
        }
        TaskPoster.postToPosterDelayed(VpnManager::flushReport, 800);
        return killed;
    }

    /**
     * Bind the Vpn service to current process.
     */
    public void bindServicesSync(Context context) {
        // Blocks the caller for up to 10 seconds while the main looper binds a throwaway
        // Shadowsocks controller and stops it again 4 seconds later; the latch opens only after
        // that stop. The posted work needs the main looper, so it can run during the wait only
        // when the call comes from another thread.
        final Context applicationContext = context.getApplicationContext();
        final Handler mainloop = new Handler(Looper.getMainLooper());
        try {
            new StringBuilder().append("current is ").append(coreHolder.getDelegate());
            CountDownLatch latch = new CountDownLatch(1);
            {
                mainloop.post(() -> startCoresAsync(applicationContext, mainloop, latch));
                latch.await(10, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A fresh Handler removes only its own posts, so this drops the delayed stop when the
            // wait ended early, on timeout or interrupt.
            mainloop.removeCallbacksAndMessages(null);
        }
    }

    private void startCoresAsync(Context context, Handler handler, CountDownLatch latch) {
        // A new controller rather than ssCore, so the tracked cores and the holder are left
        // untouched.
        List<ClashProvider> list = Arrays.asList(new ClashProvider[]{new ShadowsocksVpnController()});
        for (ClashProvider core : list) {
            try {
                core.bind(context);
            } catch (Throwable ignored) {
            }
            new StringBuilder().append("binding ").append(core);
        }
        // The stop runs 4 seconds after binding and then opens the latch so bindServicesSync can
        // return.
        handler.postDelayed(() -> stopCoresAndRelease(context, list, latch), TimeUnit.SECONDS.toMillis(4L));
    }

    private void stopCoresAndRelease(Context context, List<ClashProvider> list, CountDownLatch latch) {
        stopCores(context, list);
        latch.countDown();
    }

    /**
     * 服务器IP
     * 优先LastError, 其次用Ip
     */
    public String getServerIp() {
        // Only while the VPN runs: the address last recorded by excludeAddress wins, then the
        // session's server host if it is dotted IPv4; in every other case the result is empty.
        if (ConnectManager.getInstance().isVpnRunning()) {
            String lastError = VpnState.getLastError();
            if (!TextUtils.isEmpty(lastError)) {
                return lastError;
            }
            String bestIp = getSession2().getServerHost(); // service ip
            if (bestIp != null && isValidIp(bestIp)) {
                return bestIp;
            }
        }
        return "";
    }

    private boolean isValidIp(String ip) {
        if (StringUtils.isEmpty(ip)) {
            return false;
        }
        int dot = ip.indexOf('.');
        int parts = 0;
        int start = 0;
        for (; start < ip.length(); ) {
            // No dot left: the last part runs to the end of the string.
            if (dot == -1) {
                dot = ip.length();
            }
            try {
                int n = Integer.parseInt(ip.substring(start, dot));
                if (n > 255 || n < 0) return false;
            } catch (NumberFormatException e) {
                return false;
            }
            parts++;
            start = dot + 1;
            dot = ip.indexOf('.', start);
        }
        return parts == 4;
    }


    /**
     * Disconnect the service.
     */
    public void unbindServices() {
        LogUtils.i("unbindService...");
        Context context = getContext();
        for (VpnDelegate core : cores) {
            if (core != null) {
                core.unbind(context);
            }
        }
    }

    /**
     * Records ip as the current server address in VpnState; an empty value is ignored, so any
     * earlier address stays.
     */
    public void excludeAddress(String ip) {
        if (!StringUtils.isEmpty(ip)) {
            VpnState.setLastError(ip);
        }
    }

    /**
     * An empty host is answered at once, on the calling thread, with an empty string; any other
     * host is looked up in a task handed to TaskPoster, and the callback fires from that task.
     */
    public void resolveHostAsync2(String host, IpCallback onIpCallback) {
        if (StringUtils.isEmpty(host)) {
            LogUtils.i("host is empty");
            onIpCallback.onResult("");
            return;
        }
        TaskPoster.postRunnable(() -> resolveHostIp(host, onIpCallback));
    }

    /**
     * A literal IP passed as host comes back as its own text; an unknown host yields an empty
     * string. Other runtime exceptions are not caught here.
     */
    private static void resolveHostIp(String host, IpCallback onIpCallback) {
        try {
            InetAddress entry = InetAddress.getByName(host);
            String ip = entry.getHostAddress();
            onIpCallback.onResult(ip);
        } catch (UnknownHostException e) {
            onIpCallback.onResult("");
            LogUtils.w("getIpByHost error => " + e);
        }
    }

    /**
     * Initialises each core with the application and entry classes; initCore swallows a failure in
     * one core.
     */
    public void initCores(Application application,
                          boolean isMainProcess,
                          Class<?> mainCls,
                          Class<?> bootCls) {

        for (VpnDelegate core : cores) {
            if (core != null) {
                initCore(application, isMainProcess, mainCls, bootCls, core);
            }
        }
    }

    /**
     * Stored in preferences; false until setAgreeVpn or agreeAndSetup stores true.
     */
    public boolean isAgreeVpn() {
        return (Boolean) PrefsUtils.get("IS_AGREE_VPN", false);
    }

    public void setAgreeVpn(boolean agreeVpn) {
        PrefsUtils.put("IS_AGREE_VPN", agreeVpn);
    }

    public boolean isSceneEnabled(String scene) {
        if (ApiConfigManager.getInstance().isMwScene(scene)) {
            return true;
        }
        return false;
    }

    /**
     * Starts a proxy-only connection through proxyHelper for an enabled scene while the app is in
     * the foreground. It returns false when another background connect holds the flag, the proxy
     * is already connected, no beta config exists or a check fails, and true once connect has been
     * called. The beta config must be a MultiConnectInfo, as its configs are cast below.
     */
    public boolean startBackgroundConnect(Context context, String scene) {
        if (!AppConfigManager.getInstance().isNotLeaving() || !isSceneEnabled(scene)) {
            return false;
        }
        if (connecting.get()) {
            return false;
        }

        if (proxyHelper.isConnected(context)) {
            return false;
        }

        ConnectAttempt attempt = ConnectAttempt.createDefault();
        ConnectConfig configs = ConnectManager.getInstance().createBetaConnectInfo(attempt, isClashReady());
        if (configs == null) {
            return false;
        }
        // Foreground and scene are checked again after the configs are built and before the flag
        // is claimed.
        if (!AppConfigManager.getInstance().isNotLeaving() || !isSceneEnabled(scene)) {
            return false;
        }
        // compareAndSet lets only one caller claim the flag. If the proxy proves connected after
        // the claim, the method returns false and the flag stays set until resetConnecting.
        if (connecting.compareAndSet(false, true)) {
            if (proxyHelper.isConnected(context)) {
                return false;
            }
        } else {
            return false;
        }

        ConnectSession profile = createProfile(attempt, configs);
        for (ConnectInfo.Config c : ((MultiConnectInfo) configs).configs) {
            if (c == null) {
                continue;
            }
            // Configs without valid connection data are skipped and add no boost.
            if (!c.isValidConfExist()) {
                continue;
            }

            BoostInfo boost = buildBoostInfo(c);
            if (boost != null) {
                profile.addBoost(applyUdpDefault(boost, c));
            }
        }
        proxyHelper.connect(context, profile);
        return true;
    }

    @Nullable
    public List<Proxy> getProxies() {
        return proxyHelper.getProxies(getContext());
    }

    /**
     * Disconnects the background proxy, then frees the flag for the next startBackgroundConnect.
     */
    public void resetConnecting(Context context) {
        proxyHelper.disconnect(context);
        connecting.set(false);
    }

    public void setActivity(BaseActivity context) {
        activityRef = new WeakReference<>(context);
    }

    /**
     * Stores the agreement, prepares the report profile, then starts the active core through the
     * holder.
     */
    public void agreeAndSetup() {
        setAgreeVpn(true);
        ReportManager.getInstance().getConnectBuilder().setupProfile();
        getSession2().start();
    }


    /**
     * Receives the resolved IP, or an empty string for an empty host or a failed lookup.
     */
    public interface IpCallback {
        void onResult(String ip);
    }

    /**
     * 当前地区不可用时抛出异常
     */
    public void checkRegionAllowed() throws Exception {
        // Throws the policy rejection built by ExceptionHelper when the region is not allowed;
        // returns normally otherwise.
        if (!AppConfigManager.getInstance().isAllowRegion()) {
            throw ExceptionHelper.createPolicyReject();
        }
    }

    /**
     * 初始化 Shadowsocks 核心
     */
    public void initCoreProcesses(Application application, Class<?> mainClass, Class<?> bootClass) {
        // Failures are swallowed, so a failed Shadowsocks init leaves no trace here.
        try {
            ShadowsocksVpnController.initShadowsocks(application, mainClass, bootClass);
        } catch (Throwable ignore) {
        }
    }

    @NonNull
    public VpnInstance getSession2() {
        // The holder itself serves as the session facade, so calls reach whichever core is active.
        return getCoreHolder();
    }

    @Nullable
    public ConnectData getCurrentRequest() {
        // Owner of the active core's profile, the request that attached it; null when there is no
        // delegate or no attached profile.
        ClashProvider delegate = coreHolder.getDelegate();
        if (delegate != null) {
            ConnectSession session = delegate.getConfig();
            if (session != null) {
                return session.getOwner();
            }
        }
        return null;
    }

    public void resetConnection() {
        // Unbinds every core and forgets the activity.
        unbindServices();
        activityRef = null;
    }

    /**
     * Entry point of a user connect. The report starts first, then a disallowed region fails at
     * once with a toast. Running cores are stopped with reason 5; if one stopped, the attempt
     * resumes 800 ms later through retryConnect, which holds the activity only weakly, otherwise
     * it starts now. The token is checked on entry, after stopping and again in retryConnect.
     */
    public void connect(RegionList.Region region, Activity activity, @NonNull ConnectAttempt request, @NonNull CancellationSignal token) {
        if (token.isCanceled()) {
            return;
        }
        AnalyticsLogger.getInstance().logEvent("connect_begin");
        ReportManager.getInstance().getConnectBuilder()
                .connectStart().collectSystemProps()
                .setStrategy(region.isAuto()).setOffline(region.isOffline)
                .setRegion(region.getCodeName())
                .setRegisterRegion(AnalyticsLogger.getInstance().getTarget("tu"));
        if (!AppConfigManager.getInstance().isAllowRegion()) {
            Throwable throwable = new TikCommonException(getContext().getResources().getString(R.string.not_available_region),
                    "not available in your current region");
            reportError(throwable, request, true);
            return;
        }
        LogUtils.i("connect.....");
        LineManager.getInstance().stopTests();

        final boolean stopped = stopAllCores(5);
        if (stopped) {
            final WeakReference<Activity> activityRef1 = new WeakReference<>(activity);
            TaskPoster.postToPosterDelayed(() -> retryConnect(activityRef1, token, region, request), 800);
            return;
        }

        if (token.isCanceled()) {
            return;
        }

        // Shows the progress text before configs are fetched.
        EventBus.getDefault().post(new VpnMessages.MessageEvent(ResourceUtils.getString(R.string.traning)));
        getConfigAndConnect(region, new VpnPreparer(activity), request, token);
    }

    public void checkNetAfterConnected() {
        // Runs the post-connect reachability test for the running session. The session id is
        // captured now, so results that arrive after a reconnect can be told apart; the report
        // getter gives the live connectReport only while the id still matches, and otherwise a
        // detached object whose changes go nowhere.
        VpnInstance session = getInstance().getSession2();
        if (!VpnState.isRunning()) {
            return;
        }
        final int sessionId = session.getSessionId();
        LogUtils.i("checkNetAfterConnected and to sock5");
        ReqConnectionInfo fallbackReport = new ReqConnectionInfo();
        final Supplier<ReqConnectionInfo> reportGetter = () -> pickConnectionInfo(session, sessionId, fallbackReport);
        RxSchedulers.resetIoScheduler();
        TikAvailable.get().checkAfterConnected(reportGetter, (connectStatus, content, firstTimeLatency, contentLength, dns, socket, complete) ->
                reportCheckResult(session, sessionId, reportGetter, connectStatus, content, firstTimeLatency, contentLength, dns, socket, complete));
    }

    private static ReqConnectionInfo pickConnectionInfo(VpnInstance session, int sessionId, ReqConnectionInfo fallbackReport) {
        // Example: captured id 7 with current id 7 yields ConnectManager's report; current id 8
        // yields the fallback.
        return sessionId == session.getSessionId() ? ConnectManager.getInstance().connectReport : fallbackReport;
    }

    private static void reportCheckResult(VpnInstance session, int sessionId, Supplier<ReqConnectionInfo> reportGetter, int connectStatus, String content,
                                          long firstTimeLatency, String contentLength, long dns, long socket, long complete) {
        // A changed session id is reported as a system error and ends the handling, so the line is
        // not excluded and the report is left alone. Otherwise, while the connect report is still
        // on, the session is marked once and the result is sent: with GTS data when GTS is
        // connected and has it, else with status 1 counted as a resume for this session id.
        final int currentId = session.getSessionId();
        if (sessionId != currentId) {
            String message = "Reporting "+sessionId + " but got "+currentId;
            ReportManager.getInstance().getTestBuilder().reportSystemError(message);
            return;
        }
        if (ReportManager.getInstance().getConnectBuilder().isConnectOn()) {
            try {
                session.markSessionOnce();
            } catch (Throwable t) {
                t.printStackTrace();
            }
           if (ConnectManager.getInstance().isGtsConnected() && ReportManager.getInstance().getConnectBuilder().hasGstData()) {
                ConnectBuilder connectBuilder = ReportManager.getInstance().getConnectBuilder();
                connectBuilder
                          .setAfterConnect(connectStatus, content, firstTimeLatency, contentLength, dns, socket, complete)
                          .build().send(); // 上报GST数据
                } else {
                     boolean resume = connectStatus == 1;
                       ReportManager.getInstance().getConnectBuilder().setAfterConnect(connectStatus, content, firstTimeLatency, contentLength, dns, socket, complete)
                            .openErrorResumeViaSid(resume, sessionId).build().send();
                }
        } else {
            LogUtils.w("check net is too low to upload!!! user is reconnect a new line");
        }

        // Status 0 means the test failed, so the current line is added to the HTTP exclusions.
        if (connectStatus == 0) {
            ConnectInfo del = ConnectManager.getInstance().getCurrentConnect();
            if (del != null) {
                TikAvailable.get().addHttpExcludeManually(del.getLineId());
            }
            LogUtils.e("connectStatus>>>>>" + connectStatus);
        }
        Supplier<ReqConnectionInfo> reportFetcher = reportGetter;
        // Status 1 counts as success; after recording it the connection info is reset for the next
        // check.
        reportFetcher.get().http_success = connectStatus == 1;
        ConnectManager.getInstance().resetConnectionInfo();
        LogUtils.i(String.format(Locale.US, "checkNetAfterConnected result = %d, msg  = %s , ttfb = %d, contextL = %s",
                connectStatus, content, firstTimeLatency, contentLength));
    }

    /**
     * Delayed second half of connect after cores were stopped; gives up when the token was
     * canceled or the activity was collected during the 800 ms wait.
     */
    private void retryConnect(WeakReference<Activity> activityRef, CancellationSignal token, RegionList.Region region, ConnectAttempt request) {
        Activity activity = activityRef.get();
        if (token.isCanceled() || activity == null) {
            return;
        }
        EventBus.getDefault().post(new VpnMessages.MessageEvent(ResourceUtils.getString(R.string.traning)));
        getConfigAndConnect(region, new VpnPreparer(activity), request, token);
    }

    /**
     * 连不上的错误处理
     */
    public void handleConnectError(@NonNull Throwable e, ConnectAttempt request) {
        // Only the app's own common and server exceptions are reported, as an Init error without a
        // toast; other throwables are dropped.
        if (e instanceof TikCommonException || e instanceof TikServerException) {
            reportError(e, request, false);
        }
    }

    public void bypassProcessNetworkIfNeeded() {
        // Binds the process network only while the VPN runs on the gts core; with gtsCore null
        // nothing happens.
        if (ConnectManager.getInstance().isVpnRunning() && gtsCore != null
                && coreHolder.matchesDelegate(gtsCore)) {
            GtsBypass.get().bypassProcessNetwork();
        }
    }

    public void clearLatestIp() {
        // An empty value means no recorded address, so getServerIp falls back to the session host.
        VpnState.setLastError("");
    }

    /**
     * 绑定服务
     */
    public void bindService() {
        LogUtils.i("bindService...");
        // The IO scheduler is reset first, then every core is bound to the application context.
        RxSchedulers.resetIoScheduler();
        final Context context = getContext();
        for (VpnDelegate core : cores) {
            if (core != null) {
                core.bind(context);
            }
        }
    }

    /**
     * Error path of the config fetch; a canceled token drops it silently. The tracker's first
     * error is reported only when it is a different object from the final one, so one throwable is
     * not reported twice. The user then sees a toast and a GetConf error is posted.
     */
    void onSupplierError(CancellationSignal token, StepTracer supplierTracker, ProtoState mode, ConnectInfo.Proto currentProto, ConnectAttempt request, ApiError error) throws Exception {
        if (token != null && token.isCanceled()) {
            return;
        }
        this.supplierTracker = null;
        final Throwable first = supplierTracker.getFirstError();
        ReportManager.getInstance().getConnectBuilder()
                .setRequestMode(mode.source, currentProto.getName())
                .setSupplierPath(supplierTracker.getPath(), error.getError())
                .setFirstError(first != error.getError() ? first : null);
        reportConnectError(error, request, supplierTracker);
    }

    /**
     * doFinally target, run after success, error or disposal of the fetch.
     */
    private void clearSupplier() throws Exception {
        supplierTracker = null;
    }

    /**
     * Hands the request and the chosen core to the preparer's startService.
     */
    private void runPreparer(VpnPreparer preparer, ConnectAttempt request, VpnDelegate core) {
        preparer.startService(request, core);
    }

    /**
     * Finishes startConfig after DNS. An empty ip keeps the host name. Otherwise the original
     * server is recorded through excludeAddress and replaced by the ip; for GTS, UDP host mode is
     * set and the addr fields in inJson are rewritten, the KCP one too when present. The profile
     * is then attached and the service started in both cases.
     */
    private void applyServerIp(VpnDelegate core, ConnectAttempt request,
                               ConnectInfo info, VpnPreparer preparer, String ip) {
        if (StringUtils.isEmpty(ip)) {
            attachProfile(core, request, info);
            runPreparer(preparer, request, core);
        } else {
            if (info.isGts()) {
                excludeAddress(info.config.gtsConf.server);
                info.config.setHostUdp(true);
                info.config.gtsConf.server = ip;
                if (!TextUtils.isEmpty(info.config.inJson)) {
                    GtsInfo json = JsonUtils.fromJson(info.config.inJson, GtsInfo.class);
                    json.setAddr(replaceHostIp(json.getAddr(), ip));
                    if (json.getKcp() != null) {
                        json.getKcp().setAddr(replaceHostIp(json.getKcp().getAddr(), ip));
                    }
                    info.config.inJson = JsonUtils.toJson(json);
                }
            } else if (info.isSs()) {
                excludeAddress(info.config.ssConf.server);
                info.config.ssConf.server = ip;
            }
            ReportManager.getInstance().getConnectBuilder().useHost(info.config.host, ip);
            LogUtils.i("host-ip", ip);
            attachProfile(core, request, info);
            runPreparer(preparer, request, core);
        }
    }

    private static String replaceHostIp(String addr, String hostIp) {
        String[] splits = addr.split(":");
        if (splits.length > 1) {
            return String.format("%s:%s", hostIp, splits[1]);
        }
        return addr;
    }

    /**
     * Success path of the config fetch: ignores a canceled token, clears the tracker field,
     * reports host, mode and path, refreshes the DNS resolver status, then dispatches through
     * handleConnectInfo.
     */
    private void onConfigReady(CancellationSignal token, ProtoState mode, ConnectInfo.Proto proto, StepTracer supplierTracker, VpnPreparer preparer, ConnectAttempt request, ConnectConfig configs) throws Exception {
        if (token != null && token.isCanceled()) {
            return;
        }
        this.supplierTracker = null;
        ReportManager.getInstance().getConnectBuilder()
                .setConnectionHostIfNotEquals(configs.getConfigRequestHost())
                .setRequestMode(mode.source, proto.getName())
                .setSupplierPath(supplierTracker.getPath(), null)
                .setFirstError(supplierTracker.getFirstError());
        HttpsDnsResolver.INSTANCE.getStatus().refresh();
        handleConnectInfo(mode, configs, preparer, request);
    }

    public void disconnect(int stopReason) {
        // The tracker is read before anything is canceled, because disposing the fetch runs
        // doFinally, which clears the field. Pending HTTP requests and subscriptions are then
        // canceled, the cores stopped and the cancel reported.
        StepTracer tracker = supplierTracker;
        RxHttpPlugins.cancelAll();
        disposePending();
        VpnManager.this.stopAllCores(stopReason);
        if (tracker != null) {
            ReportManager.getInstance().getConnectBuilder().setSupplierPath(tracker.getPath(), null);
        }
        ReportManager.getInstance().getConnectBuilder().connectCancel().build().send();
        ReportManager.getInstance().getConnectListener().connectCancelled();
    }

    /**
     * Static alias of clearBypassNetwork, used when an attempt starts.
     */
    private static void releaseBypass() {
        VpnManager.clearBypassNetwork();
    }

    /**
     * Posted 800 ms after stopAllCores to cancel outstanding report uploads.
     */
    private static void flushReport() {
        ReportManager.getInstance().cancelUploads();
    }

    /**
     * Clears the GTS network binding; any failure is ignored without a trace.
     */
    public static void clearBypassNetwork() {
        try {
            GtsBypass.get().clearBindNetwork();
        } catch (Throwable t) {
            RxErrorUtils.ignoreErrorSilently(t);
        }
    }

    /**
     * Error path of the free-region fetch in startConfig; no tracker belongs to it.
     */
    void handleTokenError(ConnectAttempt request, ApiError error) throws Exception {
        reportConnectError(error, request, null);
    }

    /**
     * Toasts the extracted user text, stores the tracker, possibly null, on the request, then
     * posts a GetConf error.
     */
    private void reportConnectError(ApiError error, @NonNull ConnectAttempt request, @Nullable StepTracer tracker) {
        String errorMessage = ExceptionHelper.extractUserTips(error.getError());
        ToastUtils.showAppMessage(errorMessage);
        request.recordTracker(tracker);
        EventBus.getDefault().post(VpnMessages.ConnectResult.error("GetConf", errorMessage, error.getError(), request));
    }

    private void connectWithInfo(ProtoState mode, VpnPreparer preparer, ConnectAttempt request, ConnectConfig info) throws Exception {
        handleConnectInfo(mode, info, preparer, request);
    }

    /**
     * State errors carry only a message, no throwable, and show no toast.
     */
    private void postState(ConnectAttempt request, String message) {
        EventBus.getDefault().post(VpnMessages.ConnectResult.error("State", message, null, request));
    }

    private void reportParseFailure(ConnectAttempt request, String message) {
        // Users always see the same generic text; the detail, such as 'configs return null',
        // travels as the message of the attached Throwable.
        String errorMessage = "Get session failed, please retry later";
        ToastUtils.showAppMessage(errorMessage);
        Throwable throwable = new Throwable(message);
        EventBus.getDefault().post(VpnMessages.ConnectResult.error("ParseConf", errorMessage, throwable, request));
    }

    /**
     * 创建VPN Profile
     */
    private ConnectSession buildProfile(ConnectData request, ConnectConfig config, String lineModeName) {
        // Builds the profile shared by single and multi configs. The display name falls back to
        // 'New profile', and the group name to issCode or, when that is empty, to the display
        // name.
        RegionList.Region region = getRegion(request);
        String regionDisplayName;
        if (region != null) {
            regionDisplayName = region.getRegionDisplayName();
        } else {
            regionDisplayName = "";
        }
        if (TextUtils.isEmpty(regionDisplayName)) {
            regionDisplayName = "New profile";
        }
        String designation = FobApp.issCode;
        if (TextUtils.isEmpty(designation)) {
            designation = regionDisplayName;
        }
        ConnectSession profile = new ConnectSession(request, regionDisplayName, designation);
        Map<String, String> machineArgs = config.getBootChunks();
        profile.putParameters(machineArgs);
        AppInfo info = AppConfigManager.getAppInfoOrDefault();
        Integer utIntervalSec = config.getUtIntervalSec();
        Integer utToleranceMs = config.getUtToleranceMs();
        Integer utConcurrency = config.getUtConcurrency();
        Boolean utEnhancedTest = config.isUtEnhancedTest();
        Boolean dnsViaProxy = config.isDnsViaProxy();

        // Each value comes from the config when set, otherwise from AppInfo, so a null
        // utIntervalSec with an AppInfo ut_interval_sec of 30 gives a delay of 30. The setters are
        // named differently from the sources: tolerance goes to retry count, concurrency to
        // timeout, enhanced test to connected, DNS via proxy to ready.
        Integer delay = utIntervalSec == null ? info.ut_interval_sec : utIntervalSec;
        Integer retryCount = utToleranceMs == null ? info.ut_tolerance_ms : utToleranceMs;
        Boolean connected = utEnhancedTest == null ? info.ut_enhanced_test : utEnhancedTest;
        Boolean ready = dnsViaProxy == null ? info.clash_dns_via_proxy : dnsViaProxy;
        Integer timeout = utConcurrency == null ? info.ut_concurrency : utConcurrency;

        profile.setDelay(delay);
        profile.setRetryCount(retryCount);
        profile.setTimeout(timeout);
        profile.setConnected(connected);
        profile.setReady(ready);

        // Direct apps, host suffixes, hosts and domains are copied into the profile lists; the
        // empty-hostname list is added both as urls and as tags.
        for (String s : AppConfigManager.getInstance().getDirectAppList()) {
            profile.addMessage(s);
        }

        profile.addUrls(BestUrlManager.getHostSuffixes());
        profile.addUrls(HttpClientManager.getEmptyHostnames());

        profile.addTags(BestUrlManager.getHostsWithoutSuffix());
        profile.addTags(HttpClientManager.getEmptyHostnames());

        profile.addTags(AppConfigManager.getInstance().getDirectDomains());
        profile.addHosts(AppConfigManager.getInstance().getRejectDomains());
        profile.setPaused(ApiConfigManager.getInstance().shouldForceDownload());

        // An app feature named after the line mode takes precedence over the API profile rule;
        // either one clears the region and becomes the profile config.
        ConfigSource customRule = AppConfigManager.getInstance().findFeature(lineModeName);
        if (customRule == null) {
            customRule = ApiConfigManager.getInstance().getProfileRule(lineModeName);
        }
        if (customRule != null) {
            profile.setRegion("");
            profile.setConfig(customRule);
        }
        File keyFile = ConfigKeyWriter.keyFile(BaseApp.getAppContext2());
        if (keyFile.exists()) {
            profile.addFile(keyFile);
        }
        String ip = HttpClientManager.connectIp;
        String host = HttpClientManager.connectDomain;
        // The connect override applies only when it is enabled and both host and ip are set;
        // otherwise the profile is complete here.
        if (!HttpClientManager.connectOverrideEnabled || TextUtils.isEmpty(host) || TextUtils.isEmpty(ip)) {
            return profile;
        }
        // Maps ip back to host for this app's uid, adds host as a domain and marks ip in the DNS
        // resolver. A failure is recorded and the profile is still returned, with the override
        // possibly only partly applied.
        try {
            PackageManager pm = getContext().getPackageManager();
            ApplicationInfo app = pm.getApplicationInfo(getContext().getPackageName(), 0);
            Map<String, String> restoreRules = new HashMap<>();
            restoreRules.put(ip, host);
            profile.setCodeAndExtras(app.uid, restoreRules);
            profile.addDomains(Collections.singletonList(host));
            HttpsDnsResolver.INSTANCE.markHost(ip);
        } catch (Throwable t) {
            AnalyticsLogger.getInstance().recordException2(t);
        }
        return profile;
    }

    /**
     * Single-config profile: the base profile plus the config's session id and one boost; a
     * missing method is reported as an empty string.
     */
    private ConnectSession buildProfileForInfo(ConnectData request, ConnectInfo info, String modeName) {
        ConnectSession profile = buildProfile(request, info, modeName);
        profile.setSessionId(info.session);
        BoostInfo boost = buildBoostInfoFor(info);
        boost = applyProtoOverride(boost, info);
        profile.addBoost(boost);
        String method = boost.method;
        if (method == null) {
            method = "";
        }
        ReportManager.getInstance().getConnectBuilder().setConnectMethod(method);
        return profile;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VpnMessages.BoostRequest e) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedEvent(VpnMessages.ServiceTarget event) {
        if (event.isNone()) {
            return;
        }
        final Class<?> serviceClass = event.getTargetClass();
        if (serviceClass == null) {
            return;
        }
        if (!coreHolder.isAttached()) {
            return;
        }
        VpnDelegate core = null;
        for (VpnDelegate c : cores) {
            if (c.getImplClass() == serviceClass) {
                core = c;
                break;
            }
        }
        if (core != null && coreHolder.isAttached()) {
            activateCore(core);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VpnMessages.ToggleState e) {
        // Connect success: marks the report, passes the proto name of the current request to the
        // listener and tracks the time since the last report action under the selected region
        // name.
        ReportManager.getInstance().getConnectBuilder().connectSuccess();
        long elapsedRealtime = ReportManager.getInstance().getConnectBuilder().getElapsedMsSinceLastAction();
        ConnectData connectData = getInstance().getCurrentRequest();
        ReportManager.getInstance().getConnectListener().connectSuccess(LineManager.getInstance().getProtoName(connectData));
        String regionDisplayName = LineManager.getInstance().getSelectedDisplayName();
        AnalyticsLogger.getAnalyticsDelegate().trackTiming(regionDisplayName, elapsedRealtime);
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(VpnMessages.BoostStatus e) {
        // Runs on the posting thread; events without a boost are ignored, others update the delay
        // table and the active boost in the report.
        if (e.boost == null) {
            return;
        }
        ConnectManager.getInstance().updateDelay(e.boost, e.state);
        ReportManager.getInstance().getConnectBuilder().setActiveBoostInfo(e.boost, e.state, e.counts);
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(VpnMessages.StatusFlags e) {
        // Acts only when the core reports it stopped and asks for a disconnect, which
        // ConnectManager then carries out.
        if (!e.stopped) {
            return;
        }
        if (e.needsDisconnect) {
            ConnectManager.getInstance().disconnect();
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(VpnMessages.ServerInfo e) {
        // Runs on the posting thread: stamps the server time, copies the event values into a
        // traffic record and sends it together with the remaining event values.
        TrafficUploadInfo traffic = new TrafficUploadInfo();
        traffic.setLogTime(String.valueOf(ServerTimeUtils.getCurrentTime()));
        traffic.setDuration(String.valueOf(e.writeTimeout));
        traffic.setServerIP(e.name);
        traffic.setConnectMode(Arrays.toString(new String[]{e.address}));
        traffic.setTopDownload(String.valueOf(e.uploadBytes));
        traffic.setTopUpload(String.valueOf(e.downloadBytes));
        traffic.setDownloadTotal(String.valueOf(e.connectTimeout));
        traffic.setUploadTotal(String.valueOf(e.readTimeout));
        ReportManager.getInstance().getTrafficBuilder().setTraffic(traffic)
                .setDelayAndFlip(e.port, e.protocol, e.password, e.method, e.plugin, e.region, e.pingInterval).build().send();
    }

}
