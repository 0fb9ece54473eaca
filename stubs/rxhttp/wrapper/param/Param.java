// Stand-in for RxHttp's Param (rxhttp library, not served): URL, method, headers, query, tags and cache settings of one request; builds the OkHttp Request.
package rxhttp.wrapper.param;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import rxhttp.RxHttpPlugins;
import rxhttp.wrapper.cache.CacheMode;
import rxhttp.wrapper.cache.CacheStrategy;
import rxhttp.wrapper.entity.KeyValuePair;
import rxhttp.wrapper.utils.BuildUtil;
import rxhttp.wrapper.utils.CacheUtil;

@SuppressWarnings("unchecked")
public abstract class Param<P extends Param<P>> implements ICache<P> {
    protected String url;
    protected final Method method;
    protected final Headers.Builder headers = new Headers.Builder();
    protected final List<KeyValuePair> queryParam = new ArrayList<>();
    protected final List<KeyValuePair> paths = new ArrayList<>();
    private final Map<Class<?>, Object> tags = new LinkedHashMap<>();
    private final CacheStrategy cacheStrategy = RxHttpPlugins.getCacheStrategy();
    private boolean assemblyEnabled = true;

    protected Param(String url, Method method) {
        this.url = url;
        this.method = method;
    }

    public static NoBodyParam get(String url) {
        return new NoBodyParam(url, Method.GET);
    }

    public static FormParam postForm(String url) {
        return new FormParam(url, Method.POST);
    }

    public static JsonParam putJson(String url) {
        return new JsonParam(url, Method.PUT);
    }

    public Method getMethod() {
        return method;
    }

    public String getSimpleUrl() {
        return url;
    }

    public P setUrl(String url) {
        this.url = url;
        return (P) this;
    }

    public HttpUrl getHttpUrl() {
        return BuildUtil.getHttpUrl(url, queryParam, paths);
    }

    public String getUrl() {
        return getHttpUrl().toString();
    }

    public P addHeader(String key, String value) {
        headers.add(key, value);
        return (P) this;
    }

    public P setHeader(String key, String value) {
        headers.set(key, value);
        return (P) this;
    }

    public String getHeader(String key) {
        return headers.get(key);
    }

    public P removeAllHeader(String key) {
        headers.removeAll(key);
        return (P) this;
    }

    public P addQuery(String key, Object value) {
        queryParam.add(new KeyValuePair(key, value));
        return (P) this;
    }

    public P addAllQuery(Map<String, ?> map) {
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            addQuery(entry.getKey(), entry.getValue());
        }
        return (P) this;
    }

    public abstract P add(String key, Object value);

    public P addAll(Map<String, ?> map) {
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            add(entry.getKey(), entry.getValue());
        }
        return (P) this;
    }

    public <T> P tag(Class<? super T> type, T tag) {
        tags.put(type, tag);
        return (P) this;
    }

    public boolean isAssemblyEnabled() {
        return assemblyEnabled;
    }

    public P setAssemblyEnabled(boolean enabled) {
        assemblyEnabled = enabled;
        return (P) this;
    }

    @Override
    public P setCacheKey(String cacheKey) {
        cacheStrategy.setCacheKey(cacheKey);
        return (P) this;
    }

    @Override
    public String getCacheKey() {
        String key = cacheStrategy.getCacheKey();
        return key != null ? key : buildCacheKey();
    }

    protected String buildCacheKey() {
        return BuildUtil.getHttpUrl(url, CacheUtil.excludeCacheKey(queryParam), paths).toString();
    }

    @Override
    public P setCacheValidTime(long cacheValidTime) {
        cacheStrategy.setCacheValidTime(cacheValidTime);
        return (P) this;
    }

    @Override
    public long getCacheValidTime() {
        return cacheStrategy.getCacheValidTime();
    }

    @Override
    public P setCacheMode(CacheMode cacheMode) {
        cacheStrategy.setCacheMode(cacheMode);
        return (P) this;
    }

    @Override
    public CacheMode getCacheMode() {
        return cacheStrategy.getCacheMode();
    }

    public abstract RequestBody getRequestBody();

    /**
     * Runs the assembly hook once, then builds the request with this param's headers and tags.
     */
    public Request buildRequest() {
        RxHttpPlugins.onParamAssembly(this);
        assemblyEnabled = false;
        Request.Builder builder = new Request.Builder()
                .url(getHttpUrl())
                .headers(headers.build())
                .method(method.name(), getRequestBody());
        for (Map.Entry<Class<?>, Object> entry : tags.entrySet()) {
            builder.tag((Class<Object>) entry.getKey(), entry.getValue());
        }
        return builder.build();
    }
}
