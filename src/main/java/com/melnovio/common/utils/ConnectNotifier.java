/*
 * Shows and refreshes an ongoing status-bar notification that reflects a connection state and live
 * transfer speeds, using two custom RemoteViews layouts. show must be called first: it creates the
 * shared notification manager, the builder and the channel, and update and updateSpeed return
 * early while the builder is still null. Each refresh inflates fresh RemoteViews, fills them
 * through buildViews with click actions, labels and the connected or disconnected visibility, and
 * then reposts under the fixed id 1001 so the new notification replaces the old one. Posting goes
 * through notifyCompat, which checks that notifications may be shown.
 */
package com.melnovio.common.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.tordevio.core.FobApp;
import com.tordevio.core.util.ResourceUtils;
import com.tordevio.core.util.StringUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.ResourceIds;
import com.melnovio.common.line.LineManager;

/**
 * 已过期
 */
@Deprecated
public class ConnectNotifier {

    /**
     * Created lazily in getInstance with double-checked locking; volatile makes the fully built
     * object visible to other threads.
     */
    private volatile static ConnectNotifier instance;

    /**
     * Static and assigned only in show, so cancel and buildViews do nothing until show has run.
     */
    private static NotificationManagerCompat notificationManager;
    private NotificationCompat.Builder builder;
    private RemoteViews contentView;
    private RemoteViews smallView;
    private PendingIntent disconnectPendingIntent;
    private PendingIntent connectPendingIntent;
    private PendingIntent mainActivityPendingIntent;
    private Intent disconnectIntent;
    private Intent connectIntent;
    private Intent mainActivityIntent;
    /**
     * Used as the notification id and, as text, as the channel id.
     */
    public static final int NOTIFICATION_ID = 1001;
    /**
     * Kept so buildViews can set the logo again on later refreshes, which receive no icon.
     */
    private int iconResId = 0;

    public static ConnectNotifier getInstance() {
        if (instance == null) {
            synchronized (ConnectNotifier.class) {
                if (instance == null) {
                    instance = new ConnectNotifier();
                }
            }
        }
        return instance;
    }

