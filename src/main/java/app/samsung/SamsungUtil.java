/*
 * Checks whether two optional Samsung SDKs are present by looking up their classes by name, and
 * logs a debug message when one is absent. Callers use this to decide whether to skip collecting
 * the cloud advertising identifier or the install referrer.
 */
package app.samsung;

import androidx.annotation.AnyThread;

import logging.LogFactory;

import util.ClassUtils;

@AnyThread
public final class SamsungUtil {
    private static final com.kochava.core.log.internal.ClassLoggerApi logger = LogFactory.getInstance().getLogger("Tracker", "SamsungUtil");

    /**
     * Checks presence by the class name only, without referring to the SDK type directly.
     */
    public static boolean isCloudDevSdkAvailable() {
        return ClassUtils.isPresent("com.samsung.android.game.cloudgame.dev.sdk.CloudDevSdk");
    }

    public static boolean isInstallReferrerAvailable() {
        return ClassUtils.isPresent("com.samsung.android.sdk.sinstallreferrer.api.InstallReferrerClient");
    }

    /**
     * Writes at debug level through the logger created for this class.
     */
    public static void logMissingCloudDevSdk() {
        logger.D("Samsung CloudDev library is missing from the app or running on Android API less than 23, will not attempt to collect cloud advertising identifier");
    }

    public static void logMissingInstallReferrer() {
        logger.D("Samsung Install Referrer library is missing from the app, will not attempt to collect install referrer");
    }
}
