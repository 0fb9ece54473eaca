// Stand-in for RxHttp's generated RxHttp class (rxhttp library, not served): the request builder the code chains on.
package rxhttp.wrapper.param;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import rxhttp.RxHttpPlugins;
import rxhttp.wrapper.cache.CacheMode;

@SuppressWarnings("unchecked")
public class RxHttp<P extends Param<P>, R extends RxHttp<P, R>> extends BaseRxHttp {
    protected final P param;
    private long readTimeoutMillis;

    protected RxHttp(P param) {
        this.param = param;
    }

    public static RxHttpNoBodyParam get(String url, Object... formatArgs) {
        return new RxHttpNoBodyParam(Param.get(format(url, formatArgs)));
    }

    public static RxHttpFormParam postForm(String url, Object... formatArgs) {
        return new RxHttpFormParam(Param.postForm(format(url, formatArgs)));
    }

    public static RxHttpJsonParam putJson(String url, Object... formatArgs) {
        return new RxHttpJsonParam(Param.putJson(format(url, formatArgs)));
    }

    private static String format(String url, Object... formatArgs) {
        return formatArgs == null || formatArgs.length == 0 ? url : String.format(url, formatArgs);
    }

    @Override
    public P getParam() {
        return param;
    }

    public R add(String key, Object value) {
        param.add(key, value);
        return (R) this;
    }

    public R addAll(Map<String, ?> map) {
        param.addAll(map);
        return (R) this;
    }

    public R addHeader(String key, String value) {
        param.addHeader(key, value);
        return (R) this;
    }

    public R addHeader(String key, String value, boolean isAdd) {
        if (isAdd) param.addHeader(key, value);
        return (R) this;
    }

    public <T> R tag(Class<? super T> type, T tag) {
        param.tag(type, tag);
        return (R) this;
    }

    public R setCacheMode(CacheMode cacheMode) {
        param.setCacheMode(cacheMode);
        return (R) this;
    }

    public R readTimeout(long millis) {
        readTimeoutMillis = millis;
        return (R) this;
    }

    public R setDomainIfAbsent(String domain) {
        String url = param.getSimpleUrl();
        if (!url.startsWith("http")) {
            if (url.startsWith("/")) {
                url = domain + (domain.endsWith("/") ? url.substring(1) : url);
            } else {
                url = domain + (domain.endsWith("/") ? url : ("/" + url));
            }
            param.setUrl(url);
        }
        return (R) this;
    }

    public R setDomainToHostsIfAbsent() {
        return setDomainIfAbsent(domain("hosts"));
    }

    public R setDomainToLinesIfAbsent() {
        return setDomainIfAbsent(domain("lines"));
    }

    /**
     * The domains the code declares in com.melnovio.common.api.BestUrlManager (which the
     * library's annotation processor would name here): the default one, or the best URL of a key.
     */
    private static String domain(String key) {
        try {
            Class<?> manager = Class.forName("com.melnovio.common.api.BestUrlManager");
            return key == null ? (String) manager.getField("baseUrlV1").get(null)
                    : (String) manager.getMethod("getBestUrl", String.class).invoke(null, key);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Request buildRequest() {
        setDomainIfAbsent(domain(null));
        return param.buildRequest();
    }

    @Override
    protected OkHttpClient getOkHttpClient() {
        OkHttpClient client = RxHttpPlugins.getOkHttpClient();
        if (readTimeoutMillis > 0) {
            client = client.newBuilder().readTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS).build();
        }
        return client;
    }
}
