package com.melnovio.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.tordevio.core.entity.ThirdAppInfo;
import com.tordevio.core.log.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists installed packages as ThirdAppInfo entries. The calling app's own package is always
 * excluded.
 */
@Deprecated
public class InstalledApps {


    /**
     * Exact package-name match. These browsers are the only system apps that
     * getThirdPartyAppsExcluding keeps.
     */
    private static boolean isBrowserPackage(String pkg) {
        return "com.android.browser".equals(pkg) || "com.huawei.browser".equals(pkg) || "com.android.chrome".equals(pkg);
    }


    /**
     * getAppName() is used as a package name here. Returns false and leaves the image unset when
     * that package is not installed.
     */
    public static boolean loadAppIcon(PackageManager pm, ThirdAppInfo appInfo) {
        try {
            PackageInfo pi = pm.getPackageInfo(appInfo.getAppName(), 0);
            appInfo.setImage(pi.applicationInfo.loadIcon(pm));
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            RxErrorUtils.ignoreErrorSilently(e);
            return false;
        }
    }

    public static List<ThirdAppInfo> getInstalledApps(Context context) {
        // An empty exclusion string disables the blacklist check, so only the app's own package is
        // skipped.
        return getInstalledAppsExcluding(context, "");
    }


    /**
     * Any failure while reading the package list returns an empty list. A failure on a single
     * entry drops only that entry.
     */
    @SuppressLint("QueryPermissionsNeeded")
    public static List<ThirdAppInfo> getInstalledAppsExcluding(Context context, String blackPackage) {
        List<ThirdAppInfo> apps = new ArrayList<ThirdAppInfo>();
        String currentPkg;
        List<PackageInfo> packageInfos;
        try {
            currentPkg = context.getPackageName();
            if (currentPkg == null) {
                currentPkg = "";
            }
            PackageManager pm = context.getPackageManager();
            packageInfos = pm.getInstalledPackages(0);
        } catch (Throwable e) {
            LogUtils.e("===============获取应用包信息失败");
            return apps;
        }
        for (PackageInfo pi : packageInfos) {
            try {
                if (currentPkg.equals(pi.packageName)) {
                    continue;
                }
                // This is a substring test on the whole blackPackage string. A package is skipped
                // whenever its name appears anywhere in it, e.g. "com.a.b" also skips "com.a".
                if (!TextUtils.isEmpty(blackPackage) && blackPackage.contains(pi.packageName)) { //skip some packages
                    LogUtils.i("skip : " + pi.packageName);
                    continue;
                }
                ThirdAppInfo ai = new ThirdAppInfo();
                ai.setAppName(pi.packageName);
                // ApplicationInfo.name is the Application class name, null when none is declared,
                // not the label shown to the user.
                ai.setAppTitle(pi.applicationInfo.name);
                apps.add(ai);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        return apps;
    }

    public static List<ThirdAppInfo> getThirdPartyApps(Context context) {
        return getThirdPartyAppsExcluding(context, null);
    }

    /**
     * A null blackPackages adds no exclusions. The own package and blackPackages are matched
     * exactly, not by substring.
     */
    @SuppressLint("QueryPermissionsNeeded")
    public static List<ThirdAppInfo> getThirdPartyAppsExcluding(Context context, List<String> blackPackages) {
        List<ThirdAppInfo> apps = new ArrayList<ThirdAppInfo>();
        String currentPkg;
        List<PackageInfo> packageInfos;
        try {
            currentPkg = context.getPackageName();
            if (currentPkg == null) {
                currentPkg = "";
            }
            PackageManager pm = context.getPackageManager();
            long start = System.currentTimeMillis();
            packageInfos = pm.getInstalledPackages(0);
            long times = System.currentTimeMillis() - start;
            LogUtils.i("getInstalledPackages size = " + packageInfos.size() + ", times = > " + times);
        } catch (Throwable e) {
            LogUtils.e("===============获取应用包信息失败");
            return apps;
        }
        // Nothing was found, so skip building the blacklist and return the empty list.
        if (packageInfos.isEmpty()) {
            LogUtils.e("===============No installed package found");
            return apps;
        }
        Set<String> blackList = new HashSet<>();
        blackList.add(currentPkg);
        if (blackPackages != null) {
            blackList.addAll(blackPackages);
        }
        for (PackageInfo pi : packageInfos) {
            try {
                // The system-app check runs before the blacklist. A system browser can still be
                // dropped afterwards by the blacklist.
                if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    if (!isBrowserPackage(pi.packageName)) {
                        LogUtils.i("skip system app : " + pi.packageName);
                        continue;
                    }
                }
                if (blackList.contains(pi.packageName)) {
                    LogUtils.i("skip : " + pi.packageName);
                    continue;
                }
                ThirdAppInfo ai = new ThirdAppInfo();
                ai.setAppName(pi.packageName);
                ai.setAppTitle(pi.applicationInfo.name);
                apps.add(ai);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        return apps;
    }
}
