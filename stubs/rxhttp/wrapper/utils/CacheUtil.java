// Stand-in for RxHttp's CacheUtil (rxhttp library, not served): drops the pairs that must not be part of a cache key.
package rxhttp.wrapper.utils;

import java.util.ArrayList;
import java.util.List;

import rxhttp.RxHttpPlugins;
import rxhttp.wrapper.entity.KeyValuePair;

public class CacheUtil {
    public static List<KeyValuePair> excludeCacheKey(List<KeyValuePair> pairs) {
        List<String> excluded = RxHttpPlugins.getExcludeCacheKeys();
        List<KeyValuePair> result = new ArrayList<>();
        if (pairs == null) return result;
        for (KeyValuePair pair : pairs) {
            if (!excluded.contains(pair.getKey())) result.add(pair);
        }
        return result;
    }
}
