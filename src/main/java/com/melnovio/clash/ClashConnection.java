/*
 * Turns the session attached through attachConfig into a Clash-style YAML profile and saves it
 * under a persisted UUID. It then starts, stops and binds the Clash service and relays the service
 * lifecycle as EventBus messages. start runs generateConfig, which calls writeConfig; writeConfig
 * builds proxies, addons, DNS, the url-test group and rule providers as Gson trees, serialises
 * them with appendYaml and appends the text from buildRules. The binder callback updates VpnState
 * and the key-value store and posts results, and its health-check extras trigger publishStatus.
 * publishStatus maps runtime proxy names back to BoostInfo objects through boostInfos, whose
 * "N<index>:<host>" keys are also the proxy names in the config. attachConfig must run before
 * start, and bind registers the binder and waits for the remote service if it is not yet
 * available.
 */
package com.melnovio.clash;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.JsonUtils;
import com.github.kr328.clash.core.bridge.GlobalBridge;
import com.github.kr328.clash.core.model.Proxy;
import com.github.kr328.clash.service.ClashService;
import com.github.kr328.clash.service.TunService;
import com.github.kr328.clash.service.expose.BroadcastBinder;
import com.github.kr328.clash.service.expose.ClashKt;
import com.github.kr328.clash.service.expose.ServiceProviders;
import com.github.kr328.clash.service.model.AccessControlMode;
import com.github.kr328.clash.service.remote.ClashManager;
import com.github.kr328.clash.service.remote.ClashService2;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melnovio.common.InternalDevException;
import com.melnovio.common.connect.IpUtils;
import com.melnovio.common.connect.entity.BoostInfo;
import com.melnovio.common.connect.vpn.KeyValueStoreProvider;
import com.melnovio.common.connect.vpn.RunningStateUtils;
import com.melnovio.common.connect.vpn.VpnMessages;
import com.melnovio.common.connect.vpn.VpnState;
import com.melnovio.common.connect.vpn.api.TrojanInfo;

import components.ComponentRegistry;
import app.connect.model.ConfigSource;
import app.connect.model.ConnectSession;
import app.connect.model.ServerConfig;
import app.connect.model.SessionKey;
import d6.ClashProvider;
import d6.VpnDefaults;
import track.TrackInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also acts as the attach listener of ClashServiceClient, so that bindService can run again once
 * the remote service becomes available.
 */
public class ClashConnection implements ClashProvider, ClashServiceClient.OnAttachListener {

    private static final char SPACE = ' ';
    private static final char NEW_LINE = '\n';
    /**
     * Added once per nesting level by appendYamlNode, so each object or list level is indented two
     * spaces deeper than its parent.
     */
    private static final String INDENT = "  ";

    /**
     * Store keys written by the binder callback: the token and start time when the service starts,
     * and the stop time when it stops.
     */
    private static final String KEY_TOKEN = "conn_module_cv_token";
    private static final String KEY_START = "conn_module_cv_start";
    private static final String KEY_STOP = "conn_module_cv_stop";
    /**
     * Source tag on every failure ConnectResult built here, both in start and in onStopped.
     */
    private static final String ERROR_SOURCE = "GRT";

    /**
     * Set only by publishStatus from the group's runtime selection, and cleared by attachConfig,
     * clearConfig and stop.
     */
    private BoostInfo currentBoost;
    /**
     * Host part of the active proxy name, taken after the "N<index>:" prefix, or the server of the
     * selected BoostInfo.
     */
    private String currentServer;
    private ConnectSession profile;
    /**
     * Assigned in start before the config is generated, so deleteConfigFile removes the same file
     * that was written; when it is still null, deleteConfigFile falls back to the persisted UUID.
     */
    private UUID sessionUuid;
    /**
     * A fresh random value is set on each successful config generation in start, and onStarted
     * stores it under KEY_TOKEN.
     */
    private String sessionToken = "";
    /**
     * Volatile so that the double-checked locking in getBinder publishes a fully built instance to
     * other threads.
     */
    private volatile BroadcastBinder binder;
    /**
     * Title-to-BoostInfo map from the last generated config, in insertion order; null before the
     * first generation and after clearConfig, which makes publishStatus return null.
     */
    private Map<String, BoostInfo> boostInfos;
    private final BypassObserver bypassObserver = new BypassObserver();
    private int state = -1;

    /**
     * Receives service broadcasts through the binder created in getBinder; bind registers the
     * binder so these callbacks arrive.
     */
    private final BroadcastBinder.Callback binderCallback = new BroadcastBinder.Callback() {

        @Override
        public void onServiceRecreated() {

        }

        @Override
        public void onStarted() {
            // Records the session token and start time and removes any old stop time, so the
            // stored values describe only the run that just began.
            KeyValueStoreProvider.getInstance().putString(KEY_TOKEN, sessionToken);
            KeyValueStoreProvider.getInstance().putLong(KEY_START, System.currentTimeMillis());
            KeyValueStoreProvider.getInstance().remove(KEY_STOP);
            // The running flag is set before the event is posted and the bypass observer is
            // registered, so onBypassChanged does not drop events from its running check once it
            // is listening.
            VpnState.setRunning(ClashConnection.this, true);
            EventBus.getDefault()
                .post(VpnMessages.ServiceTarget.ofNone());
            bypassObserver.register();
        }

        @Override
        public void onProfileChanged(@Nullable String msg) {
            EventBus.getDefault()
                .post(new VpnMessages.ToggleState(true));
        }

        @Override
        public void onProfileLoaded(@Nullable String msg) {

        }

        @Override
        public void onStopped(@Nullable String msg) {
            // The pending status memo is flushed first, then bypass tracking stops and the running
            // flag is cleared before the stop time is recorded.
            sendServiceStatus();
            bypassObserver.unregister();
            VpnState.setRunning(ClashConnection.this, false);
            KeyValueStoreProvider.getInstance().putLong(KEY_STOP, System.currentTimeMillis());
            // An empty message means a normal stop and posts status flags; a non-empty one is
            // wrapped as an InternalDevException and classified by mapErrorCode, so "no space left
            // on device" ends up with progress 101.
            if (TextUtils.isEmpty(msg)) {
                EventBus.getDefault()
                    .post(new VpnMessages.StatusFlags(true, true));
            } else {
                Exception e = new Exception(msg);
                EventBus.getDefault()
                    .post(mapErrorCode(VpnMessages.ConnectResult.failure(ERROR_SOURCE, msg,
                        new InternalDevException("Service failure", e, msg))));
            }
            // The generated profile is removed after every stop; the next start writes a new one.
            deleteConfigFile();
        }

        @Override
        public void onExtra(@Nullable String key, @Nullable String value) {
            // Dispatches service extras by key: a "track_fast" value updates the current server,
            // both health-check markers delete the config file, and "health_check_process_done"
            // also publishes the group status.
            if ("track_fast".equals(key)) {
                onTrackFast(value);
            } else if ("health_check_process_start".equals(key)) {
                deleteConfigFile();
            } else if ("health_check_process_done".equals(key)) {
                deleteConfigFile();
                publishStatus();
            } else if ("health_check_qualities".equals(key)) {

            }
        }

        @Override
        public void onLog(@Nullable String msg) {

        }
    };

    /**
     * Writes one "type,value,group" rule line, for example "\n  - DOMAIN,x.com,ProxyGroup"; a null
     * or empty value writes nothing.
     */
    private void appendProxyEntry(StringBuilder builder, String group, String type, String value) {
        if (value == null || TextUtils.isEmpty(value)) {
            return;
        }
        builder.append("\n  - ");
        builder.append(type).append(",");
        builder.append(value).append(",");
        builder.append(group);
    }

    /**
     * Writes a pre-formatted rule line after trimming it; null or empty values are skipped.
     */
    private void appendRuleLine(StringBuilder builder, String value) {
        if (value == null || TextUtils.isEmpty(value)) {
            return;
        }
        builder.append("\n  - ").append(value.trim());
    }

