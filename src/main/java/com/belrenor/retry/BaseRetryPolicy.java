package com.belrenor.retry;

import android.content.Context;
import android.text.TextUtils;

import com.belrenor.api.ApiRequest;
import com.belrenor.api.ApiResponse;
import com.belrenor.util.PrefUtils;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Map;

/**
 * Keeps one time value per request key, held in memory and backed by preferences under PREF_KEY.
 */
public abstract class BaseRetryPolicy implements RetryPolicy {

    public static final String PREF_KEY = "sdm_app_pl_cl_retry";

    protected final Map<String, Long> cache;
    protected final Object lock = new Object();
    protected final Context context;

    public BaseRetryPolicy(Context context) {
        this.context = context;
        this.cache = new ConcurrentHashMap<>(1);
    }

    @Override
    public ApiResponse evaluate(ApiRequest request) {
        String cacheKey = cacheKey(request);
        boolean isEmpty = TextUtils.isEmpty(cacheKey);
        if (cache == null || isEmpty) {
            return null;
        }

        ApiResponse result = ApiResponse.create();
        synchronized (lock) {
            // A key missing from memory is read once from preferences, defaulting to 0. After that
            // it is served from memory.
            Long time = cache.get(cacheKey);
            if (time == null) {
                time = PrefUtils.getLong(context, PREF_KEY, cacheKey, 0L);
                cache.put(cacheKey, time);
            }

            boolean skip;
            // 0 lets the request through and -1 always intercepts with code 700. Any other value
            // intercepts while it is still in the future, e.g. now + 60000 blocks for one minute.
            if (time == 0) {
                skip = false;
            } else if (time == -1) {
                skip = true;
                result.setCode(700);
            } else {
                skip = System.currentTimeMillis() - time < 0L;
                if (skip) {
                    result.setCode(700);
                }
            }

            result.setIntercepted(skip);
        }
        return result;
    }

    /**
     * A null request yields an empty key, and evaluate then returns null.
     */
    protected String cacheKey(ApiRequest request) {
        return request == null ? "" : request.getKey();
    }

    protected boolean accepts(ApiRequest request) {
        return false;
    }
}
