package okhttp3;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Set;

/**
 * Rewrites where API requests go: a request pinned to one address (setResolveAddress) is sent to
 * that address with its host name kept in the Host header; while a secure host name is set
 * (openGlobalConnectIpWithHostname), requests to the trusted API hosts go to that host instead.
 */
public class FeaturesInterceptor implements Interceptor {
    private static volatile String secureHostname;

    private final String primaryHost;
    private final Set<String> trustedHostnames;

    private static final class ResolveAddress {
        final String host;
        final InetAddress address;

        ResolveAddress(String host, InetAddress address) {
            this.host = host;
            this.address = address;
        }
    }

    public FeaturesInterceptor(String primaryHost, Set<String> trustedHostnames) {
        this.primaryHost = primaryHost;
        this.trustedHostnames = trustedHostnames;
    }

    public static void openGlobalConnectIpWithHostname(@Nullable String hostname) {
        secureHostname = hostname;
    }

    public static void setResolveAddress(Request.Builder builder, Dns dns, String host, InetAddress address) {
        builder.tag(ResolveAddress.class, new ResolveAddress(host, address));
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url();
        ResolveAddress pinned = request.tag(ResolveAddress.class);
        if (pinned != null && pinned.host.equals(url.host())) {
            return chain.proceed(request.newBuilder()
                    .url(url.newBuilder().host(pinned.address.getHostAddress()).build())
                    .header("Host", url.port() == HttpUrl.defaultPort(url.scheme()) ? url.host() : url.host() + ":" + url.port())
                    .build());
        }
        String secure = secureHostname;
        if (secure != null && !secure.isEmpty() && !secure.equals(url.host())
                && (url.host().equals(primaryHost) || trustedHostnames.contains(url.host()))) {
            return chain.proceed(request.newBuilder().url(url.newBuilder().host(secure).build()).build());
        }
        return chain.proceed(request);
    }
}
