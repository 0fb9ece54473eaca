/*
 * The builder gathers the settings, and the constructor derives a client from the given one with a
 * call timeout and, when asked, a fixed name lookup for the resolvers themselves. resolve encodes
 * an A query for one host and sends it by GET or POST without blocking. On any failure it tries
 * once more against the secondary URL with no further fallback, so each host costs at most two
 * requests. A good answer is parsed into IPv4 addresses and passed to
 * HttpsDnsResolver.INSTANCE.addAddresses; failures are only logged.
 */
package com.melnovio.common.api.dns;

import androidx.annotation.NonNull;

import com.melnovio.common.api.host.HttpsDnsResolver;
import com.tordevio.core.log.LogUtils;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.ByteString;

/**
 * DNS over HTTPS (RFC 8484) for the API hosts: a host SpeedDns misses, or all of them on a sync,
 * is asked of the primary resolver and, when that fails, of the secondary one. The addresses
 * found go to HttpsDnsResolver, where SpeedDns reads them.
 */
public class DnsConfig implements SpeedDns.DnsSyncListener {
    /**
     * Sent both as Accept and as the POST body type, since the exchange carries raw wire-format
     * DNS messages in both directions.
     */
    private static final MediaType DNS_MESSAGE = MediaType.get("application/dns-message");

    private final HttpUrl primaryDohUrl;
    private final HttpUrl secondaryDohUrl;
    private final List<String> hostnames;
    private final OkHttpClient client;
    private final boolean useGet;

    /**
     * One answer: the host asked for and the addresses the resolver gave.
     */
    public static class DnsRecordItem {
        public final String host;
        public final List<InetAddress> addresses;

        public DnsRecordItem(String host, List<InetAddress> addresses) {
            this.host = host;
            this.addresses = addresses;
        }
    }

    private DnsConfig(DnsConfigBuilder builder) {
        this.primaryDohUrl = builder.primaryDohUrl;
        this.secondaryDohUrl = builder.secondaryDohUrl;
        this.hostnames = builder.hostnames;
        this.useGet = builder.useGet;
        final List<InetAddress> bootstrapIps = builder.bootstrapIps;
        // builder.client must be set; a callTimeout of 0, the builder default, means no limit on
        // the whole call.
        OkHttpClient.Builder clientBuilder = builder.client.newBuilder()
                .callTimeout(builder.timeoutMillis, TimeUnit.MILLISECONDS);
        // With useSystemDns off (the builder default) and no bootstrap addresses, the lookup below
        // throws for every name, so each request fails. When addresses are given, they answer
        // every hostname, whatever useSystemDns says.
        if (!bootstrapIps.isEmpty() || !builder.useSystemDns) {
            // The resolvers' own names are answered with the bootstrap addresses, never by the
            // system resolver.
            clientBuilder.dns(hostname -> {
                if (bootstrapIps.isEmpty()) throw new UnknownHostException(hostname);
                return bootstrapIps;
            });
        }
        this.client = clientBuilder.build();
    }

    /**
     * Compares the wanted host with the answer's host ignoring case, e.g. Api.Host matches
     * api.host.
     */
    public static boolean matchesHost(DnsConfig config, String host, DnsRecordItem item) {
        return host.equalsIgnoreCase(item.host);
    }

    @Override
    public void onHostMissing(String hostname) {
        resolve(hostname, primaryDohUrl, secondaryDohUrl);
    }

    @Override
    public void onSyncRequested() {
        // Queues one request per configured host and returns at once; the answers arrive in any
        // order on OkHttp's threads.
        for (String hostname : hostnames) {
            resolve(hostname, primaryDohUrl, secondaryDohUrl);
        }
    }

