/*
 * Checks that a queued event report survives failed uploads and leaves Room once an upload
 * succeeds. setUp starts a fresh ApiServer for each test, points the base URL property,
 * ApiConstants and BestUrlManager at it, and replaces RxJava's io scheduler with trampoline so
 * upload work runs on the calling thread; tearDown undoes these. pending reads the pending rows of
 * the event store, filtered by event name, and uploaded searches what the server received.
 */
package com.melnovio.common.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.melnovio.common.api.ApiConstants;
import com.melnovio.common.api.BestUrlManager;
import com.melnovio.common.api.HttpClientManager;
import com.melnovio.common.hibernate.AppDB;
import com.melnovio.common.hibernate.Report;
import com.melnovio.common.hibernate.ReportDao;
import com.melnovio.server.ApiServer;
import com.tordevio.core.FobApp;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** Job 36: a report whose upload fails stays queued in Room; the next round uploads it to the server and drops it. */
@RunWith(RobolectricTestRunner.class)
public class ReportUploadTest {

    private ApiServer server;
    private String savedBaseUrlProperty;
    private String savedHostsUrl;

    // Off the main thread (Room), with the io scheduler run in place, so each call returns when its upload is done.
    private static <T> T offMain(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    private static List<Report> pending(String event) throws Exception {
        ReportDao dao = AppDB.getInstance().getReportDao();
        // Pending ids and then their rows, at most 100, both read on a worker thread for Room;
        // rows of other events are dropped by a substring match on data.
        List<Report> rows = offMain(() -> dao.findByIds(dao.findPendingIds(ReportManager.EVENT_STORE, Report.STATUS_PENDING, 100)));
        rows.removeIf(row -> !row.data.contains(event));
        return rows;
    }

    private boolean uploaded(String event) {
        // Matches on the JSON text of each upload, so any upload whose body holds the event name
        // counts.
        for (JsonObject upload : server.uploads()) {
            if (upload.toString().contains(event)) {
                return true;
            }
        }
        return false;
    }

    @Before
    public void setUp() throws Exception {
        FobApp.application = RuntimeEnvironment.getApplication();
        // Trampoline runs io work in place; tearDown sets the handler back to null so later tests
        // get the normal io scheduler.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        server = ApiServer.start(0);
        savedBaseUrlProperty = System.getProperty(ApiConstants.BASE_URL_PROPERTY);
        savedHostsUrl = BestUrlManager.getBestUrl("hosts");
        System.setProperty(ApiConstants.BASE_URL_PROPERTY, server.baseUrl());
        ApiConstants.init(server.baseUrl(), "en");
        BestUrlManager.init(RuntimeEnvironment.getApplication());
        HttpClientManager.getInstance(RuntimeEnvironment.getApplication());
        // Tables are cleared so that rows from earlier tests cannot show up in pending.
        offMain(() -> {
            AppDB.getInstance().clearAllTables();
            return null;
        });
    }

    @After
    public void tearDown() {
        server.stop();
        RxJavaPlugins.setIoSchedulerHandler(null);
        if (savedBaseUrlProperty != null) {
            System.setProperty(ApiConstants.BASE_URL_PROPERTY, savedBaseUrlProperty);
        }
        BestUrlManager.setBestUrl("hosts", savedHostsUrl);
    }

    @Test
    public void failedUploadsKeepTheReportQueuedAndTheNextRoundUploadsAndDropsIt() throws Exception {
        // Binding port 0 takes a free loopback port, and the socket closes when the try ends, so
        // hosts points at a port nothing listens on and uploads fail to connect.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            BestUrlManager.setBestUrl("hosts", "http://127.0.0.1:" + closed.getLocalPort() + "/api/2");
        }
        // reportEvent queues the report; because the upload fails, exactly one pending row is
        // expected.
        offMain(() -> {
            ReportManager.reportEvent("first_open");
            return null;
        });
        List<Report> queued = pending("first_open");
        assertEquals(1, queued.size());

        // A retry round that fails again hands the report back to the queue, once.
        offMain(() -> {
            // refreshIfStale runs a retry round that fails again; the row keeps the same id, so it
            // was handed back rather than inserted again.
            ReportManager.getInstance().refreshIfStale();
            return null;
        });
        List<Report> kept = pending("first_open");
        assertEquals(1, kept.size());
        assertEquals(queued.get(0).id, kept.get(0).id);

        // With hosts back on the live server, the next round uploads the report and deletes its
        // row.
        BestUrlManager.setBestUrl("hosts", server.baseUrl());
        offMain(() -> {
            ReportManager.getInstance().refreshIfStale();
            return null;
        });
        assertTrue(uploaded("first_open"));
        assertTrue(offMain(() -> AppDB.getInstance().getReportDao().findByIds(Collections.singletonList(queued.get(0).id))).isEmpty());
    }
}
