/*
 * Callback contract that hands an OkHttp Response to the implementer.
 */
package com.melnovio.common.api.base;

import androidx.annotation.NonNull;

import okhttp3.Response;

/**
 * 原始OkHttp响应处理接口
 */

public interface RawResponseHandler {
    void handleRaw(@NonNull Response rawResponse);
}
