/*
 * Firebase messaging service that turns each incoming message into a title, body, image and data
 * Bundle for a subclass to display. It falls back to data fields where the notification part is
 * empty. Static helpers move push payload keys out of a launching Intent's extras into one stored
 * bundle, handing it out once. It also keeps a single topic subscription matching the user's
 * status: the newest wanted topic and the subscribed one are kept in SafePreferences, and a
 * version counter makes superseded sync chains and retries stop.
 */
package com.melnovio.common.component;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.user.entity.UserInfo;
import com.melnovio.common.utils.RequestCounter;
import com.melnovio.common.utils.SafePreferences;

import app.executor.TaskPoster;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 推送通知实现
 */
public abstract class BaseFcmService extends FirebaseMessagingService {
    public static final String KEY_JUMP_URL = "jumpUrl";
    public static final String KEY_TOAST_TITLE = "toastTitle";
    public static final String KEY_TOAST_BODY = "toastBody";
    public static final String KEY_PRIMARY_BTN = "primaryBtn";
    public static final String KEY_SECOND_BTN = "secondBtn";
    public static final String KEY_ACTION_URL = "actionUrl";
    protected static final String EXTRA_FCM_BUNDLE = "extra_fcm_bundle";
    protected static final String KEY_FCM_ACTION_URL = "fcmActionUrl";
    private static final String KEY_BUNDLE_TRANSFORMED = "develop.extras.bundle.transformed";
    private static final String TAG = "Messaging";

    /**
     * Only extras with these keys count as push payload; every other extra on a launch intent is
     * left alone.
     */
    private static final Set<String> PAYLOAD_KEYS = new HashSet<>(Arrays.asList(KEY_JUMP_URL, KEY_TOAST_TITLE, KEY_TOAST_BODY, KEY_PRIMARY_BTN, KEY_SECOND_BTN, KEY_ACTION_URL));

    /**
     * Example: extras {jumpUrl:"a", foo:"b"} yield {jumpUrl:"a"}. Keys are copied into a separate
     * set before removal, so the bundle is not changed while its own key set is iterated.
     */
    private static Bundle extractPayload(@NonNull Intent intent) {
        Bundle src = intent.getExtras();
        Bundle dest = new Bundle();
        if (src == null) {
            return dest;
        }
        dest.putAll(src);
        Set<String> keys = new HashSet<>(dest.keySet());

        // 只保留推送负载相关的key
        keys.removeAll(PAYLOAD_KEYS);
        for (String key : keys) {
            dest.remove(key);
        }
        return dest;
    }

    public static Bundle getFcmBundle(@Nullable Intent intent) {
        // 普通通知时，fcm给出的data在intent.extras中，这里将其转存为单独的bundle
        if (intent == null) {
            return null;
        }

        // A stored non-empty bundle from an earlier call is returned as is, so repeated calls are
        // stable.
        Bundle extraBundle = intent.getBundleExtra(EXTRA_FCM_BUNDLE);
        if (extraBundle != null && extraBundle.size() > 0) {
            return extraBundle;
        }

        // The flag marks an intent already processed. After consumeFcmBundle removed the stored
        // bundle, this returns null instead of re-extracting.
        if (intent.getBooleanExtra(KEY_BUNDLE_TRANSFORMED, false)) {
            return extraBundle;
        }

        // Payload keys are moved rather than copied: they are removed from the extras and stored
        // under EXTRA_FCM_BUNDLE. The flag is set even when nothing was found, so the scan runs
        // once per intent.
        extraBundle = extractPayload(intent);
        if (extraBundle.size() > 0) {
            Set<String> keys = extraBundle.keySet();
            for (String key : keys) {
                intent.removeExtra(key);
            }
        }


        intent.putExtra(EXTRA_FCM_BUNDLE, extraBundle);
        intent.putExtra(KEY_BUNDLE_TRANSFORMED, true);

        return extraBundle.size() > 0 ? extraBundle : null;
    }

