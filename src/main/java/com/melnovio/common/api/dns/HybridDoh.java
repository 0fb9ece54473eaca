package com.melnovio.common.api.dns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovio.common.analytics.Analytics;
import com.melnovio.common.api.host.HostOwner;
import com.melnovio.common.api.host.IHostOwner;
import com.melnovio.common.utils.DomainSuffixUtils;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import executor.AsyncExecutor;

/**
 * Runs DoH queries in the background and stores answers through HostOwner.DEFAULT as they arrive;
 * nothing is returned to the caller. Each hostname has at most one batch in flight, tracked in
 * requestingDoh under mux.
 */
public class HybridDoh implements PassiveDns.ISyncer{

    private final static int STATE_PENDING = 0;
    private final static int STATE_REQUESTING = 1;
    private final Map<String, Integer> requestingDoh = new HashMap<>();
    private final Set<String> targetHostnames;
    private final OkHttpClient client;
    private final List<IDoh> implementList = new ArrayList<>();
    private final boolean includeIPv6;
    private final boolean post;
    private final boolean resolvePrivateAddresses;
    private final boolean resolvePublicAddresses;
    private final Object mux = new Object();
    private final long minIntervalQueryForSameHost;
    private final Map<String, Long> queryTimeMap = new ConcurrentHashMap<>();
    /**
     * Static, so it is shared by all instances. It is set once any findPublicSuffix call has
     * returned. Until then asyncLookupAllForce moves work off the calling thread whenever the
     * address policy needs the suffix data.
     */
    private static volatile boolean suffixDbLoaded = false;

    private HybridDoh(final Builder builder) {
        // Required.
        Objects.requireNonNull(builder.client);
        Objects.requireNonNull(builder.url);

        this.targetHostnames = builder.targetHostnames;
        // Negative intervals are treated as 0, which turns the per-host throttle off.
        this.minIntervalQueryForSameHost = Math.max(0, builder.minIntervalQueryForSameHost);
        this.implementList.add(new DohRfc8484(builder.url));
        if (builder.alternateUrl != null) {
            this.implementList.add(new DohRfc8484(builder.alternateUrl));
        }
        this.includeIPv6 = builder.includeIPv6;
        this.post = builder.post;
        this.resolvePrivateAddresses = builder.resolvePrivateAddresses;
        this.resolvePublicAddresses = builder.resolvePublicAddresses;

        // Create an OkHttpClient which will be used explicitly for DoH services only.
        // The client uses standard system DNS, or an enclosed "bootstrap" DNS,
        // depending on whether the builder has specified bootstrap IP addresses.

        final Dns parentDns;
        // BootstrapDns is given only the primary URL's host, together with the system resolver.
        if (builder.bootstrapDnsHosts != null) {
            parentDns = new BootstrapDns(builder.url.host(), builder.bootstrapDnsHosts, builder.systemDns);
        } else {
            parentDns = builder.systemDns;
        }
        // newBuilder keeps the caller's dispatcher and connection pool but replaces the resolver,
        // so the DoH server's name is not resolved by the Dns of the caller's client.
        this.client = builder.client.newBuilder().dns(parentDns).build();
    }

    // ----------------------------------------------------------------


    /**
     * A builder to construct a HybridDoh object.
     */
    public static final class Builder {

        @Nullable
        private OkHttpClient client = null;

        @Nullable
        private HttpUrl url = null;

        @Nullable
        private HttpUrl alternateUrl = null;

        private boolean includeIPv6 = true;

        private boolean post = false;

        private boolean resolvePrivateAddresses = false;

        private boolean resolvePublicAddresses = true;

        private Dns systemDns = Dns.SYSTEM;

        @Nullable
        private List<InetAddress> bootstrapDnsHosts = null;

        private final Set<String> targetHostnames = new HashSet<>();

        private boolean resolveHostnameAll = true;

        private long minIntervalQueryForSameHost = 0;

        // ------------------------------------------------------------------------

        /**
         * Sets the optional alternate DoH URL for this builder.
         *
         * @param value The alternate URL for DoH requests, or {@code null} to not use an alternate.
         * @return This builder.
         */
        public Builder alternateServerUrl(final HttpUrl value) {
            this.alternateUrl = value;
            return this;
        }

