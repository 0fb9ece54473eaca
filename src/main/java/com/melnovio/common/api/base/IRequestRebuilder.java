package com.melnovio.common.api.base;

import java.io.IOException;

import okhttp3.Request;

/**
 * 通过该接口Rebuilder原有的请求，可以选择创建一个新的请求重建
 */
public interface IRequestRebuilder {

    /**
     * 在okhttp发起网络通讯前回调该接口，可以根据实际情况进行重建请求体
     *
     * @param builder 原有请求体
     * @param request 原有请求任务
     * @return 获取当前（已重建）的请求体
     */
    Request.Builder intercept(Request.Builder builder, Request request) throws IOException;
}
