/*
 * Decides whether an opening of quick connect should load a main-scene ad. Each non-VIP call
 * counts the open in prefs, and only calls that read an even count proceed. The screen must still
 * be resumed and not leaving, and getIntervalMillis must have passed since markShown, which the
 * main and splash scenes call after a successful show. A call that passes loads through
 * MainScene.loadScene with the quick_lines scene, without storing the result.
 */
package com.melnovio.common.ad.scene;

import androidx.lifecycle.Lifecycle;

import com.tordevio.core.util.PrefsUtils;
import com.melnovio.common.ad.AdRequest2;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.RequestContext;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.user.UserManager;

import java.util.concurrent.TimeUnit;

public class QuickConnectScene {
    private static final String OPEN_TIMES_KEY = "key_open_quick_connect_times";
    /**
     * Held in memory only; the initial 0 lets the first interval check pass.
     */
    private long lastShowTime = 0L;

    /**
     * True only for a non-VIP user whose lifecycle is at least RESUMED while the app is not
     * leaving.
     */
    private boolean isActiveForeground(Lifecycle lifecycle) {
        return !UserManager.getInstance().isVip()
                && lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
                && AppConfigManager.getInstance().isNotLeaving();
    }

    /**
     * Negative or unreadable stored values count as 0.
     */
    private long getOpenTimes() {
        try {
            long times = (Long) PrefsUtils.get(OPEN_TIMES_KEY, 0L);
            return times >= 0 ? times : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    private void incrementOpenTimes() {
        try {
            long current = getOpenTimes();
            PrefsUtils.put(OPEN_TIMES_KEY, current + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Protected so a subclass can change the interval; the default two minutes equals 120000 ms.
     */
    protected long getIntervalMillis() {
        return TimeUnit.MINUTES.toMillis(2);
    }

    public boolean shouldShowQuickConnectAd(RequestContext ctx) {
        if (UserManager.getInstance().isVip()) {
            return false;
        }
        // The jump-main check runs before counting, even when this open later turns out to be
        // skipped.
        if (isActiveForeground(ctx.getRequestLifecycle())) {
            AdController.getInstance().getSceneManager().getMainScene().tryJumpMain();
        }
        long times;
        // The read and increment happen under this instance's lock, so concurrent calls get
        // distinct counts. Counts 0, 2 and 4 continue, while 1 and 3 stop below.
        synchronized (this) {
            times = getOpenTimes();
            incrementOpenTimes();
        }
        // Only every other open is eligible
        if (times % 2 != 0) return false;

        // Foreground is checked again after counting, so a backgrounded open still advances the
        // counter.
        if (!isActiveForeground(ctx.getRequestLifecycle())) return false;

        // Skip while the last shown ad is still within the interval
        if (System.currentTimeMillis() - lastShowTime < getIntervalMillis()) {
            return false;
        }

        AdRequest2 request = AdRequest2.create("", "", "quick_lines");
        return AdController.getInstance().getSceneManager()
                .getMainScene().loadScene(ctx, request, false);
    }

    public void markShown() {
        lastShowTime = System.currentTimeMillis();
    }
}
