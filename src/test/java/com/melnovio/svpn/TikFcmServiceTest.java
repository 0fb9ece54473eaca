/*
 * Feeds a hand-built push payload to the messaging service and reads the posted notification back
 * from the shadow NotificationManager. It then replays the tap: the extras of the notification's
 * content intent are unpacked and handed to the push handler, which runs on a plain
 * FragmentActivity marked as resumed. The test ends by checking which screen that activity
 * started.
 */
package com.melnovio.svpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.RemoteMessage;
import com.melnovio.common.BaseApp;
import com.melnovio.common.component.BaseFcmService;
import com.melnovio.svpn.activity.LoginActivity;
import com.melnovio.svpn.activity.MainActivity;
import com.tordevio.core.FobApp;
import com.tordevio.core.activity.ActivityStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 35: a push becomes the app's notification; its tap carries the payload to the main screen, whose app-scheme action opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class TikFcmServiceTest {

    @Test
    public void pushIsShownAndItsTapOpensTheScreenOfItsAction() {
        Context app = RuntimeEnvironment.getApplication();
        // The static hooks are set by hand: the core application reference and the main activity
        // class that a tapped notification targets.
        FobApp.application = RuntimeEnvironment.getApplication();
        BaseApp.mainActivityClass = MainActivity.class;
        // The gcm.notification keys are the ones RemoteMessage reads as the notification's title
        // and body; the jump URL key carries the app-scheme action.
        Bundle message = new Bundle();
        message.putString("gcm.notification.title", "Sign in");
        message.putString("gcm.notification.body", "Keep your devices in sync");
        message.putString(BaseFcmService.KEY_JUMP_URL, "TikVPN://LoginView");
        Robolectric.setupService(TikFcmService.class).onMessageReceived(new RemoteMessage(message));

        // get(0) relies on this being the only notification posted in the test's fresh sandbox.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Sign in", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Keep your devices in sync", shown.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent of the content PendingIntent is what a tap would fire, and it must
        // target MainActivity.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // The main screen, resumed (the app's activity callbacks record it), acts on the tap's payload.
        FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The resumed activity is set before handling and cleared right after, as the activity
        // callbacks would record it, so that the handler has a screen to start the action's
        // activity from.
        ActivityStack.getInstance().setResumedActivity(main);
        TikFcmService.handlePushBundle(main, BaseFcmService.consumeFcmBundle(tap), false);
        ActivityStack.getInstance().clearResumedActivity(main);
        // The login screen must be started from main itself, which shows that the jump URL was
        // mapped to LoginActivity.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
    }
}
