/*
 * Declares, without implementing them, the operations of a host router and tester. These cover
 * lists of ProbeRequest routes, per-request reports keyed by HttpUrl and RequestSnapshot, cached
 * DnsInfo.DnsRecord entries per host, sets of HostAddress filtered by a HostBlocklist, and access
 * to a HostStatus and a PrimaryHostSelector. Behaviour, threading and call order are left to the
 * implementing class.
 */
package com.melnovio.common.api.host;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovio.common.api.RequestSnapshot;
import com.melnovio.common.api.dns.DnsInfo;

import java.net.InetAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;

import okhttp3.HttpUrl;

public interface HostManager {
    HostStatus getStatus();

    String getCurrentHost();

    /**
     * The route list is annotated non-null; callers must pass an empty list, not null.
     */
    void setRoutes(@NonNull List<ProbeRequest> requests);

    void removeRoute(ProbeRequest request);

    void restartTests();

    void setEnabled(boolean enabled);

    void setRetryPolicy(boolean autoRetry, int maxRetries, int intervalMs, int testIntervalMs);

    void prepareRequest(@NonNull HttpUrl httpUrl, @NonNull RequestSnapshot snapshot);

    void testUrl(@NonNull HttpUrl httpUrl, @NonNull RequestSnapshot snapshot);

    void refreshUrl(@NonNull HttpUrl httpUrl, @NonNull RequestSnapshot snapshot);

    void testAddress(String host, InetAddress address, RequestSnapshot snapshot);

    void testInetAddress(String host, InetAddress address, RequestSnapshot snapshot);

    void reportRequest(@NonNull ProbeRequest requestRoute, @NonNull HttpUrl httpUrl, @NonNull RequestSnapshot snapshot);

    void reportRoute(@NonNull ProbeRequest requestRoute, @NonNull HttpUrl httpUrl, @NonNull RequestSnapshot snapshot, boolean success);

    void reportRouteResult(@NonNull ProbeRequest requestRoute, @NonNull HttpUrl httpUrl, @NonNull RequestSnapshot snapshot, boolean success);

    void reportRequestResult(@NonNull ProbeRequest requestRoute, @NonNull HttpUrl httpUrl, @NonNull RequestSnapshot snapshot);

    /**
     * Either override map may be null according to its annotation. Each key maps a string to an
     * array of strings.
     */
    void setDnsOverrides(@Nullable Map<String, String[]> overrides);

    void setHeaderOverrides(@Nullable Map<String, String[]> overrides);

    void refreshHosts();

    /**
     * May return null, so callers must handle a host with no cached record. findAddressEntry and
     * findAddressInfo carry the same nullable contract.
     */
    @Nullable
    DnsInfo.DnsRecord getCachedInfo(String host);

    void putAddressInfo(String host, DnsInfo.DnsRecord record);

    void addAddresses(String host, Collection<InetAddress> addresses);

    @Nullable
    DnsInfo.DnsRecord findAddressEntry(String host);

    boolean hasNetwork();

    void startTests();

    void stopTests();

    void resetTests();

    boolean isBlocked(String host);

    void markStatus(HostBlocklist blocklist, int status);

    boolean isEnabled();

    HostnameVerifier getHostnameVerifier();

    boolean isHostAllowed(HttpUrl httpUrl);

    @Nullable
    DnsInfo.DnsRecord findAddressInfo(String host);

    void cacheAddresses(String host, List<InetAddress> addresses);

    boolean isTesting();

    /**
     * The result is nullable, so callers must handle a URL that yields no HostAddress.
     */
    @Nullable
    HostAddress resolveAddress(HttpUrl httpUrl);

    /**
     * The throwable may be null, so a failure can be recorded with only its TestReason.
     */
    void recordFailure(TestReason reason, @Nullable Throwable throwable);

    boolean isNetworkError(Throwable throwable);

    PrimaryHostSelector getSelector();

    /**
     * Returned sets are non-null. Because HostAddress equality compares only raw text, each set
     * holds at most one address per raw string.
     */
    @NonNull
    Set<HostAddress> getAddresses(@NonNull HostBlocklist blocklist);

    @NonNull
    Set<HostAddress> pickAddresses(int count, @NonNull HostBlocklist blocklist);

    /**
     * The hostnames array itself is annotated nullable.
     */
    void setHostnamesForType(int type, @Nullable String... hostnames);

    Set<String> getTestedHosts();

    @NonNull
    List<String> getFailedHosts();

    void setAutoRetry(boolean autoRetry);

    void clearState();

    @NonNull
    Set<HostAddress> rankAddresses(int count, @NonNull HostBlocklist blocklist);

    @NonNull
    Set<HostAddress> filterAddresses(@NonNull HostBlocklist blocklist);

    /**
     * The excluded set is annotated non-null; pass an empty set to exclude nothing.
     */
    @NonNull
    Set<HostAddress> selectAddresses(@NonNull HostBlocklist blocklist, @NonNull Set<String> excluded, int count);

    Map<String, Integer> getCounts(String host, String tld);

    void markHost(String host);

    void removeHost(String host);
}
