package com.melnovio.common.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.annotation.Nullable;

import com.melnovio.common.api.host.HttpsDnsResolver;
import com.tordevio.core.log.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;

/**
 * The API base URL in use and the best URL found for each host type. Relative request paths are
 * joined to {@link #baseUrlV1}; the host tests move it to the host that answered best, and the
 * choice is kept in preferences across starts.
 */
public final class BestUrlManager {
    private static final String PREFS_NAME = "best_url";
    private static final String HOSTS_KEY = "hosts";
    private static final String IP_PATH = "/ip";

    public static volatile String baseUrlV1 = "";

    private static final Map<String, String> bestUrls = new ConcurrentHashMap<>();
    private static final Set<String> knownUrls = new LinkedHashSet<>();
    private static volatile SharedPreferences prefs;
    private static volatile String source = "default";
    private static volatile long changedAt = SystemClock.elapsedRealtime();
    private static volatile long rttMs = -1;
    private static volatile int priority = 0;

    private BestUrlManager() {
    }

    public static void init(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        synchronized (knownUrls) {
            knownUrls.add(ApiConstants.baseUrl);
        }
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                bestUrls.put(entry.getKey(), (String) entry.getValue());
            }
        }
        String saved = bestUrls.get(HOSTS_KEY);
        if (!TextUtils.isEmpty(saved) && HttpUrl.parse(saved) != null) {
            baseUrlV1 = saved;
            source = "saved";
        }
    }

    public static void refreshHostManager() {
        HttpsDnsResolver.INSTANCE.refreshHosts();
    }

    /**
     * Called after an answer passed the business check: the first one after a change of URL
     * gives the time the new host took to answer.
     */
    public static void onInit() {
        if (rttMs < 0) {
            rttMs = SystemClock.elapsedRealtime() - changedAt;
        }
    }

    public static String getBestUrl(String key) {
        String url = bestUrls.get(key);
        return TextUtils.isEmpty(url) ? baseUrlV1 : url;
    }

    /**
     * Returns true when the base URL changed. The key names the source the host test found the URL
     * in ("hosts", "lines", ...); whichever answered becomes the "hosts" URL, the base URL.
     */
    public static boolean setBestUrl(String key, @Nullable String url) {
        if (TextUtils.isEmpty(url) || HttpUrl.parse(url) == null) {
            return false;
        }
        String old = bestUrls.put(HOSTS_KEY, url);
        synchronized (knownUrls) {
            knownUrls.add(url);
        }
        if (TextUtils.equals(old, url)) {
            return false;
        }
        baseUrlV1 = url;
        source = key;
        changedAt = SystemClock.elapsedRealtime();
        rttMs = -1;
        priority++;
        if (prefs != null) {
            prefs.edit().putString(HOSTS_KEY, url).apply();
        }
        return true;
    }

    public static boolean setBestUrlForAuthority(String key, String authority) {
        return setBestUrl(key, buildUrlFromAuthority(authority));
    }

    private static HttpUrl primaryUrl() {
        HttpUrl url = HttpUrl.parse(ApiConstants.baseUrl);
        return url != null ? url : HttpUrl.get("http://localhost/");
    }

    private static String basePath() {
        String path = primaryUrl().encodedPath();
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /**
     * The authority may carry a server name before '@' ("sni@host:port"), which stays in the URL
     * as its user name.
     */
    @Nullable
    public static String buildUrlFromAuthority(String authority) {
        if (TextUtils.isEmpty(authority)) {
            return null;
        }
        String url = primaryUrl().scheme() + "://" + authority + basePath();
        return HttpUrl.parse(url) == null ? null : url;
    }

    @Nullable
    public static String buildIpCheckUrlForAuthority(String authority) {
        String url = buildUrlFromAuthority(authority);
        return url == null ? null : url + IP_PATH;
    }

    @Nullable
    public static String buildIpCheckUrl(String baseUrl) {
        return HttpUrl.parse(baseUrl) == null ? null : baseUrl + IP_PATH;
    }

    @Nullable
    public static String buildIpCheckUrlForHost(String host) {
        String url = findUrlForHost(host);
        return url == null ? null : url + IP_PATH;
    }

    public static boolean isIpCheckUrl(@Nullable HttpUrl url) {
        return url != null && url.encodedPath().endsWith(IP_PATH);
    }

    @Nullable
    public static String findUrlForHost(String host) {
        for (String url : getSortedUrls()) {
            HttpUrl parsed = HttpUrl.parse(url);
            if (parsed != null && TextUtils.equals(parsed.host(), host)) {
                return url;
            }
        }
        return buildUrlFromAuthority(host);
    }

    /**
     * The base URL in use first, then the others in the order they became known.
     */
    public static List<String> getSortedUrls() {
        List<String> urls = new ArrayList<>();
        if (!TextUtils.isEmpty(baseUrlV1)) {
            urls.add(baseUrlV1);
        }
        synchronized (knownUrls) {
            for (String url : knownUrls) {
                if (!urls.contains(url) && !TextUtils.isEmpty(url)) {
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    public static List<String> getAllHosts() {
        return new ArrayList<>(getAllHostSet());
    }

    public static Set<String> getAllHostSet() {
        Set<String> hosts = new LinkedHashSet<>();
        for (String url : getSortedUrls()) {
            HttpUrl parsed = HttpUrl.parse(url);
            if (parsed != null) {
                hosts.add(parsed.host());
            }
        }
        return hosts;
    }

    public static boolean isKnownHost(String host) {
        return getAllHostSet().contains(host);
    }

    /**
     * The domain (last two labels) of each named host, for routing them around the VPN.
     */
    public static List<String> getHostSuffixes() {
        Map<String, Boolean> suffixes = new LinkedHashMap<>();
        for (String host : getAllHostSet()) {
            if (Patterns.IP_ADDRESS.matcher(host).matches()) continue;
            String[] labels = host.split("\\.");
            if (labels.length >= 2) {
                suffixes.put(labels[labels.length - 2] + "." + labels[labels.length - 1], true);
            }
        }
        return new ArrayList<>(suffixes.keySet());
    }

    /**
     * The hosts that have no domain suffix: IP literals and single names.
     */
    public static List<String> getHostsWithoutSuffix() {
        List<String> hosts = new ArrayList<>();
        for (String host : getAllHostSet()) {
            if (Patterns.IP_ADDRESS.matcher(host).matches() || !host.contains(".")) {
                hosts.add(host);
            }
        }
        return hosts;
    }

    public static String getHost() {
        HttpUrl url = HttpUrl.parse(baseUrlV1);
        return url == null ? "" : url.host();
    }

    public static String getAuthority() {
        HttpUrl url = HttpUrl.parse(baseUrlV1);
        if (url == null) {
            return "";
        }
        return url.port() == HttpUrl.defaultPort(url.scheme()) ? url.host() : url.host() + ":" + url.port();
    }

    public static String getPrimaryHost() {
        return primaryUrl().host();
    }

    public static String getSource() {
        return source;
    }

    public static long getRttMs() {
        return rttMs;
    }

    public static int getPriority() {
        return priority;
    }

    public static void logFailure(String message) {
        LogUtils.w("api failure on " + getAuthority() + ": " + message);
    }
}
