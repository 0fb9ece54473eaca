/*
 * Drives the support thread screen for a user's ticket and checks each step against the server's
 * copy of the notes. Sending a first note creates the ticket. The server then adds an answer, and
 * a freshly opened screen shows both notes in order with dated times. An image is picked by
 * answering the picker with a file in the cache, and it is sent as a third note. open builds the
 * screen from its own intent, shown reads the adapter's notes, and notes fetches the ticket with
 * the user's access token.
 */
package com.melnovio.svpn.jobs;

import static com.melnovio.svpn.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.melnovio.common.ticket.entity.Note;
import com.melnovio.common.user.UserManager;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.SupportDetailActivity;
import com.melnovio.svpn.adapter.SupportChatAdapter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.support.TicketManager;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Job 31: a support ticket's thread, by the screen's own intent (nothing routes to it). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class SupportDetailJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    @Test
    public void aSentNoteOpensATicketWhoseThreadComesBackWithTheAnswerAndAPickedImageIsSentAsAReply() throws Exception {
        // Home is started first so the app is set up before the detail screen is built from its
        // own intent.
        Launch.run((name, texts) -> { });
        SupportDetailActivity detail = open();
        ((EditText) detail.findViewById(R.id.et_input)).setText("My line drops");
        detail.findViewById(R.id.iv_send).performClick();
        // The first note creates the ticket, so the wait needs both the ticket and one stored
        // note.
        waitFor(() -> TicketManager.getInstance().getTicket() != null && notes().size() == 1);
        assertEquals("My line drops", notes().get(0).getAsJsonObject().get("content").getAsString());

        // The answer is added only on the server; the screen is reopened below to show it.
        Launch.server.replyToTicket(TicketManager.getInstance().getTicket().getId(), "We moved you to a new line.");
        detail.finish();
        SupportDetailActivity again = open();
        waitFor(() -> shown(again).contains("We moved you to a new line."));
        assertEquals(Arrays.asList("My line drops", "We moved you to a new line."), shown(again));
        RecyclerView rows = again.findViewById(R.id.recyclerView);
        // There are two rows, one per note, and each time label must start with the current year
        // followed by a dash.
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            String time = ((TextView) rows.getChildAt(i).findViewById(R.id.tv_time)).getText().toString();
            assertTrue(time, time.startsWith(java.time.Year.now() + "-"));
        }

        ShadowLooper.idleMainLooper();
        again.findViewById(R.id.iv_file).performClick();
        // The pick is answered by hand with RESULT_OK and a file URI, standing in for the system
        // picker.
        ShadowActivity.IntentForResult pick = shadowOf(again).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File image = new File(again.getCacheDir(), "screenshot.png");
        // The picked file is written to the screen's cache directory so that the returned file URI
        // points at a real file.
        Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        shadowOf(again).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        // Three notes are expected: the first message, the server's answer and the image reply.
        waitFor(() -> notes().size() == 3);
        JsonArray images = notes().get(2).getAsJsonObject().getAsJsonArray("images");
        assertEquals(1, images.size());
        // The server stores the image under a relative key that starts with ticket/.
        assertTrue(images.toString(), images.get(0).getAsString().startsWith("ticket/"));
        List<?> thread = ((SupportChatAdapter) ((RecyclerView) again.findViewById(R.id.recyclerView)).getAdapter()).getData();
        // The screen's last note must show the image as the server base URL, then /uploads/, then
        // that key.
        assertEquals(Launch.server.baseUrl() + "/uploads/" + images.get(0).getAsString(), ((Note) thread.get(thread.size() - 1)).getImages().get(0));
    }

    /**
     * Builds the screen from a plain explicit intent and idles the main looper so its setup work
     * has run before the screen is returned.
     */
    private static SupportDetailActivity open() {
        SupportDetailActivity screen = Robolectric.buildActivity(SupportDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SupportDetailActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * Collects each note's content in adapter order; the cast throws if the adapter holds anything
     * other than a Note.
     */
    private static List<String> shown(SupportDetailActivity screen) {
        List<String> texts = new ArrayList<>();
        for (Object note : ((SupportChatAdapter) ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter()).getData()) {
            texts.add(((Note) note).getContent());
        }
        return texts;
    }

    /** The notes of the user's ticket as the server holds them. */
    private static JsonArray notes() {
        // Reads the ticket with the user's access token. getTicket must be non-null here,
        // otherwise the NullPointerException it causes is wrapped as an AssertionError below.
        Request request = new Request.Builder().url(Launch.server.baseUrl() + "/ticket/" + TicketManager.getInstance().getTicket().getId())
                .header("Authorization", UserManager.getInstance().getAccessToken()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            JsonElement data = JsonParser.parseString(response.body().string()).getAsJsonObject().get("data");
            // A reply without data gives an empty array, so size checks inside waits read zero
            // instead of throwing.
            return data == null ? new JsonArray() : data.getAsJsonObject().getAsJsonArray("notes");
        } catch (Exception e) {
            // Network or parse failures become an AssertionError, which the wait lambdas can throw
            // without declaring checked exceptions.
            throw new AssertionError(e);
        }
    }
}
