/*
 * Covers the about screen and the language picker, both reached from settings opened through the
 * drawer. About must show the server's update dialog and open the terms and privacy pages in the
 * in-app web view. After six taps on the icon it must upload a log zip bigger than an empty one;
 * the size is found in the server's record of uploads. Choosing French must store the setting and
 * restart home in a cleared new task, in French. Choosing Arabic by touch must give a rebuilt home
 * a right-to-left layout. Both homes are built by hand from the captured restart intents.
 */
package com.melnovio.svpn.jobs;

import static com.melnovio.svpn.Launch.waitFor;
import static com.melnovio.svpn.jobs.AccountJobsTest.follow;
import static com.melnovio.svpn.jobs.SettingsJobsTest.openFromDrawer;
import static com.melnovio.svpn.jobs.SettingsJobsTest.tap;
import static com.melnovio.svpn.jobs.SettingsJobsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.web.WebViewActivity;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.AboutActivity;
import com.melnovio.svpn.activity.LanguageActivity;
import com.melnovio.svpn.activity.MainActivity;
import com.melnovio.svpn.activity.SettingActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * Jobs 22 and 21, both reached from the settings screen: one start per JVM, so they run in one
 * test, about first, as the language change restarts home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class LanguageAboutJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    /**
     * Taps one row, follows the web screen it opens, and returns the URL that screen's web view
     * loaded last.
     */
    private static String pageOf(AboutActivity about, int row) {
        tap(about, row);
        WebViewActivity page = follow(about, WebViewActivity.class);
        return shadowOf(StreamJobsTest.webView(page.getWindow().getDecorView())).getLastLoadedUrl();
    }

    private static boolean logUploaded() {
        return logZipSize() >= 0;
    }

    /** The size of the uploaded log zip as the server got it, -1 before the upload. */
    private static int logZipSize() {
        // Searches every upload the server got for one at the log path. It returns the size field
        // of that upload's first object-valued parameter.
        for (JsonObject upload : Launch.server.uploads()) {
            if (!upload.get("path").getAsString().equals("/log/file")) continue;
            for (Map.Entry<String, JsonElement> part : upload.getAsJsonObject("params").entrySet()) {
                if (part.getValue().isJsonObject()) return part.getValue().getAsJsonObject().get("size").getAsInt();
            }
        }
        return -1;
    }

    @Test
    public void aboutChecksUpdateOpensPagesAndUploadsLogsThenLanguageRestartsHome() throws Exception {
        SettingActivity settings = openFromDrawer(R.id.ll_nav_about, SettingActivity.class);
        tap(settings, R.id.rl_about);
        AboutActivity about = follow(settings, AboutActivity.class);

        ShadowAlertDialog.reset();
        tap(about, R.id.rl_update);
        // The update check goes to the server, so the dialog appears asynchronously.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", shadowOf(update).getTitle().toString());
        assertEquals("Faster connects.", shadowOf(update).getMessage().toString());

        assertEquals("https://example.invalid/terms", pageOf(about, R.id.rl_service));
        assertEquals("https://example.invalid/privacy", pageOf(about, R.id.rl_private));

        // The upload starts on the sixth quick tap on the icon.
        for (int i = 0; i < 6; i++) tap(about, R.id.iv_icon);
        waitFor(LanguageAboutJobsTest::logUploaded);
        assertTrue(logUploaded());
        // The app's log lines since its start are in the zip: an empty zip is 22 bytes.
        assertTrue("log zip of " + logZipSize() + " bytes", logZipSize() > 22);
        // The success toast can come after the server has the upload, so it is waited for
        // separately.
        waitFor(() -> about.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(about.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());

        tap(settings, R.id.rl_language);
        LanguageActivity language = follow(settings, LanguageActivity.class);
        // Lets the list lay out before checking its last row.
        Launch.idle();
        // The eight rows scroll: the last one keeps its size.
        ConnectJobsTest.reachable(language.findViewById(R.id.setting_russian));
        tap(language, R.id.setting_france);
        assertEquals("fr", AppConfigManager.getInstance().getSelectLanguage());
        // The language change shows up as a started intent to home, and the test builds home from
        // that intent to check the applied locale.
        Intent restart = shadowOf(language).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Exactly new task plus clear task, with no other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("fr", home.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The connect label and the copy row both read in French, showing the resources were
        // reloaded and not only the stored setting changed.
        assertEquals("Connecter", RewardJobsTest.text(home, R.id.loading_inner));
        TextView copyRow = (TextView) ((ViewGroup) home.findViewById(R.id.ll_raw_user_info)).getChildAt(0);
        assertEquals("Copier les identifiants utilisateur et appareil", copyRow.getText().toString());

        // Arabic, tapped with a finger, lays home out right to left.
        tap(settings, R.id.rl_language);
        LanguageActivity arabic = follow(settings, LanguageActivity.class);
        // Arabic is chosen through a touch event rather than performClick.
        touch(arabic, R.id.setting_alabo, R.id.setting_alabo);
        assertEquals("ar", AppConfigManager.getInstance().getSelectLanguage());
        MainActivity rtlHome = Robolectric.buildActivity(MainActivity.class, shadowOf(arabic).getNextStartedActivity()).setup().get();
        Launch.idle();
        // Read after idle, on the content root, so the layout direction inherited from the
        // configuration has been resolved.
        assertEquals(View.LAYOUT_DIRECTION_RTL, rtlHome.findViewById(android.R.id.content).getLayoutDirection());
    }
}
