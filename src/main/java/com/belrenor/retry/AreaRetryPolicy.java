package com.belrenor.retry;

import android.content.Context;

import com.belrenor.api.ApiRequest;
import com.belrenor.api.ApiResponse;
import com.belrenor.util.AppUtils;

/**
 * Only "get_area" requests are rate-limited. Any other request gets a null result from evaluate
 * and is ignored by apply.
 */
public class AreaRetryPolicy extends BaseRetryPolicy {

    private volatile RetryLimiter cacheHelper;

    private static final int MAX_ATTEMPTS = 5;
    /**
     * 3600000 ms is one hour.
     */
    private static final long CACHE_TTL_MS = 3600000L;

    public AreaRetryPolicy(Context context) {
        super(context);
    }

    @Override
    public ApiResponse evaluate(ApiRequest request) {
        if (!accepts(request)) {
            return null;
        }
        // Double-checked creation under the shared lock. The volatile field makes the fully built
        // limiter visible to other threads.
        if (cacheHelper == null) {
            synchronized (lock) {
                if (cacheHelper == null) {
                    cacheHelper = new RetryLimiter(context, cache,
                            new RetryLimiter.Config(MAX_ATTEMPTS, CACHE_TTL_MS));
                }
            }
        }
        ApiResponse baseResult = super.evaluate(request);
        return cacheHelper.filter(request, baseResult);
    }

    @Override
    protected String cacheKey(ApiRequest request) {
        return cacheHelper != null ? cacheHelper.keyOf(request) : request.getName();
    }

    @Override
    protected boolean accepts(ApiRequest request) {
        return context != null && request != null
                && AppUtils.isEnabled(context)
                && "get_area".equals(request.getName());
    }

    @Override
    public void apply(ApiResponse result, ApiRequest request) {
        if (!accepts(request)) {
            return;
        }
        // Nothing is recorded until evaluate has created the limiter at least once.
        if (cacheHelper != null) {
            cacheHelper.record(result, request);
        }
    }
}
