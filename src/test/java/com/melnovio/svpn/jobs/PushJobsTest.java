/*
 * Feeds messages straight into TikFcmService as Firebase would deliver them, then acts as the
 * user. deliverAndTap finds the posted notification by title and fires its tap. It then hands the
 * resulting intent to the running home as a new intent and reports what home starts in turn. home
 * is a static field because the static helpers need it, and every push in the test runs against
 * that one activity in sequence. The last part shows a Firebase in-app card through the service
 * and checks that its click reaches the callbacks.
 */
package com.melnovio.svpn.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplayCallbacks;
import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.Button;
import com.google.firebase.inappmessaging.model.CardMessage;
import com.google.firebase.inappmessaging.model.Text;
import com.google.firebase.messaging.RemoteMessage;
import com.melnovio.common.component.BaseFcmService;
import com.melnovio.common.utils.SafePreferences;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.TikFcmService;
import com.melnovio.svpn.activity.MainActivity;
import com.melnovio.svpn.activity.RegionListActivity;
import com.melnovio.svpn.fragment.QuickConnectDialog;
import com.melnovio.svpn.route.ContainerActivity;
import com.melnovio.svpn.route.Page;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Job 35: pushes delivered to the app while home runs; the tap on each notification brings home
 * back with its payload, whose app-scheme action opens or does its thing; an in-app card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class PushJobsTest {
    private static Activity home;

    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    @Test
    public void eachPushActionOpensItsScreenOrSettingAndAnInAppCardReportsItsClick() throws Exception {
        home = Launch.run((name, texts) -> { });
        ShadowLooper.idleMainLooper();
        // Clears the application's queue of started activities so deliverAndTap sees only starts
        // the pushes cause.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }

        // Besides its jump URL this push carries toast fields: the tap opens the region list, and
        // the dialog shows the toast body and opens the paywall container in style "standard" from
        // its first action.
        Bundle offer = push("Faster lines", "TikVPN://LineView");
        offer.putString(BaseFcmService.KEY_TOAST_TITLE, "New lines in Tokyo");
        offer.putString(BaseFcmService.KEY_TOAST_BODY, "Half price this week");
        offer.putString(BaseFcmService.KEY_PRIMARY_BTN, "See plans");
        offer.putString(BaseFcmService.KEY_ACTION_URL, "TikVPN://GoodsView");
        assertEquals(Collections.singletonList(RegionListActivity.class.getName()), deliverAndTap(offer));
        Dialog toast = ShadowDialog.getLatestDialog();
        assertEquals("Half price this week", ((TextView) toast.findViewById(R.id.dialog_message)).getText().toString());
        toast.findViewById(R.id.dialog_action_choose_a).performClick();
        Intent paywall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), paywall.getComponent().getClassName());
        assertEquals("standard", paywall.getStringExtra(Page.KEY_STYLE));

        // The region name arrives URL-encoded as New%20York and home must show it decoded, then
        // toast a text ending with tips_reset_sel_server_proto.
        deliverAndTap(push("Try New York", "TikVPN://reset?category_id=1&region_id=101&region_name=New%20York&proto=auto"));
        assertEquals("New York", ((TextView) home.findViewById(R.id.location)).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(home.getString(R.string.tips_reset_sel_server_proto)));

        // This URL starts no screen; a QuickConnectDialog fragment must join home's fragments
        // instead.
        deliverAndTap(push("Streaming", "TikVPN://TikTokListView"));
        assertTrue(((FragmentActivity) home).getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof QuickConnectDialog));

        // A push left untapped: the next one takes its notification, and a tap on it carries the new payload.
        Robolectric.setupService(TikFcmService.class).onMessageReceived(new RemoteMessage(push("Later", "TikVPN://LineView")));
        // The notification is found by the title "Thanks", so the tap carries the new payload; its
        // genericAction must record one completion for pushId promo7 as JSON in preferences.
        deliverAndTap(push("Thanks", "TikVPN://genericAction?action=pushComplete&pushId=promo7"));
        assertEquals("{\"promo7\":1}", SafePreferences.get("KEY_PUSH_COMPLETES", ""));

        List<Action> clicked = new ArrayList<>();
        Action open = new Action("TikVPN://LineView", new Button(new Text("Open", "#FFFFFF"), "#2196F3"));
        // The card has a primary action and no secondary one; messageDismissed throws, so a
        // dismissal instead of a click fails the test.
        TikFcmService.showInAppMessage(new CardMessage(new Text("Weekend deal", "#000000"), new Text("Two months free", "#000000"),
                open, null, Collections.emptyMap()), new FirebaseInAppMessagingDisplayCallbacks() {
            @Override
            public Task<Void> messageClicked(Action action) {
                clicked.add(action);
                return Tasks.forResult(null);
            }

            @Override
            public Task<Void> messageDismissed(InAppMessagingDismissType dismissType) {
                throw new AssertionError("dismissed " + dismissType);
            }
        });
        Dialog card = ShadowDialog.getLatestDialog();
        assertEquals("Weekend deal", ((TextView) card.findViewById(R.id.dialog_title)).getText().toString());
        TextView button = card.findViewById(R.id.dialog_action_choose_a);
        assertEquals("Open", button.getText().toString());
        button.performClick();
        // The click must hand the very same Action to the callbacks and close the card.
        assertEquals(Collections.singletonList(open), clicked);
        assertFalse(card.isShowing());
    }

    /**
     * Builds the data the service gets: gcm.notification.title and gcm.notification.body are the
     * keys RemoteMessage reads a notification's title and body from, and KEY_JUMP_URL holds the
     * app-scheme target.
     */
    private static Bundle push(String title, String jumpUrl) {
        Bundle message = new Bundle();
        message.putString("gcm.notification.title", title);
        message.putString("gcm.notification.body", "Tap to see");
        message.putString(BaseFcmService.KEY_JUMP_URL, jumpUrl);
        return message;
    }

    /** The message through the app's messaging service, then its notification tapped: the screens it opened. */
    private static List<String> deliverAndTap(Bundle message) throws Exception {
        Robolectric.setupService(TikFcmService.class).onMessageReceived(new RemoteMessage(message));
        Notification shown = null;
        // Keeps the last posted notification whose title matches the message's; assertNotNull
        // fails when none was posted.
        for (Notification n : shadowOf(home.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (message.getString("gcm.notification.title").equals(n.extras.getString(Notification.EXTRA_TITLE))) shown = n;
        }
        assertNotNull(shown);
        // Sending the content intent records a MainActivity start at the application level rather
        // than launching it.
        shown.contentIntent.send();
        Intent tap = shadowOf(home.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // On top already, home takes it as a new intent (SINGLE_TOP) and resumes.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, tap);
        DeepLinkJobsTest.resume(home);
        List<String> opened = new ArrayList<>();
        // Collects every start home made in response, using the action, which may be null, for
        // intents that name no component.
        for (Intent next; (next = shadowOf(home.getApplication()).getNextStartedActivity()) != null; ) {
            opened.add(next.getComponent() == null ? next.getAction() : next.getComponent().getClassName());
        }
        return opened;
    }
}
