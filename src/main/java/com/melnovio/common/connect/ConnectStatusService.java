/*
 * Runs as a foreground service whose visible output is an ongoing notification built from two
 * custom RemoteViews layouts, one collapsed and one expanded. onCreate creates the channel,
 * builder and views. Calls then arriving through ConnectStatusBinder store the overlay, connection
 * and server-name state in fields and either repost the notification or, for names, only edit the
 * views. Each repost goes through buildRemoteViews, which re-creates the button and tap
 * PendingIntents, redraws the connected or disconnected layout, and then calls startForeground
 * again with the same id. updateCount limits how many reposts reuse one pair of views before fresh
 * ones are made.
 */
package com.melnovio.common.connect;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.tordevio.core.FobApp;
import com.tordevio.core.util.StringUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.LocaleManager;
import com.melnovio.common.ResourceIds;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.utils.NotifyReceiver;

public class ConnectStatusService extends Service {

    private static final int MAX_UPDATES_BEFORE_REBUILD = 32;
    /**
     * Serves as the notification id and, as the string 1001, as the channel id.
     */
    public static final int NOTIFICATION_ID = 1001;

    private Intent disconnectBroadcast;
    private Intent connectBroadcast;
    private PendingIntent disconnectIntent;
    private PendingIntent connectIntent;
    private PendingIntent activityIntent;
    private Intent activityIntentTarget;
    /**
     * Made in createNotification and replaced in the update methods once updateCount passes 32;
     * buildRemoteViews does nothing while either is null.
     */
    private RemoteViews expandedViews;
    private RemoteViews collapsedViews;

    private ConnectStatusBinder binder = new ConnectStatusBinder();
    public Notification notification;

    private NotificationCompat.Builder builder;

    /**
     * Static and set only by createNotification; cancelNotification and buildRemoteViews both
     * check it for null, so they do nothing before then.
     */
    private static NotificationManager notificationManager;

    /**
     * Counts posts since the current pair of views was made.
     */
    private int updateCount;

    /**
     * Kept from binder calls so that any repost can redraw the whole notification; serverName is
     * cleared whenever the disconnected layout is drawn.
     */
    private boolean isOverlayShowing = false;
    private boolean isConnected = false;
    private String[] speedParts = null;
    private String serverName = null;

    @Override
    protected void attachBaseContext(Context base) {
        // getString in buildRemoteViews resolves through this wrapped context.
        super.attachBaseContext(LocaleManager.wrapContext(base));
    }

    public void cancelNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    public void updateNotification(boolean isConnected) {
        // Skipped quietly when createNotification has not yet made the builder.
        if (builder == null) {
            return;
        }
        // RemoteViews keeps each setter call as a queued action, so reusing one pair keeps growing
        // what each post carries. The check is strict: creation leaves 1, updates raise it to 33,
        // and the next update starts fresh views at 0 before posting makes it 1.
        if (updateCount > 32) {
            expandedViews = new RemoteViews(BaseApp.getAppContext2().getPackageName(),
                    ResourceIds.LayoutRes.notify_connect_status);
            collapsedViews = new RemoteViews(BaseApp.getAppContext2().getPackageName(),
                    ResourceIds.LayoutRes.notify_connect_status_small);
            updateCount = 0;
        }
        buildRemoteViews(isConnected);
        builder.setCustomContentView(collapsedViews);
        builder.setCustomBigContentView(expandedViews);
        notification = builder.build();
        // Reposting with the same id replaces the shown notification, and setOnlyAlertOnce keeps
        // it from alerting again.
        startForeground(NOTIFICATION_ID, notification);
        updateCount++;
    }