    /**
     * Takes a framework NotificationManager; areNotificationsEnabled only exists from API 24, so
     * older versions post unconditionally.
     */
    public static void notifyIfEnabled(NotificationManager notificationManager,
                                       NotificationCompat.Builder builder, int notifyId) {
        if (notificationManager == null)
            return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || notificationManager.areNotificationsEnabled()) {
            notificationManager.notify(notifyId, builder.build());
        }
    }

    public static void notifyCompat(Context context, NotificationManagerCompat notificationManager,
                                    NotificationCompat.Builder builder, int notifyId) {
        if (notificationManager == null)
            return;
        // The post goes ahead if any one of three holds: below API 24, notifications enabled, or
        // POST_NOTIFICATIONS granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || notificationManager.areNotificationsEnabled() ||
                ContextCompat.checkSelfPermission(context,
                        Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(notifyId, builder.build());
        }
    }

    /**
     * Removes the notification by its id but keeps the builder, so a later update can post it
     * again.
     */
    public void cancel() {
        if (notificationManager != null)
            notificationManager.cancel(NOTIFICATION_ID);
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    public void show(int resId) {
        iconResId = resId;
        Context context = BaseApp.getAppContext2();
        // Replaced on every show call.
        notificationManager = NotificationManagerCompat.from(context);//创建通知管理器
        builder = new NotificationCompat.Builder(context, String.valueOf(NOTIFICATION_ID));
        // The channel id must match the one given to the builder; from API 26 a notification on an
        // unknown channel is not shown, and re-creating an existing channel keeps the user's
        // settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //创建通知频道(Android 8.0及以上使用)
            NotificationChannel channel = new NotificationChannel(String.valueOf(NOTIFICATION_ID),
                    "Channel2", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        builder.setOngoing(true);//常驻通知
        builder.setOnlyAlertOnce(true);//更新静默
        builder.setSmallIcon(resId);//设置状态栏图标

        contentView = new RemoteViews(
                context.getPackageName(), ResourceIds.LayoutRes.notify_connect_status
        ); // 创建远程视图文件并设置内容
        smallView = new RemoteViews(
                context.getPackageName(), ResourceIds.LayoutRes.notify_connect_status_small
        );
        // The first post always uses the disconnected state.
        buildViews(false);

        // The small layout fills the expanded slot and the full layout the collapsed slot.
        builder.setCustomBigContentView(smallView);
        builder.setCustomContentView(contentView);
        notifyCompat(context, notificationManager, builder, NOTIFICATION_ID);
    }

    public void update(boolean isConnection) {
        if (builder == null)
            return;
        Context context = BaseApp.getAppContext2();
        // Fresh views are built on each refresh because a RemoteViews keeps every set call as an
        // action, so reusing one would pile up actions.
        contentView = new RemoteViews(
                context.getPackageName(), ResourceIds.LayoutRes.notify_connect_status
        ); // 创建远程视图文件并设置内容
        smallView = new RemoteViews(
                context.getPackageName(), ResourceIds.LayoutRes.notify_connect_status_small
        );
        buildViews(isConnection);

        builder.setCustomBigContentView(smallView);
        builder.setCustomContentView(contentView);
        notifyCompat(context, notificationManager, builder, NOTIFICATION_ID);
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    public void buildViews(boolean isConnection) {
        // Does nothing until show has created the manager and both views.
        if (contentView == null || smallView == null || notificationManager == null) {
            return;
        }
        Context context = BaseApp.getAppContext2();
        // 动作点击
        disconnectIntent = new Intent(context, NotifyReceiver.class);
        disconnectIntent.setAction("disconnect");
        // Request codes 0, 1 and 2 keep the three PendingIntents distinct; FLAG_CANCEL_CURRENT
        // replaces the earlier one with the same code, and FLAG_IMMUTABLE gives the explicit
        // mutability that apps targeting API 31 and later must set.
        disconnectPendingIntent = PendingIntent.getBroadcast(
                context, 0,
                disconnectIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        connectIntent = new Intent(context, NotifyReceiver.class);
        connectIntent.setAction("connect");
        connectPendingIntent = PendingIntent.getBroadcast(
                context, 1,
                connectIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // REORDER_TO_FRONT brings an existing instance of the main activity forward instead of
        // stacking a new one.
        mainActivityIntent = new Intent(context, BaseApp.mainActivityClass);
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mainActivityPendingIntent = PendingIntent.getActivity(
                context, 2,
                mainActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        contentView.setOnClickPendingIntent(ResourceIds.IdRes.ll_connect_status, mainActivityPendingIntent);
        smallView.setOnClickPendingIntent(ResourceIds.IdRes.ll_connect_status_small, mainActivityPendingIntent);
        contentView.setTextViewText(ResourceIds.IdRes.tv_app_name, FobApp.channel);
        contentView.setImageViewResource(ResourceIds.IdRes.iv_logo, iconResId);

        contentView.setOnClickPendingIntent(ResourceIds.IdRes.iv_disconnect, disconnectPendingIntent);
        contentView.setOnClickPendingIntent(ResourceIds.IdRes.iv_connect, connectPendingIntent);
        smallView.setTextViewText(ResourceIds.IdRes.tv_app_name, FobApp.channel);
        smallView.setImageViewResource(ResourceIds.IdRes.iv_logo, iconResId);
        smallView.setOnClickPendingIntent(ResourceIds.IdRes.iv_disconnect, disconnectPendingIntent);
        smallView.setOnClickPendingIntent(ResourceIds.IdRes.iv_connect, connectPendingIntent);

        // Connected shows the speed row and disconnect button and the selected line label;
        // otherwise the connect button, hidden speeds reset to 0 Kb/s and the unprotected text.
        if (isConnection) {
            contentView.setViewVisibility(ResourceIds.IdRes.ll_net_speed, View.VISIBLE);
            contentView.setViewVisibility(ResourceIds.IdRes.iv_connect, View.GONE);
            contentView.setViewVisibility(ResourceIds.IdRes.iv_disconnect, View.VISIBLE);
            contentView.setTextViewText(ResourceIds.IdRes.tv_server, LineManager.getInstance().getSelectedLabel());
            smallView.setViewVisibility(ResourceIds.IdRes.iv_connect, View.GONE);
            smallView.setViewVisibility(ResourceIds.IdRes.iv_disconnect, View.VISIBLE);
            smallView.setTextViewText(ResourceIds.IdRes.tv_server, LineManager.getInstance().getSelectedLabel());
        } else {
            contentView.setViewVisibility(ResourceIds.IdRes.ll_net_speed, View.GONE);
            contentView.setViewVisibility(ResourceIds.IdRes.iv_connect, View.VISIBLE);
            contentView.setViewVisibility(ResourceIds.IdRes.iv_disconnect, View.GONE);
            contentView.setTextViewText(ResourceIds.IdRes.tv_server,
                    ResourceUtils.getString(ResourceIds.StringRes.unprotected));
            contentView.setTextViewText(ResourceIds.IdRes.tv_download, "0 Kb/s");
            contentView.setTextViewText(ResourceIds.IdRes.tv_upload, "0 Kb/s");
            smallView.setViewVisibility(ResourceIds.IdRes.iv_connect, View.VISIBLE);
            smallView.setViewVisibility(ResourceIds.IdRes.iv_disconnect, View.GONE);
            smallView.setTextViewText(ResourceIds.IdRes.tv_server,
                    ResourceUtils.getString(ResourceIds.StringRes.unprotected));
        }
    }

    /**
     * @param upSpeed 下载与上传速率，以逗号分隔
     */
    public void updateSpeed(String upSpeed) {
        // Expects download and upload text joined by a comma, e.g. "1.2 Mb/s,300 Kb/s"; empty
        // text, or no earlier show, returns without posting.
        if (StringUtils.isEmpty(upSpeed) || builder == null) {
            return;
        }
        Context context = BaseApp.getAppContext2();
        contentView = new RemoteViews(
                context.getPackageName(), ResourceIds.LayoutRes.notify_connect_status
        ); // 创建远程视图文件并设置内容
        smallView = new RemoteViews(
                context.getPackageName(), ResourceIds.LayoutRes.notify_connect_status_small
        );
        // Always redraws in the connected state, whatever the last update call passed.
        buildViews(true);

        String[] arr = upSpeed.split(",");
        // Only a two-part split fills the speeds, and only in the full layout; any other count
        // leaves the speed fields at the layout's own text.
        if (arr.length == 2) {
            contentView.setTextViewText(ResourceIds.IdRes.tv_download, arr[0]);
            contentView.setTextViewText(ResourceIds.IdRes.tv_upload, arr[1]);
        }

        builder.setCustomBigContentView(smallView);
        builder.setCustomContentView(contentView);
        notifyCompat(context, notificationManager, builder, NOTIFICATION_ID);
    }

}
