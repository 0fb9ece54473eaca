/*
 * Declares a test plan: cancelling test connections, Rx Singles for discovery checks, an
 * Observable of Double/Boolean pairs, and two test triggers that report whether they ran.
 */
package com.melnovio.common.api.host;

import androidx.core.util.Pair;

import io.reactivex.Single;
import io.reactivex.Observable;

/**
 * 测试方案。
 */
public interface ITestPlan {
    void cancelAllTestConnectionSafely();

    Single<Boolean> checkWaitDiscover();

    /**
     * 创建用于连接的勘察检测服务。
     */
    Single<Boolean> createDiscoverForConnect();

    Observable<Pair<Double, Boolean>> createFixTests();

    /**
     * 发起一个普通测试。
     *
     * @return 是否已被执行。
     */
    boolean performDefaultHostsTest();

    /**
     * 如果是安全的尝试发起测试。
     *
     * @return 是否已被执行。
     */
    boolean performTestManuallyIfCan();
}