        /**
         * Sets the optional bootstrap DNS resolver "bootstrap" IP addresses for this builder.
         *
         * @param value The list of IP addresses to use as bootstrap DNS resolvers for looking up
         *              the IP of the DoH server, or {@code null} to not use any bootstrapping.
         * @return This builder.
         */
        public Builder bootstrapDnsHosts(@Nullable final List<InetAddress> value) {
            this.bootstrapDnsHosts = value;
            return this;
        }

        /**
         * Sets the optional bootstrap DNS resolver "bootstrap" IP addresses for this builder.
         *
         * @param values The IP addresses to use as bootstrap DNS resolvers for looking up the IP of
         *               the DoH server.
         * @return This builder.
         */
        public Builder bootstrapDnsHosts(final InetAddress... values) {
            return bootstrapDnsHosts(Arrays.asList(values));
        }

        /**
         * Builds a HybridDoh instance using the current configuration.
         *
         * @return The built HybridDoh instance.
         */
        public HybridDoh build() {
            return new HybridDoh(this);
        }

        /**
         * Sets the OkHttpClient to use.
         *
         * @param value The OkHttpClient.
         * @return This builder.
         */
        public Builder client(final OkHttpClient value) {
            this.client = value;
            return this;
        }

        /**
         * Sets whether IPv6 (AAAA) lookups should be enabled or not for this builder.
         *
         * @param value true (the default) to enable IPv6 lookups, false to disable them.
         * @return This builder.
         */
        public Builder includeIPv6(final boolean value) {
            this.includeIPv6 = value;
            return this;
        }

        /**
         * Sets the minimum interval in millis between queries for the same hostname for this builder.
         *
         * @param value The interval in millis; no asynchronous query is performed for a hostname
         *              that was queried less than this time ago.
         * @return This builder.
         */
        public Builder minIntervalQueryForSameHost(final long value) {
            this.minIntervalQueryForSameHost = value;
            return this;
        }

        /**
         * Sets whether to use HTTP POST rather than HTTP GET to obtain resolutions.
         *
         * @param value This per-builder, defaulting to "false".
         * @return This builder.
         */
        public Builder post(final boolean value) {
            this.post = value;
            return this;
        }

        public Builder resolveHostnameAll() {
            this.resolveHostnameAll = true;
            this.targetHostnames.clear();
            return this;
        }

        /**
         * Sets the optional lookup only for restricted hostname set.
         *
         * @param values The list of hostname to lookup, or {@code null}
         * @return This builder.
         */
        public Builder resolveHostnameOnly(final Collection<String> values) {
            // Null or empty input leaves the builder unchanged. Repeated calls add to the set
            // rather than replacing it.
            if (values != null && values.size() > 0) {
                if (this.resolveHostnameAll) {
                    this.resolveHostnameAll = false;
                }
                this.targetHostnames.addAll(values);
            }
            return this;
        }

        /**
         * Sets whether to set resolve private addresses or not.
         *
         * @param value DoH resolve private addresses, defaulting to "false".
         * @return This builder.
         */
        public Builder resolvePrivateAddresses(final boolean value) {
            this.resolvePrivateAddresses = value;
            return this;
        }

        /**
         * Sets whether to set resolve public addresses or not.
         *
         * @param value DoH resolve public addresses, defaulting to "true".
         * @return This builder.
         */
        public Builder resolvePublicAddresses(final boolean value) {
            this.resolvePublicAddresses = value;
            return this;
        }

        /**
         * Sets the DoH URL for this builder.
         *
         * @param value The URL for DoH requests.
         * @return This builder.
         */
        public Builder serverUrl(final HttpUrl value) {
            this.url = value;
            return this;
        }

        /**
         * Sets the system DNS resolver used to find the DoH server's hostname.
         * By default, the system uses {@code Dns.SYSTEM}.
         * <p>
         * If bootstrapDnsHosts are used, the system DNS resolver will query
         * them to find the DoH server host.
         *
         * @param value The system DNS resolver.
         * @return This builder.
         */
        public Builder systemDns(final Dns value) {
            this.systemDns = value;
            return this;
        }
    }

    // ----------------------------------------------------------------

