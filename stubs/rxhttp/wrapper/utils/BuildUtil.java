// Stand-in for RxHttp's BuildUtil (rxhttp library, not served): the request URL from the simple URL, its path values and query pairs.
package rxhttp.wrapper.utils;

import java.util.List;

import okhttp3.HttpUrl;
import rxhttp.wrapper.entity.KeyValuePair;

public class BuildUtil {
    public static HttpUrl getHttpUrl(String url, List<KeyValuePair> queryParam, List<KeyValuePair> paths) {
        if (paths != null) {
            for (KeyValuePair path : paths) {
                url = url.replace("{" + path.getKey() + "}", String.valueOf(path.getValue()));
            }
        }
        HttpUrl httpUrl = HttpUrl.get(url);
        if (queryParam == null || queryParam.isEmpty()) return httpUrl;
        HttpUrl.Builder builder = httpUrl.newBuilder();
        for (KeyValuePair pair : queryParam) {
            builder.addQueryParameter(pair.getKey(), pair.getValue() == null ? null : String.valueOf(pair.getValue()));
        }
        return builder.build();
    }
}
