// Stand-in for RxHttp's JsonParam (rxhttp library, not served): a JSON object body.
package rxhttp.wrapper.param;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import rxhttp.RxHttpPlugins;
import rxhttp.wrapper.utils.GsonUtil;

public class JsonParam extends AbstractParam<JsonParam> {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final Map<String, Object> bodyParam = new LinkedHashMap<>();

    public JsonParam(String url, Method method) {
        super(url, method);
    }

    @Override
    public JsonParam add(String key, Object value) {
        bodyParam.put(key, value);
        return this;
    }

    @Override
    protected String buildCacheKey() {
        Map<String, Object> keyed = new TreeMap<>(bodyParam);
        keyed.keySet().removeAll(RxHttpPlugins.getExcludeCacheKeys());
        return super.buildCacheKey() + "?json=" + GsonUtil.buildGson().toJson(keyed);
    }

    @Override
    public RequestBody getRequestBody() {
        // A plain Gson serializes the body here, ignoring any converter, while RxHttp uses the
        // request's converter.
        return RequestBody.create(GsonUtil.buildGson().toJson(bodyParam), JSON);
    }
}
