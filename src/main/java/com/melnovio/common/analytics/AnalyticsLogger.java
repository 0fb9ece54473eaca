/*
 * Wraps Firebase Analytics and Crashlytics behind a lazily created singleton, so callers can log
 * events, user properties and crash keys without handling Firebase failures. The Analytics
 * instance is fetched once in the constructor and may end up null; event methods then only write
 * the debug log. Crashlytics calls catch any Throwable and route it to recordException2, which
 * swallows its own failures so error reporting cannot loop.
 */
package com.melnovio.common.analytics;

import android.app.Application;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceIdUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AnalyticsLogger extends AnalyticsReporter {

    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile AnalyticsLogger instance;

    public static AnalyticsLogger getInstance() {
        if (instance == null) {
            synchronized (AnalyticsLogger.class) {
                if (instance == null) {
                    instance = new AnalyticsLogger();
                }
            }
        }
        return instance;
    }

    public static EventTracker getAnalyticsDelegate() {
        return InstallAttribution.getInstance().getEventTracker();
    }

    @Nullable
    private final FirebaseAnalytics firebaseAnalytics;

    /**
     * Any failure while fetching Firebase Analytics leaves the field null instead of failing
     * construction.
     */
    protected AnalyticsLogger() {
        FirebaseAnalytics temp = null;
        try {
            temp = FirebaseAnalytics.getInstance(FobApp.getAppContext());
        } catch (Throwable ignore) {
        }
        firebaseAnalytics = temp;
    }

    public void logEvent(String message) {
        LogUtils.d("logEvent => " + message);
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(message, null);
        }
    }

    public void logEventWithBundle(String message, Bundle bundle) {
        LogUtils.d("logEvent => " + message);
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(message, bundle);
        }
    }

    /**
     * A null throwable logs a plain event; otherwise the inherited buildErrorBundle supplies the
     * event parameters.
     */
    public void logEventOrError(String message, Throwable throwable) {
        if (throwable == null) {
            logEvent(message);
        } else {
            logEventWithBundle(message, buildErrorBundle(throwable));
        }
    }

    public void setCrashUuid(Application application) {
        try {
            FirebaseCrashlytics.getInstance().setCustomKey(
                    "uuid", DeviceIdUtils.getDeviceId(application));
        } catch (Throwable t) {
            // recordException2 catches its own errors, so a failing Crashlytics never throws out
            // of this method.
            recordException2(t);
        }
    }

    public void recordException2(Throwable throwable) {
        try {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        } catch (Throwable ignore) {
        }
    }

    public void setUserId2(String userId) {
        try {
            FirebaseCrashlytics.getInstance().setUserId(userId);
        } catch (Throwable t) {
            recordException2(t);
        }
    }

    public void setReferrer(String referrer) {
    }

    public void setUserProperty(String name, String value) {
        // Skipped silently when Analytics could not be created in the constructor.
        if (firebaseAnalytics == null) {
            return;
        }
        try {
            firebaseAnalytics.setUserProperty(name, value);
        } catch (Throwable t) {
            recordException2(t);
        }
    }

}