    /**
     * Hands the payload out once: the first call returns it, and later calls on the same intent
     * return null because the stored bundle is gone but the transformed flag remains.
     */
    public static Bundle consumeFcmBundle(@Nullable Intent intent) {
        Bundle fcmBundle = getFcmBundle(intent);
        if (intent != null) {
            intent.removeExtra(EXTRA_FCM_BUNDLE);
        }
        return fcmBundle;
    }


    @Nullable
    private static FirebaseMessaging getMessaging() {
        try {
            return FirebaseMessaging.getInstance();
        } catch (Throwable t) {
            // 获取失败时直接忽略
            return null;
        }
    }


    /**
     * lastTopic holds the last target requested in this process. topicVersion is bumped per new
     * target, and every step of a sync chain compares its version with it to give up when
     * superseded.
     */
    private static volatile String lastTopic = null;
    private static final AtomicInteger topicVersion = new AtomicInteger(0);

    private void onTopicSkipped() {
    }

    private static void runOnTopicComplete(Runnable onDone, Task<Void> task) {
        if (onDone != null) {
            onDone.run();
        }
    }

    private static void onTopicFailure(String topic, Exception e) {
    }

    private static void logGoogleToken(Task<String> task) {
        if (!task.isSuccessful()) {
            task.getException();
            return;
        }
        String token = task.getResult();
        new StringBuilder().append("GoogleToken: ").append(token);
    }

    private static void saveTopicOnSuccess(String topic, Task<Void> task) {
        if (!task.isSuccessful()) {
            return;
        }
        SafePreferences.putString("fcm_topic", topic);
    }

    private static void retryTopicUpdate(int version) {
        syncTopic(version);
    }

    private static void scheduleRetry(String topic, int version, Exception e) {
        // After 15 seconds the chain restarts with syncTopic, which does nothing if a newer
        // version has started meanwhile.
        TaskPoster.postToPosterDelayed(() -> retryTopicUpdate(version), TimeUnit.SECONDS.toMillis(15));
    }

    /**
     * Reads the newest wanted topic from preferences rather than a captured value. An empty one
     * means no topic is wanted, so the stored subscribed topic is cleared. Success stores the
     * topic as subscribed; failure schedules a retry of the whole chain.
     */
    private static void subscribeNewestTopic(int version) {
        if (version != topicVersion.get()) {
            return;
        }
        String newInterest = SafePreferences.get("newest_fcm_topic", "");
        if (TextUtils.isEmpty(newInterest)) {
            SafePreferences.putString("fcm_topic", "");
            return;
        }
        FirebaseMessaging messaging = getMessaging();
         if (messaging == null) {
             return;
         }
        messaging.subscribeToTopic(newInterest).addOnCompleteListener(task -> saveTopicOnSuccess(newInterest, task)).addOnFailureListener(e -> scheduleRetry(newInterest, version, e));
    }

    private static void syncTopic(int version) {
        if (version != topicVersion.get()) {
            return;
        }
        // The previously subscribed topic is unsubscribed first, and only then is the newest one
        // subscribed, via the completion callback.
        String oldInterest = SafePreferences.get("fcm_topic", "");
        subscribeTopic(oldInterest, () -> subscribeNewestTopic(version));
    }

    private void onDataPayloadReceived() {
    }

    public static Bundle bundleFromData(Map<String, String> data) {
        return buildDataBundle(data, null);
    }

    /**
     * Example: actionUrl "u" and data {fcmActionUrl:"v", id:"1"} give {fcmActionUrl:"v", id:"1"},
     * since data entries are written after the action URL and replace it on a key clash.
     */
    public static Bundle buildDataBundle(Map<String, String> data, String actionUrl) {
        Bundle bd = new Bundle();
        if (actionUrl != null) {
            bd.putString(KEY_FCM_ACTION_URL, actionUrl);
        }
        if (data == null || data.isEmpty()) {
            return bd;
        }

        for (Map.Entry<String, String> entry : data.entrySet()) {
            bd.putString(entry.getKey(), entry.getValue());
        }
        return bd;
    }