    private void asyncLookup(@NonNull final String hostName) {
        // The check and the claim happen under one lock, so two threads cannot both start a batch
        // for the same host. An entry in either state means a batch exists. It is removed when the
        // batch ends or fails to start.
        synchronized (mux) {
            var state = requestingDoh.get(hostName);
            if (state != null) {
                if (state == STATE_PENDING) { // 排队中
                    return;
                } else if (state == STATE_REQUESTING) { // 请求中
                    return;
                }
            }
            if (minIntervalQueryForSameHost > 0) {
                var lastQueryTime = queryTimeMap.get(hostName);
                if (lastQueryTime != null && System.currentTimeMillis() - lastQueryTime < minIntervalQueryForSameHost) {
                    return;
                }
                // The time is stamped before the query runs, so a failed or rejected query still
                // blocks retries. With an interval of 60000 ms, calls at 0 ms and 30000 ms start
                // only one batch.
                queryTimeMap.put(hostName, System.currentTimeMillis());
            }
            requestingDoh.put(hostName, STATE_PENDING);
        }
        RequestBatch batch;
        try {
            // Built outside mux, so other hosts are not held up while this batch is created.
            batch = createRequestQueue(hostName, new LookupEndListener(this, hostName));
            synchronized (mux) {
                // Marked REQUESTING before enqueueAll. If a request finished first and
                // onLookupComplete removed the entry, a later put would leave the host blocked for
                // good.
                requestingDoh.put(hostName, STATE_REQUESTING);
            }
            batch.enqueueAll();
        } catch (Throwable e) {
            Analytics.getInstance().logEvent("https_over_dns_error");
            synchronized (mux) {
                requestingDoh.remove(hostName);
            }
        }

    }

    /**
     * Serves as the batch's onEnd and runs once every callback has reported. It frees the host for
     * a new lookup. Only a batch where every request failed is logged: one success among, say,
     * four requests counts as success. RequestBatch does not use the boolean result.
     */
    public static boolean onLookupComplete(HybridDoh x, String hostName, final RequestBatch q) {
        synchronized (x.mux) {
            x.requestingDoh.remove(hostName);
        }
        if (!q.errors.isEmpty() && q.errors.size() == q.requests.size()) {
            Analytics.getInstance().logEvent("https_over_dns_error");
            merge(q.errors, hostName);
        }
        return true;
    }

    private static boolean isPrivateHost(String hostname) {
        // A host without a known public suffix counts as private
        boolean isPrivate = DomainSuffixUtils.getInstance().findPublicSuffix(hostname) == null;
        // Set only when findPublicSuffix returns normally.
        suffixDbLoaded = true;
        return isPrivate;
    }

    /**
     * Requires a non-empty list. A leading UnknownHostException is returned as is and the rest are
     * dropped. Otherwise the first error becomes the cause and the others are attached as
     * suppressed.
     */
    private static UnknownHostException merge(List<Throwable> errors, String hostname) {
        var e0 = errors.get(0);
        if (e0 instanceof UnknownHostException) {
            return (UnknownHostException) e0;
        }
        final var e = new UnknownHostException(hostname);
        e.initCause(e0);
        for (int i = 1; i < errors.size(); i++) {
            DomainSuffixUtils.addSuppressed(e, errors.get(i));
        }
        return e;
    }

    /**
     * Same condition as the policy check in createRequestQueue: the suffix data is needed only
     * when one address class is excluded.
     */
    private boolean shouldLoadSuffixDataBase() {
        return !this.resolvePrivateAddresses || !this.resolvePublicAddresses;
    }

    @Override
    public void asyncLookupAllForce() {
        // With no target hostnames (resolve-all mode) there is nothing to prefetch.
        if (this.targetHostnames.isEmpty()) {
            return;
        }
        // Once the suffix data has been used, or when the policy never needs it, lookups start on
        // the calling thread.
        if (suffixDbLoaded || !shouldLoadSuffixDataBase()) {
            asyncLookupAllForce(this.targetHostnames);
            return;
        }
        AsyncExecutor.execute(() -> asyncLookupAllForce(this.targetHostnames));
    }

