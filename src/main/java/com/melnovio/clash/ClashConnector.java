package com.melnovio.clash;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.github.kr328.clash.service.ClashInternalService;
import com.github.kr328.clash.service.expose.ClashKt;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melnovio.common.connect.entity.BoostInfo;

import proxy.ProxyConnector;
import app.connect.model.ConnectSession;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Connected means bound: binder is set by onServiceConnected and cleared by onServiceDisconnected.
 */
public class ClashConnector implements ProxyConnector, ServiceConnection {

    private IBinder binder;

    @Override
    public boolean isConnected(Context context) {
        return binder != null;
    }

    @Nullable
    @Override
    public List<Proxy> getProxies(Context context) {
        if (binder == null) return null;
        // Port 7898 must match mixed-port in the generated config. NO_PROXY is listed second.
        return Arrays.asList(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 7898)), Proxy.NO_PROXY);
    }

    @Override
    public void connect(Context context, ConnectSession data) {
        UUID uuid = loadOrCreateUuid(context);
        try {
            // The config is written before binding. If writing fails, the exception is swallowed
            // and the bind is skipped.
            applyBoostConfig(context, uuid, data);
            context.bindService(new Intent(context, ClashInternalService.class), this, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
    }

    @Override
    public void disconnect(Context context) {
        binder = null;
        try {
            context.unbindService(this);
        } catch (Exception e) {
        }
        try {
            context.stopService(new Intent(context, ClashInternalService.class));
        } catch (Exception e) {
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        binder = null;
    }

    private void applyBoostConfig(Context context, UUID uuid, ConnectSession data) throws Exception {
        LinkedHashMap<String, BoostInfo> boosts = new LinkedHashMap<>();
        for (BoostInfo boost : data.getBoosts()) {
            String serverName = boost.getServerOrHost();
            // The index prefix keeps names unique when servers repeat or are empty, and
            // LinkedHashMap keeps input order. For example, servers "a", "a", "" give "N0:a",
            // "N1:a", "N2:".
            String nameKey = boosts.size() + ":" + (TextUtils.isEmpty(serverName) ? "" : serverName);
            boosts.put("N" + nameKey, boost);
        }
        writeClashConfig(context, uuid, data.getServiceName(), data, boosts);
        ProfileStoreManager.getInstance().getServiceStore().setInternalProfile(uuid);
    }

    private void addDnsSettings(JsonObject rootObj) {
        JsonObject dnsObj = new JsonObject();
        rootObj.add("dns", dnsObj);
        dnsObj.addProperty("enable", false);
        dnsObj.addProperty("ipv6", false);
    }

    private UUID loadOrCreateUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("clash_conf", Context.MODE_PRIVATE);
        try {
            String val = prefs.getString("mw_uuid", "");
            // A stored value that fails to parse falls through to a fresh random UUID, which then
            // replaces it.
            if (!TextUtils.isEmpty(val)) return UUID.fromString(val);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        UUID currUuid = UUID.randomUUID();
        prefs.edit().putString("mw_uuid", currUuid.toString()).apply();
        return currUuid;
    }

    private void writeClashConfig(Context context, UUID uuid, String serviceName, ConnectSession data, Map<String, BoostInfo> boosts) throws Exception {
        ArrayList<String> domainList = new ArrayList<>();
        AtomicBoolean shouldSkipCrtVerify = new AtomicBoolean(false);
        Map<String/*proxy name*/, JsonObject> proxies = ClashConnection.buildProxies(data, boosts, domainList, shouldSkipCrtVerify);
        // An empty proxy map aborts before any config is written.
        if (proxies.isEmpty()) throw new Exception("cannot convert boost config");
        // 设置代理组
        JsonArray proxyNamesArr = new JsonArray();
        JsonArray proxiesNameArr = new JsonArray();
        for (Map.Entry<String, JsonObject> entry : proxies.entrySet()) {
            proxyNamesArr.add(entry.getKey());
            proxiesNameArr.add(entry.getValue());
        }
        JsonObject rootObj = new JsonObject();
        rootObj.addProperty("mode", "rule");
        rootObj.addProperty("log-level", "silent");
        rootObj.addProperty("mixed-port", 7898);
        rootObj.addProperty("allow-lan", false);

        JsonObject addonsObj = ClashConnection.buildTlsOptions(data, domainList, shouldSkipCrtVerify.get());
        rootObj.add("addons", addonsObj);
        addDnsSettings(rootObj);
        // 设置所有代理和组
        rootObj.add("proxies", proxiesNameArr);
        JsonArray arr = new JsonArray();
        rootObj.add("proxy-groups", arr);

        // Lower bounds apply here. Concurrency is the timeout clamped to 1..10, tolerance comes
        // from the retry count (at least 150), and interval comes from the delay (at least 300).
        // For example, timeout 25 gives concurrency 10, and retry count 20 gives tolerance 150.
        int timeout = Math.max(1, data.getTimeout());
        int frequency = Math.max(150, data.getRetryCount());
        int delay = Math.max(300, data.getDelay());

        JsonObject selectObj = new JsonObject();
        arr.add(selectObj);
        selectObj.addProperty("name", "ProxyGroup");
        selectObj.addProperty("type", "url-test");
        selectObj.add("proxies", proxyNamesArr);
        selectObj.addProperty("url", "'http://www.gstatic.com/generate_204'");
        selectObj.addProperty("tolerance", frequency);
        selectObj.addProperty("interval", delay);
        selectObj.addProperty("concurrency", Math.max(1, Math.min(timeout, 10)));
        selectObj.addProperty("fail-test", false);

        // 设置路由规则
        StringBuilder configYaml = new StringBuilder();
        if (rootObj.size() > 0) {
            ClashConnection.appendYaml(rootObj, "", configYaml);
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            // Rules are appended as raw YAML after the generated tree, so rootObj must not hold
            // its own rules key. This app's own uid goes to ProxyGroup before the MATCH catch-all.
            configYaml.append("\nrules: ").append("\n  - AN-UID,").append(applicationInfo.uid).append(",").append("ProxyGroup");
            configYaml.append("\n  - MATCH,").append("ProxyGroup");
        }
        if (TextUtils.isEmpty(configYaml)) throw new Exception("invalid config");
        ClashKt.saveProfileText(context, uuid, serviceName, configYaml.toString());
    }

}
