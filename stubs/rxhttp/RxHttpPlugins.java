// Stand-in for RxHttp's RxHttpPlugins (com.github.liujingxing.rxhttp, not served): the shared OkHttp client, the param hook, the converter and the response cache.
package rxhttp;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import rxhttp.wrapper.cache.CacheMode;
import rxhttp.wrapper.cache.CacheStrategy;
import rxhttp.wrapper.cache.DiskCache;
import rxhttp.wrapper.cache.InternalCache;
import rxhttp.wrapper.callback.Consumer;
import rxhttp.wrapper.callback.IConverter;
import rxhttp.wrapper.converter.GsonConverter;
import rxhttp.wrapper.param.Param;

public final class RxHttpPlugins {

    private static final RxHttpPlugins plugins = new RxHttpPlugins();

    private OkHttpClient okClient;
    private Consumer<? super Param<?>> onParamAssembly;
    private IConverter converter = GsonConverter.create();
    private List<String> excludeCacheKeys = Collections.emptyList();
    private InternalCache cache;
    private CacheStrategy cacheStrategy = new CacheStrategy(CacheMode.ONLY_NETWORK);

    public static RxHttpPlugins init(OkHttpClient client) {
        plugins.okClient = client;
        return plugins;
    }

    public static OkHttpClient getOkHttpClient() {
        if (plugins.okClient == null) {
            plugins.okClient = new OkHttpClient();
        }
        return plugins.okClient;
    }

    public static InternalCache getCache() {
        return plugins.cache;
    }

    public static IConverter getConverter() {
        return plugins.converter;
    }

    public static CacheStrategy getCacheStrategy() {
        return new CacheStrategy(plugins.cacheStrategy);
    }

    public static List<String> getExcludeCacheKeys() {
        return plugins.excludeCacheKeys;
    }

    public static void cancelAll() {
        if (plugins.okClient != null) {
            plugins.okClient.dispatcher().cancelAll();
        }
    }

    public static Param<?> onParamAssembly(Param<?> param) {
        if (param == null || !param.isAssemblyEnabled()) return param;
        Consumer<? super Param<?>> consumer = plugins.onParamAssembly;
        if (consumer != null) {
            consumer.accept(param);
        }
        return param;
    }

    public RxHttpPlugins setExcludeCacheKeys(String... keys) {
        excludeCacheKeys = Arrays.asList(keys);
        return this;
    }

    public RxHttpPlugins setOnParamAssembly(Consumer<? super Param<?>> onParamAssembly) {
        this.onParamAssembly = onParamAssembly;
        return this;
    }

    public RxHttpPlugins setCache(File directory, long maxSize, CacheMode cacheMode) {
        cache = new DiskCache(directory, maxSize);
        cacheStrategy = new CacheStrategy(cacheMode);
        return this;
    }
}