    private void appendRules(StringBuilder builder, String group, String mode, Collection<String> value) {
        appendRulesWithSuffix(builder, group, mode, value, "");
    }

    /**
     * Writes one "mode,entry,group[,suffix]" line per entry, so mode "RULE-SET", entry
     * "PrivateIP", group "DIRECT" and suffix "no-resolve" give "  -
     * RULE-SET,PrivateIP,DIRECT,no-resolve". A null or empty collection writes nothing, and an
     * empty suffix adds no trailing comma.
     */
    private void appendRulesWithSuffix(StringBuilder builder, String group, String mode, Collection<String> value, String suffix) {
        if (value == null || value.isEmpty()) {
            return;
        }
        boolean useSuffix = !TextUtils.isEmpty(suffix);
        for (String entry : value) {
            builder.append("\n  - ");
            builder.append(mode).append(",");
            builder.append(entry).append(",");
            builder.append(group);
            if (useSuffix) {
                builder.append(",").append(suffix);
            }
        }
    }

    private void appendRuleMap(StringBuilder builder, String group, Map<String, List<String>> value) {
        appendRuleMapWithSuffix(builder, group, value, "");
    }

    private void appendRuleMapWithSuffix(StringBuilder builder, String group, Map<String, List<String>> value, String suffix) {
        for (Map.Entry<String, List<String>> entry : value.entrySet()) {
            appendRulesWithSuffix(builder, group, entry.getKey(), entry.getValue(), suffix);
        }
        // The map is emptied after writing because buildRules reuses one map for every block;
        // without this, earlier entries would be written again under the next block's target.
        value.clear();
    }

    /**
     * Posts the memo held by VpnStatsRecorder only if one is pending; takeMemo returning null
     * means there is nothing to report.
     */
    private void sendServiceStatus() {
        VpnMessages.ServerInfo si = VpnStatsRecorder.takeMemo();
        if (si == null) {
            return;
        }
        EventBus.getDefault()
            .post(si);
    }

