// Stand-in for Firebase In-App Messaging Display's internal log helper: android.util.Log.
package com.google.firebase.inappmessaging.display.internal;

import android.util.Log;

public class Logging {

    private static final String TAG = "FIAM.Display";

    public static void logd(String message) {
        Log.d(TAG, message);
    }

    public static void loge(String message) {
        Log.e(TAG, message);
    }
}
