/*
 * Turns push notifications and in-app messages into system notifications, dialogs and banners, and
 * routes their action URLs to screens, settings changes or outside apps. Incoming push data
 * becomes a notification whose tap intent carries the data bundle to the main activity;
 * `handlePushBundle` later reads that bundle and hands its URL to `openUrl`, which dispatches
 * through `handleUri`. In-app messages are drawn by `showInAppMessage`: card and modal messages
 * use a `Dialog`, and banners use a `PopupWindow` behind the `DialogHandle` interface. For each
 * shown message, a per-message `AtomicBoolean` records whether the user clicked, so closing the
 * message reports either a click or an automatic dismissal to the messaging callbacks, never both.
 */
package com.melnovio.svpn;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.text.HtmlCompat;

import com.tordevio.core.FobApp;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.util.ToastUtils;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingClickListener;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplayCallbacks;
import com.google.firebase.inappmessaging.display.internal.Logging;
import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.BannerMessage;
import com.google.firebase.inappmessaging.model.Button;
import com.google.firebase.inappmessaging.model.CardMessage;
import com.google.firebase.inappmessaging.model.ImageOnlyMessage;
import com.google.firebase.inappmessaging.model.InAppMessage;
import com.google.firebase.inappmessaging.model.MessageType;
import com.google.firebase.inappmessaging.model.ModalMessage;
import com.melnovio.common.BaseApp;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.app.ReservedTypes;
import com.melnovio.common.component.BaseFcmService;
import com.melnovio.common.connect.vpn.VpnState;
import com.melnovio.common.dialog.DialogUtils;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.svpn.activity.AccountActivity;
import com.melnovio.svpn.activity.LoginActivity;
import com.melnovio.svpn.activity.MainActivity;
import com.melnovio.svpn.activity.RegionListActivity;
import com.melnovio.svpn.route.PageRouter;

import org.greenrobot.eventbus.EventBus;

