package com.melnovio.common.api.base;

import java.io.IOException;

import okhttp3.Request;

/**
 * 请求头拦截处理
 */

public interface RequestInterceptor {
    /**
     * 给 request 设置请求头
     */
    Request.Builder configure(Request.Builder request, Request originRequest) throws IOException;
}
