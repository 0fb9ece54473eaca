// Stand-in for the TopOn / AnyThink SDK under the com.brilano.sdk names: a load succeeds unless the placement id is empty; a show reports show, reward and close.
package com.brilano.sdk.core.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class ATSDK {
    public static final int UNKNOWN = 2;

    private static volatile int gdprDataLevel = UNKNOWN;

    public static void init(Context context, String appId, String appKey) {
    }

    public static void initCustomMap(Map<String, Object> customMap) {
    }

    public static void setChannel(String channel) {
    }

    public static void setSubChannel(String subChannel) {
    }

    public static void setLocalStrategyAssetPath(Context context, String path) {
    }

    public static int getGDPRDataLevel(Context context) {
        return gdprDataLevel;
    }

    public static void setGDPRUploadDataLevel(Context context, int level) {
        gdprDataLevel = level;
    }

    /** The device is outside the EU. */
    public static boolean isEUTraffic(Context context) {
        return false;
    }

    /** The area is answered by TopOn's servers, which cannot be reached here. */
    public static void getArea(ATAreaCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onErrorCallback("area service unavailable"));
    }
}
