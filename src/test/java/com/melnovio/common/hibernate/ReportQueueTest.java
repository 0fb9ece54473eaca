package com.melnovio.common.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.core.util.Pair;

import com.tordevio.core.FobApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** Job 36: the report queue in Room hands each pending report out once, takes it back on a failed upload and drops it on success. */
@RunWith(RobolectricTestRunner.class)
public class ReportQueueTest {

    private ReportDao dao;

    private static <T> T offMain(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    private static Report report(String store, String data, long time) {
        Report r = new Report();
        r.store = store;
        r.data = data;
        r.time = time;
        return r;
    }

    private static List<String> data(List<Report> reports) {
        List<String> out = new ArrayList<>();
        for (Report r : reports) {
            out.add(r.data);
        }
        java.util.Collections.sort(out);
        return out;
    }

    @Before
    public void setUp() {
        FobApp.application = RuntimeEnvironment.getApplication();
        dao = AppDB.getInstance().getReportDao();
    }

    @Test
    public void batchIsHandedOutOnceThenTakenBackOrDropped() throws Exception {
        Pair<String, List<Report>> first = offMain(() -> {
            dao.insertReports(new ArrayList<>(Arrays.asList(
                    report("client_connect_log", "a", 1000), report("client_connect_log", "b", 1001),
                    report("client_event", "c", 2000))));
            return dao.fetchNextBatch(10);
        });
        assertEquals("client_connect_log", first.first);
        assertEquals(Arrays.asList("a", "b"), data(first.second));
        // Handed out: the same store has nothing pending any more, the next batch is the other store.
        assertNull(offMain(() -> dao.fetchBatchForStore("client_connect_log", 10)));

        // A failed upload puts the batch back; it is handed out again.
        List<Long> ids = new ArrayList<>();
        for (Report r : first.second) {
            ids.add(r.id);
        }
        List<Report> again = offMain(() -> {
            dao.markAsPending(ids);
            return dao.fetchBatchForStore("client_connect_log", 10);
        });
        assertEquals(Arrays.asList("a", "b"), data(again));

        // A successful upload removes it; only the other store is left.
        Pair<String, List<Report>> rest = offMain(() -> {
            dao.deleteByIds(ids);
            return dao.fetchNextBatch(10);
        });
        assertEquals("client_event", rest.first);
        assertEquals(Arrays.asList("c"), data(rest.second));
        assertNull(offMain(() -> dao.fetchNextBatch(10)));
    }
}
