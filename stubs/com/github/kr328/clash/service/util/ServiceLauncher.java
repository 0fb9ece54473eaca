// Stand-in for Clash for Android's activity launcher (not served).
package com.github.kr328.clash.service.util;

import android.content.Context;
import android.content.Intent;

public final class ServiceLauncher {
    private ServiceLauncher() {
    }

    public static void launch(Context context, Intent intent) {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
