/*
 * Handles notification action broadcasts: unless AppConfigManager reports isNotLeaving, it first
 * starts the main activity, then per action logs an analytics event, posts the action string on
 * the default EventBus and updates ConnectManager.
 */
package com.melnovio.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melnovio.common.BaseApp;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.connect.ConnectManager;
import com.tordevio.core.util.StringUtils;

import org.greenrobot.eventbus.EventBus;

public class NotifyReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if(!AppConfigManager.getInstance().isNotLeaving()){
            if(BaseApp.getAppContext2()!=null) {
                Intent appIntent = new Intent(BaseApp.getAppContext2(), BaseApp.mainActivityClass);
                // Needed because the start comes from the application context rather than from an
                // activity.
                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BaseApp.getAppContext2()
                        .startActivity(appIntent);
            }

        }
        // The activity launch above happens even for a null, empty or unknown action, which then
        // does nothing more.
        if (intent != null) {
            String action = intent.getAction();
            if (StringUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                // Disconnect posts the event before updating connection state; connect does the
                // reverse.
                case "disconnect":
                    AnalyticsLogger.getInstance()
                            .logEvent("notify_disconnect");
                    EventBus.getDefault()
                            .post("disconnect");
                    ConnectManager.getInstance()
                            .notifyConnectionState(false);
                    break;
                case "connect":
                    AnalyticsLogger.getInstance()
                            .logEvent("notify_connect");
                    ConnectManager.getInstance()
                            .notifyConnectionState(true);
                    EventBus.getDefault()
                            .post("connect");
                    break;
                // Only logged; no state or event changes.
                case "notify_start":
                    AnalyticsLogger.getInstance()
                            .logEvent("notify_start_app");
                    break;
            }
        }
    }
}