import events.ModeEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class TikFcmService extends BaseFcmService {
    /**
     * Fixed id for every posted notification, so a new push replaces the one already in the tray
     * instead of adding another.
     */
    private static final int notificationId = 291;

    /**
     * Result codes returned by `handleUri`; only the link spans built in `makeLinksClickable`
     * compare against them, closing their dialog on `resultHandled` alone.
     */
    private static final int resultNotHandled = 1;
    private static final int resultOpenedExternal = 2;
    private static final int resultHandled = 3;

    /**
     * Single-argument callback, used to hand a freshly built `Dialog` or `DialogHandle` to setup
     * code before it is shown.
     */
    private interface ValueConsumer<T> {
        void accept(T value);
    }

    /**
     * Callback that receives a button view together with the dialog or handle it belongs to, so it
     * can bind the button and close the container from the click.
     */
    private interface ViewDialogConsumer<T, R> {
        void accept(T view, R value);
    }

    /**
     * Common close API over the two banner containers, a `PopupWindow` or an inline view, so
     * banner binding code need not know which one it uses.
     */
    private interface DialogHandle {
        void setOnDismissListener(Runnable listener);

        void dismiss();
    }

    /**
     * The same listener instance is passed to every `addClickListener` call here, both at startup
     * and on each activity resume.
     */
    public static void registerInAppMessaging(Application app) {
        FirebaseInAppMessagingClickListener listener = TikFcmService::handleInAppAction;
        FirebaseInAppMessaging inAppMessaging;
        // Any failure getting the messaging instance returns early, so neither the click listener
        // nor the lifecycle callbacks are registered.
        try {
            inAppMessaging = FirebaseInAppMessaging.getInstance();
        } catch (Throwable ignore) {
            return;
        }
        inAppMessaging.addClickListener(listener);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            // Re-adds the listener each time any activity resumes; unlike the first lookup, this
            // call is not guarded by a try block.
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                FirebaseInAppMessaging.getInstance().addClickListener(listener);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }

    /**
     * Passes `manualHandle` as false, so a tapped in-app action only opens its URL and never shows
     * the toast dialog built from bundle fields.
     */
    private static void handleInAppAction(InAppMessage message, Action action) {
        Bundle bundle = BaseFcmService.buildDataBundle(message.getData(), action.getActionUrl());
        handlePushBundle(ActivityStack.getInstance().getResumedActivity(), bundle, false);
    }

    /**
     * Prefers the `fcmActionUrl` key and falls back to `jumpUrl`. With `manualHandle` true and an
     * activity present, the toast dialog is shown first and the URL is still opened right after
     * it. The dialog's own button reads a separate `actionUrl` key.
     */
    public static void handlePushBundle(Activity activity, Bundle bundle, boolean manualHandle) {
        if (bundle == null) { return; }
        String url = bundle.getString("fcmActionUrl", "");
        if (TextUtils.isEmpty(url)) {
            url = bundle.getString("jumpUrl", "");
        }
        if (manualHandle && activity != null) {
            showToastDialog(activity, bundle);
        }
        if (!TextUtils.isEmpty(url)) {
            openUrl(url);
        }
    }

    @Override
    protected void showPushNotification(Context context, String title, String body, Uri imageUrl, Bundle data) {
        if (imageUrl == null) {
            postNotification(context, title, body, null, data);
        } else {
            ImageLoader.loadBitmap(imageUrl.toString(), 3000L, image -> showNotificationWithImage(context, title, body, data, image));
        }
    }

    private static void showNotificationWithImage(Context context, String title, String body, Bundle data, Bitmap image) {
        postNotification(context, title, body, image, data);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
    }

    /**
     * Resolves the resumed activity at call time, so a late click or link tap uses whatever screen
     * is in front then; a null activity makes `handleUri` fall back to the application context.
     */
    private static int openUrl(String url) {
        Activity activity = ActivityStack.getInstance().getResumedActivity();
        return handleUrlSafely(activity, url);
    }

    /**
     * Catches every `Throwable` from parsing or dispatch, records it, and reports
     * `resultNotHandled`, so a bad URL never escapes into a click handler.
     */
    private static int handleUrlSafely(Activity activity, String url) {
        if (TextUtils.isEmpty(url)) { return resultNotHandled; }
        try {
            return handleUri(activity, url, Uri.parse(url));
        } catch (Throwable t) {
            AnalyticsLogger.getInstance().recordException2(t);
            return resultNotHandled;
        }
    }

    /**
     * Only the app's own scheme, compared case-insensitively, is dispatched by authority; any
     * other scheme goes to `openExternalUri`. Authority matching is case-sensitive, and any
     * recognised authority returns `resultHandled`, even when its branch ends up changing nothing.
     */
    private static int handleUri(@Nullable Activity activity, @Nullable String url, @NonNull Uri uri) {
        if (url == null) { return resultNotHandled; }
        // Activity-started screens need a context; the application context is used when nothing is
        // resumed.
        Context context = activity != null ? activity : FobApp.getAppContext();
        String scheme = uri.getScheme();
        if (!"TikVPN".equalsIgnoreCase(scheme)) {
            if (openExternalUri(context, url, uri)) { return resultOpenedExternal; }
            return resultNotHandled;
        }
        String host = uri.getHost();
        String authority = uri.getAuthority();
        String query = uri.getQuery();
        if (TextUtils.isEmpty(authority)) { return resultNotHandled; }
        switch (authority) {
            // Selects and saves the beta region and makes it visible. The region-change event and
            // a VPN reconnect follow only when the region id actually changed, but the
            // confirmation message shows in every case where a beta region exists.
            case "SpecialProfile":
                RegionList.Region region = LineManager.getInstance().getBetaRegion();
                if (region != null) {
                    RegionList.Region oldRegion = LineManager.getInstance().resolveSelectedRegion();
                    LineManager.getInstance().setSelectedRegionAndSave(region);
                    LineManager.getInstance().setBetaVisible(true);
                    if (oldRegion.regionId != region.regionId) {
                        EventBus.getDefault().post(new ReservedTypes.ReservedTypeE());
                        if (VpnState.isRunning()) { EventBus.getDefault().post(ModeEvents.ReconnectEvent.create()); }
                    }
                    ToastUtils.showAppMessage(String.format("%s: %s", context.getString(R.string.app_name), context.getString(R.string.tips_reset_sel_server_proto)));
                }
                break;
            // Uses the running main screen when it is in front. Otherwise it starts the main
            // screen with `show_drag_up`; `NEW_TASK` is added only without an activity, because
            // Android requires it when starting from a non-activity context.
            case "TikTokListView":
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).showServerList();
                } else {
                    Intent intent = new Intent(context, MainActivity.class);
                    if (activity == null) { intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); }
                    intent.putExtra("show_drag_up", true);
                    context.startActivity(intent);
                }
                break;
            // Query values are read under the variable names shown, so `category_id` feeds
            // `regionIdStr` and `region_id` feeds `groupIdStr`. A parse failure in either is only
            // recorded, and nothing changes. A missing `region_id` also changes nothing. For
            // example, `category_id=5&region_id=12` calls `findOrCreateRegion(5, 12, name, icon)`.
            case "reset":
                String regionIdStr = uri.getQueryParameter("category_id");
                String groupIdStr = uri.getQueryParameter("region_id");
                String groupName = uri.getQueryParameter("region_name");
                String iconUrl = uri.getQueryParameter("icon");
                String proto = uri.getQueryParameter("proto");
                String core = uri.getQueryParameter("core");
                Integer actualRegionId = null;
                NumberFormatException exp = null;
                if (!TextUtils.isEmpty(regionIdStr)) {
                    try {
                        actualRegionId = Integer.parseInt(regionIdStr.trim());
                    } catch (NumberFormatException e) {
                        exp = e;
                    }
                }
                Integer actualGroupId = null;
                if (!TextUtils.isEmpty(groupIdStr)) {
                    try {
                        actualGroupId = Integer.parseInt(groupIdStr.trim());
                    } catch (NumberFormatException e) {
                        exp = e;
                    }
                }

                // When both ids fail to parse, `exp` holds the later exception, from `region_id`,
                // and only that one is recorded.
                if (exp != null) {
                    AnalyticsLogger.getInstance().recordException2(exp);
                } else if (actualGroupId != null) {
                    RegionList.Region newRegion = LineManager.getInstance().findOrCreateRegion(actualRegionId, actualGroupId, groupName, iconUrl);
                    if (newRegion != null) {
                        RegionList.Region oldRegion = LineManager.getInstance().resolveSelectedRegion();
                        LineManager.getInstance().setSelectedRegionAndSave(newRegion);
                        // `applyProto` runs before the id comparison and so is always called. A
                        // reconnect follows if it reports a change or the region id differs, but
                        // only while the VPN is running.
                        if (LineManager.getInstance().applyProto(proto, core) || oldRegion.regionId != newRegion.regionId) {
                            if (VpnState.isRunning()) { EventBus.getDefault().post(ModeEvents.ReconnectEvent.create()); }
                        }
                        ToastUtils.showAppMessage(String.format("%s: %s", context.getString(R.string.app_name), context.getString(R.string.tips_reset_sel_server_proto)));
                        EventBus.getDefault().post(new ReservedTypes.ReservedTypeE());
                    }
                }
                break;
            case "GoodsView":
                AnalyticsLogger.getInstance().logEvent("home_ads_click");
                PageRouter.launchContainer(context, "standard", 10);
                break;
            // Both authorities share one handler, which reads the `action` query value, trimmed,
            // and ignores the link when that value is empty.
            case "inAppInteraction":
            case "genericAction":
                String action = uri.getQueryParameter("action");
                if (!TextUtils.isEmpty(action)) { handleGenericAction(activity, url, uri, action.trim()); }
                break;
            case "LineView":
                // Without a resumed activity this branch does nothing, yet it still returns
                // `resultHandled`.
                if (activity != null) { RegionListActivity.start(activity, 2); }
                break;
            case "LoginView":
                // A logged-in account opens the account screen; otherwise the login flow starts.
                if (UserManager.getInstance().isAccountLogin()) {
                    context.startActivity(new Intent(context, AccountActivity.class));
                } else {
                    LoginActivity.startLogin(context);
                }
                break;
            default:
                return resultNotHandled;
        }
        return resultHandled;
    }

    /**
     * Web schemes go to the browser; the `tg` and `market` schemes go to `AppUtils.openUri` with
     * both the parsed and the raw URL. The switch is case-sensitive, so `HTTP` returns false.
     */
    private static boolean openExternalUri(@NonNull Context context, @NonNull String url, @NonNull Uri uri) {
        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme)) { return false; }
        switch (scheme) {
            case "http":
            case "https":
                AppUtils.openUrlInBrowser(context, uri.toString());
                return true;
            case "tg":
                // fall through.
            case "market":
                AppUtils.openUri(context, uri.toString(), url);
                return true;
            default:
                return false;
        }
    }

    /**
     * Only `pushComplete` is recognised. For example, `reset=1` with `pushId=abc` clears the
     * stored completions for `abc`, while any other `reset` value adds one. An empty `pushId` does
     * nothing.
     */
    private static void handleGenericAction(Activity activity, String url, Uri uri, String action) {
        if (TextUtils.isEmpty(action)) { return; }
        switch (action) {
            case "pushComplete":
                String pushId = uri.getQueryParameter("pushId");
                String reset = uri.getQueryParameter("reset");
                if (String.valueOf(1).equals(reset)) {
                    if (!TextUtils.isEmpty(pushId)) {
                        AppConfigManager.getInstance().removePushCompletes(pushId);
                    }
                } else {
                    if (!TextUtils.isEmpty(pushId)) {
                        AppConfigManager.getInstance().incrementPushComplete(pushId);
                    }
                }
                break;
        }
    }

    /**
     * Returns without posting when the user has turned notifications off. The tap intent targets
     * the configured main activity with the raw data bundle under `extra_fcm_bundle`, and
     * `SINGLE_TOP` lets a running instance receive it instead of creating a new one.
     */
    private static void postNotification(Context context, String title, String body, Bitmap image, Bundle data) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (!manager.areNotificationsEnabled()) { return; }
        Intent notificationIntent = new Intent(context, BaseApp.mainActivityClass);
        notificationIntent.putExtra("extra_fcm_bundle", data);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with `FLAG_UPDATE_CURRENT` reuses one pending intent and replaces its
        // extras with the newest bundle. `FLAG_ONE_SHOT` lets it fire once, and `FLAG_IMMUTABLE`
        // is mandatory on newer Android versions.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String channelId = context.getString(R.string.default_notification_channel_id);
        String channelTitle = context.getString(R.string.default_notification_channel_name);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.mipmap.ic_launcher_tik)
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(intent);
        // With an image, the notification also gets a big-picture style; without one, it is text
        // only.
        if (image != null) {
            builder.setLargeIcon(image);
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(image));
        }
        // Channels exist only from Android O on. Re-creating an existing channel id does not
        // change it, so calling this on every post is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId, channelTitle, NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(notificationId, builder.build());
    }

    /**
     * Dispatches on the message type and casts to the matching model class; card and modal
     * messages share one dialog path.
     */
    public static void showInAppMessage(InAppMessage message, FirebaseInAppMessagingDisplayCallbacks callbacks) {
        if (message.getMessageType() == MessageType.CARD) {
            showCardOrModal((CardMessage) message, callbacks);
        } else if (message.getMessageType() == MessageType.MODAL) {
            showCardOrModal((ModalMessage) message, callbacks);
        } else if (message.getMessageType() == MessageType.BANNER) {
            showBannerMessage((BannerMessage) message, callbacks);
        } else if (message.getMessageType() == MessageType.IMAGE_ONLY) {
            // Image-only messages are not displayed.
        }
    }

    /**
     * The dialog is built over whatever activity is resumed. A card supplies primary and secondary
     * actions, and a modal supplies only a primary action, so its second button always becomes
     * Cancel. The `consumed` flag is shared by both buttons and the dismiss listener of this one
     * dialog.
     */
    private static Dialog showCardOrModal(InAppMessage message, FirebaseInAppMessagingDisplayCallbacks callbacks) {
        if (!(message.getMessageType() == MessageType.MODAL || message.getMessageType() == MessageType.CARD)) {
            return null;
        }
        Activity activity = ActivityStack.getInstance().getResumedActivity();
        Map<Action, View.OnClickListener> listeners = buildActionListeners(message, callbacks);
        String title = message.getTitle() == null ? "" : message.getTitle().getText();
        String body = message.getBody() == null ? "" : message.getBody().getText();
        final AtomicBoolean consumed = new AtomicBoolean(false);

        Action primary;
        Action secondary;
        if (message instanceof CardMessage) {
            CardMessage card = (CardMessage) message;
            primary = card.getPrimaryAction();
            secondary = card.getSecondaryAction();
        } else if (message instanceof ModalMessage) {
            primary = ((ModalMessage) message).getAction();
            secondary = null;
        } else {
            return null;
        }

        // Fallback used when a button has no tracked action listener; it marks the message
        // consumed and reports a click dismissal.
        View.OnClickListener onClickDismiss = (v) -> onDismissClick(consumed, callbacks, v);
        return showTwoActionDialog(activity, title, body,
                (dialogView, dialog) -> bindPrimaryAction(
                        primary,
                        listeners,
                        consumed,
                        onClickDismiss,
                        dialogView,
                        dialog
                ),
                (dialogView, dialog) -> bindSecondaryAction(
                        secondary,
                        listeners,
                        consumed,
                        onClickDismiss,
                        dialogView,
                        dialog
                ),
                (dialog) -> setDismissListener(consumed, callbacks, dialog)
        );
    }

    /**
     * Hides the button and binds no click when the action has no button text. Otherwise a click
     * runs the tracked action listener, or the fallback when none exists, and then closes the
     * dialog.
     */
    private static void bindPrimaryAction(Action action, Map<Action, View.OnClickListener> listeners, AtomicBoolean consumed, View.OnClickListener onClickDismiss, TextView button, Dialog dialog) {
        if (bindActionView(button, action)) {
            button.setOnClickListener(v -> handleButtonClick(
                    consumed,
                    listeners.get(action),
                    onClickDismiss,
                    dialog,
                    v
            ));
        }
    }

    /**
     * When the secondary action has no usable button, for example every modal, the button is
     * forced visible as Cancel, which reports a click dismissal and closes the dialog.
     */
    private static void bindSecondaryAction(Action action, Map<Action, View.OnClickListener> listeners, AtomicBoolean consumed, View.OnClickListener onClickDismiss, TextView button, Dialog dialog) {
        if (bindActionView(button, action)) {
            button.setOnClickListener(v -> handleActionClick(
                    consumed,
                    listeners.get(action),
                    onClickDismiss,
                    dialog,
                    v
            ));
        } else {
            button.setVisibility(View.VISIBLE);
            button.setText(R.string.cancel);
            button.setOnClickListener(v -> clickAndDismiss(onClickDismiss, dialog, v));
        }
    }

    /**
     * The consumed flag is set before `dismiss()`, so the dismiss listener sees it and skips the
     * automatic-dismiss report.
     */
    private static void handleButtonClick(AtomicBoolean consumed, View.OnClickListener target, View.OnClickListener fallback, Dialog dialog, View v) {
        consumed.set(true);
        if (target != null) {
            target.onClick(v);
        } else {
            fallback.onClick(v);
        }
        dialog.dismiss();
    }

    /**
     * Same order as `handleButtonClick`: mark consumed, run the action or the fallback, then
     * dismiss.
     */
    private static void handleActionClick(AtomicBoolean consumed, View.OnClickListener target, View.OnClickListener fallback, Dialog dialog, View v) {
        consumed.set(true);
        if (target != null) {
            target.onClick(v);
        } else {
            fallback.onClick(v);
        }
        dialog.dismiss();
    }

    private static void onDismissClick(AtomicBoolean consumed, FirebaseInAppMessagingDisplayCallbacks callbacks, View v) {
        consumed.set(true);
        notifyDismissed(callbacks, FirebaseInAppMessagingDisplayCallbacks.InAppMessagingDismissType.CLICK);
    }

    /**
     * Covers closings that come from no button, such as back or outside taps, depending on how
     * `DialogUtils` configured the dialog.
     */
    private static void setDismissListener(AtomicBoolean consumed, FirebaseInAppMessagingDisplayCallbacks callbacks, Dialog dialog) {
        dialog.setOnDismissListener(
                d -> onDialogDismissed(consumed, callbacks, d)
        );
    }

    /**
     * Reports `AUTO` only when no button click happened first, so each dialog reports a single
     * outcome.
     */
    private static void onDialogDismissed(AtomicBoolean consumed, FirebaseInAppMessagingDisplayCallbacks callbacks, DialogInterface dialog) {
        if (consumed.get()) { return; }
        notifyDismissed(callbacks, FirebaseInAppMessagingDisplayCallbacks.InAppMessagingDismissType.AUTO);
    }

    /**
     * Banners appear in a non-focusable popup over the resumed activity's content view. The left
     * button carries the message action and the right one is always Cancel. The returned handle
     * comes from `showTwoChoiceView`.
     */
    private static DialogHandle showBannerMessage(BannerMessage message, FirebaseInAppMessagingDisplayCallbacks callbacks) {
        Activity activity = ActivityStack.getInstance().getResumedActivity();
        Map<Action, View.OnClickListener> listeners = buildActionListeners(message, callbacks);
        String title = message.getTitle() == null ? "" : message.getTitle().getText();
        String body = message.getBody() == null ? "" : message.getBody().getText();
        final AtomicBoolean consumed = new AtomicBoolean(false);

        View.OnClickListener onClickDismiss = (v) -> onBannerClick(consumed, callbacks, v);
        return showTwoChoiceView(activity, title, body,
                (dialogView, dialog) -> bindBannerAction(
                        message,
                        listeners,
                        consumed,
                        dialogView,
                        dialog
                ),
                (dialogView, dialog) -> bindBannerCancel(
                        onClickDismiss,
                        dialogView,
                        dialog
                ),
                (dialog) -> setAutoDismiss(consumed, callbacks, dialog)
        );
    }

    /**
     * The result of `bindActionView` is not checked, so the click is attached even when the button
     * was hidden for lacking text.
     */
    private static void bindBannerAction(BannerMessage message, Map<Action, View.OnClickListener> listeners, AtomicBoolean consumed, TextView button, DialogHandle dialog) {
        bindActionView(button, message.getAction());
        button.setOnClickListener(v -> onBannerActionClick(consumed, listeners.get(message.getAction()), dialog, v));
    }

    private static void bindBannerCancel(View.OnClickListener onClickDismiss, TextView button, DialogHandle dialog) {
        button.setVisibility(View.VISIBLE);
        button.setText(R.string.cancel);
        button.setOnClickListener(v -> clickAndDismissBanner(onClickDismiss, dialog, v));
    }

    private static void onBannerClick(AtomicBoolean consumed, FirebaseInAppMessagingDisplayCallbacks callbacks, View v) {
        consumed.set(true);
        notifyDismissed(callbacks, FirebaseInAppMessagingDisplayCallbacks.InAppMessagingDismissType.CLICK);
    }

    /**
     * A missing listener, meaning the action had no URL or no callbacks, still closes the banner;
     * the dismiss listener then stays silent because the flag is already set.
     */
    private static void onBannerActionClick(AtomicBoolean consumed, View.OnClickListener listener, DialogHandle dialog, View v) {
        consumed.set(true);
        if (listener != null) { listener.onClick(v); }
        dialog.dismiss();
    }

    /**
     * The popup's dismiss listener runs this on every close, so the `consumed` check is what
     * prevents a second report after a click.
     */
    private static void setAutoDismiss(AtomicBoolean consumed, FirebaseInAppMessagingDisplayCallbacks callbacks, DialogHandle dialog) {
        dialog.setOnDismissListener(
                () -> autoDismissIfNotClicked(consumed, callbacks)
        );
    }

    private static void autoDismissIfNotClicked(AtomicBoolean consumed, FirebaseInAppMessagingDisplayCallbacks callbacks) {
        if (consumed.get()) { return; }
        notifyDismissed(callbacks, FirebaseInAppMessagingDisplayCallbacks.InAppMessagingDismissType.AUTO);
    }

    private static void clickAndDismissBanner(View.OnClickListener onClickDismiss, DialogHandle dialog, View v) {
        onClickDismiss.onClick(v);
        dialog.dismiss();
    }

    /**
     * Returns null when title, plain body and HTML body are all empty. An empty title becomes the
     * app name, and a parsable HTML body replaces the plain body and turns on link handling. A
     * blank secondary label becomes Cancel, and the second button is always shown.
     */
    public static Dialog buildTwoButtonDialog(
            Activity activity,
            String title,
            String body,
            String htmlTextBody,
            String primaryText,
            Uri primaryAction,
            String secondaryText,
            Uri secondaryAction
    ) {
        String actualTitle = title;
        CharSequence actualBody = body;

        boolean handledHtml = false;
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(body) && TextUtils.isEmpty(htmlTextBody)) {
            return null;
        }
        if (TextUtils.isEmpty(title)) {
            actualTitle = activity.getString(R.string.app_name);
        }
        // A failed HTML parse is recorded and the plain body stays, with link handling left off.
        if (!TextUtils.isEmpty(htmlTextBody)) {
            try {
                actualBody = HtmlCompat.fromHtml(htmlTextBody, HtmlCompat.FROM_HTML_MODE_COMPACT);
                handledHtml = true;
            } catch (Throwable t) {
                AnalyticsLogger.getInstance().recordException2(t);
            }
        }

        // Shared by both buttons, so only the first click that carries a URI goes on to
        // `handleUri`.
        AtomicBoolean controlled = new AtomicBoolean(false);
        DialogInterface.OnClickListener l1 = (dialog, which) -> onPositiveActionClick(
                primaryAction,
                controlled,
                activity,
                dialog,
                which
        );
        String sec = secondaryText;
        if (sec != null) { sec = sec.trim(); }
        if (TextUtils.isEmpty(sec)) { sec = activity.getString(R.string.cancel); }
        DialogInterface.OnClickListener l2 = (dialog, which) -> onNegativeActionClick(
                secondaryAction,
                controlled,
                activity,
                dialog,
                which
        );
        return buildConfigurableDialog(R.layout.dialog_common_two_btn,
                activity,
                R.id.tv_dialog_title,
                actualTitle,
                R.id.tv_dialog_msg,
                actualBody,
                R.id.btn_top,
                primaryText,
                l1,
                R.id.btn_bottom,
                sec,
                l2,
                false,
                handledHtml
        );
    }

    /**
     * Dismisses before any other check, so the dialog closes even without a URI. The
     * compare-and-set is true only once per dialog.
     */
    private static void onPositiveActionClick(Uri uri, AtomicBoolean controlled, Activity activity, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (uri == null) { return; }
        boolean swapped = controlled.compareAndSet(false, true);
        if (!swapped) { return; }
        handleUri(activity, uri.toString(), uri);
    }

    /**
     * Same flow as the positive handler, sharing its `controlled` flag, so after either button has
     * opened a URI, neither can open another.
     */
    private static void onNegativeActionClick(Uri uri, AtomicBoolean controlled, Activity activity, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (uri == null) { return; }
        boolean swapped = controlled.compareAndSet(false, true);
        if (!swapped) { return; }
        handleUri(activity, uri.toString(), uri);
    }

    /**
     * Returns an empty map without callbacks, so every button then falls back to its dismiss
     * handler. Only actions with a non-empty action URL get an entry, keyed by the `Action` object
     * looked up later with `listeners.get`.
     */
    private static Map<Action, View.OnClickListener> buildActionListeners(InAppMessage inAppMessage, FirebaseInAppMessagingDisplayCallbacks callbacks) {
        Map<Action, View.OnClickListener> listeners = new HashMap<>();
        if (callbacks == null) { return listeners; }
        List<Action> actions = collectActions(inAppMessage);
        for (Action action : actions) {
            if (action != null && !TextUtils.isEmpty(action.getActionUrl())) {
                listeners.put(action, view -> notifyActionClicked(callbacks, action, view));
            }
        }
        return listeners;
    }

    /**
     * A null message or type yields one empty action, which has no URL and so gets no listener.
     * Card entries may be null and are filtered by the caller.
     */
    private static List<Action> collectActions(InAppMessage inAppMessage) {
        List<Action> out = new ArrayList<>();
        if (inAppMessage == null || inAppMessage.getMessageType() == null) {
            out.add(Action.builder().build());
            return out;
        }
        switch (inAppMessage.getMessageType()) {
            case BANNER:
                BannerMessage banner = (BannerMessage) inAppMessage;
                out.add(banner.getAction());
                break;
            case CARD:
                CardMessage card = (CardMessage) inAppMessage;
                out.add(card.getPrimaryAction());
                out.add(card.getSecondaryAction());
                break;
            case MODAL:
                ModalMessage modal = (ModalMessage) inAppMessage;
                out.add(modal.getAction());
                break;
            default:
                out.add(Action.builder().build());
                break;
            case IMAGE_ONLY:
                ImageOnlyMessage image = (ImageOnlyMessage) inAppMessage;
                out.add(image.getAction());
                break;
        }
        return out;
    }

    /**
     * With `canBack` false the popup is not focusable, so key events such as back stay with the
     * activity while touches on the popup still work. The handle reaches `creator` before
     * `showAtLocation`, so buttons and the dismiss listener are bound before the banner appears at
     * the container's top-left corner.
     */
    private static void showPopupWindow(ViewGroup container, View contentView, boolean canBack, ValueConsumer<DialogHandle> creator) {
        PopupWindow popWin = new PopupWindow(container.getContext());
        popWin.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popWin.setContentView(contentView);
        if (canBack) {
            popWin.setOutsideTouchable(false);
            popWin.setTouchable(true);
            popWin.setFocusable(true);
        } else {
            popWin.setOutsideTouchable(false);
            popWin.setFocusable(false);
            popWin.setTouchable(true);
        }
        popWin.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popWin.setAnimationStyle(R.style.SlideDownEnterAnimation);
        creator.accept(new DialogHandle() {
            @Override
            public void setOnDismissListener(Runnable listener) {
                // `PopupWindow` calls its dismiss listener for every close, so the `Runnable` runs
                // whether the close came from a button or from the system.
                popWin.setOnDismissListener(listener::run);
            }

            @Override
            public void dismiss() {
                popWin.dismiss();
            }
        });
        popWin.showAtLocation(container, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Adds the view at the top of the container, full width and content height. The dismiss
     * listener is stored in `dr` and taken out with `getAndSet(null)` after the exit animation, so
     * repeated `dismiss()` calls run it at most once.
     */
    private static void showInlineView(ViewGroup container, View contentView, boolean canBack, ValueConsumer<DialogHandle> creator) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        container.addView(contentView, layoutParams);
        AtomicReference<Runnable> dr = new AtomicReference<>(null);
        creator.accept(new DialogHandle() {
            @Override
            public void dismiss() {
                // The view is removed only when the exit animation ends; removing it earlier would
                // cut the animation off.
                animateOut(contentView, () -> {
                    container.removeView(contentView);
                    Runnable dismissRun = dr.getAndSet(null);
                    if (dismissRun != null) { dismissRun.run(); }
                });
            }

            @Override
            public void setOnDismissListener(Runnable listener) {
                dr.set(listener);
            }
        });
        animateIn(contentView);
    }

    private static void animateIn(View contentView) {
        AnimationSet a = new AnimationSet(false);
        // Slides in from one full view height above its place (`-1f` of its own height, down to 0)
        // while fading from transparent to opaque over 300 ms.
        TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        a.addAnimation(translate);
        a.addAnimation(alpha);
        a.setDuration(300);
        contentView.startAnimation(a);
    }

    private static void animateOut(View contentView, Runnable finishListener) {
        AnimationSet a = new AnimationSet(false);
        // Mirror of `animateIn`: moves up by its own height and fades out over 300 ms. The end
        // callback is the only hook for work that must wait until the view is gone.
        TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1f);
        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        a.addAnimation(translate);
        a.addAnimation(alpha);
        a.setDuration(300);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finishListener.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        contentView.startAnimation(a);
    }

    /**
     * The popup is attached to the activity's `android.R.id.content` view, so a resumed activity
     * is required. Binding happens inside the popup's creator callback, so the handle passed to
     * the button consumers is the popup's own handle.
     */
    private static DialogHandle showTwoChoiceView(Activity activity, CharSequence title, CharSequence body, ViewDialogConsumer<TextView, DialogHandle> primaryConsumer, ViewDialogConsumer<TextView, DialogHandle> secondaryConsumer, ValueConsumer<DialogHandle> creator) {
        View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_push_msg2, null, false);
        TextView textTitle = contentView.findViewById(R.id.dialog_title);
        TextView textBody = contentView.findViewById(R.id.dialog_message);
        TextView buttonLeft = contentView.findViewById(R.id.dialog_action_choose_a);
        TextView buttonRight = contentView.findViewById(R.id.dialog_action_choose_b);
        textTitle.setText(title);
        textBody.setText(body);
        ViewGroup container = activity.findViewById(android.R.id.content);

        showPopupWindow(container, contentView, false, handle -> applyDialogSetup(
                primaryConsumer,
                buttonLeft,
                secondaryConsumer,
                buttonRight,
                creator,
                handle
        ));
        return null;
    }

    /**
     * Binds the left button, then the right one, then installs the dismiss listener; all three run
     * before the popup is shown.
     */
    private static void applyDialogSetup(
            ViewDialogConsumer<TextView, DialogHandle> primaryConsumer,
            TextView buttonLeft,
            ViewDialogConsumer<TextView, DialogHandle> secondaryConsumer,
            TextView buttonRight,
            ValueConsumer<DialogHandle> creator,
            DialogHandle handle
    ) {
        primaryConsumer.accept(buttonLeft, handle);
        secondaryConsumer.accept(buttonRight, handle);
        creator.accept(handle);
    }

    /**
     * The first button only forwards clicks to `listener1`, so the listener must dismiss the
     * dialog itself. With no text and no listener, the second button is hidden when `gone2` is
     * true and otherwise shows Cancel, which just dismisses. With either one present, the second
     * button is shown, falling back to Cancel text.
     */
    private static Dialog buildConfigurableDialog(
            int layout, Activity activity,
            @IdRes int titleId, CharSequence title,
            @IdRes int messageId, CharSequence message,
            @IdRes int buttonId1, CharSequence buttonText1, DialogInterface.OnClickListener listener1,
            @IdRes int buttonId2, CharSequence buttonText2, DialogInterface.OnClickListener listener2,
            boolean gone2, boolean htmlText
    ) {
        View contentView = LayoutInflater.from(activity).inflate(layout, null, false);
        TextView textTitle = contentView.findViewById(titleId);
        TextView textBody = contentView.findViewById(messageId);
        TextView button1 = contentView.findViewById(buttonId1);
        TextView button2 = contentView.findViewById(buttonId2);
        textTitle.setText(title);
        textBody.setText(message);
        Dialog dialog = DialogUtils.createDialog(activity, contentView, false);
        // For HTML bodies the link spans are rewritten to route through `openUrl`. If that fails,
        // the unchanged text is kept and `LinkMovementMethod` still makes its links respond to
        // taps.
        if (htmlText) {
            CharSequence t = message;
            try {
                t = makeLinksClickable(dialog, message);
            } catch (Throwable tr) {
                AnalyticsLogger.getInstance().recordException2(tr);
            }
            textBody.setText(t);
            textBody.setMovementMethod(LinkMovementMethod.getInstance());
        }
        button1.setText(buttonText1);
        button1.setOnClickListener(v -> invokePositive(listener1, dialog, v));
        if (TextUtils.isEmpty(buttonText2) && listener2 == null) {
            if (gone2) {
                button2.setVisibility(View.GONE);
            } else {
                button2.setVisibility(View.VISIBLE);
                button2.setText(activity.getString(R.string.cancel));
                button2.setOnClickListener(v -> dismissDialog(dialog, v));
            }
        } else {
            button2.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(buttonText2)) {
                button2.setText(activity.getString(R.string.cancel));
            } else {
                button2.setText(buttonText2);
            }
            button2.setOnClickListener(v -> invokeNegative(listener2, dialog, v));
        }
        dialog.show();
        return dialog;
    }

    /**
     * Each consumer receives its button and the not-yet-shown dialog, and `creator` installs the
     * dismiss listener, all before `show()`, so no click or dismissal can be missed.
     */
    public static Dialog showTwoActionDialog(
            Activity activity, CharSequence title, CharSequence message,
            ViewDialogConsumer<TextView, Dialog> primaryConsumer,
            ViewDialogConsumer<TextView, Dialog> secondaryConsumer,
            ValueConsumer<Dialog> creator
    ) {
        View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_push_msg, null, false);
        TextView textTitle = contentView.findViewById(R.id.dialog_title);
        TextView textBody = contentView.findViewById(R.id.dialog_message);
        TextView button1 = contentView.findViewById(R.id.dialog_action_choose_a);
        TextView button2 = contentView.findViewById(R.id.dialog_action_choose_b);
        textTitle.setText(title);
        textBody.setText(message);
        Dialog dialog = DialogUtils.createDialog(activity, contentView, false);
        primaryConsumer.accept(button1, dialog);
        secondaryConsumer.accept(button2, dialog);
        creator.accept(dialog);
        dialog.show();
        return dialog;
    }

    /**
     * Hides the second button when it has neither a label nor a listener, and leaves HTML link
     * handling off.
     */
    private static Dialog showPushDialog(Activity activity, CharSequence title, CharSequence message, CharSequence actionButton1, DialogInterface.OnClickListener l1, CharSequence actionButton2, DialogInterface.OnClickListener l2) {
        return buildConfigurableDialog(R.layout.dialog_push_msg,
                activity,
                R.id.dialog_title,
                title,
                R.id.dialog_message,
                message,
                R.id.dialog_action_choose_a,
                actionButton1,
                l1,
                R.id.dialog_action_choose_b,
                actionButton2,
                l2,
                true,
                false
        );
    }

    /**
     * Reads the dialog text, button labels and target URL from fixed bundle keys. Returns null
     * when both title and body are empty, and uses the app name for an empty title. The second
     * button exists only when it has a label, and then it just cancels the dialog.
     */
    public static Dialog showToastDialog(Activity activity, Bundle data) {
        final String title = data.getString("toastTitle", "");
        final String message = data.getString("toastBody", "");
        final String buttonLabel1 = data.getString("primaryBtn", "");
        final String buttonLabel2 = data.getString("secondBtn", "");
        final String jumpUri = data.getString("actionUrl", "");
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message)) {
            return null;
        }
        String about = activity.getString(R.string.app_name);
        DialogInterface.OnClickListener l1 = (dialog, which) -> onToastActionClick(jumpUri, dialog, which);
        DialogInterface.OnClickListener l2 = null;
        if (!TextUtils.isEmpty(buttonLabel2)) {
            l2 = TikFcmService::cancelDialog;
        }
        return showPushDialog(activity,
                TextUtils.isEmpty(title) ? about : title,
                message,
                buttonLabel1,
                l1,
                buttonLabel2,
                l2
        );
    }

    /**
     * Always dismisses first, then opens the URL only when one was given.
     */
    private static void onToastActionClick(String url, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (TextUtils.isEmpty(url)) { return; }
        openUrl(url);
    }

    /**
     * `cancel()` first notifies any cancel listener and then dismisses, unlike the plain
     * `dismiss()` used elsewhere.
     */
    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * 让TextView上的URL可点击
     *
     * @param charSequence 文本内容
     */
    private static CharSequence makeLinksClickable(DialogInterface dialog, CharSequence charSequence) {
        // Plain text without spans has no links and is returned as is.
        if (!(charSequence instanceof Spanned)) {
            return charSequence;
        }
        SpannableStringBuilder builder = SpannableStringBuilder.valueOf(charSequence);
        URLSpan[] urlSpans = builder.getSpans(0, builder.length(), URLSpan.class);
        if (urlSpans.length <= 0) { return charSequence; }
        // Each `URLSpan` is replaced over the same character range by a `ClickableSpan` that
        // routes through `openUrl`. The dialog closes only on `resultHandled`, so an external open
        // such as a browser leaves it on screen.
        for (final URLSpan span : urlSpans) {
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            ClickableSpan clickSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    int status = openUrl(span.getURL());
                    if (status == resultHandled) {
                        dialog.dismiss();
                    }
                }
            };
            builder.setSpan(clickSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.removeSpan(span);
        }
        return builder;
    }

    /**
     * Hides the button and returns false when the action is missing or its button text is empty. A
     * bad background color is logged and the default background kept; the text color is parsed
     * without such a guard.
     */
    private static boolean bindActionView(TextView buttonView, Action inAppMessageActionButton) {
        if (inAppMessageActionButton == null) {
            buttonView.setVisibility(View.GONE);
            return false;
        }
        Button buttonConfig = inAppMessageActionButton.getButton();
        if (buttonConfig == null || TextUtils.isEmpty(buttonConfig.getText().getText())) {
            buttonView.setVisibility(View.GONE);
            return false;
        }
        buttonView.setVisibility(View.VISIBLE);
        final String backgroundColor = buttonConfig.getButtonHexColor();
        final String textColor = buttonConfig.getText().getHexColor();
        try {
            int color = Color.parseColor(backgroundColor);
            // Tints a wrapped copy of the current background, so the layout's shape is kept while
            // its color changes.
            Drawable background = DrawableCompat.wrap(buttonView.getBackground());
            DrawableCompat.setTint(background, color);
            buttonView.setBackground(background);
        } catch (IllegalArgumentException ex) {
            Logging.loge("Error parsing background color: " + ex);
        }
        buttonView.setText(buttonConfig.getText().getText());
        buttonView.setTextColor(Color.parseColor(textColor));
        return true;
    }

    /**
     * Passes `BUTTON_POSITIVE` as `which`; the listeners in this class do not read that value.
     */
    private static void invokePositive(DialogInterface.OnClickListener listener, Dialog dialog, View v) {
        if (listener != null) {
            listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        }
    }

    /**
     * Passes `BUTTON_NEUTRAL` as `which`, which the listeners here also ignore; a null listener
     * makes the click do nothing.
     */
    private static void invokeNegative(DialogInterface.OnClickListener listener, Dialog dialog, View v) {
        if (listener != null) {
            listener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
        }
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Runs the click handler, which reports the dismissal, before closing the dialog.
     */
    private static void clickAndDismiss(View.OnClickListener clicker, Dialog dialog, View v) {
        clicker.onClick(v);
        dialog.dismiss();
    }

    /**
     * Reports the tapped action to the in-app messaging callbacks; it is only reached through
     * `buildActionListeners`, which already checked that the callbacks are not null.
     */
    private static void notifyActionClicked(FirebaseInAppMessagingDisplayCallbacks callbacks, Action action, View view) {
        Logging.logd("Calling callback for click action");
        callbacks.messageClicked(action);
    }

    /**
     * Null callbacks make this a no-op, so fallback dismiss paths stay harmless when a message was
     * shown without callbacks.
     */
    private static void notifyDismissed(FirebaseInAppMessagingDisplayCallbacks callbacks, FirebaseInAppMessagingDisplayCallbacks.InAppMessagingDismissType dismissType) {
        if (callbacks != null) {
            callbacks.messageDismissed(dismissType);
        }
    }
}
