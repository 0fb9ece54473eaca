/*
 * Holds one API endpoint parsed from an authority of the form [sni@]host[:port]. It keeps the
 * hostname, an optional SNI name, a port with 80 and 443 folded to -1, and the raw authority. The
 * factories normalise input before calling the private constructor. Equality, hashing, getKey and
 * toString all use only the raw authority. parseAuthoritySafely pulls the authority text out of an
 * OkHttp URL, and getSimplifyHostPort and isJustHostname derive compact forms from the stored
 * fields.
 */
package com.melnovio.common.api.host;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import java.util.Locale;

import okhttp3.HttpUrl;

public class ApiEntry {
    private final String hostname;
    private final String raw;
    private final String sni;
    private final int port;

    /**
     * Port 0 stays 0, meaning no port was given, while 80 and 443 become -1. The SNI is cleared
     * when it equals the hostname argument, so callers can test it with isEmpty.
     */
    private ApiEntry(String hostname, int port, String customHost, String authority) {
        this.hostname = null == hostname ? "" : hostname;
        this.port = isDefaultPort(port) ? -1 : port;
        this.sni = TextUtils.equals(hostname, customHost) ? "" : customHost;
        this.raw = null == authority ? "" : authority;
    }

    public static ApiEntry fromHostname(String hostname) {
        return new ApiEntry(hostname, 0, "", hostname);
    }

    public static ApiEntry fromHostPort(String hostname, int port) {
        if (port > 0) {
            String authority = String.format(Locale.ROOT, "%s:%d", hostname, port);
            return new ApiEntry(hostname, port, "", authority);
        }
        // A zero or negative port gives the bare-host form, with the port stored as 0.
        return fromHostname(hostname);
    }

    public static ApiEntry fromRaw(String raw) {
        int at_index = raw.indexOf("@");
        int lastColonIndex = raw.lastIndexOf(":");
        String portString = (lastColonIndex >= 0 && lastColonIndex < raw.length() - 1)
                ? raw.substring(lastColonIndex + 1)
                : "";

        int port = 0;
        if (!TextUtils.isEmpty(portString)) {
            try {
                port = Integer.parseInt(portString);
            } catch (NumberFormatException ex) {
                port = 0;
                // We don't have a port.
                lastColonIndex = -1;
            }
        } else {
            lastColonIndex = -1;
        }

        String customHost;
        // An '@' at index 0 gives an empty SNI, but the hostname still starts after it.
        if (at_index <= 0) {
            customHost = "";
        } else {
            customHost = raw.substring(0, at_index);
        }

        String hostname = raw.substring(
                at_index < 0 ? 0 : at_index + 1,
                lastColonIndex < 0 ? raw.length() : lastColonIndex);

        String authority;
        // Only a default port is dropped from the stored authority; with no port or any other
        // port, the raw text is kept as given.
        if (lastColonIndex < 0 || !isDefaultPort(port)) {
            authority = raw;
        } else {
            authority = raw.substring(0, lastColonIndex);
        }
        return new ApiEntry(hostname, port, customHost, authority);
    }

    private static boolean isDefaultPort(int port) {
        return 443 == port || 80 == port;
    }

    @Nullable
    public static String parseAuthoritySafely(HttpUrl httpUrl) {
        try {
            String url = httpUrl.toString();

            String scheme = httpUrl.scheme() + "://";
            int start = scheme.length();

            int end = url.indexOf('/', start);
            if (end < 0 || end == start) {
                // 到达末尾、紧接着为 / 说明已经到达 request line
                return url.substring(start);
            } else {
                return url.substring(start, end);
            }
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ApiEntry)) return false;
        ApiEntry apiEntry = (ApiEntry) obj;
        // Only the raw authority decides equality, which matches hashCode, so entries with the
        // same hostname but a differently written authority are distinct.
        return TextUtils.equals(raw, apiEntry.raw);
    }

    public String getAuthority() {
        return raw;
    }

    public String getHostname() {
        return hostname;
    }

    public String getKey() {
        return raw;
    }

    public int getPort() {
        return port;
    }

    /**
     * A positive non-default port is shown: as the raw authority when there is no SNI, otherwise
     * as host:port without the sni@ prefix. Ports 0 and -1 give the bare hostname.
     */
    public String getSimplifyHostPort() {
        if (port > 0 && !isDefaultPort(port)) {
            if (TextUtils.isEmpty(sni)) {
                return getAuthority();
            }
            return getHostname() + ":" + getPort();
        }
        return getHostname();
    }

    public String getSni() {
        return sni;
    }

    @Override
    public int hashCode() {
        return Objects.hash(raw);
    }

    public boolean isJustHostname() {
        // True for entries written with no port, SNI or extra text, such as fromHostname("h") or
        // fromRaw("h"). A default port stores -1, so "h:443" gives false.
        return 0 == port && TextUtils.isEmpty(sni) && TextUtils.equals(hostname, raw);
    }

    @NonNull
    @Override
    public String toString() {
        return raw;
    }
}
