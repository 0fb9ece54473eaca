/*
 * Holds a host name, an optional port and an optional SNI prefix, together with the raw text they
 * came from. Instances come from create, createFromHost or parse, and all three go through the
 * private constructor, which turns ports 80 and 443 into -1 and blanks an SNI that equals the host
 * name. Equality and hashing use only the raw text, so two instances are equal exactly when their
 * raw strings match, whatever their other fields hold.
 */
package com.melnovio.common.api.host;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import java.util.Locale;

import okhttp3.HttpUrl;

/**
 * 表示一个域名或 IP 地址及端口，可附带 SNI。
 *
 * <p>本类不对主机+端口组合做有效性、合法性校验。
 *
 * <p>SNI 与主机名相同时为空字符串。原始字符串通过 {@link #getRaw()} 获取，不会为 null。
 */
public class HostAddress {

    private final String hostname;
    private final int port;
    private final String sni;
    private final String raw;

    /**
     * Normalisation happens here: a null hostname or raw becomes empty, port 80 or 443 becomes -1,
     * and an sni equal to the hostname argument becomes empty. Every other port, including 0, is
     * kept as given.
     */
    private HostAddress(String hostname, int port, String sni, String raw) {
        this.hostname = hostname == null ? "" : hostname;
        this.port = isDefaultPort(port) ? -1 : port;
        this.sni = TextUtils.equals(hostname, sni) ? "" : sni;
        this.raw = raw == null ? "" : raw;
    }

    public static HostAddress create(String hostname, int port) {
        if (port <= 0) {
            // A zero or negative port gives port 0 and uses the bare hostname as raw.
            return createFromHost(hostname);
        }
        String raw;
        // Unlike parse, this keeps a default port in raw. create("h", 443) has raw "h:443" and
        // port -1, so it is not equal to parse("h:443"), whose raw is "h".
        raw = String.format(Locale.ROOT, "%s:%d", hostname, port);
        return new HostAddress(hostname, port, "", raw);
    }

    public static HostAddress createFromHost(String hostname) {
        return new HostAddress(hostname, 0, "", hostname);
    }

    /**
     * 解析 "[SNI@]主机名[:端口]" 形式的字符串；端口无法解析时视为没有端口。
     */
    public static HostAddress parse(String address) {
        int i = address.indexOf("@");
        int j = address.lastIndexOf(":");
        String temp = (j >= 0 && j < address.length() - 1) ? address.substring(j + 1) : "";
        int port;
        // Worked cases: "s@h:8443" gives sni "s", hostname "h" and port 8443. "h:x" fails to
        // parse, so j becomes -1 and the hostname is the whole "h:x". A trailing colon, as in
        // "h:", likewise stays in the hostname.
        if (!TextUtils.isEmpty(temp)) {
            try {
                port = Integer.parseInt(temp);
            } catch (NumberFormatException e) {
                port = 0;
                j = -1;
            }
        } else {
            port = 0;
            j = -1;
        }
        String sni = i > 0 ? address.substring(0, i) : "";
        int start = (i < 0) ? 0 : i + 1;
        int end = (j < 0) ? (address.length()) : j;
        String hostname = address.substring(start, end);
        // A parsed default port is dropped from raw, but any SNI prefix stays: "s@h:443" gives raw
        // "s@h".
        String raw = j >= 0 && isDefaultPort(port) ? address.substring(0, j) : address;
        return new HostAddress(hostname, port, sni, raw);
    }

    private static boolean isDefaultPort(int port) {
        return port == 443 || port == 80;
    }

    /**
     * 从 HTTP URL 中提取 scheme 之后、路径之前的部分；出错时返回 null。
     */
    @Nullable
    public static String extractHost(HttpUrl httpUrl) {
        try {
            String url = httpUrl.toString();
            // Adding 3 skips the "://" after the scheme. Any throwable, including one from a null
            // httpUrl, makes the method return null.
            int start = httpUrl.scheme().length() + 3;
            int index = url.indexOf('/', start);
            return (index < 0 || index == start) ? url.substring(start) : url.substring(start, index);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * 原始字符串，形式为 "[SNI@]主机名[:端口]"。
     */
    public String getRaw() {
        return raw;
    }

    /**
     * 返回主机名。
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * 若端口为 0、没有 SNI 且原始字符串与主机名相同，则返回 {@code true}。
     */
    public boolean isSimple() {
        return port == 0 && TextUtils.isEmpty(sni) && TextUtils.equals(hostname, raw);
    }

    @NonNull
    @Override
    public String toString() {
        return raw;
    }

    public String getRawText() {
        return raw;
    }

    public int getPort() {
        return port;
    }

    public String getDisplayName() {
        // Example: parse("s@h:8443") displays "h:8443" without the SNI. A port of 0, -1 or a
        // default port displays only the hostname.
        if (port > 0 && !isDefaultPort(port)) {
            return TextUtils.isEmpty(sni) ? getRaw() : getHostname() + ":" + getPort();
        } else {
            return getHostname();
        }
    }

    /** 返回 SNI；与主机名相同时为空字符串。 */
    public String getSni() {
        return sni;
    }

    @Override
    public int hashCode() {
        return Objects.hash(raw);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) return true;
        if (!(other instanceof HostAddress)) return false;
        return TextUtils.equals(raw, ((HostAddress) other).raw);
    }

}
