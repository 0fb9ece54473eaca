/*
 * Runs the connect path against a local API server started once per class. A region's line is
 * requested through ConnectHelper or ConnectManager, and its config is checked on the session
 * VpnManager holds after TunService starts, or on the returned ConnectInfo. Before each test,
 * setUp registers a device user and loads the country list. waitFor polls by idling the main
 * looper, and StepTracer paths record the order of server replies, line tries and fallbacks that
 * the retry logic takes.
 */
package com.melnovio.common.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.CancellationSignal;

import com.github.kr328.clash.service.TunService;
import com.melnovio.common.api.error.TikServerException;
import com.melnovio.common.connect.vpn.ConnectAttempt;
import com.melnovio.common.connect.vpn.VpnManager;
import com.melnovio.common.connect.vpn.VpnPreparer;
import com.melnovio.common.connect.vpn.VpnState;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.line.ping.PingBean;
import com.melnovio.common.utils.StepTracer;
import com.melnovio.common.user.UserManager;
import com.melnovio.server.ApiServer;
import com.melnovio.svpn.Launch;
import com.melnovio.svpn.TikApp;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The connect jobs against the API server: which line is asked for, and how its config reaches the core. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TikApp.class)
public class ConnectFlowTest {

    private static ApiServer server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        Launch.startServer();
        server = Launch.server;
    }

    @AfterClass
    public static void stopServer() {
        Launch.stopServer();
    }

    /**
     * Runs the work on a new single-thread executor and blocks for its result, so blocking rx
     * calls stay off the Robolectric main thread; an exception thrown inside comes back wrapped in
     * ExecutionException.
     */
    private static <T> T offMain(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    /**
     * Polls up to 150 times; each round idles the main looper for 100 ms of looper time and then
     * sleeps 100 ms of real time, so it gives up after about 15 seconds and returns false.
     */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * Looks up a region that fetchCountries loaded in setUp; an unknown id fails the test instead
     * of returning null.
     */
    private static RegionList.Region region(int regionId) {
        for (RegionList.Region region : LineManager.getInstance().getRegions2()) {
            if (region.regionId == regionId) {
                return region;
            }
        }
        throw new AssertionError("no region " + regionId);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both fetches block, so they run off the main thread: first the device user, then the
        // country list that region looks up.
        offMain(() -> UserManager.getInstance().fetchUserInfoOrRegister(true).blockingFirst());
        offMain(() -> LineManager.getInstance().fetchCountries().blockingFirst());
    }

    /**
     * A free loopback line known only by its id; the server answers 1002 with a config, and per
     * the tracer paths it rejects 4001 and 4002 with 40004.
     */
    private static LineInfo line(int id) {
        LineInfo line = new LineInfo(id, "line" + id);
        line.isFree = true;
        line.ipaddr = "127.0.0.1";
        return line;
    }

    /** A region the app still lists but the server no longer serves: its own request fails. */
    private static RegionList.Region staleRegion(int regionId, LineInfo... lines) {
        // The region id is one the server does not serve, so its own request ends in api#40030, as
        // each tracer path shows.
        RegionList.Region region = new RegionList.Region("stale");
        region.regionId = regionId;
        region.categoryId = 1;
        region.isFree = true;
        region.lines = new CopyOnWriteArrayList<>(lines);
        return region;
    }

    /**
     * Builds the line mode for the region and runs one connect attempt; the result is either a
     * ConnectInfo or the error that stopped it, so the callers can assert on both.
     */
    private static Object fetch(RegionList.Region region, StepTracer tracker) throws Exception {
        ProtoState mode = ConnectManager.getInstance().buildLineMode("default", region);
        try {
            return offMain(() -> ConnectHelper.connect(ConnectAttempt.createDefault(), region, mode, true, tracker).blockingFirst());
        } catch (ExecutionException e) {
            // blockingFirst wraps the checked error.
            return e.getCause().getCause();
        }
    }

    @Test
    public void regionLineConfigReachesTheClashCoreWhichConnectsAndDisconnects() throws Exception {
        // Creates a TunService and registers its binder, so VpnManager.bindService connects to
        // this instance.
        TunService tun = Robolectric.buildService(TunService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TunService.class), tun.onBind(new Intent()));
        VpnManager.getInstance().bindService();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Cleared so that the next started service seen is the one that connect launches.
        shadowOf(app).clearStartedServices();
        VpnManager.getInstance().connect(region(101), activity, ConnectAttempt.createDefault(), new CancellationSignal());
        // The system asks the user for the VPN permission; the user agrees.
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        // The request code lets VpnPreparer match the result that is fed back on the next line.
        assertEquals(VpnPreparer.REQUEST_CODE_CONNECT, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        VpnPreparer.onActivityResult(VpnPreparer.REQUEST_CODE_CONNECT, Activity.RESULT_OK, null);
        Intent[] started = new Intent[1];
        // Waits for a start of TunService in particular; the one-slot array lets the lambda hand
        // the captured Intent out.
        assertTrue(waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && TunService.class.getName().equals(started[0].getComponent().getClassName())));
        // Robolectric records service starts without running them, so onStartCommand is called by
        // hand with the captured Intent.
        tun.onStartCommand(started[0], 0, 1);
        assertTrue(waitFor(VpnState::isRunning));

        // The least loaded free line of the region, with the key only the server knows.
        assertEquals("line1001-secret", VpnManager.getInstance().getSession2().getBoostInfo().password);

        // A user stop is expected to end the running state and clear the current connection
        // record.
        VpnManager.getInstance().disconnect(VpnManager.STOP_REASON_USER);
        assertTrue(waitFor(() -> !VpnState.isRunning()));
        assertNull(ConnectManager.getInstance().getCurrentConnect());
    }

    @Test
    public void failedRegionRetriesItsLinesBlockingEachFailingLineThenFallsBackToTheRegion() throws Exception {
        // A line that failed earlier is tried only after the untried ones.
        LineHealthTracker.getInstance().blockLine(1002);
        StepTracer tracker = new StepTracer();
        Object result = fetch(staleRegion(990, line(4001), line(1002)), tracker);

        assertTrue(tracker.getPath(), tracker.getPath().endsWith(">api#40030>manual_1>4001>api#40004>manual_2>1002>end>"));
        assertTrue(LineHealthTracker.getInstance().isBlocked(4001));
        ConnectInfo info = (ConnectInfo) result;
        assertEquals(1002, info.lineID);
        assertEquals("line1002-secret", info.config.getActiveConfigBaseOnProto().password);

        tracker = new StepTracer();
        result = fetch(staleRegion(991, line(4002)), tracker);
        // With one rejected line, the second try would repeat 4001's sibling 4002, so it is
        // rejected as a repeat and the server's not-found error is returned.
        assertTrue(tracker.getPath(), tracker.getPath().endsWith(">api#40030>manual_1>4002>api#40004>manual_2>4002>reject(repeat)>err>"));
        assertEquals(ApiServer.ERR_NOT_FOUND, ((TikServerException) result).getApiCode());

        // With no line to pick, the region itself is asked once more.
        tracker = new StepTracer();
        fetch(staleRegion(992), tracker);
        assertTrue(tracker.getPath(), tracker.getPath().endsWith(">api#40030>manual_1>nullset>conf_region_retry>api#40030>err>"));
    }

    @Test
    public void pingScoresReadByLineManagerChooseTheLineAskedFor() throws Exception {
        RegionList.Region free = LineManager.getInstance().getFreeRegion();
        ProtoState mode = ConnectManager.getInstance().buildLineMode("default", free);
        // 1002 scores 40 against 300 for 1001, so 1002 is asked for first; once its ping fails in
        // the second update, 1001 is chosen.
        LineManager.getInstance().updatePing(1001, new PingBean("127.0.0.1", "127.0.0.1", true, 300f, 0f));
        LineManager.getInstance().updatePing(1002, new PingBean("127.0.0.1", "127.0.0.1", true, 40f, 0f));
        free.resetResult();
        ConnectInfo info = offMain(() -> ConnectManager.getInstance().connectRegionWithRetry(free, mode, true).blockingFirst());
        assertEquals(1002, info.lineID);

        LineManager.getInstance().updatePing(1002, new PingBean("127.0.0.1", "127.0.0.1", false, 0f, 1f));
        free.resetResult();
        info = offMain(() -> ConnectManager.getInstance().connectRegionWithRetry(free, mode, true).blockingFirst());
        assertEquals(1001, info.lineID);
    }
}
