// Stand-in for RxHttp's ICache (rxhttp library, not served): the cache settings of a request.
package rxhttp.wrapper.param;

import rxhttp.wrapper.cache.CacheMode;

public interface ICache<P> {
    P setCacheKey(String cacheKey);

    String getCacheKey();

    P setCacheValidTime(long cacheValidTime);

    long getCacheValidTime();

    P setCacheMode(CacheMode cacheMode);

    CacheMode getCacheMode();
}
