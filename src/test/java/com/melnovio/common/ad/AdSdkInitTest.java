/*
 * CallbackQueue must start the SDK once for all the loads that wait on it and call every waiting
 * listener with that one result. A load made after a success is answered without a new start, and
 * a load made after a failure starts the SDK again.
 */
package com.melnovio.common.ad;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** An ad network's SDK is started once for all the units that wait on it, and again only after a failure. */
public class AdSdkInitTest {

    /**
     * Counts starts and keeps the latest init listener, so each test finishes the SDK init by hand
     * when it chooses.
     */
    private static class CountingSdk implements AdInitializer {
        int starts;
        InitListener pending;

        @Override
        public void load(android.content.Context context, InitListener listener) {
            starts++;
            pending = listener;
        }
    }

    @Test
    public void unitsShareOneStartAndLaterUnitsNeedNone() {
        CountingSdk sdk = new CountingSdk();
        CallbackQueue queue = new CallbackQueue(sdk);
        List<Boolean> results = new ArrayList<>();

        queue.load(null, (ok, code, msg) -> results.add(ok));
        queue.load(null, (ok, code, msg) -> results.add(ok));
        sdk.pending.onFinished(true, null, null);
        // This load comes after the success, so it is answered at once and results holds three
        // trues with one start.
        queue.load(null, (ok, code, msg) -> results.add(ok));

        assertEquals(1, sdk.starts);
        assertEquals(List.of(true, true, true), results);
    }

    @Test
    public void failedStartIsRetriedByTheNextUnit() {
        CountingSdk sdk = new CountingSdk();
        CallbackQueue queue = new CallbackQueue(sdk);
        List<Boolean> results = new ArrayList<>();

        queue.load(null, (ok, code, msg) -> results.add(ok));
        sdk.pending.onFinished(false, "1", "init failed");
        // The second load starts the SDK again, but its listener is never finished, so results
        // holds only the first false.
        queue.load(null, (ok, code, msg) -> results.add(ok));

        assertEquals(2, sdk.starts);
        assertEquals(List.of(false), results);
    }
}
