/*
 * Checks through ActivityManager whether a process with a given name, or a service of given
 * classes, is running. Each check scans the system's running lists and compares names exactly.
 */
package com.melnovio.common.connect.vpn;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class RunningStateUtils {
    public static boolean isProcessRunning(Context context, String processName) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            // The match is exact, so a name that differs only by a suffix does not count.
            if (processName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAnyServiceRunning(Context context, Class<?>... serviceClass) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        // Integer.MAX_VALUE asks for every entry; on newer Android versions this list holds only
        // the calling app's own services.
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : runningServiceInfos) {
            // Returns true on the first match against any given class; with no classes passed the
            // result is false.
            for (Class<?> item : serviceClass) {
                if (item.getName().equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : runningServiceInfos) {
            // Compares fully qualified class names.
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
