// Stand-in for RxHttp's generated BaseRxHttp (rxhttp library, not served): runs a request on OkHttp with its cache mode and emits the parser's result.
package rxhttp.wrapper.param;

import java.io.IOException;
import java.lang.reflect.Type;

import io.reactivex.Observable;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rxhttp.RxHttpPlugins;
import rxhttp.wrapper.cache.CacheMode;
import rxhttp.wrapper.cache.InternalCache;
import rxhttp.wrapper.entity.OkResponse;
import rxhttp.wrapper.exception.CacheReadFailedException;
import rxhttp.wrapper.parse.OkResponseParser;
import rxhttp.wrapper.parse.Parser;

public abstract class BaseRxHttp {

    public abstract Param<?> getParam();

    public abstract Request buildRequest();

    protected abstract OkHttpClient getOkHttpClient();

    /**
     * The parser the code declares for "Response" answers (com.melnovio.common.api.ResponseParser,
     * which the library's annotation processor would name here).
     */
    @SuppressWarnings("unchecked")
    public static <T> Parser<T> wrapResponseParser(Type type) {
        try {
            return (Parser<T>) Class.forName("com.melnovio.common.api.ResponseParser")
                    .getConstructor(Type.class).newInstance(type);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T> Observable<T> asParser(Parser<T> parser) {
        // The call runs with a blocking execute() on the subscribing thread here, while RxHttp by
        // default enqueues it asynchronously on OkHttp.
        return Observable.create(emitter -> {
            Call[] call = new Call[1];
            emitter.setCancellable(() -> {
                if (call[0] != null) call[0].cancel();
            });
            T value = execute(parser, call);
            if (!emitter.isDisposed()) {
                emitter.onNext(value);
                emitter.onComplete();
            }
        });
    }

    public <T> Observable<T> asResponse(Class<T> type) {
        return asParser(wrapResponseParser(type));
    }

    public <T> Observable<OkResponse<T>> asOkResponse(Class<T> type) {
        return asParser(new OkResponseParser<>(wrapResponseParser(type)));
    }

    public Observable<Response> asOkResponse() {
        return asParser(response -> response);
    }

    private <T> T execute(Parser<T> parser, Call[] call) throws IOException {
        Request request = buildRequest();
        Param<?> param = getParam();
        CacheMode mode = param.getCacheMode();
        InternalCache cache = RxHttpPlugins.getCache();
        String key = param.getCacheKey();
        if (mode == null || cache == null) mode = CacheMode.ONLY_NETWORK;

        if (mode == CacheMode.ONLY_CACHE || mode == CacheMode.READ_CACHE_FAILED_REQUEST_NETWORK) {
            Response cached = readCache(cache, request, key, param.getCacheValidTime());
            if (cached != null) return parser.onParse(cached);
            if (mode == CacheMode.ONLY_CACHE) throw new CacheReadFailedException("Cache read failed");
        }
        Response response;
        try {
            call[0] = getOkHttpClient().newCall(request);
            response = call[0].execute();
            if (mode != CacheMode.ONLY_NETWORK && response.isSuccessful()) {
                response = cache.put(response, key);
            }
        } catch (IOException e) {
            if (mode == CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE) {
                Response cached = readCache(cache, request, key, param.getCacheValidTime());
                if (cached != null) return parser.onParse(cached);
            }
            throw e;
        }
        return parser.onParse(response);
    }

    private static Response readCache(InternalCache cache, Request request, String key, long validTime) throws IOException {
        Response cached = cache.get(request, key);
        if (cached == null) return null;
        if (validTime != -1 && System.currentTimeMillis() - cached.receivedResponseAtMillis() > validTime) {
            return null;
        }
        return cached;
    }
}
