package com.dralarex.shadowsocks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiving any broadcast brings up the process this receiver is declared in.
 */
public class FastTaskReceiver extends BroadcastReceiver {

    public static void startToolsProcess(Context context) {
        context.sendBroadcast(new Intent(context, FastTaskReceiver.class).setPackage(context.getPackageName()));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
