// Stand-in for RxHttp's CacheStrategy (rxhttp library, not served): cache mode, key and valid time of one request.
package rxhttp.wrapper.cache;

public class CacheStrategy {
    private CacheMode cacheMode;
    private String cacheKey;
    private long cacheValidTime = -1;

    public CacheStrategy(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
    }

    public CacheStrategy(CacheStrategy other) {
        this.cacheMode = other.cacheMode;
        this.cacheKey = other.cacheKey;
        this.cacheValidTime = other.cacheValidTime;
    }

    public CacheMode getCacheMode() { return cacheMode; }
    public void setCacheMode(CacheMode cacheMode) { this.cacheMode = cacheMode; }
    public String getCacheKey() { return cacheKey; }
    public void setCacheKey(String cacheKey) { this.cacheKey = cacheKey; }
    public long getCacheValidTime() { return cacheValidTime; }
    public void setCacheValidTime(long cacheValidTime) { this.cacheValidTime = cacheValidTime; }
}