    /**
     * Returns a batch whose requests are created but not yet sent; the caller must call
     * enqueueAll. Throws UnknownHostException when the host falls outside the private/public
     * policy.
     */
    public RequestBatch createRequestQueue(final String hostname, final Predicate<RequestBatch> onEnd) throws Throwable {
        // Ensure private/public address policy
        if (!this.resolvePrivateAddresses || !this.resolvePublicAddresses) {
            boolean isPrivate = isPrivateHost(hostname);
            if (isPrivate && !resolvePrivateAddresses) {
                throw new UnknownHostException("private hosts not resolved");
            }
            if (!isPrivate && !resolvePublicAddresses) {
                throw new UnknownHostException("public hosts not resolved");
            }
        }

        // Perform the A lookup, and optionally the AAAA lookup. We only fire the
        // callbacks once all complete.
        final var requestBatch = new RequestBatch(HostOwner.DEFAULT, onEnd);
        // 1 = A record, 28 = AAAA record
        var types = !includeIPv6
                ? new int[]{1}
                : new int[]{1, 28};
        // One request per record type per server. With IPv6 and an alternate URL that makes four
        // requests: A primary, A alternate, AAAA primary, AAAA alternate. The list is never empty,
        // since the primary URL is required.
        for (var type : types) {
            for (var impl : this.implementList) {
                // Every callback is registered before any request is sent, so the batch cannot
                // count as finished while requests are still being added.
                var cb = requestBatch.newCallback(hostname);
                requestBatch.append(impl.create(this.client, hostname, type, this.post, cb));
            }
        }
        return requestBatch;
    }

    @Override
    public void performAsyncLookup(String hostname) {
        asyncLookup(hostname);
    }

    private void asyncLookupAllForce(Collection<String> hostnames) {
        for (String hostname : hostnames) {
            try {
                // Errors are caught per host so that one failure does not stop the rest.
                asyncLookup(hostname);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    // ----------------------------------------------------------------

    static class RequestBatch {
        /**
         * Holds one host's requests. The callbacks list keeps those not yet answered, and the
         * batch ends when it becomes empty. The errors list is read only after the end.
         */
        private final List<IDoh.IExecutable> requests = new ArrayList<>();
        private final List<IDoh.Callback> callbacks = new ArrayList<>();
        private final List<Throwable> errors = new ArrayList<>();
        private final IHostOwner hostOwner;
        private final Predicate<RequestBatch> onEnd;
        private volatile boolean remaining = false;

        public RequestBatch(@NonNull IHostOwner owner, Predicate<RequestBatch> onEnd) {
            this.hostOwner = owner;
            this.onEnd = onEnd;
        }

        public void append(IDoh.IExecutable doh) {
            this.requests.add(doh);
        }

        public void enqueueAll() {
            requests.forEach(IDoh.IExecutable::enqueue);
        }

        private void complete(
                @NonNull final IDoh.Callback cb,
                @NonNull final String hostname,
                @NonNull final List<InetAddress> addresses
        ) {
            next(cb, hostname, addresses, null);
        }

        private void fail(
                @NonNull final IDoh.Callback cb,
                @NonNull final Throwable e
        ) {
            next(cb, null, null, e);
        }

        private void next(
                final IDoh.Callback cb,
                final String hostname,
                final List<InetAddress> addresses,
                final Throwable e
        ) {
            boolean stillRemaining;
            synchronized (this) {
                this.callbacks.remove(cb);
                if (addresses != null) {
                    // Each success is stored right away, so A answers can be visible before the
                    // AAAA query returns.
                    hostOwner.updateHostResolveInfoFromDoh(hostname, addresses);
                }
                if (e != null) {
                    errors.add(e);
                }
                remaining = !this.callbacks.isEmpty();
                stillRemaining = remaining;
            }
            // onEnd runs outside the batch lock, so it may take HybridDoh.mux without nesting
            // locks.
            if (!stillRemaining && this.onEnd != null) {
                this.onEnd.test(this);
            }
        }

        public IDoh.Callback newCallback(String hostname) {
            IDoh.Callback cb = new IDoh.Callback() {
                @Override
                public void complete(@NonNull List<InetAddress> addresses) {
                    RequestBatch.this.complete(this, hostname, addresses);

                }

                @Override
                public void fail(@NonNull Throwable e) {
                    RequestBatch.this.fail(this, e);
                }
            };
            register(cb);
            return cb;
        }

        public IDoh.Callback register(IDoh.Callback callback) {
            synchronized (this) {
                callbacks.add(callback);
                this.remaining = true;
                return callback;
            }
        }
    }
}
