/*
 * Holds notification-permission helpers for Android 13 and above, a reflective bridge to
 * Throwable.addSuppressed, and an accessor for OkHttp's public suffix database.
 * requestNotificationPermission asks only when the permission is missing and no rationale is due,
 * registering an AndroidX result launcher and launching it in the same call. AndroidX requires
 * that registration before the activity reaches STARTED, so the call belongs early in the
 * lifecycle, such as onCreate. hasNotificationPermission treats older Android releases as always
 * granted.
 */
package com.melnovio.common.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import okhttp3.internal.publicsuffix.PublicSuffixDatabase;

public class PermissionUtils {

    /**
     * Looked up once in the static block. It is null when the lookup fails, which turns
     * addSuppressedSafely into a no-op.
     */
    private static final Method ADD_SUPPRESSED_METHOD;

    static {
        Method m;
        try {
            // Any lookup failure, not only a missing method, leaves the handle null.
            m = Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class);
        } catch (Exception e) {
            m = null;
        }
        ADD_SUPPRESSED_METHOD = m;
    }

    public static void addSuppressedSafely(Throwable dst, Throwable spr) {
        if (ADD_SUPPRESSED_METHOD != null) {
            try {
                // Reflective call failures are ignored, so error-handling code that calls this
                // never gets a second exception from here.
                ADD_SUPPRESSED_METHOD.invoke(dst, spr);
            } catch (InvocationTargetException | IllegalAccessException e) {
                // Ignore.
            }
        }
    }

    /**
     * 请求通知权限
     * 注意：在 Android 13 及以上版本需要请求此权限以发送通知。
     */
    public static void requestNotificationPermission(AppCompatActivity activity) {
        // 检查是否为 Android 13 或更高版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 检查权限状态
            if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
            ) {
                // 如果权限被拒绝过或首次请求
                if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    // 注册权限请求回调，并请求权限
                    activity.registerForActivityResult(
                                    new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
                                    isGranted -> {
                                        // isGranted is the user's answer for POST_NOTIFICATIONS,
                                        // delivered through the RequestPermission contract.
                                        if (isGranted) {
                                            // 权限已授予

                                        } else {
                                            // 权限被拒绝

                                        }
                                    }
                            )
                            .launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }
    }

    @NonNull
    public static PublicSuffixDatabase getPublicSuffixDatabase() {
        // Returns OkHttp's shared PublicSuffixDatabase instance through its companion accessor.
        return PublicSuffixDatabase.Companion.get();
    }

    /**
     * 检查通知权限是否已经开启
     *
     * @param context 上下文
     * @return 是否有通知权限，Android 13 以下默认返回 true
     */
    public static boolean hasNotificationPermission(@NonNull Context context) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // releases report it as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Android 13 以下版本默认返回 true
            return true;
        }
        return androidx.core.content.ContextCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

}
