/*
 * Keeps a set of installed apps that request the INTERNET permission, plus the "android" package
 * and minus this app, and serves filtered snapshots of it. register hooks the receiver to package
 * add/remove broadcasts and posts a first scan; each broadcast cancels any running scan and
 * schedules a rescan 10 seconds later. Every scan owns a CancellationSignal, and starting another
 * cancels the previous one, so only the newest scan publishes. Scans replace the entries set under
 * its own lock, and readers copy from it under that same lock.
 */
package com.melnovio.common.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.executor.TaskPoster;

import com.tordevio.core.entity.ThirdAppInfo;

import java.io.Closeable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static android.content.pm.ApplicationInfo.FLAG_SYSTEM;

/**
 * A simple cache for managing application list.
 */
public class AppListCache extends BroadcastReceiver implements Closeable {

    /**
     * Cancelling first stops a scan that would publish the list from before the change; each
     * broadcast schedules its own delayed refresh, and each refresh cancels the one before it.
     */
    @Override public void onReceive(final Context context, Intent intent) {
        swapCancelSignal(null);
        TaskPoster.postRunnableDelayed(() -> refreshAfterChange(context), TimeUnit.SECONDS.toMillis(10));
    }

    /**
     * Runs the scan on the calling thread; a null context does nothing.
     */
    public void refresh(Context context) {
        if (context != null) {
            final CancellationSignal signal = beginScan();
            queryInstalledApps(context, signal);
        }
    }

    private void refreshAfterChange(Context context) {
        refresh(context);
    }

    private void refreshInBackground(Context context) {
        refresh(context);
    }

    /**
     * close runs first to unregister any earlier registration. The posted lambda holds the context
     * strongly until it runs; contextRef keeps it only weakly, for close.
     */
    public void register(final Context context) {
        close();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        context.registerReceiver(this, filter);
        contextRef = new WeakReference<>(context);

        TaskPoster.postRunnable(() -> refreshInBackground(context));
    }

