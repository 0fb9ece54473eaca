/*
 * Configures the global RxHttp plugins and builds requests from them. init installs error
 * handlers, the disk cache and a hook that rewrites each request's cache key before the caller's
 * own assembly listener runs. Relative URLs are joined to BestUrlManager.baseUrlV1, and cached
 * responses can be read synchronously. resetClient swaps in a new OkHttpClient and tears down the
 * old one. The static rxHttp field holds the plugin object that init returned.
 */
package com.melnovio.common.overwrite;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tordevio.core.FobApp;
import com.melnovio.common.api.BestUrlManager;
import com.melnovio.common.api.ResponseParser;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.api.host.HttpsDnsResolver;
import com.melnovio.common.utils.DisposableUtils;
import com.melnovio.common.utils.RxErrorUtils;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import rxhttp.wrapper.cache.CacheMode;
import rxhttp.wrapper.cache.InternalCache;
import rxhttp.wrapper.param.ICache;
import rxhttp.wrapper.param.RxHttpErrorHandler;
import rxhttp.wrapper.param.Param;
import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;
import rxhttp.wrapper.param.RxHttpJsonParam;
import rxhttp.wrapper.param.RxHttpNoBodyParam;

/**
 * Helper to construct rxhttp requests using unified configuration.
 *
 */
public class RxHttpHelper {

    private static volatile rxhttp.RxHttpPlugins rxHttp;


    /**
     * Joins base and path with exactly one slash: base "b" or "b/" with "x" or "/x" gives "b/x" in
     * all four cases. Any url whose text starts with "http" is kept unchanged.
     */
    private static String buildUrl(String url, String baseUrlV1) {
        if (url.startsWith("http")) {
            return url;
        }

        if (url.startsWith("/")) {
            return baseUrlV1 + (baseUrlV1.endsWith("/") ? url.substring(1) : url);
        } else {
            return baseUrlV1 + (baseUrlV1.endsWith("/") ? url : ("/" + url));
        }
    }

    /**
     * The URL rewrite reads the simple URL already on the param, so an absolute URL stays as is
     * and a relative one becomes absolute.
     */
    public static void setConverter(RxHttp<?, ?> req, rxhttp.wrapper.callback.IConverter converter) {
        req.getParam().tag(rxhttp.wrapper.callback.IConverter.class, converter);

        String url = req.getParam().getSimpleUrl();

        req.getParam().setUrl(buildUrl(url, BestUrlManager.baseUrlV1));
    }

    /**
     * Each step is guarded on its own, so one failing step does not stop the rest: idle
     * connections are evicted, queued and running calls cancelled, then the dispatcher's executor
     * is shut down.
     */
    private static void closeClient(OkHttpClient client) {
        try {
            client.connectionPool().evictAll();
            client.connectionPool().notifyAll();
        } catch (Throwable ignored) {
        }
        try {
            client.dispatcher().cancelAll();
        } catch (Throwable ignored) {
        }
        try {
            client.dispatcher().executorService().shutdown();
        } catch (Throwable ignored) {
        }
    }

    public static RxHttpNoBodyParam get(String url, Object... formatArgs) {
        return RxHttp.get(url, formatArgs);
    }

    public static OkHttpClient getOkHttpClient() {
        return rxhttp.RxHttpPlugins.getOkHttpClient();
    }

