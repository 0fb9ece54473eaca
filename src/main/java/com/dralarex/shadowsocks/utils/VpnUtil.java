/*
 * Finds this app's running processes through ActivityManager and kills each one whose name equals
 * processName exactly.
 */
package com.dralarex.shadowsocks.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class VpnUtil {

    /**
     * Kills every running process of this app with the given name.
     */
    public static void killProcess(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // The list can be null, and then nothing is killed.
        if (processes == null) {
            return;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // processName must not be null, because equals is called on it.
            if (processName.equals(info.processName)) {
                android.os.Process.killProcess(info.pid);
            }
        }
    }
}
