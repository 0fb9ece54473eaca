/*
 * Drives one long scenario through the app's support screens against the ApiServer that Launch
 * starts. The home feedback icon opens the chat, where two typed questions must each get their
 * answer on screen and, for the first, in the message table. A reopened chat must show the whole
 * thread in order, with no 1970 times. Then the contact form and the feedback dialog must reject
 * bad input and post valid input, which posted reads back from the server's upload log. A
 * background thread moves Robolectric's clock with real time while waitFor repeats idle until a
 * condition holds or twenty seconds pass; start, click and waitFor all go through idle so queued
 * main-looper work has run before each check.
 */
package com.melnovio.svpn.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melnovio.common.user.UserManager;
import com.melnovio.server.ApiServer;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.MainActivity;
import com.melnovio.svpn.activity.SubmitResultActivity;
import com.melnovio.svpn.activity.SupportChatActivity;
import com.melnovio.svpn.activity.SupportSubmitActivity;
import com.melnovio.svpn.data.AppDatabase;
import com.melnovio.svpn.data.Message;
import com.melnovio.svpn.dialog.TikFeedbackDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import androidx.fragment.app.FragmentActivity;

/**
 * Jobs 30 and 32: support chat from the home feedback icon, the contact form behind it, and the
 * feedback dialog, against the server stand-in. One launch per class: a second Launch.run in the
 * same sandbox finds the first MainActivity still in the ActivityStack and does not start up.
 * The app's package is not instrumented, so that its wall clock is the real one (instrumented, it
 * reads Robolectric's, which starts in 1970), as the chat's times are the server's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class)
public class SupportJobsTest {
    /**
     * Taken out of Launch's static field once startServer has run, so posted can list what the app
     * uploaded; null until then and shared by the single test.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
        // The field is not public, so setAccessible must come before get; get(null) works because
        // the field is static.
        java.lang.reflect.Field field = Launch.class.getDeclaredField("server");
        field.setAccessible(true);
        server = (ApiServer) field.get(null);
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    @Test
    public void chatFromHomeIsAnsweredStoredAndShownAgainAndTheContactFormAndFeedbackCheckAndSend() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity main = home();
        // Started after home() and before the first click, so the shadow clock keeps moving while
        // the test waits on the server; the test's last line interrupts it.
        Thread clock = runningClock();
        main.findViewById(R.id.feedback).performClick();
        // getNextStartedActivity takes the intent the click recorded, and start asserts it names
        // SupportChatActivity before building that screen.
        Activity chat = start(shadowOf(app).getNextStartedActivity(), SupportChatActivity.class);
        // List.contains compares whole strings, so one TextView must hold exactly "Cannot
        // connect", not just a text starting with it.
        waitFor(() -> texts(chat).contains("Cannot connect"));

        ((EditText) chat.findViewById(R.id.et_input)).setText("Cannot connect today");
        chat.findViewById(R.id.iv_send).performClick();
        String answer = "Try another region, or switch the protocol in Settings.";
        waitFor(() -> texts(chat).contains(answer));
        // After the answer the list's footer shows its end part.
        ConnectJobsTest.reachable(chat.findViewById(R.id.root_load_end));
        int user = UserManager.getInstance().getUserId();
        // The DAO read runs on a one-off executor off the main thread, and get() blocks until its
        // list comes back.
        List<Message> stored = Executors.newSingleThreadExecutor().submit(() -> AppDatabase.getInstance(app).messageDao().getPage(user, 0, 10, false, false)).get();
        // Two rows, the first question and its answer, so the first send stored exactly one
        // message per side.
        assertEquals(2, stored.size());
        for (Message row : stored) {
            // Each row is matched by its side: assistant rows must hold the answer and every other
            // row the typed question.
            assertEquals(row.isAssistant() ? answer : "Cannot connect today", row.getContent());
        }

        // The next question comes a second later, as typed: the server's times count whole seconds.
        Thread.sleep(1000);
        ((EditText) chat.findViewById(R.id.et_input)).setText("Restore purchase please");
        chat.findViewById(R.id.iv_send).performClick();
        String answer2 = "Open the side menu and tap Restore purchases.";
        waitFor(() -> texts(chat).contains(answer2));

        chat.finish();
        // A fresh intent rebuilds the chat after the first one finished, so all four messages must
        // be loaded again instead of read from the old screen's views.
        Activity again = start(new Intent(app, SupportChatActivity.class), SupportChatActivity.class);
        waitFor(() -> texts(again).contains(answer2));
        List<String> thread = Arrays.asList("Cannot connect today", answer, "Restore purchase please", answer2);
        List<String> shown = texts(again);
        // retainAll keeps only the four thread strings, in view-tree order and with any repeats.
        // For example, a header label and the four messages shrink to the four messages, so
        // equality proves each is shown once and in sequence.
        List<String> inOrder = new ArrayList<>(shown);
        inOrder.retainAll(thread);
        assertEquals(thread, inOrder);
        // A message time taken from the shadow clock instead of the server would show that year.
        assertFalse(shown.toString(), shown.toString().contains("1970"));

        // The contact link sits in the window, below the list.
        again.getWindow().getDecorView().requestLayout();
        idle();
        View hint = ConnectJobsTest.reachable(again.findViewById(R.id.tv_hint));
        // getGlobalVisibleRect returns false when no part of the view lies inside the window.
        assertTrue("contact link out of the window", hint.getGlobalVisibleRect(new Rect()));
        hint.performClick();
        Activity form = start(shadowOf(app).getNextStartedActivity(), SupportSubmitActivity.class);
        TextView emailHint = form.findViewById(R.id.tv_email_hint);
        ((EditText) form.findViewById(R.id.et_content_input)).setText("The line drops every hour");
        // With content but no email, the form must show the required-field message under the email
        // field.
        click(form, R.id.tv_submit);
        assertEquals(app.getString(R.string.hint_this_field_required), emailHint.getText().toString());
        ((EditText) form.findViewById(R.id.et_email_addr)).setText("user@example");
        click(form, R.id.tv_submit);
        // "user@example" must get the format message instead of the required one.
        assertEquals(app.getString(R.string.hint_invalid_email_format), emailHint.getText().toString());
        // Neither rejected try may reach the contact endpoint.
        assertTrue(posted("/app/customer/contact").isEmpty());

        ((EditText) form.findViewById(R.id.et_email_addr)).setText("user@example.com");
        click(form, R.id.tv_submit);
        // Polls until the valid form closes itself; the intent it started must then be the result
        // screen.
        waitFor(form::isFinishing);
        Activity result = start(shadowOf(app).getNextStartedActivity(), SubmitResultActivity.class);
        // The result screen says the request was sent; its button closes it.
        assertTrue(texts(result).toString(), texts(result).contains(app.getString(R.string.hint_submit_success)));
        TextView close = result.findViewById(R.id.tv_submit);
        assertEquals(app.getString(R.string.close), close.getText().toString());
        close.performClick();
        assertTrue(result.isFinishing());
        // get(0) is the valid post, since the two rejected tries posted nothing.
        JsonObject contact = posted("/app/customer/contact").get(0);
        assertEquals("user@example.com", contact.get("email").getAsString());
        assertEquals("The line drops every hour", contact.get("description").getAsString());

        // Shown on the home activity from launch, which still runs under the chat and form
        // screens.
        TikFeedbackDialog dialog = new TikFeedbackDialog();
        dialog.show(((FragmentActivity) main).getSupportFragmentManager(), "feedback");
        idle();
        View root = dialog.getDialog().getWindow().getDecorView();
        assertEquals("Your email (required)", ((EditText) root.findViewById(R.id.et_mail)).getHint().toString());
        ((EditText) root.findViewById(R.id.et_feedback)).setText("Slow at night");
        ((EditText) root.findViewById(R.id.et_mail)).setText("nobody");
        // "nobody" is not an address, so after idle the dialog must still be showing and nothing
        // is posted.
        click(root, R.id.btn_feedback_submit);
        idle();
        assertTrue(dialog.getDialog().isShowing());

        ((EditText) root.findViewById(R.id.et_mail)).setText("user@example.com");
        click(root, R.id.btn_feedback_submit);
        // The post runs off the main thread, so the server's upload list is polled.
        waitFor(() -> !posted("/app/feedbacks").isEmpty());
        JsonObject feedback = posted("/app/feedbacks").get(0);
        assertEquals("user@example.com", feedback.get("contact").getAsString());
        assertEquals("Slow at night", feedback.get("description").getAsString());
        // getDialog turns null once the fragment's dialog is torn down, which shows the dialog
        // closed itself after a good send.
        waitFor(() -> dialog.getDialog() == null);
        // interrupt ends the clock loop either at its Thread.interrupted check or through the
        // InterruptedException from sleep.
        clock.interrupt();
    }

    /**
     * A phone's clocks run on while the app waits for the server; Robolectric's stand still between
     * the test's idles. This one keeps them going with the real time (the server's times are real).
     */
    private static Thread runningClock() {
        Thread clock = new Thread(() -> {
            // last moves to now after every turn, so each advance covers the real time since the
            // previous one, sleep included. For example, a turn that took 1.3 ms moves the shadow
            // clock 1.3 ms.
            for (long last = System.nanoTime(), now; !Thread.interrupted(); last = now) {
                now = System.nanoTime();
                ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // As a daemon the thread cannot keep the JVM alive if the test ends without interrupting
        // it.
        clock.setDaemon(true);
        clock.start();
        return clock;
    }

    /** ButterKnife takes one click per main-loop turn. */
    private static void click(Activity screen, int id) throws InterruptedException {
        click(screen.getWindow().getDecorView(), id);
    }

    private static void click(View root, int id) throws InterruptedException {
        // Runs pending main-loop work first, so the previous click has been handled before this
        // one lands.
        idle();
        root.findViewById(id).performClick();
    }

    private static Activity home() throws Exception {
        List<String> screens = new ArrayList<>();
        // Each screen's name and texts are recorded only to serve as the failure message when
        // launch does not end on MainActivity.
        Activity main = Launch.run((name, texts) -> screens.add(name + " " + texts));
        assertTrue(screens.toString(), main instanceof MainActivity);
        return main;
    }

    private static List<JsonObject> posted(String path) {
        List<JsonObject> found = new ArrayList<>();
        // Each upload carries its request path and params; the params of matching paths are
        // returned in upload order, so index 0 is the earliest.
        for (JsonObject upload : server.uploads()) {
            if (path.equals(upload.get("path").getAsString())) found.add(upload.getAsJsonObject("params"));
        }
        return found;
    }

    private static Activity start(Intent intent, Class<? extends Activity> expected) throws Exception {
        // Fails if the intent does not target the expected screen, before Robolectric builds it
        // through create, start and resume with setup.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs what is due by the running clock. */
    private static void idle() throws InterruptedException {
        // Runs main-looper tasks due by the shadow clock, then sleeps 20 ms of real time so
        // background work and the clock thread can move on.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is twenty seconds of wall time; once past it the assertion fails the test
        // with "timed out".
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    private static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out the decor at an exact 1080 by 1920 sizes views added since the
        // last pass before they are read.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Visibility is not checked, so hidden TextViews with text are listed too; EditText is a
        // TextView, so typed field input is included as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
