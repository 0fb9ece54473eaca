package com.melnovio.common.api.base;

import androidx.annotation.NonNull;

import okhttp3.Response;

/**
 * 通过该接口处理原始响应数据的回调
 */
public interface IConnectionDataHandler {

    /**
     * 处理响应数据
     *
     * @param response 响应数据
     */
    void handleRaw(@NonNull Response response);
}
