/*
 * Library entry point: it stores the application context and two caller-supplied classes, loads
 * the native init library and plugins once, and fills Constants.Path from the app's data and
 * native library directories. init must run before any code that reads Constants.Path.
 * startToolsProcess runs the one-time setup and then asks FastTaskReceiver, after a delay, to
 * start the tools process.
 */
package com.dralarex.shadowsocks;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.RestrictTo;

import com.getkeepsafe.relinker.ReLinker;
import com.dralarex.shadowsocks.plugin.PluginInit;

import java.util.concurrent.atomic.AtomicBoolean;

import app.executor.TaskPoster;

public class FobSs {

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    static Class<?> sMainCls = null;

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    static Class<?> sBootCls = null;


    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    @SuppressLint("StaticFieldLeak")
    static Context sContext = null;

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static Context getContext() {
        return sContext;
    }

    public static void init(Context context, Class<?> mainCls, Class<?> bootCls) {
        initDefault(context.getApplicationContext());
        sMainCls = mainCls;
        sBootCls = bootCls;
        // Set on every init call, unlike the guarded setup, so a later call reassigns both the
        // paths and the two classes.
        Constants.Path.BASE = context.getApplicationInfo().dataDir;
        Constants.Path.EXE = context.getApplicationInfo().nativeLibraryDir;
    }

    /**
     * compareAndSet makes the native load and plugin init run only once, even if init and
     * startToolsProcess are called on different threads.
     */
    private static final AtomicBoolean init = new AtomicBoolean(false);

    private static void initDefault(Context context) {
        if (init.compareAndSet(false, true)) {
            sContext = context.getApplicationContext();
            ReLinker.loadLibrary(context, "ss-init");
            PluginInit.init();
        }
    }

    public static void startToolsProcess(Context context) {
        initDefault(context.getApplicationContext());
        // Delayed by 500 ms through TaskPoster. The lambda captures the context passed in, not its
        // application context.
        TaskPoster.postToPosterDelayed(() -> FastTaskReceiver.startToolsProcess(context), 500L);
    }

}
