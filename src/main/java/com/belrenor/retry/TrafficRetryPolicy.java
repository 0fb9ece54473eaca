package com.belrenor.retry;

import android.content.Context;

import com.belrenor.api.ApiRequest;
import com.belrenor.api.ApiResponse;
import com.belrenor.util.AppUtils;

/**
 * Same gating as the area policy, applied only to "eu_traffic" requests. Others get a null result,
 * and apply ignores them.
 */
public class TrafficRetryPolicy extends BaseRetryPolicy {

    private volatile RetryLimiter cacheHelper;

    private static final int MAX_ATTEMPTS = 5;
    /**
     * 3600000 ms is one hour.
     */
    private static final long CACHE_TTL_MS = 3600000L;

    public TrafficRetryPolicy(Context context) {
        super(context);
    }

    @Override
    public ApiResponse evaluate(ApiRequest request) {
        if (!accepts(request)) {
            return null;
        }
        // Double-checked creation under the shared lock. The volatile field publishes the fully
        // built limiter to other threads.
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
                && "eu_traffic".equals(request.getName());
    }

    @Override
    public void apply(ApiResponse result, ApiRequest request) {
        if (!accepts(request)) {
            return;
        }
        // Results arriving before evaluate has created the limiter are not recorded.
        if (cacheHelper != null) {
            cacheHelper.record(result, request);
        }
    }
}
