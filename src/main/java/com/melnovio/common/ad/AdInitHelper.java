package com.melnovio.common.ad;

import androidx.annotation.Nullable;

/**
 * 广告初始化助手
 */
public final class AdInitHelper {

    /**
     * 分发错误结果（详细错误码消息模式）
     * @param listener 初始化回调
     * @param success 是否成功
     * @param code 错误码
     * @param message 错误消息
     */
    public static void dispatchError(AdInitializer.DetailedInitListener listener,
                                     boolean success,
                                     @Nullable String code,
                                     String message) {
        // On success nothing is called; onFinished is never invoked from here, only onError2 on
        // failure.
        if (!success) {
            listener.onError2(code, message);
        }
    }
}