    private Request buildRequest(HttpUrl dohUrl, String hostname) throws IOException {
        // The trailing dot makes the name absolute, so no search domain is appended; only type A
        // (IPv4) is asked for.
        Message query = Message.newQuery(Record.newRecord(Name.fromString(hostname + "."), Type.A, DClass.IN));
        // Fixing the ID at 0 keeps equal queries byte-identical, so GET URLs for one host stay the
        // same and HTTP caches can reuse them.
        query.getHeader().setID(0);
        byte[] wire = query.toWire();
        Request.Builder builder = new Request.Builder().header("Accept", DNS_MESSAGE.toString());
        if (useGet) {
            // The dns parameter takes base64url without padding, so the = signs are stripped.
            String dns = ByteString.of(wire).base64Url().replace("=", "");
            return builder.url(dohUrl.newBuilder().addQueryParameter("dns", dns).build()).get().build();
        }
        return builder.url(dohUrl).post(RequestBody.create(wire, DNS_MESSAGE)).build();
    }

    /**
     * Asks dohUrl; on any failure, asks fallbackUrl (when there is one).
     */
    private void resolve(final String hostname, final HttpUrl dohUrl, final HttpUrl fallbackUrl) {
        final Request request;
        try {
            request = buildRequest(dohUrl, hostname);
        } catch (IOException e) {
            LogUtils.w("dnsOverHttps error => " + e);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                LogUtils.w("dnsOverHttps " + dohUrl + " failed => " + e);
                // The retry passes null as its own fallback, which ends the chain after the
                // secondary try.
                if (fallbackUrl != null) {
                    resolve(hostname, fallbackUrl, null);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    DnsRecordItem item = parse(hostname, response);
                    HttpsDnsResolver.INSTANCE.addAddresses(item.host, item.addresses);
                } catch (IOException e) {
                    // Parse errors take the same fallback path as network failures: a non-2xx
                    // code, a missing body, a malformed message or no A record.
                    onFailure(call, e);
                }
            }
        });
    }

    private static DnsRecordItem parse(String hostname, Response response) throws IOException {
        // try-with-resources closes the body even when parsing throws.
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful() || body == null) {
                throw new IOException("DoH answer " + response.code());
            }
            Message message = new Message(body.bytes());
            List<InetAddress> addresses = new ArrayList<>();
            for (Record record : message.getSectionArray(Section.ANSWER)) {
                if (record instanceof ARecord) {
                    // getByAddress with a host name does no lookup; it only labels the raw four
                    // bytes with the name asked for.
                    addresses.add(InetAddress.getByAddress(hostname, ((ARecord) record).getAddress().getAddress()));
                }
            }
            // An answer with only CNAME or other records gives an empty list and becomes
            // UnknownHostException, which is an IOException, so the caller falls back.
            if (addresses.isEmpty()) {
                throw new UnknownHostException(hostname);
            }
            return new DnsRecordItem(hostname, addresses);
        }
    }

    /**
     * Defaults are no hostnames, no bootstrap addresses, system DNS off, POST and timeout 0;
     * client and primary URL have no default and must be set.
     */
    public static class DnsConfigBuilder {
        private HttpUrl primaryDohUrl;
        private HttpUrl secondaryDohUrl;
        private long timeoutMillis;
        private List<String> hostnames = Collections.emptyList();
        private OkHttpClient client;
        private boolean useSystemDns;
        private boolean useGet;
        private List<InetAddress> bootstrapIps = Collections.emptyList();

        public DnsConfigBuilder primaryDohUrl(HttpUrl url) {
            this.primaryDohUrl = url;
            return this;
        }

        public DnsConfigBuilder secondaryDohUrl(HttpUrl url) {
            this.secondaryDohUrl = url;
            return this;
        }

        public DnsConfigBuilder timeoutMillis(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        public DnsConfigBuilder hostnames(List<String> hostnames) {
            this.hostnames = hostnames;
            return this;
        }

        public DnsConfigBuilder client(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public DnsConfigBuilder useSystemDns(boolean useSystemDns) {
            this.useSystemDns = useSystemDns;
            return this;
        }

        public DnsConfigBuilder useGet(boolean useGet) {
            this.useGet = useGet;
            return this;
        }

        public DnsConfigBuilder bootstrapIps(List<InetAddress> bootstrapIps) {
            this.bootstrapIps = bootstrapIps;
            return this;
        }

        public DnsConfig build() {
            return new DnsConfig(this);
        }
    }
}
