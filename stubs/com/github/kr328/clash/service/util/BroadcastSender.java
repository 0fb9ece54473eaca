// Stand-in for Clash for Android's broadcast helper (not served): broadcasts within this app.
package com.github.kr328.clash.service.util;

import android.content.Context;
import android.content.Intent;

public final class BroadcastSender {
    private BroadcastSender() {
    }

    public static void sendSelf(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
