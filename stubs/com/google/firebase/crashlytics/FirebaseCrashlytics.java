// Stand-in for Firebase Crashlytics: keys, user id and recorded exceptions are written to the log; there is no backend.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }

    public void setCustomKey(String key, String value) {
        Log.d(TAG, "key " + key + "=" + value);
    }

    public void setUserId(String id) {
        Log.d(TAG, "userId " + id);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recordException", throwable);
    }
}