    /**
     * Keeps a custom rule only if its target is REJECT, DIRECT or the {{outbound}} placeholder.
     * The placeholder is replaced with the proxy group, so "DOMAIN,x.com,{{outbound}}" with target
     * "ProxyGroup" becomes "DOMAIN,x.com,ProxyGroup". Any other target, or fewer than two comma
     * parts, returns null and buildRules drops the rule.
     */
    @Nullable
    private String rewriteOutbound(String value, String target) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        value = value.trim();
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        String[] ary = value.split(",");
        if (ary.length < 2) {
            return null;
        }
        // The target is the second field of a two-part rule such as "MATCH,DIRECT" and the third
        // field otherwise, so a trailing option as in "IP-CIDR,a/24,{{outbound}},no-resolve" stays
        // in place.
        int idx = ary.length == 2 ? 1 : 2;
        String outbound = ary[idx].trim();
        if ("REJECT".equalsIgnoreCase(outbound)
            || "DIRECT".equalsIgnoreCase(outbound)) {
            // Returns the trimmed rule unchanged, since only the placeholder needs rewriting.
            return value;
        } else if ("{{outbound}}".equalsIgnoreCase(outbound)) {
            ary[idx] = target;
            return String.join(",", ary);
        }
        return null;
    }

    /**
     * Syncs with the remote service. If the service is not available yet and check is true, this
     * object registers as listener so that onAttached calls back with check false; that second
     * call does not register again.
     */
    private void bindService(boolean check) {
        ClashServiceClient cb = ClashServiceClient.INSTANCE;
        ClashManager cs = cb.getRemoteService();
        if (cs == null) {
            if (check) {
                cb.setListener(this);
            }
        } else {
            // The binder's running flag is refreshed from the live service before it is read in
            // the next line.
            getBinder().setRunning(ClashServiceClient.isRunning(cs));
            if (getBinder().isRunning()) {
                // When no boost or server is known, for example after the process restarts while
                // the service keeps running, the active proxy name is queried and its "N<index>:"
                // prefix is stripped to recover the host.
                if (currentBoost == null && currentServer == null) {
                    String name = ClashServiceClient.queryActiveName(cs);
                    currentServer = afterColon(name);
                }
                onConnectionChanged(true);
            } else {
                LogUtils.i("not connect...");
            }
        }
    }

    /**
     * Deletes the profile file for the current session UUID. A missing context returns early, and
     * every error is ignored, so cleanup never interrupts the callbacks that call it.
     */
    private void deleteConfigFile() {
        try {
            Context context = getAppContext();
            if (context == null) {
                return;
            }
            UUID uuid = sessionUuid;
            if (uuid == null) {
                uuid = getOrCreateUuid(context);
            }
            File file = ClashKt.getConfigFile(context, uuid);
            if (file.exists()) {
                file.delete();
            }
        } catch (Throwable ignored) {

        }
    }

    /**
     * Returns an inline rule provider for the four built-in names that buildRuleProviders fills in
     * when no payload with that name is supplied; any other name returns null.
     */
    private JsonObject getBuiltinRuleSet(String name) {
        switch (name) {
            case "PrivateIP":
                return createRuleProvider("ipcidr", toQuotedVarargs("0.0.0.0/8",
                    "10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16", "172.16.0.0/12",
                    "192.0.0.0/24", "192.0.2.0/24", "192.88.99.0/24", "192.168.0.0/16",
                    "198.18.0.0/15", "198.51.100.0/24", "203.0.113.0/24", "224.0.0.0/3",
                    "::/127", "fc00::/7", "fe80::/10", "ff00::/8")
                );
            case "ProxyDomain":
                return createRuleProvider("domain", toQuotedVarargs("+.google.com", "+.youtube.com"));
            case "DnsDomain":
                return createRuleProvider("domain", toQuotedVarargs("+.doh.pub", "+.dns.rubyfish",
                    "+.cloudflare-dns", "dns.google.com",
                    "223.5.5.5", "1.1.1.1", "8.8.8.8")
                );
            case "DnsIP":
                return createRuleProvider("ipcidr", toQuotedVarargs("8.8.8.8/32", "8.8.4.4/32",
                    "1.1.1.1/32"));
        }
        return null;
    }

    /**
     * Builds an inline provider object; a null payload, which toQuotedList returns for an empty
     * list, leaves out "payload" entirely.
     */
    private JsonObject createRuleProvider(String type, JsonArray value) {
        JsonObject jo = new JsonObject();
        jo.addProperty("type", "inline");
        jo.addProperty("behavior", type);
        if (value != null) {
            jo.add("payload", value);
        }
        return jo;
    }

    /**
     * Builds the rule-providers section. DirectDomain, RejectDomain, InAppDomain and InAppIP are
     * always present, followed by the custom typed payloads and then the built-in sets not yet
     * defined. A custom payload under the same key replaces an earlier provider, because adding to
     * a JsonObject replaces an existing member.
     */
    private JsonObject buildRuleProviders(Map<String, ConfigSource.TypedPayload> map, Collection<String> urls, Collection<String> hosts, Collection<String> rejects) {
        JsonObject jo = new JsonObject();
        jo.add("DirectDomain", createRuleProvider("domain", toQuotedList(hosts)));
        jo.add("RejectDomain", createRuleProvider("domain", toQuotedList(rejects)));
        List<String> temp = new ArrayList<>();
        if (urls != null && !urls.isEmpty()) {
            // Each in-app URL gets a "+." prefix, so "example.org" also matches its subdomains.
            for (String url : urls) {
                temp.add("+." + url);
            }
        }
        jo.add("InAppDomain", createRuleProvider("domain", toQuotedList(temp)));
        jo.add("InAppIP", createRuleProvider("ipcidr", toQuotedVarargs("8.8.8.8/32")));
        if (map != null && !map.isEmpty()) {
            final List<String> behaviors = Arrays.asList("domain", "ipcidr", "classical");
            final List<String> formats = Arrays.asList("yaml", "text", "mrs");
            for (Map.Entry<String, ConfigSource.TypedPayload> entry : map.entrySet()) {
                String key = entry.getKey();
                ConfigSource.TypedPayload payload = entry.getValue();
                String type = payload.getType();
                // Only payloads whose type is "domain", "ipcidr" or "classical" are kept, and so
                // are payloads with at least one entry.
                if (!behaviors.contains(type)) {
                    continue;
                }
                List<String> source = payload.getPayload();
                if (source == null || source.isEmpty()) {
                    continue;
                }
                boolean isUrl;
                try {
                    // Only the first payload entry decides between a remote and an inline
                    // provider; a parse failure counts as inline.
                    Uri url = Uri.parse(source.get(0));
                    String scheme = url.getScheme();
                    isUrl = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
                } catch (Throwable ignored) {
                    isUrl = false;
                }
                if (isUrl) {
                    String url = source.get(0);
                    // check format
                    String format = null;
                    int pos = url.lastIndexOf('.');
                    if (pos > 0) {
                        format = url.substring(pos + 1);
                    }
                    if (TextUtils.isEmpty(format)) {
                        format = formats.get(0);
                    }

                    if (TextUtils.isEmpty(url) || !formats.contains(format)) {
                        continue;
                    }
                    JsonObject item = new JsonObject();
                    item.addProperty("type", "http");
                    item.addProperty("url", url);
                    // The refresh interval is in seconds: 24 * 3600 = 86400, so once a day.
                    item.addProperty("interval", 24 * 3600);
                    item.addProperty("behavior", type);
                    item.addProperty("format", format);
                    jo.add(key, item);
                } else {
                    // Inline custom entries are copied as given, unlike the defaults, which
                    // toQuotedList wraps in double quotes.
                    JsonArray payloading = new JsonArray();
                    for (String item : source) {
                        payloading.add(item);
                    }
                    jo.add(key, createRuleProvider(type, payloading));
                }
            }
        }

        // Built-in sets are added only when the name is still unused, so a custom payload named
        // "PrivateIP" replaces the built-in list.
        final String[] names = {"PrivateIP", "ProxyDomain", "DnsDomain", "DnsIP"};
        for (String name : names) {
            if (!jo.has(name)) {
                JsonObject item = getBuiltinRuleSet(name);
                if (item != null) {
                    jo.add(name, item);
                }
            }
        }
        return jo;
    }

    /**
     * Builds the titled boost map, writes the profile, then updates the service store. The store
     * is touched only after writeConfig succeeds, because writeConfig throws when no boost
     * converts.
     */
    private void generateConfig(Context context, UUID uuid, ConnectSession profile) throws Exception {
        Map<String, BoostInfo> map = new LinkedHashMap<>();
        for (BoostInfo item : profile.getBoosts()) {
            String host = item.getServerOrHost();
            if (TextUtils.isEmpty(host)) {
                host = "";
            }
            // Each title is "N" + insertion index + ":" + host, so two boosts on the same host
            // become "N0:h" and "N1:h" and both stay in the map; afterColon later recovers "h".
            String title = "N" + map.size() + ":" + host;
            map.put(title, item);
        }
        // Stored before writing, so publishStatus can look up runtime names even if writing fails
        // later.
        boostInfos = map;

        // The service name becomes the saved profile's name and the selected profile name; the key
        // falls back to the application label and becomes the session name.
        String projectName = profile.getServiceName();
        String appName = profile.getKey();
        if (TextUtils.isEmpty(appName)) {
            appName = context.getApplicationInfo().name;
        }

        writeConfig(context, uuid, projectName, profile, map);

        // set vpn rule
        ProfileStoreManager psm = ProfileStoreManager.getInstance();
        // Excludes private networks and switches to deny-list access control, listing the
        // session's packages without this app's own package.
        psm.getServiceStore().setBypassPrivateNetwork(true);
        psm.getServiceStore().setAccessControlMode(AccessControlMode.DenySelected);

        Set<String> packages = new LinkedHashSet<>(profile.getMessages());
        packages.remove(context.getPackageName());
        psm.getServiceStore().setAccessControlPackages(packages);
        // The same UUID that named the saved profile is set as active, which links the store to
        // the file written by writeConfig.
        psm.getServiceStore().setActiveProfile(uuid);
        psm.getServiceStore().setSessionName(appName);
        psm.setSelectedProfileName(projectName);
    }

    /**
     * Classifies a failure by a progress code taken from the lower-cased developer message. The
     * checks run in order and the first match wins, so "ENOSPC: no such file or directory" gets
     * 103, not 101. Messages with no match are returned unchanged.
     */
    private VpnMessages.ConnectResult mapErrorCode(VpnMessages.ConnectResult cr) {
        Throwable e = cr.throwable;
        if (e instanceof InternalDevException) {
            String message = ((InternalDevException) e).getDeveloperMessage();
            if (message == null) {
                return cr;
            }
            message = message.toLowerCase(Locale.ROOT);
            if (message.contains("no such file or directory")) {
                return cr.setProgress(103);
            } else if (message.startsWith("cannot bind")) {
                return cr.setProgress(100);
            } else if (message.contains("enospc") || message.contains("no space left on device") || message.contains("sqlite_full[13]")) {
                return cr.setProgress(101);
            } else if (cr.throwable.getCause() != null && cr.throwable.getCause() instanceof SQLiteFullException) {
                return cr.setProgress(101);
            } else if (message.contains("establish") && message.contains("rejected by system")) {
                return cr.setProgress(102);
            } else if (message.contains("unknown authority")) {
                return cr;
            }
        }
        return cr;
    }

    /**
     * Builds a "tsg" proxy from an opaque payload string; an empty or blank payload returns null,
     * which buildProxies skips.
     */
    @Nullable
    private static JsonObject buildTsgProxy(String name,
                                            BoostInfo info,
                                            String data,
                                            String struct,
                                            int ver) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        data = data.trim();
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        // Versions of zero or less become 1.
        if (ver <= 0) {
            ver = 1;
        }
        // For versions 1 and 11 the payload must be double-quoted: abc becomes "abc", and "abc
        // becomes "abc". A single '"' counts as both starting and ending with a quote, so it is
        // left as it is.
        if (ver == 1 || ver == 11) {
            // check quote
            boolean q1 = data.startsWith("\"");
            boolean q2 = data.endsWith("\"");

            if (!q1 && !q2) {
                data = "\"" + data + "\"";
            } else if (!q1) {
                data = "\"" + data;
            } else if (!q2) {
                data = data + "\"";
            }
        }

        JsonObject jo = new JsonObject();
        // The name and extension are wrapped in quotes here because appendYamlNode writes string
        // primitives without quoting.
        jo.addProperty("name", "\"" + name + "\"");
        jo.addProperty("type", "tsg");
        if (!TextUtils.isEmpty(struct)) {
            jo.addProperty("ext", "\"" + struct + "\"");
        }
        jo.addProperty("dat", data);
        jo.addProperty("ver", ver);
        return applyBoostOptions(jo, info);
    }

    @NonNull
    private BroadcastBinder getBinder() {
        if (binder == null) {
            synchronized (ClashConnection.class) {
                if (binder == null) {
                    binder = new BroadcastBinder((Application) getAppContext()
                        .getApplicationContext());
                    binder.setCallback(binderCallback);
                }
            }
        }
        return binder;
    }

    /**
     * Fixed port, used both in the config's mixed-port and by getLocalPort.
     */
    private static int getMixedPort() {
        final int mixedPort = 7899;
        return mixedPort;
    }

    /**
     * Adds optional per-boost fields. "udp" is added only when udpOn is TRUE, so null leaves it
     * out; the fast values are added only when positive, and fastCostZone is written only together
     * with fastCost.
     */
    private static JsonObject applyBoostOptions(JsonObject jo, BoostInfo info) {
        if (Boolean.TRUE.equals(info.udpOn)) {
            jo.addProperty("udp", true);
        }
        if (info.fastFloor > 0) {
            jo.addProperty("fastFloor", info.fastFloor);
        }
        if (info.fastCost > 0) {
            jo.addProperty("fastCost", info.fastCost);
            jo.addProperty("fastCostZone", info.fastCostZone);
        }
        return jo;
    }

    /**
     * Starts from the TLS and chunk options, then always enables async rule-provider loading and a
     * direct IP rule.
     */
    private JsonObject buildGeneralConfig(ConnectSession profile, String group, List<String> hosts, boolean useCa) {
        JsonObject jo = buildTlsOptions(profile, hosts, useCa);

        {
            jo.addProperty("async-load-rp", true);

            // psrdns is added only for a positive code and at least one extra with non-null key
            // and non-empty value; for example extras {a:"", b:"x"} give data {b:"x"}.
            Integer uid = profile.getCode();
            if (uid != null && uid > 0) {
                Map<String, String> data = profile.getExtras();
                if (data != null && !data.isEmpty()) {
                    JsonObject jp = new JsonObject();
                    for (Map.Entry<String, String> ent : data.entrySet()) {
                        if (ent.getKey() == null || ent.getValue() == null) {
                            continue;
                        }
                        if (ent.getValue().isEmpty()) {
                            continue;
                        }
                        jp.addProperty(ent.getKey(), ent.getValue());
                    }

                    if (jp.size() > 0) {
                        JsonObject js = new JsonObject();
                        js.addProperty("uid", profile.getCode());
                        js.add("data", jp);
                        jo.add("psrdns", js);
                    }
                }
            }

            // The direct-ip-rule object is always written with enable true; its ip-list appears
            // only if VpnState holds a non-empty address.
            Set<String> vipefl = VpnState.getIpAddresses();
            JsonObject dro = new JsonObject();
            jo.add("direct-ip-rule", dro);
            dro.addProperty("enable", true);
            if (vipefl != null && !vipefl.isEmpty()) {
                JsonArray ipl = new JsonArray();
                for (String url : vipefl) {
                    if (TextUtils.isEmpty(url)) {
                        continue;
                    }
                    ipl.add(url);
                }

                if (ipl.size() > 0) {
                    dro.add("ip-list", ipl);
                }
            }
        }
        return jo;
    }

    // tls
    // custom-certificates:
    protected static JsonObject buildTlsOptions(ConnectSession profile, List<String> hosts, boolean useCa) {
        // Produces the addons base. Session parameters become a "chunks" map, and when useCa is
        // set, each existing certificate file is listed as a PEM file entry. useCa requires
        // profile.getFiles() to return a list, and "tls" is added only if at least one file
        // exists.
        JsonObject jo = new JsonObject();

        Map<String, String> headers;
        headers = profile.getParameters();
        if (headers != null && !headers.isEmpty()) {
            JsonObject ch = new JsonObject();
            for (Map.Entry<String, String> ent : headers.entrySet()) {
                ch.addProperty(ent.getKey(), ent.getValue());
            }
            jo.add("chunks", ch);
        }

        if (useCa) {
            List<File> certs = profile.getFiles();
            if (!certs.isEmpty()) {
                JsonArray ca = new JsonArray();
                for (int i = 0; i < certs.size(); ++i) {
                    File file = certs.get(i);
                    if (file == null || !file.exists()) {
                        continue;
                    }
                    JsonObject item = new JsonObject();
                    item.addProperty("type", "file");
                    item.addProperty("data", file.getPath());
                    item.addProperty("secure", true);
                    item.addProperty("pem", true);
                    ca.add(item);
                }

                if (ca.size() > 0) {
                    JsonObject sec = new JsonObject();
                    sec.add("custom-certificates", ca);
                    jo.add("tls", sec);
                }
            }
        }
        return jo;
    }

    /**
     * Parses the tracked proxy name and keeps its host part; a null name clears currentServer, and
     * a parse failure is printed and leaves currentServer unchanged.
     */
    private void onTrackFast(String value) {
        try {
            TrackInfo ai = TrackInfo.Companion.parse(value);
            String name = ai.getName();
            currentServer = name == null ? null : afterColon(name);
            if (!TextUtils.isEmpty(currentServer)) {
                // A non-empty host is also passed to VpnState.setLastError.
                VpnState.setLastError(currentServer);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the UUID saved in private preferences so the profile file and active profile keep the
     * same name across runs.
     */
    private UUID getOrCreateUuid(Context context) {
        SharedPreferences conf = context.getSharedPreferences("clash_conf", Context.MODE_PRIVATE);
        try {
            String tmp = conf.getString("clash_uuid", "");
            if (!TextUtils.isEmpty(tmp)) {
                return UUID.fromString(tmp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        UUID tmp = UUID.randomUUID();
        conf.edit()
            .putString("clash_uuid", tmp.toString())
            .apply();
        return tmp;
    }

    // util
    public static String hostOf(String input) {
        if (TextUtils.isEmpty(input)) {
            return input;
        }
        // Splits only at the first colon, and only when it has text on both sides: "h:80" gives
        // "h", while ":80" and "h:" are returned unchanged.
        int i = input.indexOf(':');
        if (i > 0 && i + 1 < input.length()) {
            return input.substring(0, i);
        }
        return input;
    }

    /**
     * Returns the text after the first colon, so "N0:host" gives "host". "N0:" and ":x" are
     * returned whole, and null or empty input is returned as it is.
     */
    public static String afterColon(String input) {
        if (TextUtils.isEmpty(input)) {
            return input;
        }

        int i = input.indexOf(':');
        if (i > 0 && i + 1 < input.length()) {
            return input.substring(i + 1);
        }
        return input;
    }

    /**
     * Unlike hostOf, a trailing colon still splits, so "h:" gives "h"; a leading colon returns the
     * input unchanged.
     */
    public static String beforeColon(String input) {
        if (TextUtils.isEmpty(input)) {
            return input;
        }

        int i = input.indexOf(':');
        if (i > 0) {
            return input.substring(0, i);
        }
        return input;
    }

    /**
     * Wraps every item in double quotes for YAML output; an empty or null collection returns null,
     * so callers leave the field out.
     */
    private @Nullable JsonArray toQuotedList(Collection<String> data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        JsonArray arr = new JsonArray(data.size());
        for (String item : data) {
            arr.add(String.format("\"%s\"", item));
        }
        return arr;
    }

    private @Nullable JsonArray toQuotedVarargs(String... data) {
        if (data == null || data.length <= 0) {
            return null;
        }
        JsonArray arr = new JsonArray(data.length);
        for (String item : data) {
            arr.add(String.format("\"%s\"", item));
        }
        return arr;
    }

    /**
     * Converts each titled boost in map order, dropping those buildProxy cannot convert. hosts and
     * useCa are filled as side effects: non-IPv4 servers are added to hosts, and useCa is set by
     * Trojan setups that need CA files.
     */
    static Map<String, JsonObject> buildProxies(ConnectSession profile,
                                                Map<String, BoostInfo> map,
                                                List<String> hosts,
                                                AtomicBoolean useCa) {
        Map<String, JsonObject> objectMap = new LinkedHashMap<>();
        for (Map.Entry<String, BoostInfo> ent : map.entrySet()) {
            JsonObject item = buildProxy(profile, ent.getKey(), ent.getValue(), hosts, useCa);
            if (item != null) {
                objectMap.put(ent.getKey(), item);
            }
        }
        return objectMap;
    }

    /**
     * Builds a single proxy entry by protocol. The adaptive check runs first, so an adaptive boost
     * always becomes "tsg" whatever its other flags are. An unknown protocol returns null.
     */
    @Nullable
    private static JsonObject buildProxy(ConnectSession project,
                                         String key,
                                         BoostInfo info,
                                         List<String> hosts,
                                         AtomicBoolean useCa) {
        // boost proxy
        String addr = info.getServerOrHost();
        // Hostname servers are collected so that writeConfig can route them through DirectDomain
        // rather than the proxy group.
        if (!IpUtils.isValidIpv4(addr)) {
            hosts.add(addr);
        }
        if (info.isAdaptiveMode || info.isAdaptive()) {
            if (info.isTrojan() && info.isRequireCa) {
                useCa.set(true);
            }
            return buildTsgProxy(key, info, info.inPayload, info.inExtension,
                info.inPayloadVersion);
        }
        if (info.isSS()) {
            JsonObject jo = new JsonObject();
            jo.addProperty("name", "\"" + key + "\"");
            jo.addProperty("type", "ss");
            jo.addProperty("server", addr);
            jo.addProperty("port", info.port);
            jo.addProperty("cipher", info.method);
            jo.addProperty("password", info.password);
            return applyBoostOptions(jo, info);
        } else if (info.isTrojan()) {
            // Missing ssl or websocket sections are replaced with empty beans, so the field reads
            // below need no null checks.
            TrojanInfo ti = JsonUtils.fromJson(info.trojanJson, TrojanInfo.class);
            if (ti.ssl == null) ti.ssl = new TrojanInfo.SslBean();
            if (ti.websocket == null) ti.websocket = new TrojanInfo.WebsocketBean();

            boolean enhanceCa = false;
            // Verification with an SNI hostname, not an IPv4 literal, turns on both this entry's
            // enhance-ca flag and the shared useCa flag that adds certificate files in
            // buildTlsOptions.
            if (ti.ssl.verify && !TextUtils.isEmpty(ti.ssl.sni) && !IpUtils.isValidIpv4(ti.ssl.sni)) {
                enhanceCa = true;
                useCa.set(true);
            }

            JsonObject jo = new JsonObject();
            jo.addProperty("name", "\"" + key + "\"");
            jo.addProperty("type", "trojan");
            jo.addProperty("server", addr);
            jo.addProperty("port", info.port);
            jo.addProperty("password", info.password);
            jo.addProperty("sni", ti.ssl.sni);
            jo.addProperty("skip-cert-verify", !ti.ssl.verify);

            if (enhanceCa) {
                jo.addProperty("enhance-ca", true);
            }
            // Websocket mode writes the path and an optional Host header; otherwise the network is
            // tcp with the non-empty ALPN values, and an ALPN list with no usable entry is left
            // out.
            if (ti.websocket.enabled) {
                Map<String, String> headers = new HashMap<>();
                if (!TextUtils.isEmpty(ti.websocket.host)) headers.put("Host", ti.websocket.host);

                JsonObject wsHeaders = new JsonObject();
                if (!headers.isEmpty()) {
                    for (Map.Entry<String, String> ent : headers.entrySet()) {
                        if (TextUtils.isEmpty(ent.getValue())) {
                            continue;
                        }
                        wsHeaders.addProperty(ent.getKey(), ent.getValue());
                    }
                }

                JsonObject ws = new JsonObject();
                jo.addProperty("network", "ws");
                jo.add("ws-opts", ws);
                ws.addProperty("path", ti.websocket.path);
                if (wsHeaders.size() > 0) {
                    ws.add("headers", wsHeaders);
                }
            } else {
                jo.addProperty("network", "tcp");

                List<String> fa = ti.ssl.alpn;
                if (fa != null && !fa.isEmpty()) {
                    JsonArray np = new JsonArray();
                    for (String part : fa) {
                        if (TextUtils.isEmpty(part)) {
                            continue;
                        }
                        np.add(part);
                    }
                    if (np.size() > 0) {
                        jo.add("alpn", np);
                    }
                }
            }

            // The fingerprint, nested Shadowsocks and reality options are written only when the
            // cubex flag is set; reality needs a non-empty public key.
            if (ti.cubex) {
                jo.addProperty("cubex-features", true);

                if (!TextUtils.isEmpty(ti.ssl.fingerprint)) {
                    jo.addProperty("fingerprint", ti.ssl.fingerprint);
                    jo.addProperty("client-fingerprint", ti.ssl.fingerprint);
                }

                TrojanInfo.ShadowsocksBean ss = ti.shadowsocks;
                if (ss != null && ss.enabled) {
                    JsonObject sso = new JsonObject();
                    jo.add("ss-opts", sso);
                    sso.addProperty("enabled", true);
                    sso.addProperty("method", ti.shadowsocks.method);
                    sso.addProperty("password", ti.shadowsocks.password);
                }

                SessionKey rk = ti.realityOptions;
                if (rk != null && !TextUtils.isEmpty(rk.publicKey)) {
                    JsonObject sso = new JsonObject();
                    jo.add("reality-opts", sso);
                    sso.addProperty("public-key", ti.realityOptions.publicKey);
                    sso.addProperty("short-id", ti.realityOptions.sessionId);
                }
            }
            return applyBoostOptions(jo, info);
        } else if (info.isSSW()) {
            final long timeout = TimeUnit.SECONDS.toMillis(10);
            String path = info.url;
            String username = info.username;

            JsonObject jo = new JsonObject();
            jo.addProperty("name", "\"" + key + "\"");
            jo.addProperty("type", "ss");
            jo.addProperty("server", addr);
            jo.addProperty("port", info.port);
            jo.addProperty("cipher", info.method);
            jo.addProperty("password", info.password);

            // Plain Shadowsocks plus a websocket plugin without TLS; the plugin carries the
            // boost's host, port and quoted path, and the username is sent in a header.
            jo.addProperty("plugin", "v2ray-plugin");
            JsonObject sv = new JsonObject();
            jo.add("plugin-opts", sv);
            sv.addProperty("mode", "websocket");
            sv.addProperty("tls", "false");
            sv.addProperty("host", info.host);
            sv.addProperty("port", info.port);
            sv.addProperty("path", "\"" + (path) + "\"");

            JsonObject headers = new JsonObject();
            sv.add("headers", headers);
            headers.addProperty("Shadowsocks-Username", username);
            headers.addProperty("Shadowsocks-Type", "connection");
            return applyBoostOptions(jo, info);
        } else if (info.isVless()) {
            // A VLESS boost with an inline payload is handled like an adaptive one; otherwise it
            // needs a ServerConfig from vlessConf or from inJson.
            if (!TextUtils.isEmpty(info.inPayload)) {
                return buildTsgProxy(key, info, info.inPayload, info.inExtension,
                    info.inPayloadVersion);
            }

            ServerConfig vp = info.vlessConf;
            if (vp == null && !TextUtils.isEmpty(info.inJson)) {
                try {
                    vp = JsonUtils.fromJson(info.inJson, ServerConfig.class);
                } catch (Throwable e) {
                }
            }

            // A failed or missing ServerConfig gives null, so this boost is skipped.
            if (vp == null) {
                return null;
            }

            JsonObject jo = new JsonObject();
            jo.addProperty("name", "\"" + key + "\"");
            jo.addProperty("type", "vless");
            jo.addProperty("server", addr);
            jo.addProperty("port", info.port);
            jo.addProperty("uuid", vp.configId);
            jo.addProperty("flow", vp.flow);

            ServerConfig.StreamSettings ss = vp.streamConfig;
            if (ss != null) {
                jo.addProperty("network", ss.network);
                // Reality options are written only when settings are present and the security is
                // "reality", matched without regard to case; gRPC options need network "grpc" and
                // gRPC settings.
                if (ss.realitySettings != null && "reality".equalsIgnoreCase(ss.security)) {
                    jo.addProperty("servername", ss.realitySettings.serverName);
                    jo.addProperty("client-fingerprint", ss.realitySettings.fingerprint);
                    jo.addProperty("tls", true);
                    JsonObject ro = new JsonObject();
                    jo.add("reality-opts", ro);
                    ro.addProperty("public-key", ss.realitySettings.publicKey);
                    ro.addProperty("short-id", ss.realitySettings.shortId);
                }
                if ("grpc".equals(ss.network) && ss.grpcSettings != null) {
                    JsonObject grpc = new JsonObject();
                    jo.add("grpc-opts", grpc);
                    grpc.addProperty("grpc-service-name", ss.grpcSettings.serviceName);
                }
            }
            return applyBoostOptions(jo, info);
        } else {
            return null;
        }
    }

    /**
     * Returns null until a config has been generated, or after clearConfig. Otherwise it posts and
     * returns a BoostStatus.
     */
    private VpnMessages.BoostStatus publishStatus() {
        // Copied to a local because clearConfig may set the field to null from another call path.
        Map<String, BoostInfo> boosts = this.boostInfos;
        if (boosts == null) {
            return null;
        }

        final ConnectSession profile = this.profile;
        AtomicReference<String> selected = new AtomicReference<>("");
        AtomicReference<Integer> groupIndex = new AtomicReference<>(-1);
        ClashServiceClient cs = ClashServiceClient.INSTANCE;
        // Fills selected and groupIndex as out-parameters while returning the runtime type and
        // direction per proxy name.
        Map<String, Pair<Proxy.Type, Integer>> runTypes = cs.getProxyGroupMap(selected, groupIndex);
        final Map<BoostInfo, Integer> runtimeTypes = new LinkedHashMap<>();
        // Only runtime names that exist in boostInfos are used; each has virtualRunType set on the
        // shared BoostInfo.
        if (runTypes != null) {
            for (Map.Entry<String, Pair<Proxy.Type, Integer>> entry : runTypes.entrySet()) {
                BoostInfo info = boosts.get(entry.getKey());
                if (info == null) {
                    continue;
                }

                final String runProtoType = proxyTypeName(entry.getValue().first);
                final int runDirection = entry.getValue().second;
                info.virtualRunType = runProtoType;
                runtimeTypes.put(info, runDirection);
            }
        }

        BoostInfo runBoost = null;
        // MAX_VALUE means no selected proxy was matched.
        int runIndex = Integer.MAX_VALUE;
        if (!TextUtils.isEmpty(selected.get())) {
            runBoost = boosts.get(selected.get());
            if (runBoost != null) {
                runIndex = groupIndex.get();
            }
        }
        // currentBoost mirrors only a real selection, so it becomes null when nothing matches;
        // currentServer keeps its old value in that case.
        this.currentBoost = runBoost;
        if (runBoost != null) {
            this.currentServer = runBoost.server;
        }

        // For the report only, a missing selection falls back to the session's first boost, or the
        // first titled boost when no session is attached.
        if (runBoost == null) {
            if (profile != null) {
                runBoost = profile.getFirstBoost();
            } else if (!boosts.isEmpty()) {
                runBoost = boosts.values().iterator().next();
            }
        }

        VpnMessages.BoostStatus boostStatus = new VpnMessages.BoostStatus(runBoost, runIndex, runtimeTypes);
        EventBus.getDefault().post(boostStatus);
        return boostStatus;
    }

    private Context getAppContext() {
        return FobApp.getAppContext();
    }

    /**
     * Maps the runtime type to a label: Shadowsocks gives "SS" and any other value its upper-case
     * enum name, so Trojan gives "TROJAN"; null gives "".
     */
    private String proxyTypeName(Proxy.Type type) {
        if (type == null) {
            return "";
        }
        return type == Proxy.Type.Shadowsocks
            ? "SS" : type.name().toUpperCase(Locale.ROOT);
    }

    /**
     * Marks the running state and posts this class as the service target; the running flag is set
     * only if it was not already set.
     */
    private void onConnectionChanged(boolean on) {
        if (on) {
            LogUtils.i("Connected...");
            if (!VpnState.isRunning()) {
                VpnState.setRunning(this, true);
            }
            EventBus.getDefault().post(VpnMessages.ServiceTarget.ofClass(getClass()));
        } else {
            VpnState.setRunning(this, false);
        }
    }

    private void writeConfig(Context context,
                            UUID uuid,
                            String service,
                            ConnectSession profile,
                            Map<String, BoostInfo> boosts) throws Exception {
        // Collects non-IPv4 server hosts during conversion, then the session tags and VpnState
        // hostnames; the list becomes the DirectDomain payload.
        List<String> vipel = new ArrayList<>();
        // Out-parameter that buildProxies sets when any Trojan proxy needs custom CA files.
        AtomicBoolean useCa = new AtomicBoolean(false);

        Map<String, JsonObject> boostMap = buildProxies(profile, boosts, vipel, useCa);
        // When no boost can be converted, the config fails. The message lists each distinct
        // non-empty local protocol name, and start reports it through mapErrorCode.
        if (boostMap.isEmpty()) {
            Set<String> names = new LinkedHashSet<>();
            for (Map.Entry<String, BoostInfo> entry : boosts.entrySet()) {
                if (entry.getValue() == null) continue;
                String name = entry.getValue().getLocalProtoName();
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                names.add(name);
            }
            throw new Exception("cannot convert boost config " + Arrays.toString(names.toArray()));
        } else {
            vipel.addAll(profile.getTags());
            vipel.addAll(VpnState.getHostnames());
        }
        // Proxy titles go into the group's member list and the proxy objects into "proxies", in
        // the same order.
        JsonArray proxies = new JsonArray();
        JsonArray references = new JsonArray();
        for (Map.Entry<String, JsonObject> entry : boostMap.entrySet()) {
            proxies.add(entry.getKey());
            references.add(entry.getValue());
        }
        JsonObject mpc = new JsonObject();
        ConfigSource cs = profile.getConfig();

        String logLevel;
        logLevel = "silent";

        mpc.addProperty("mode", "rule");
        mpc.addProperty("log-level", logLevel);
        // Fixed port shared with getLocalPort; LAN access is off and logging is silent.
        mpc.addProperty("mixed-port", getMixedPort());
        mpc.addProperty("allow-lan", false);
        String group = "ProxyGroup";
        mpc.add("addons", buildGeneralConfig(profile, group, vipel, useCa.get()));

        {
            // DNS settings and payloads come from the session's ConfigSource when one is present;
            // both are null otherwise, so only the defaults apply.
            applyDnsOptions(mpc, profile, group, cs == null ? null : cs.getSettings(), cs == null ? null : cs.getPayloads());
        }

        mpc.add("proxies", references);

        // proxy-groups:
        {
            JsonArray arr = new JsonArray();
            mpc.add("proxy-groups", arr);
            // urltest
            {
                // A single url-test group holds every converted proxy; its name is the target of
                // the placeholder rules, the DNS "#group" suffixes and the final MATCH rule.
                JsonObject jo = new JsonObject();
                arr.add(jo);
                jo.addProperty("name", group);
                jo.addProperty("type", "url-test");
                jo.add("proxies", proxies);
                jo.addProperty("url", "'http://www.gstatic.com/generate_204'");
                // Lower bounds keep tolerance at least 150 and interval at least 300, so a retry
                // count of 50 gives 150 and 400 gives 400.
                jo.addProperty("tolerance", Math.max(150, profile.getRetryCount()));
                jo.addProperty("interval", Math.max(300, profile.getDelay()));
                // Concurrency is clamped to 1..10: a timeout of 0 gives 1 and 25 gives 10.
                jo.addProperty("concurrency", Math.max(1, Math.min(profile.getTimeout(), 10)));
                // fail-test is on only with more than one proxy and a connected session.
                jo.addProperty("fail-test", boostMap.size() > 1 && profile.isConnected());
                jo.addProperty("track", true);
            }
        }

        // rule-providers:
        // rules:
        String result = "";
        if (mpc.size() > 0) {
            StringBuilder text = new StringBuilder();
            List<String> rules = cs == null ? null : cs.getFlags();
            rules = rules == null ? Collections.emptyList() : rules;

            // rule-providers:
            mpc.add("rule-providers", buildRuleProviders(cs == null ? null : cs.getTypedPayloads(), profile.getUrls(), vipel, profile.getHosts()));

            // The JSON tree is written as YAML first; the rules are appended as raw text after it,
            // because buildRules produces text lines rather than JSON.
            appendYaml(mpc, "", text);
            text.append("\n").append("rules: ").append(buildRules(profile.getDomains(), rules, group)); {
                // A final catch-all sends any unmatched traffic to the proxy group, so it always
                // follows the last rule from buildRules.
                text.append("\n  - ");
                text.append("MATCH,").append(group);
            }
            result = text.toString();
        }

        if (TextUtils.isEmpty(result)) {
            throw new Exception("invalid config");
        }

        // Saved under the session UUID that generateConfig then makes the active profile.
        ClashKt.saveProfileText(context, uuid, service, result);

        // Hook that receives the exact YAML just saved; it does nothing here.
        onConfigGenerated(result);
    }

    static void appendYaml(JsonElement element, String indentation, StringBuilder output) {
        appendYamlNode(element, indentation, output, false);
    }

    /**
     * Serialises Gson trees as YAML without quoting, so string primitives that need quotes must
     * already contain them. Keys go on new lines at the current indent and child values one level
     * deeper. For a list item, continueLine puts the item's first key right after "- ", which
     * lines its later keys up with it. Nulls and JsonNull members are skipped.
     */
    private static void appendYamlNode(JsonElement element, String indentation, StringBuilder output, boolean continueLine) {
        if (element == null || element.isJsonNull()) {
            return;
        }

        if (element.isJsonPrimitive()) {
            output.append(element.getAsString());
            return;
        }

        String baseIndent = indentation == null ? "" : indentation;
        if (element.isJsonObject()) {
            JsonObject root = (JsonObject) element;
            String nextIndent = baseIndent + ClashConnection.INDENT;
            boolean firstEntry = continueLine;
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                JsonElement child = entry.getValue();
                if (child == null || child.isJsonNull()) {
                    continue;
                }
                if (firstEntry) {
                    output.append(entry.getKey())
                        .append(":")
                        .append(ClashConnection.SPACE);
                    firstEntry = false;
                } else {
                    output.append(ClashConnection.NEW_LINE).append(baseIndent)
                        .append(entry.getKey())
                        .append(":")
                        .append(ClashConnection.SPACE);
                }
                appendYamlNode(child, nextIndent, output, false);
            }
        } else if (element.isJsonArray()) {
            JsonArray arr = (JsonArray) element;
            String nextIndent = baseIndent + ClashConnection.INDENT;
            for (int i = 0; i < arr.size(); ++i) {
                output.append(ClashConnection.NEW_LINE)
                    .append(baseIndent)
                    .append('-')
                    .append(ClashConnection.SPACE);
                appendYamlNode(arr.get(i), nextIndent, output, true);
            }
        }
    }

    /**
     * Builds the rule list in priority order: session domains, private and in-app direct,
     * DirectDomain, RejectDomain, DNS through the group, tracker keywords direct, the rewritten
     * custom rules, then GEOIP CN direct. Clash matches rules top down, so moving a block changes
     * routing.
     */
    protected String buildRules(Collection<String> hosts, Collection<String> rules, String group) {
        StringBuilder text = new StringBuilder();
        appendRules(text, group, "INPROC-DMAP", hosts);
        Map<String, List<String>> tmpm = new LinkedHashMap<>();

        // direct
        {
            // The first block gets the no-resolve suffix, so private and in-app IP sets match
            // without resolving the domain first.
            tmpm.put("RULE-SET", Arrays.asList("PrivateIP", "InAppDomain", "InAppIP"));
            appendRuleMapWithSuffix(text, "DIRECT", tmpm, "no-resolve");

            tmpm.put("RULE-SET", Collections.singletonList("DirectDomain"));
            appendRuleMap(text, "DIRECT", tmpm);
        }

        // reject
        {
            tmpm.put("RULE-SET", Collections.singletonList("RejectDomain"));
            appendRuleMap(text, "REJECT", tmpm);
        }

        // proxy
        {
            // DNS ports 53 and 853 and the DNS rule sets go to the proxy group, with DST-PORT
            // lines written before RULE-SET lines in insertion order.
            tmpm.put("DST-PORT", Arrays.asList("853", "53"));
            tmpm.put("RULE-SET", Arrays.asList("DnsDomain", "DnsIP"));
            appendRuleMapWithSuffix(text, group, tmpm, "no-resolve");
        }

        // direct-2
        {
            tmpm.put("DOMAIN-KEYWORD", Arrays.asList("announce", "torrent", "tracker"));
            tmpm.put("DOMAIN-SUFFIX", Arrays.asList("smpt", "local"));
            appendRuleMap(text, "DIRECT", tmpm);
        }

        // rules
        for (String rule : rules) {
            // Custom rules whose target cannot be rewritten are dropped rather than written.
            String value = rewriteOutbound(rule, group);
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            appendRuleLine(text, value);
        }

        // direct-3
        {
            tmpm.put("GEOIP", Collections.singletonList("CN"));
            appendRuleMap(text, "DIRECT", tmpm);
        }
        return text.toString();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public Map<String, BoostInfo> getBoostInfos() {
        return boostInfos;
    }

    @Override
    public int getLocalPort() {
        return getMixedPort();
    }

    /**
     * Adds the hosts map and the dns section to configData. Named payload lists feed the
     * nameserver lists and the nameserver-policy entries. Note that replacing the placeholder
     * changes the payload lists in place.
     */
    protected void applyDnsOptions(JsonObject configData, ConnectSession project, String group, @Nullable Map<String, String> fields, @Nullable Map<String, ConfigSource.Payload> sources) {
        boolean useHosts = false;
        // Each header entry maps a single-quoted hostname to the first address in its list;
        // entries with a null key or an empty list are skipped, and use-hosts is true only if at
        // least one was added.
        Map<String, List<String>> dns = project.getHeaders();
        if (dns != null && !dns.isEmpty()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, List<String>> ent : dns.entrySet()) {
                if (ent.getKey() == null || ent.getValue() == null || ent.getValue().isEmpty()) {
                    continue;
                }
                o.addProperty("'" + ent.getKey() + "'", ent.getValue().get(0));
            }
            if (o.size() > 0) {
                useHosts = true;
                configData.add("hosts", o);
            }
        }

        Map<String, JsonArray> hosts = new LinkedHashMap<>();
        if (sources != null && !sources.isEmpty()) {
            for (Map.Entry<String, ConfigSource.Payload> ent : sources.entrySet()) {
                List<String> urls = ent.getValue().getPayload();
                for (int i = 0; i < urls.size(); ++i) {
                    urls.set(i, urls.get(i).replace("{{outbound}}", group));
                }
                // An empty payload stores null here, which later counts as missing and falls back
                // to the defaults.
                hosts.put(ent.getKey(), toQuotedList(urls));
            }
        }

        // build dns
        JsonArray defaultNs = new JsonArray();
        // Fallback list used when the "ns" or "nsd" payload is missing or empty.
        defaultNs.add("udp://1.1.1.1:53");
        defaultNs.add("udp://8.8.8.8:53");
        defaultNs.add("tcp://1.1.1.1:53");
        defaultNs.add("tcp://8.8.8.8:53");
        defaultNs.add("tls://1.1.1.1:853");

        JsonArray nameserver, defaultNameserver, proxyNs, fakeNs;
        nameserver = hosts.get("ns");
        defaultNameserver = hosts.get("nsd");
        proxyNs = hosts.get("nsp");

        if (nameserver == null || nameserver.size() == 0) {
            nameserver = defaultNs;
        }

        if (defaultNameserver == null || defaultNameserver.size() == 0) {
            defaultNameserver = defaultNs;
        }

        if (proxyNs == null || proxyNs.size() == 0) {
            proxyNs = new JsonArray();
            for (int i = 0; i < defaultNs.size(); ++i) {
                // Without an "nsp" payload, each default resolver gets the "#" + group suffix, so
                // those queries go through the proxy group.
                proxyNs.add(String.format("%s#%s", defaultNs.get(i).getAsString(), group));
            }
        }

        // When paused, fake-ip mode is used and the fake-ip enhancer entry is placed before the
        // proxied resolvers; otherwise redir-host mode uses the proxied list as it is.
        if (project.isPaused()) {
            fakeNs = new JsonArray();
            fakeNs.add("'enhancer://fake-ip'");
            fakeNs.addAll(proxyNs);
        } else {
            fakeNs = proxyNs;
        }

        // Stored under "nsf" so that the policy fields below can refer to the fake list by name,
        // just like "ns", "nsd" and "nsp".
        hosts.put("nsf", fakeNs);

        JsonObject dns_ = new JsonObject();
        configData.add("dns", dns_);
        dns_.addProperty("enable", true);
        dns_.addProperty("ipv6", false);
        dns_.addProperty("listen", "0.0.0.0:1053");
        dns_.addProperty("enhanced-mode", project.isPaused() ? "fake-ip" : "redir-host");
        dns_.addProperty("fake-ip-range", "198.18.0.1/16");
        if (project.isPaused()) {
            dns_.addProperty("fake-ip-filter-mode", "whitelist");
        }
        dns_.addProperty("use-hosts", useHosts);
        dns_.add("default-nameserver", defaultNameserver);
        dns_.add("nameserver", nameserver);

        JsonObject nsp = new JsonObject();
        dns_.add("nameserver-policy", nsp);

        final String strOne = "'10.0.0.1'";
        nsp.addProperty("'+.arpa'", strOne);
        nsp.addProperty("'*.lan,*.local,localhost,127.0.0.1'", "'system'");
        nsp.addProperty("'rule-set:RejectDomain'", "'rcode://success'");
        // The DNS-related domain sets are resolved with the default nameservers, and the listed
        // domains with the fake or proxied list.
        nsp.add("'rule-set:InAppDomain,DirectDomain,DnsDomain'", defaultNameserver);
        nsp.add("'+.google.com,+.facebook.com'", fakeNs);

        // rule
        if (fields != null) {
            // Each field value either names a list key, which adds that array, or starts with a
            // single quote, which adds the literal string; any other value is ignored.
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                String name = entry.getValue();
                if (name == null || name.isEmpty()) {
                    continue;
                }
                JsonArray service = hosts.get(name);
                if (service != null) {
                    nsp.add(entry.getKey(), service);
                    continue;
                }
                if (name.charAt(0) == '\'') {
                    nsp.addProperty(entry.getKey(), name);
                }
            }
        }

        // A policy for '+' is added last and only when no field supplied one, so the proxied list
        // resolves every remaining domain.
        if (!nsp.has("'+'")) {
            nsp.add("'+'", proxyNs);
        }
    }

    @Override
    @Nullable
    public String getServerHost() {
        return currentServer;
    }

    /**
     * Generates and saves the config before starting the service, so any failure, including a null
     * session when attachConfig has not run, is posted as a mapped ConnectResult and the service
     * is not started. The bypass observer is unregistered first; onStarted registers it again.
     */
    @Override
    public void start() {
        try {
            bypassObserver.unregister();

            Context context = getAppContext();
            UUID uuid;
            sessionUuid = uuid = getOrCreateUuid(context);
            // generate config
            ConnectSession session = getConfig();
            generateConfig(context, uuid, session);
            // A new token is issued only after the config has been written; onStarted persists it.
            sessionToken = UUID.randomUUID().toString();
            EventBus.getDefault().post(new VpnMessages.BoostRequest(session));
            sendServiceStatus();
            ClashKt.startService(context, true, "");
        } catch (Exception e) {
            EventBus.getDefault()
                .post(mapErrorCode(VpnMessages.ConnectResult.failure(ERROR_SOURCE, "Service failure",
                    new InternalDevException("Service failure", e, e.getMessage()))));
        }
    }

    @Override
    public String describe() {
        return VpnDefaults.describe(this);
    }

    protected void onConfigGenerated(String config) {

    }

    /**
     * Replacing the session clears the current selection, but boostInfos keeps the previous map
     * until the next start or clearConfig.
     */
    @Override
    public void attachConfig(String name, ConnectSession config) {
        this.profile = config;
        this.currentBoost = null;
        this.currentServer = null;
    }

    @Override
    public int getState() {
        return state;
    }

    /**
     * The client needs the context before bindService asks for the remote service, and the binder
     * must be registered so that service broadcasts reach the callback.
     */
    @Override
    public void bind(Context context) {
        ClashServiceClient.INSTANCE.attachContext(context);
        getBinder().register();
        bindService(true);
    }

    @Override
    public boolean isPrepared() {
        return false;
    }

    @Override
    public ConnectSession getConfig() {
        return profile;
    }

    @Override
    public void reset() {

    }

    /**
     * Registers the service component and installs the service provider. With TUN, any pending
     * status memo is posted; without it, provider errors are reported through GlobalBridge under
     * this class's simple name.
     */
    @Override
    public void init(Application application,
                                boolean hasTun,
                                Class<?> clsSvc,
                                Class<?> clsTun,
                                Object callback) {
        // register service callback
        ComponentName caller = new ComponentName(application, clsSvc);
        ComponentRegistry.INSTANCE.register(application, caller, caller);
        ClashServiceProvider provider = new ClashServiceProvider();
        ServiceProviders.getInstance()
            .setProvider(provider);

        if (hasTun) {
            sendServiceStatus();
        } else {
            GlobalBridge.register(getClass().getSimpleName(), provider::reportError);
        }
    }

    @Override
    public boolean isRunning(Context context) {
        // True when either the Clash service or the TUN service is running.
        return RunningStateUtils.isAnyServiceRunning(context, ClashService.class,
            TunService.class);
    }

    @Override
    public void onAttached(ClashService2 instance) {
        // Called once the remote service is available; check is false so that the listener is not
        // registered again.
        bindService(false);
    }

    @Override
    public void unbind(Context context) {
        // stop service
        ClashServiceClient.INSTANCE.stop(context);
    }

    @Override
    public void onResume() {
        publishStatus();
    }

    @Override
    public void onPause() {

    }

    @Override
    public VpnMessages.BoostStatus getStatus() {
        return publishStatus();
    }

    @Override
    public void onDelegateChanged(ClashProvider provider) {

    }

    @Override
    public BoostInfo getCurrentBoost() {
        return currentBoost;
    }

    /**
     * With boostInfos null, publishStatus and getStatus return null until the next config
     * generation.
     */
    @Override
    public void clearConfig() {
        boostInfos = null;
        currentBoost = null;
        currentServer = null;
    }

    /**
     * Clears the current selection before asking the service to stop, then posts any pending memo;
     * onStopped performs the rest of the cleanup.
     */
    @Override
    public boolean stop() {
        currentBoost = null;
        currentServer = null;
        ClashKt.stopService(getAppContext());
        sendServiceStatus();
        return true;
    }

    /**
     * EventBus subscriber active only between onStarted and onStopped or the next start.
     */
    public static class BypassObserver  {
        private final Set<String> bypassSet = new HashSet<>();

        public void register() {
            // Unregistering first avoids EventBus rejecting a second registration of the same
            // subscriber.
            unregister();
            try {
                EventBus.getDefault().register(this);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Errors such as unregistering a subscriber that was never registered are printed and
         * ignored.
         */
        public void unregister() {
            try {
                EventBus.getDefault().unregister(this);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on an EventBus background thread, and events that arrive while the VPN is not
         * running are ignored.
         */
        @Subscribe(threadMode = ThreadMode.BACKGROUND)
        public void onBypassChanged(VpnMessages.PlaceholderEvent e) {
            if (!VpnState.isRunning()) {
                return;
            }
            Set<String> tmp = VpnState.getIpAddresses();
            for (String item : tmp) {
                if (!bypassSet.contains(item)) {
                    bypassSet.add(item);
                }
            }

            // Asks the client to close connections for the addresses currently held by VpnState.
            ClashServiceClient.INSTANCE.closeConnections(VpnState.getIpAddresses());
        }
    }
}
