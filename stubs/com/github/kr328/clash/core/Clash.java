// Stand-in for Clash for Android's core (Go, native, not served): loads the proxies and groups of a config and answers queries about them; no traffic flows.
package com.github.kr328.clash.core;

import com.github.kr328.clash.core.model.Proxy;
import com.github.kr328.clash.core.model.ProxyGroup;
import com.github.kr328.clash.core.model.ProxySort;
import com.github.kr328.clash.core.model.Traffic;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Clash {

    public enum OverrideSlot {
        Persist, Session
    }

    /** Proxy name to type, in config order. */
    private static volatile Map<String, Proxy.Type> proxies = Collections.emptyMap();
    /** Group name to its proxy names, in config order. */
    private static volatile Map<String, List<String>> groups = Collections.emptyMap();
    private static volatile long uploadTotal;
    private static volatile long downloadTotal;

    private Clash() {
    }

    /**
     * Reads the "proxies" and "proxy-groups" sections of a config file (the block YAML written by
     * the client: "- name: x" items with "type:" and "proxies:" keys).
     */
    public static void load(File config) throws IOException {
        List<String> lines = Files.readAllLines(config.toPath(), StandardCharsets.UTF_8);
        Map<String, Proxy.Type> proxyTypes = new LinkedHashMap<>();
        Map<String, List<String>> groupProxies = new LinkedHashMap<>();
        String section = "";
        String name = null;
        String type = null;
        boolean inMembers = false;
        List<String> members = null;
        for (String line : lines) {
            if (!line.startsWith(" ") && !line.startsWith("-") && line.contains(":")) {
                finishItem(section, name, type, members, proxyTypes, groupProxies);
                name = null;
                type = null;
                members = null;
                section = line.substring(0, line.indexOf(':')).trim();
                continue;
            }
            String trimmed = line.trim();
            if (line.startsWith("  - ")) {
                finishItem(section, name, type, members, proxyTypes, groupProxies);
                name = null;
                type = null;
                members = new ArrayList<>();
                inMembers = false;
                trimmed = trimmed.substring(2).trim();
            } else if (trimmed.startsWith("- ")) {
                if (inMembers && members != null) {
                    members.add(unquote(trimmed.substring(2)));
                }
                continue;
            }
            if (trimmed.startsWith("name:")) {
                name = unquote(trimmed.substring(5));
                inMembers = false;
            } else if (trimmed.startsWith("type:")) {
                type = unquote(trimmed.substring(5));
                inMembers = false;
            } else {
                inMembers = trimmed.startsWith("proxies:");
            }
        }
        finishItem(section, name, type, members, proxyTypes, groupProxies);
        proxies = proxyTypes;
        groups = groupProxies;
        uploadTotal = 0;
        downloadTotal = 0;
    }

    private static void finishItem(String section, String name, String type, List<String> members,
                                   Map<String, Proxy.Type> proxyTypes, Map<String, List<String>> groupProxies) {
        if (name == null) {
            return;
        }
        if ("proxies".equals(section)) {
            proxyTypes.put(name, toType(type));
        } else if ("proxy-groups".equals(section)) {
            groupProxies.put(name, members == null ? new ArrayList<>() : members);
        }
    }

    private static Proxy.Type toType(String type) {
        if (type == null) {
            return Proxy.Type.Unknown;
        }
        switch (type.toLowerCase(Locale.ROOT)) {
            case "ss":
                return Proxy.Type.Shadowsocks;
            case "ssr":
                return Proxy.Type.ShadowsocksR;
            case "socks5":
                return Proxy.Type.Socks5;
            case "http":
                return Proxy.Type.Http;
            case "vmess":
                return Proxy.Type.Vmess;
            case "vless":
                return Proxy.Type.Vless;
            case "trojan":
                return Proxy.Type.Trojan;
            case "url-test":
                return Proxy.Type.URLTest;
            case "select":
                return Proxy.Type.Selector;
            default:
                return Proxy.Type.Unknown;
        }
    }

    private static String unquote(String value) {
        String v = value.trim();
        if (v.length() >= 2 && (v.startsWith("\"") && v.endsWith("\"") || v.startsWith("'") && v.endsWith("'"))) {
            return v.substring(1, v.length() - 1);
        }
        return v;
    }

    /** Forgets the loaded config. */
    public static void reset() {
        proxies = Collections.emptyMap();
        groups = Collections.emptyMap();
    }

    /**
     * The excludeNotSelectable argument is ignored in this stub, so every loaded group is returned
     * in config order; Clash for Android's core uses it to leave out groups that cannot be
     * selected.
     */
    public static List<String> queryGroupNames(boolean excludeNotSelectable) {
        return new ArrayList<>(groups.keySet());
    }

    /**
     * The first proxy of a group is the selected one; no delay has been measured, so delays are 0.
     * Null for an unknown group.
     */
    public static ProxyGroup queryGroup(String name, ProxySort sort) {
        List<String> members = groups.get(name);
        if (members == null) {
            return null;
        }
        List<Proxy> list = new ArrayList<>();
        for (String member : members) {
            Proxy.Type type = proxies.get(member);
            list.add(new Proxy(member, type == null ? Proxy.Type.Unknown : type, 0, 0));
        }
        // Every group comes back typed URLTest and the sort argument is ignored in this stub,
        // unlike Clash for Android's core, which reports each group's own type and orders its
        // proxies by the requested sort.
        return new ProxyGroup(Proxy.Type.URLTest, list, members.isEmpty() ? "" : members.get(0));
    }

    public static Traffic queryUploadTotal() {
        return new Traffic(uploadTotal);
    }

    public static Traffic queryDownloadTotal() {
        return new Traffic(downloadTotal);
    }

    /** Upload total in the high 32 bits, download total in the low 32 bits. */
    public static long queryTrafficTotal() {
        return (uploadTotal << 32) | (downloadTotal & 0xFFFFFFFFL);
    }
}
