package com.melnovio.svpn.jobs;

import static com.melnovio.svpn.Launch.waitFor;
import static com.melnovio.svpn.jobs.AccountJobsTest.follow;
import static com.melnovio.svpn.jobs.SettingsJobsTest.openFromDrawer;
import static com.melnovio.svpn.jobs.SettingsJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.melnovio.server.ApiServer;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;
import com.melnovio.svpn.activity.AboutActivity;
import com.melnovio.svpn.activity.SettingActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import okhttp3.HttpUrl;

/**
 * Job 37: when the API host goes out, the host test finds a backup endpoint that the host section
 * of the remote config names, and the app's requests move there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class HostFailoverJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    @Test
    public void afterAFewFailedUpdateChecksTheNextIsAnsweredByTheBackupEndpoint() throws Exception {
        ApiServer backup = ApiServer.start(0);
        try {
            HttpUrl at = HttpUrl.get(backup.baseUrl());
            FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("tik_eval_network",
                    "{\"enabled\":true,\"backupEndPoints\":[\"" + at.host() + ":" + at.port() + "\"]}"));
            SettingActivity settings = openFromDrawer(R.id.ll_nav_about, SettingActivity.class);
            tap(settings, R.id.rl_about);
            AboutActivity about = follow(settings, AboutActivity.class);
            Launch.server.stop();

            // The API host is out (its port closed): with no Settings check and no Connect, the
            // failing update checks move the app to the backup, which answers a later one.
            ShadowAlertDialog.reset();
            for (int i = 0; i < 10 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                tap(about, R.id.rl_update);
                long until = System.currentTimeMillis() + 2_000;
                waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || System.currentTimeMillis() > until);
            }
            assertTrue(backup.hits("/app/update-info") > 0);
            assertEquals("Update", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        } finally {
            backup.stop();
        }
    }
}
