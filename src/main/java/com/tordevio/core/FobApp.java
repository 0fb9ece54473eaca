/*
 * Base Application for apps built on this core. onCreate stores the instance in a static field and
 * reads the channel and app id from the subclass. It gives each non-main process its own
 * preference file name, then starts crash handling, activity tracking and logging. The lifecycle
 * callbacks keep ActivityStack in step with the created activities, the resumed activity and the
 * started count. The static getAppContext hands the instance to code that has no Context of its
 * own.
 */
package com.tordevio.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;

import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.crash.CrashHandler;
import com.tordevio.core.log.LogHelper;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.PrefsUtils;

/**
 * APP项目继承此类
 */

public abstract class FobApp extends Application {
    public static String appId;
    /**
     * Empty rather than null until onCreate overwrites it with the value from getChannel.
     */
    public static String channel = "";
    public static String issCode = "";

    /**
     * APP application
     */
    public static Context application;

    public static Context getAppContext() {
        return application;
    }

    /**
     * Pause clears the resumed activity only when it is still the recorded one, so resume and
     * pause arriving out of order between two activities keep the newer value.
     */
    private void registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityStack.getInstance().addActivity(activity);
                LogUtils.i(tag, "onCreate = %s", activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityStack.getInstance().removeActivity(activity);
                LogUtils.i(tag, "onDestroy = %s", activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                LogUtils.i(tag, "onPaused = %s", activity.getClass().getSimpleName());
                ActivityStack.getInstance().clearResumedActivity(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                LogUtils.i(tag, "onResumed = %s", activity.getClass().getSimpleName());
                ActivityStack.getInstance().setResumedActivity(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                LogUtils.i(tag, "onStarted = %s", activity.getClass().getSimpleName());
                ActivityStack.getInstance().incrementStarted();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                ActivityStack.getInstance().decrementStarted();
                LogUtils.i(tag, "onStop = %s", activity.getClass().getSimpleName());
            }
        });
    }

    /**
     * Compares the current process name with the package name; it reads the application field, so
     * it is valid only once onCreate has set it.
     */
    protected boolean isMainProcess() {
        return AppUtils.getProcessName(android.os.Process.myPid()).equals(application.getPackageName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because isMainProcess and getAppContext read this field during the rest of
        // onCreate.
        application = this;
        channel = getChannel();
        appId = getAppId();
        // Secondary processes get a preference file named after their process instead of sharing
        // the default file with the main process.
        if (!isMainProcess()) {
            PrefsUtils.setFileName("share_" + AppUtils.getProcessName(android.os.Process.myPid()));
        }
        CrashHandler.init();
        registerActivityCallbacks();
        LogHelper.initLog(this);
    }

    protected abstract String getChannel();

    protected abstract String getAppId();

    /**
     * Set per instance to the runtime subclass name and used as the log tag in the lifecycle
     * callbacks.
     */
    private final String tag = getClass().getSimpleName();

    @Override
    public void unbindService(ServiceConnection conn) {
        // Unbinding a connection that is not bound makes Android throw; here the exception is
        // logged rather than passed on.
        try {
            super.unbindService(conn);
        } catch (Exception e) {
            LogUtils.e("unbindService but throw Exception => " + e);
        }
    }
}
