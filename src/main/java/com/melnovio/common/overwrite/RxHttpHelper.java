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
import rxhttp.wrapper.cache.d_2;
import rxhttp.wrapper.param.g_2;
import rxhttp.wrapper.param.r_2;
import rxhttp.wrapper.param.s_2;
import rxhttp.wrapper.param.t_2;
import rxhttp.wrapper.param.w_2;
import rxhttp.wrapper.param.y_2;
import rxhttp.wrapper.param.z;

/**
 * Helper to construct rxhttp requests using unified configuration.
 *
 */
public class RxHttpHelper {

    /**
     * Set by init. getRxHttp returns it if set, else falls back to reflection.
     */
    private static volatile rxhttp.c_2 rxHttp;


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
     * Registers the converter, then rewrites a relative URL against BestUrlManager.baseUrlV1.
     */
    public static void setConverter(t_2<?, ?> req, ka.e_2 converter) {
        req.b().c(ka.e_2.class, converter);

        String url = req.b().j();

        req.b().I(buildUrl(url, BestUrlManager.baseUrlV1));
    }

    /**
     * Each step has its own guard, so a failure in one does not skip the rest.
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

    public static z get(String url, Object... formatArgs) {
        return t_2.g0(url, formatArgs);
    }

    public static OkHttpClient getOkHttpClient() {
        return rxhttp.c_2.k();
    }

    /**
     * The reflected value is not cached. Returns the first static field of type c_2, or null if
     * none is found or access fails.
     */
    public static rxhttp.c_2 getRxHttp() {
        if (rxHttp != null) {
            return rxHttp;
        }

        try {
            Field[] declaredFields = rxhttp.c_2.class.getDeclaredFields();
            for (Field field : declaredFields) {
                if (field.getType() == rxhttp.c_2.class) {
                    field.setAccessible(true);
                    rxhttp.c_2 client = (rxhttp.c_2) field.get(null);
                    return client;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Error hooks are installed before the client is built. If building throws, the error is
     * printed and rxHttp keeps its earlier value. clearAll runs either way.
     */
    public static void init(OkHttpClient client, final String cacheHost, long cacheSize, final ka.a_2<? super s_2<?>> onParamAssembly) {
        r_2.p8(RxErrorUtils.MISSING_ERROR_CONSUMER);
        RxJavaPlugins.k0(RxErrorUtils.ANALYTICS_ERROR_CONSUMER);

        // Cache files live in "RxHttpCache" under the app cache dir. The default mode ONLY_NETWORK
        // leaves them unused unless a request picks another mode.
        File httpCacheDirectory = new File(FobApp.getAppContext().getCacheDir(), "RxHttpCache");
        try {
             rxHttp = rxhttp.c_2.l(client)
                    .y("app_version","langue")
                     .z(param -> notifyParamAssembly(onParamAssembly, cacheHost, param))
                    .s(httpCacheDirectory, cacheSize, CacheMode.ONLY_NETWORK);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        DisposableUtils.clearAll();
    }


    private static void notifyParamAssembly(ka.a_2 listener, String cacheHost, s_2 param) {
        listener.accept(applyCacheKey(param, cacheHost));
    }

    /**
     * Returns null when there is no cache, a miss, an expired entry or any exception.
     */
    public static <T extends BaseResponse> T readFromCache(t_2<?, ?> param, Class<T> tClass) {
        try {
            d_2 cache = rxhttp.c_2.e();
            if (cache == null) {
                return null;
            }
            g_2 baseParams = param.b();
            Response response = cache.b(param.X(), baseParams.i());
            if (response == null) {
                return null;
            }
            // Compared in milliseconds: with a timeout of 60000, an entry received 90 s ago is
            // treated as a miss.
            long cacheTimeout = baseParams.D();
            long cachedMillis = response.receivedResponseAtMillis();
            // -1 disables the expiry check
            if (cacheTimeout != -1L && System.currentTimeMillis() - cachedMillis > cacheTimeout) {
                return null;
            }

            return new ResponseParser<>(tClass).parse(response);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    public static w_2 post(String url, Object... formatArgs) {
        return t_2.w0(url, formatArgs);
    }

    public static y_2 put(String url, Object... formatArgs) {
        return t_2.x0(url, formatArgs);
    }

    private static s_2<?> applyCacheKey(s_2<?> param, String cacheHost) {
        // ONLY_NETWORK requests never touch the cache, so their URL is left alone.
        if (param == null || param.getCacheMode() == CacheMode.ONLY_NETWORK) {
            return param;
        }

        // For b_2 params the key URL is assembled from j(), the r0() list and q0() before the host
        // swap, and the result of n() is returned.
        if (param instanceof rxhttp.wrapper.param.b_2) {
            rxhttp.wrapper.param.b_2<?> resParam = (rxhttp.wrapper.param.b_2) param;
            List params = rxhttp.wrapper.utils.b_2.b(resParam.r0());
            HttpUrl replaced = replaceCacheHost(rxhttp.wrapper.utils.a_2.d(resParam.j(), params, resParam.q0()), cacheHost);
            return param.n(replaced.toString());
        }

        try {
            String urlStr = param.i();
            if (urlStr == null) {
                return param;
            }
            HttpUrl url = HttpUrl.parse(urlStr);
            if (url == null) {
                return param;
            }
            HttpUrl replaced = replaceCacheHost(url, cacheHost);
            // replaceCacheHost returns the same instance when nothing changed, so identity
            // comparison skips the needless n() call.
            if (replaced != url) {
                param.n(replaced.toString());
            }
            return param;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return param;
    }

    private static HttpUrl replaceCacheHost(HttpUrl url, String cacheHost) {
        // Only hosts HttpsDnsResolver allows are rewritten. Requests to different allowed hosts
        // then produce the same key URL.
        if (!HttpsDnsResolver.INSTANCE.isHostAllowed(url) || TextUtils.equals(cacheHost, url.host())) {
            return url;
        }
        return url.newBuilder().host(cacheHost).port(HttpUrl.defaultPort(url.scheme())).build();
    }

    public static void resetClient(@NonNull OkHttpClient client) {
        // The old client is captured before the swap so it can be shut down afterwards. Its
        // in-flight calls are cancelled.
        OkHttpClient oldClient = rxhttp.c_2.k();
        rxhttp.c_2.l(client);

        if (oldClient != null) {
            closeClient(oldClient);
        }
    }

    // Transformers ---------------------------------------------------------------------

    public static <T> RxSchedulers.RxTransformer<T> transformer() {
        return RxSchedulers.ioTransformer();
    }

}
