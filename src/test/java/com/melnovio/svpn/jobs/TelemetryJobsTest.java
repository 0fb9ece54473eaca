package com.melnovio.svpn.jobs;

import static com.melnovio.svpn.Launch.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.melnovio.common.connect.vpn.VpnPreparer;
import com.melnovio.common.hibernate.AppDB;
import com.melnovio.common.hibernate.Report;
import com.melnovio.common.hibernate.ReportDao;
import com.melnovio.common.report.ReportManager;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.R;
import com.melnovio.svpn.TikApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Job 36: the reports a connection makes are queued in Room and uploaded to the server's log
 * endpoint; while the server is out they stay queued, and the app's next start sends them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class, instrumentedPackages = "com.melnovio.svpn")
public class TelemetryJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    @Test
    @LazyApplication(LazyLoad.ON)
    public void connectionReportsReachTheLogEndpointAndWaitQueuedWhileTheServerIsOut() throws Exception {
        // A device the device-names database knows, set before the app (made lazily, in Launch.run) reads it.
        ShadowBuild.setDevice("a53g");
        ShadowBuild.setModel("SM-A500H");
        Activity home = Launch.run((name, texts) -> { });
        ConnectJobsTest.tapConnect(home);
        ConnectJobsTest.answerConsent(home, VpnPreparer.REQUEST_CODE_CONNECT, Activity.RESULT_OK);
        ConnectJobsTest.awaitStatus(home, R.string.connected);
        waitFor(() -> logStores(0).contains("client_connect_log") && queued().isEmpty());
        assertTrue(logStores(0).contains("client_connect_log"));
        // The device's market name, from the database the device-names library ships in its assets.
        assertTrue(Launch.server.uploads().toString().contains("{\"key\":\"deviceName\",\"value\":\"Galaxy A5\"}"));
        assertTrue(queued().toString(), queued().isEmpty());

        Launch.server.setDown(true);
        home.findViewById(R.id.fl_connect).performClick();
        ConnectJobsTest.awaitStatus(home, R.string.not_connected);
        waitFor(() -> !queued().isEmpty());
        List<Report> kept = Executors.newSingleThreadExecutor().submit(() -> AppDB.getInstance().getReportDao().findByIds(queued())).get();
        assertFalse(kept.isEmpty());

        int before = Launch.server.uploads().size();
        Launch.server.setDown(false);
        home.findViewById(R.id.fl_connect).performClick();
        ConnectJobsTest.awaitStatus(home, R.string.connected);
        // With the API host answering again, the host check takes its default path and sends
        // nothing; a stop sends only connect logs. The app's next start sends every store's queue.
        ReportManager.getInstance().startStartupFlow();
        waitFor(() -> queued().isEmpty());
        assertTrue(queued().toString(), queued().isEmpty());
        for (Report report : kept) {
            assertTrue(report.store, logStores(before).contains(report.store));
        }
    }

    /** The log stores of the uploads to the log endpoint, from the given upload on. */
    private static List<String> logStores(int from) {
        List<String> found = new ArrayList<>();
        List<JsonObject> uploads = Launch.server.uploads();
        for (JsonObject upload : uploads.subList(from, uploads.size())) {
            if ("/log".equals(upload.get("path").getAsString())) found.add(upload.getAsJsonObject("params").get("logstore").getAsString());
        }
        return found;
    }

    /** The ids of the reports in the app's Room queue, waiting or being sent. */
    private static List<Long> queued() {
        try {
            return Executors.newSingleThreadExecutor().submit(() -> {
                ReportDao dao = AppDB.getInstance().getReportDao();
                List<Long> ids = new ArrayList<>();
                for (String store : dao.findAllStores()) {
                    ids.addAll(dao.findPendingIds(store, Report.STATUS_PENDING, 1000));
                    ids.addAll(dao.findPendingIds(store, Report.STATUS_DONE, 1000));
                }
                return ids;
            }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