    public void updateSpeed(String speed) {
        // Ignores empty text and calls made before the builder exists. It always draws the
        // connected layout without reading isConnected, then writes the two values into the
        // expanded view only.
        if (!StringUtils.isEmpty(speed) && builder != null) {
            if (updateCount > 32) {
                expandedViews = new RemoteViews(BaseApp.getAppContext2().getPackageName(),
                        ResourceIds.LayoutRes.notify_connect_status);
                collapsedViews = new RemoteViews(BaseApp.getAppContext2().getPackageName(),
                        ResourceIds.LayoutRes.notify_connect_status_small);
                updateCount = 0;
            }
            buildRemoteViews(true);
            // Speed comes as download,upload. If a plain comma split does not give two parts, as
            // with 1,5 KB/s and 2,0 KB/s joined by a comma with a left-to-right mark on each side,
            // it splits on that marked comma instead. If neither gives two parts the old speed
            // texts stay.
            speedParts = speed.split(",");
            if (speedParts.length != 2) {
                speedParts = speed.split("\u200e,\u200e");
            }
            if (speedParts.length == 2) {
                expandedViews.setTextViewText(ResourceIds.IdRes.tv_download, speedParts[0]);
                expandedViews.setTextViewText(ResourceIds.IdRes.tv_upload, speedParts[1]);
            }
            builder.setCustomContentView(collapsedViews);
            builder.setCustomBigContentView(expandedViews);
            notification = builder.build();
            startForeground(NOTIFICATION_ID, notification);
            updateCount++;
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    public void createNotification() {
        // Must run before any update, since it sets notificationManager and builder.
        notificationManager =
                (NotificationManager) BaseApp.getAppContext2().getSystemService(NOTIFICATION_SERVICE);

        builder = new NotificationCompat.Builder(BaseApp.getAppContext2(), String.valueOf(NOTIFICATION_ID));
        // On API 26 and later a notification needs an existing channel, so the channel with id
        // 1001 is created before the first post.
        if (Build.VERSION.SDK_INT >= 26) {
            //channel_name 可修改
            NotificationChannel notificationChannel =
                    new NotificationChannel(String.valueOf(NOTIFICATION_ID), "Channel2", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Marks the notification ongoing and stops the frequent reposts from sounding again.
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);
        builder.setSmallIcon(ResourceIds.MipmapRes.ic_launcher_round);

        expandedViews = new RemoteViews(BaseApp.getAppContext2().getPackageName(),
                ResourceIds.LayoutRes.notify_connect_status);
        collapsedViews = new RemoteViews(BaseApp.getAppContext2().getPackageName(),
                ResourceIds.LayoutRes.notify_connect_status_small);
        // Starts in the disconnected layout; the connected one appears after the first
        // onConnectedChanged with true or the first speed update.
        buildRemoteViews(false);
        builder.setCustomContentView(collapsedViews);
        builder.setCustomBigContentView(expandedViews);
        notification = builder.build();
        startForeground(NOTIFICATION_ID, notification);
        updateCount++;
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    public void buildRemoteViews(boolean isConnected) {
        if (expandedViews != null && collapsedViews != null && notificationManager != null) {
            // Request codes 0, 1 and 2 keep the three PendingIntents apart; both broadcasts go to
            // NotifyReceiver and differ only in action.
            disconnectBroadcast = new Intent(BaseApp.getAppContext2(), NotifyReceiver.class);
            disconnectBroadcast.setAction("disconnect");
            disconnectIntent =
                    PendingIntent.getBroadcast(BaseApp.getAppContext2(), 0, disconnectBroadcast, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

            connectBroadcast = new Intent(BaseApp.getAppContext2(), NotifyReceiver.class);
            connectBroadcast.setAction("connect");
            connectIntent =
                    PendingIntent.getBroadcast(BaseApp.getAppContext2(), 1, connectBroadcast, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

            // A tap opens the ad activity while the overlay is showing and AppConfigManager does
            // not report isNotLeaving; otherwise it opens the main activity.
            if (isOverlayShowing && !AppConfigManager.getInstance().isNotLeaving()) {
                activityIntentTarget = new Intent(BaseApp.getAppContext2(),
                        AdController.getAdActivityClass());
            } else {
                activityIntentTarget = new Intent(FobApp.getAppContext(), BaseApp.mainActivityClass);
            }
            // REORDER_TO_FRONT brings an already running instance of the target activity forward
            // instead of stacking a new one.
            activityIntentTarget.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activityIntent =
                    PendingIntent.getActivity(BaseApp.getAppContext2(), 2,
                            activityIntentTarget, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            expandedViews.setOnClickPendingIntent(ResourceIds.IdRes.ll_connect_status, activityIntent);
            collapsedViews.setOnClickPendingIntent(ResourceIds.IdRes.ll_connect_status_small, activityIntent);

            // Both layouts use the same view ids, so each id is set on both; only the expanded
            // layout has its speed row shown or hidden.
            expandedViews.setTextViewText(ResourceIds.IdRes.tv_app_name,
                    FobApp.channel);
            expandedViews.setImageViewResource(ResourceIds.IdRes.iv_logo,
                    ResourceIds.MipmapRes.ic_launcher_round);
            expandedViews.setOnClickPendingIntent(ResourceIds.IdRes.iv_disconnect, disconnectIntent);
            expandedViews.setOnClickPendingIntent(ResourceIds.IdRes.iv_connect, connectIntent);

            collapsedViews.setTextViewText(ResourceIds.IdRes.tv_app_name,
                    FobApp.channel);
            collapsedViews.setImageViewResource(ResourceIds.IdRes.iv_logo,
                    ResourceIds.MipmapRes.ic_launcher_round);
            collapsedViews.setOnClickPendingIntent(ResourceIds.IdRes.iv_disconnect, disconnectIntent);
            collapsedViews.setOnClickPendingIntent(ResourceIds.IdRes.iv_connect, connectIntent);
            // The connected state shows the speed row and the disconnect button. The speed texts
            // set elsewhere are kept, and the last known server name is set again.
            if (isConnected) {
                if (serverName != null) {
                    expandedViews.setTextViewText(ResourceIds.IdRes.tv_server, serverName);
                    collapsedViews.setTextViewText(ResourceIds.IdRes.tv_server, serverName);
                }
                expandedViews.setViewVisibility(ResourceIds.IdRes.ll_net_speed, View.VISIBLE);
                expandedViews.setViewVisibility(ResourceIds.IdRes.iv_connect, View.GONE);
                expandedViews.setViewVisibility(ResourceIds.IdRes.iv_disconnect, View.VISIBLE);

                collapsedViews.setViewVisibility(ResourceIds.IdRes.iv_connect, View.GONE);
                collapsedViews.setViewVisibility(ResourceIds.IdRes.iv_disconnect, View.VISIBLE);
            } else {
                // Forgetting the name means that after reconnecting the server text stays as it
                // was until onNameChanged supplies a new one.
                serverName = null;
                expandedViews.setViewVisibility(ResourceIds.IdRes.ll_net_speed, View.GONE);
                expandedViews.setViewVisibility(ResourceIds.IdRes.iv_connect, View.VISIBLE);
                expandedViews.setViewVisibility(ResourceIds.IdRes.iv_disconnect, View.GONE);
                expandedViews.setTextViewText(ResourceIds.IdRes.tv_server,
                        getString(ResourceIds.StringRes.unprotected));
                expandedViews.setTextViewText(ResourceIds.IdRes.tv_download, "0 Kb/s");
                expandedViews.setTextViewText(ResourceIds.IdRes.tv_upload, "0 Kb/s");

                collapsedViews.setViewVisibility(ResourceIds.IdRes.iv_connect, View.VISIBLE);
                collapsedViews.setViewVisibility(ResourceIds.IdRes.iv_disconnect, View.GONE);
                collapsedViews.setTextViewText(ResourceIds.IdRes.tv_server, getString(ResourceIds.StringRes.unprotected));
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets the same binder, whose methods act on this service's fields.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocaleManager.registerLocaleReceiver(this);
        // Posting in onCreate puts the service in the foreground as soon as it starts.
        createNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the notification.
        stopForeground(true);
    }

    /**
     * Extends the ConnectNotifier.Stub binder, so clients that bind to the service push state by
     * calling these methods.
     */
    public class ConnectStatusBinder extends ConnectNotifier.Stub {

        @Override
        public void onShowingChanged(boolean isShowing) throws RemoteException {
            // Stores the flag that picks the tap target, then reposts with the last stored
            // connection state.
            isOverlayShowing = isShowing;
            updateNotification(isConnected);
        }


        @Override
        public void onConnectedChanged(boolean isConnected) throws RemoteException {
            // Stored before reposting, since onNameChanged accepts names only while this is true.
            ConnectStatusService.this.isConnected = isConnected;
            updateNotification(isConnected);
        }

        @Override
        public void onSpeedUpdate(String speed) throws RemoteException {
            // updateSpeed draws the connected layout even if the last onConnectedChanged said
            // false.
            updateSpeed(speed);
        }

        /**
         * Applies only while connected, and only edits the views. The name appears at the next
         * repost, and is set again when the views are rebuilt after 32 updates.
         */
        @Override
        public void onNameChanged(String name) throws RemoteException {
            if (expandedViews != null && collapsedViews != null && isConnected) {
                serverName = name;
                expandedViews.setTextViewText(ResourceIds.IdRes.tv_server, name);
                collapsedViews.setTextViewText(ResourceIds.IdRes.tv_server, name);
            }
        }
    }
}