    /**
     * Unsubscribes from the given topic; the name is kept as is. An empty topic runs onDone at
     * once. If messaging is unavailable, onDone is never run and the chain stops. The completion
     * listener runs onDone after success or failure alike.
     */
    private static void subscribeTopic(String interest, Runnable onDone) {
        if (TextUtils.isEmpty(interest)) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        FirebaseMessaging messaging = getMessaging();
         if (messaging == null) {
             return;
         }
        messaging.unsubscribeFromTopic(interest).addOnCompleteListener(task -> runOnTopicComplete(onDone, task)).addOnFailureListener(e -> onTopicFailure(interest, e));
    }

    public static void updateTopicSubscription() {
        String googleToken = SafePreferences.get("GoogleToken", "");
        new StringBuilder().append("GoogleToken: ").append(googleToken);
        // Topic choice: no info or a device login gives "not_vip_device_login", VIP gives an empty
        // topic (none), an unverified email gives "not_vip_not_verified", and anything else gives
        // "not_vip".
        UserInfo info = UserManager.getInstance().getUserInfoOrEmpty();
        String newInterest;
        if (info == null) {
            newInterest = "not_vip_device_login";
        } else if (UserManager.getInstance().isVipInfo(info)) {
            newInterest = "";
        } else if (info.is_device_login) {
            newInterest = "not_vip_device_login";
        } else if (!info.email_verified) {
            newInterest = "not_vip_not_verified";
        } else {
            newInterest = "not_vip";
        }
        // The wanted topic is stored before the early returns, so a running or retried chain picks
        // up the latest choice.
        SafePreferences.putString("newest_fcm_topic", newInterest);
        // Example: a verified non-VIP user whose stored topic is already "not_vip" needs no sync.
        // The lastTopic check also skips a target already requested in this process.
        if (SafePreferences.get("fcm_topic", "").equals(newInterest)) {
            return;
        }
        if (newInterest.equals(lastTopic)) {
            return;
        }
        lastTopic = newInterest;
        int version = topicVersion.updateAndGet(RequestCounter.INCREMENT);
        syncTopic(version);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // 获取消息来源
        String from = remoteMessage.getFrom();
        // 判断是否包含负载数据
        if (remoteMessage.getData().size() > 0) {
            onDataPayloadReceived();
        }
        // 检测消息是否包含通知数据
        if (remoteMessage.getNotification() != null) {
            new StringBuilder().append("Message Notification Title: ").append(remoteMessage.getNotification().getTitle());
            new StringBuilder().append("Message Notification Body: ").append(remoteMessage.getNotification().getBody());
        }

        // Without a messaging instance the method returns here, before any notification is shown.
        FirebaseMessaging messaging = getMessaging();
        if (messaging == null) {
            return;
        }

        // 获取 token
        messaging.getToken().addOnCompleteListener(task -> logGoogleToken(task));

        String title = "";
        String body = "";
        Uri imageUrl = null;
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
            imageUrl = remoteMessage.getNotification().getImageUrl();
        }

        // 获取数据
        Map<String, String> message = remoteMessage.getData();
        // Notification fields take precedence; data keys "title", "body" and "image" only fill
        // values still empty. A parse failure for the image is caught and leaves imageUrl null.
        if (message != null && !message.isEmpty()) {
            if (TextUtils.isEmpty(title)) {
                title = message.get("title");
            }
            if (TextUtils.isEmpty(body)) {
                body = message.get("body");
            }
            if (imageUrl == null) {
                try {
                    imageUrl = Uri.parse(message.get("image"));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        Bundle bd = bundleFromData(message);

        // 通知栏的展示由子类实现
        showPushNotification(getApplicationContext(), title, body, imageUrl, bd);
    }

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);

        // The token is kept under "GoogleToken", which updateTopicSubscription reads back.
        SafePreferences.putString("GoogleToken", s);
    }

    /**
     * Called on the service with the application context and the full data map as a Bundle without
     * an action URL. Display is left entirely to the subclass.
     */
    protected abstract void showPushNotification(Context ctx, String title, String body, Uri img, Bundle bundle);
}