    /**
     * The reflected value is not cached. Returns the first static field of type RxHttpPlugins, or null if
     * none is found or access fails.
     */
    public static rxhttp.RxHttpPlugins getRxHttp() {
        // Returns the value that init stored when init succeeded; otherwise it falls back to the
        // reflective lookup below.
        if (rxHttp != null) {
            return rxHttp;
        }

        try {
            Field[] declaredFields = rxhttp.RxHttpPlugins.class.getDeclaredFields();
            for (Field field : declaredFields) {
                if (field.getType() == rxhttp.RxHttpPlugins.class) {
                    field.setAccessible(true);
                    rxhttp.RxHttpPlugins client = (rxhttp.RxHttpPlugins) field.get(null);
                    return client;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static void init(OkHttpClient client, final String cacheHost, long cacheSize, final rxhttp.wrapper.callback.Consumer<? super Param<?>> onParamAssembly) {
        RxHttpErrorHandler.setOnErrorHandler(RxErrorUtils.MISSING_ERROR_CONSUMER);
        RxJavaPlugins.setErrorHandler(RxErrorUtils.ANALYTICS_ERROR_CONSUMER);

        File httpCacheDirectory = new File(FobApp.getAppContext().getCacheDir(), "RxHttpCache");
        try {
             // The default cache mode is ONLY_NETWORK, so applyCacheKey leaves a param untouched
             // unless its request picks another mode. The app_version and langue query parameters
             // are left out of cache keys. A failure here is only printed, which leaves rxHttp
             // null so that getRxHttp falls back to reflection.
             rxHttp = rxhttp.RxHttpPlugins.init(client)
                    .setExcludeCacheKeys("app_version","langue")
                     .setOnParamAssembly(param -> notifyParamAssembly(onParamAssembly, cacheHost, param))
                    .setCache(httpCacheDirectory, cacheSize, CacheMode.ONLY_NETWORK);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        DisposableUtils.clearAll();
    }


    /**
     * The cache key is rewritten first, so the caller's listener receives the param with its final
     * key.
     */
    private static void notifyParamAssembly(rxhttp.wrapper.callback.Consumer listener, String cacheHost, Param param) {
        listener.accept(applyCacheKey(param, cacheHost));
    }

    /**
     * Parses a cached response synchronously. It returns null when no cache is set, nothing is
     * cached, the entry has expired or any step throws. For example, with a valid time of 60000 ms
     * and a response received 90000 ms ago, the response is closed and null is returned.
     */
    public static <T extends BaseResponse> T readFromCache(RxHttp<?, ?> param, Class<T> tClass) {
        try {
            InternalCache cache = rxhttp.RxHttpPlugins.getCache();
            if (cache == null) {
                return null;
            }
            ICache baseParams = param.getParam();
            Response response = cache.get(param.buildRequest(), baseParams.getCacheKey());
            if (response == null) {
                return null;
            }
            long cacheTimeout = baseParams.getCacheValidTime();
            long cachedMillis = response.receivedResponseAtMillis();
            // -1 disables the expiry check
            if (cacheTimeout != -1L && System.currentTimeMillis() - cachedMillis > cacheTimeout) {
                response.close();
                return null;
            }

            return new ResponseParser<T>(tClass).onParse(response);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    public static RxHttpFormParam post(String url, Object... formatArgs) {
        return RxHttp.postForm(url, formatArgs);
    }

    public static RxHttpJsonParam put(String url, Object... formatArgs) {
        return RxHttp.putJson(url, formatArgs);
    }

    private static Param<?> applyCacheKey(Param<?> param, String cacheHost) {
        // Null params and network-only requests need no cache key, so they pass through unchanged.
        if (param == null || param.getCacheMode() == CacheMode.ONLY_NETWORK) {
            return param;
        }

        // For AbstractParam params the key URL is assembled from the simple URL, the query list and the paths before the host
        // swap, and the result of setCacheKey() is returned.
        if (param instanceof rxhttp.wrapper.param.AbstractParam) {
            // Exceptions in this branch reach the caller, unlike the branch below, which catches
            // and prints them.
            rxhttp.wrapper.param.AbstractParam<?> resParam = (rxhttp.wrapper.param.AbstractParam) param;
            List params = rxhttp.wrapper.utils.CacheUtil.excludeCacheKey(resParam.getQueryParam());
            HttpUrl replaced = replaceCacheHost(rxhttp.wrapper.utils.BuildUtil.getHttpUrl(resParam.getSimpleUrl(), params, resParam.getPaths()), cacheHost);
            return param.setCacheKey(replaced.toString());
        }

        try {
            String urlStr = param.getCacheKey();
            if (urlStr == null) {
                return param;
            }
            HttpUrl url = HttpUrl.parse(urlStr);
            if (url == null) {
                return param;
            }
            HttpUrl replaced = replaceCacheHost(url, cacheHost);
            // replaceCacheHost returns the same instance when nothing changed, so identity
            // comparison skips the needless setCacheKey() call.
            if (replaced != url) {
                param.setCacheKey(replaced.toString());
            }
            return param;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return param;
    }

    private static HttpUrl replaceCacheHost(HttpUrl url, String cacheHost) {
        // The host is swapped only when HttpsDnsResolver allows the URL and the host differs from
        // cacheHost. The port is reset to the scheme default, so an https URL on host a, port 8443
        // becomes host cacheHost, port 443. The same path on different allowed hosts then shares
        // one cache key.
        if (!HttpsDnsResolver.INSTANCE.isHostAllowed(url) || TextUtils.equals(cacheHost, url.host())) {
            return url;
        }
        return url.newBuilder().host(cacheHost).port(HttpUrl.defaultPort(url.scheme())).build();
    }

    public static void resetClient(@NonNull OkHttpClient client) {
        // The old client is read before init installs the new one, so the new client is in place
        // before the old client's calls are cancelled and its executor is shut down.
        OkHttpClient oldClient = rxhttp.RxHttpPlugins.getOkHttpClient();
        rxhttp.RxHttpPlugins.init(client);

        if (oldClient != null) {
            closeClient(oldClient);
        }
    }

    // Transformers ---------------------------------------------------------------------

    public static <T> RxSchedulers.RxTransformer<T> transformer() {
        // Subscribes and observes on the IO scheduler; execute and executeRaw in HttpRequestHelper
        // use this.
        return RxSchedulers.ioTransformer();
    }

}
