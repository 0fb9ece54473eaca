/*
 * Static default answers for several PayService2 methods: no flags (-1), not renewing, an empty
 * provider name, a connect and activity-result handling that do nothing, and a restore permission
 * that simply follows isSubscribed.
 */
package com.melnovio.common.pay;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class PayServiceKt {

    public static int getFlags(PayService2 _this) {
        return -1;
    }

    public static boolean isRenewing(PayService2 _this) {
        return false;
    }

    public static void connect(PayService2 _this, Activity activity) {
    }

    public static void handleActivityResult(PayService2 _this, @NonNull Activity activity, int resultCode, @Nullable Intent data) {
    }

    public static boolean hasFlag(int value, int flag) {
        // Requires a positive value, so 0 and the default -1 never match any flag. For example,
        // hasFlag(18, 16) is true because 18 is 16|2, while hasFlag(18, 4) is false.
        return value > 0 && (value & flag) == flag;
    }

    @Nullable
    public static Boolean isRestoreAllowed(PayService2 _this) {
        return _this.isSubscribed();
    }

    public static String getProviderName(PayService2 _this) {
        return "";
    }
}
