/*
 * Runs the app's one-time startup sequence from a lazily created singleton: it prepares the HTTP
 * client's SSL factory, ensures an account, starts a country fetch on an IO scheduler, starts the
 * startup report flow and then runs the config check. The initialized flag is set only after every
 * step returns, so a step that throws leaves it false and a later init() call reruns the whole
 * sequence.
 */
package com.melnovio.common.app;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.api.HttpClientManager;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.overwrite.RxSchedulers;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.RxErrorUtils;

public class AppInitializer {

    // 单例
    private static volatile AppInitializer instance;

    // 是否启动过了
    private boolean initialized = false;

    private AppInitializer() {

    }

    /**
     * 获取单例对象
     */
    public static AppInitializer getInstance() {
        // Double-checked locking; volatile on instance makes the fully constructed object visible
        // to other threads once it is assigned.
        if (instance == null) {
            synchronized (AppInitializer.class) {
                if (instance == null) {
                    instance = new AppInitializer();
                }
            }
        }
        return instance;
    }

    /**
     * 关键数据初始化
     */
    public void init() {

        // 1. 确保只初始化一次
        if (isInitialized()) {
            LogUtils.w("init but has init");
            return;
        }

        LogUtils.i("init data");

        HttpClientManager.getInstance(FobApp.getAppContext()).ensureSslFactory();

        UserManager.getInstance().ensureAccount();

        // The fetch result is not kept here; only the transformer from
        // RxErrorUtils.noopSingleTransformer() handles it.
        LineManager.getInstance().fetchCountriesWithTest()
                .compose(RxSchedulers.ioToIo())
                .as(RxErrorUtils.noopSingleTransformer());

        ReportManager.getInstance().startStartupFlow();

        AppConfigManager.getInstance().initCheckResult();
        initialized = true;
    }

    /**
     * 是否已初始化
     */
    public synchronized boolean isInitialized() {
        return initialized;
    }
}