    /**
     * Errors from unregistering, such as a receiver that is not registered, are printed rather
     * than thrown; contextRef stays set, so a repeated close tries to unregister again.
     */
    @Override public void close() {
        try {
            if (contextRef == null) return;

            final Context context = contextRef.get();
            if (context == null) return;

            context.unregisterReceiver(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public List<ThirdAppInfo> getThirdAppInfos() {
        return getThirdAppInfosExcluding(null);
    }

    // 可以排除某些包名
    public List<ThirdAppInfo> getThirdAppInfosExcluding(@Nullable List<String> excludePackages) {
        // A null list excludes nothing. The result is a new list with the package name as app name
        // and the label as title, in the set's unspecified iteration order.
        List<ThirdAppInfo> ret = new ArrayList<>();
        if (excludePackages == null) {
            excludePackages = Collections.emptyList();
        }

        synchronized (this.entries) {
            for (AppEntry e: entries) {
                // 非系统应用或者是浏览器应用都放行
                if (!e.isSystemApp() || e.isBrowser()) {
                    // 排除名单中的包名
                    if (!excludePackages.contains(e.packageName)) {
                        ThirdAppInfo info = new ThirdAppInfo();
                        info.setAppName(e.packageName);
                        info.setAppTitle(e.appLabel);
                        ret.add(info);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Each getter copies under the entries lock, so callers may keep or change the returned list
     * while scans replace the set.
     */
    public List<String> getPackageNames() {
        List<String> list = new LinkedList<>();
        synchronized (this.entries) {
            for (AppEntry e: this.entries) {
                list.add(e.packageName);
            }
        }
        return list;
    }

    public List<String> getNonSystemPackageNames() {
        List<String> list = new LinkedList<>();
        synchronized (this.entries) {
            for (AppEntry e: this.entries) {
                if (!e.isSystemApp()) {
                    list.add(e.packageName);
                }
            }
        }
        return list;
    }

    public List<String> getSystemPackageNames() {
        List<String> list = new LinkedList<>();
        synchronized (this.entries) {
            for (AppEntry e: this.entries) {
                if (e.isSystemApp()) {
                    list.add(e.packageName);
                }
            }
        }
        return list;
    }

    /**
     * The swap happens under this object's lock; the old signal is cancelled after the lock is
     * released, and passing null just cancels the running scan.
     */
    private void swapCancelSignal(CancellationSignal next) {
        CancellationSignal last;
        synchronized (this) {
            last = this.cancelSignal;
            this.cancelSignal = next;
        }

        // release old cancellation signal
        if (last != null) {
            try {
                last.cancel();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Installing the new signal cancels the previous scan, which then stops at its next check.
     */
    private CancellationSignal beginScan() {
        final CancellationSignal signal = new CancellationSignal();
        swapCancelSignal(signal);
        return signal;
    }

    @SuppressLint("QueryPermissionsNeeded")
    private void queryInstalledApps(@NonNull Context context, @NonNull final CancellationSignal signal) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            // GET_PERMISSIONS fills requestedPermissions, which isListable needs; without it every
            // package but "android" would be skipped.
            final List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);

            final Set<AppEntry> entrySet = new HashSet<>();
            for (PackageInfo pkg: packageInfoList) {
                if (signal.isCanceled()) {
                    return;
                }

                // ignore non-relevant apps.
                if (!isListable(context, pkg)) {
                    continue;
                }

                entrySet.add(new AppEntry(loadAppLabel(packageManager, pkg), pkg.packageName, pkg.applicationInfo.flags));
            }

            // Checked again after the loop so that a scan cancelled on its last package does not
            // publish.
            if (signal.isCanceled()) {
                return;
            }

            // The set is replaced wholesale; an exception thrown earlier leaves the previous
            // entries in place.
            synchronized (this.entries) {
                this.entries.clear();
                this.entries.addAll(entrySet);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * On API 26 and later, an adaptive icon without a background layer is reduced to its
     * foreground; other drawables pass through unchanged.
     */
    public static Drawable resolveIconDrawable(Drawable iconDrawable) {
        if (Build.VERSION.SDK_INT >= 26 && iconDrawable instanceof AdaptiveIconDrawable) {
            if (((AdaptiveIconDrawable) iconDrawable).getBackground() == null) {
                return ((AdaptiveIconDrawable) iconDrawable).getForeground();
            }
        }
        return iconDrawable;
    }

    /**
     * Falls back to the package name when the label is null or loading it throws.
     */
    private static String loadAppLabel(PackageManager pm, PackageInfo pkg) {
        try {
            final CharSequence label = pkg.applicationInfo.loadLabel(pm);
            return label == null? pkg.packageName: label.toString();
        } catch (Throwable e) {
            return pkg.packageName;
        }
    }

    /**
     * Order matters: this app is excluded first, "android" is always listed, and any other package
     * must declare INTERNET; a null permission array means excluded.
     */
    private static boolean isListable(Context context, PackageInfo pkg) {
        if (pkg.packageName.equals(context.getPackageName())) {
            return false;
        }

        if ("android".equals(pkg.packageName)) {
            return true;
        }

        String[] permissions = pkg.requestedPermissions;
        if (permissions == null) {
            return false;
        }

        for (String permission: permissions) {
            if (Manifest.permission.INTERNET.equals(permission)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Guarded by its own monitor, separate from the lock on this that guards cancelSignal.
     */
    private final Set<AppEntry> entries = new HashSet<>();
    private volatile CancellationSignal cancelSignal = null;
    private WeakReference<Context> contextRef;

    public static class AppEntry {

        public final String appLabel;
        public final String packageName;
        public final int flags;

        public AppEntry(String appLabel, String packageName, int flags) {
            this.appLabel = appLabel;
            this.packageName = packageName;
            this.flags = flags;
        }

        public boolean isSystemApp() {
            // True when the FLAG_SYSTEM bit is set in the application flags captured at scan time.
            return (flags & FLAG_SYSTEM) != 0;
        }

        public boolean isBrowser() {
            return "com.android.browser".equals(packageName) ||
                   "com.huawei.browser".equals(packageName) ||
                   "com.android.chrome".equals(packageName);
        }

    }

}
