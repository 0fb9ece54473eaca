/*
 * Checks how BaseFcmService turns an incoming push into notification arguments and a payload
 * Bundle, and how that payload is pulled from a tray-tap Intent. The Fcm subclass records what
 * showPushNotification receives, and receive runs one message through a fresh service and drains
 * the main looper before the recorded fields are read.
 */
package com.melnovio.common.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 35: a push message becomes the notification text and the Bundle whose keys the app acts on. */
@RunWith(RobolectricTestRunner.class)
public class PushPayloadTest {

    /**
     * Captures the arguments of the last showPushNotification call so the tests can assert on
     * them; nothing is posted to the tray.
     */
    public static class Fcm extends BaseFcmService {
        String title;
        String body;
        Uri image;
        Bundle bundle;

        @Override
        protected void showPushNotification(Context ctx, String title, String body, Uri img, Bundle bundle) {
            this.title = title;
            this.body = body;
            this.image = img;
            this.bundle = bundle;
        }
    }

    private static Fcm receive(Bundle message) {
        Fcm service = Robolectric.setupService(Fcm.class);
        service.onMessageReceived(new RemoteMessage(message));
        // Idles the main looper so any work the service posted there has run before the captured
        // fields are read.
        ShadowLooper.idleMainLooper();
        return service;
    }

    @Test
    public void notificationWinsOverDataAndDataBecomesTheBundle() {
        Bundle message = new Bundle();
        // The sender key is set only to show that it is kept out of the payload Bundle, as the
        // last assertion checks.
        message.putString("from", "/topics/not_vip");
        message.putString("gcm.notification.title", "Sale");
        message.putString("gcm.notification.body", "Half price");
        // A data title sits beside the notification title; the expected result is that the
        // notification block wins.
        message.putString("title", "ignored");
        message.putString(BaseFcmService.KEY_JUMP_URL, "app://main/shop");
        Fcm service = receive(message);
        assertEquals("Sale", service.title);
        assertEquals("Half price", service.body);
        assertNull(service.image);
        assertEquals("app://main/shop", service.bundle.getString(BaseFcmService.KEY_JUMP_URL));
        assertFalse(service.bundle.containsKey("from"));

        // With no notification block, title, body and image are expected to come from the data
        // keys, with the image parsed into a Uri.
        Bundle dataOnly = new Bundle();
        dataOnly.putString("title", "Hi");
        dataOnly.putString("body", "Come back");
        dataOnly.putString("image", "https://example.org/a.png");
        service = receive(dataOnly);
        assertEquals("Hi", service.title);
        assertEquals("Come back", service.body);
        assertEquals(Uri.parse("https://example.org/a.png"), service.image);
    }

    @Test
    public void trayTapPayloadIsTakenFromTheIntentOnce() {
        Intent intent = new Intent();
        intent.putExtra(BaseFcmService.KEY_JUMP_URL, "app://main/shop");
        intent.putExtra(BaseFcmService.KEY_TOAST_TITLE, "Done");
        // This extra is not an app key: getFcmBundle is expected to copy only the two app keys,
        // giving size 2, and to take the jump URL out of the Intent while this extra stays.
        intent.putExtra("google.message_id", "0:1");

        Bundle payload = BaseFcmService.getFcmBundle(intent);
        assertEquals(2, payload.size());
        assertEquals("app://main/shop", payload.getString(BaseFcmService.KEY_JUMP_URL));
        assertFalse(intent.hasExtra(BaseFcmService.KEY_JUMP_URL));
        assertTrue(intent.hasExtra("google.message_id"));

        // The first consume still yields the toast title, and a second call yields null, so the
        // same tap payload is not acted on twice.
        assertEquals("Done", BaseFcmService.consumeFcmBundle(intent).getString(BaseFcmService.KEY_TOAST_TITLE));
        assertNull(BaseFcmService.consumeFcmBundle(intent));
    }
}
