/*
 * Reports whether the application context from FobApp holds WRITE_EXTERNAL_STORAGE, by comparing
 * the ContextCompat check with PERMISSION_GRANTED.
 */
package com.tordevio.core.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.tordevio.core.FobApp;

public class PermissionUtils {

    @TargetApi(23)
    public static boolean hasWriteStoragePermission() {
        int check = ContextCompat.checkSelfPermission(FobApp.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return check == PackageManager.PERMISSION_GRANTED;
    }
}
