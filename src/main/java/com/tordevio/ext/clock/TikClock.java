/*
 * Counts down a session time budget and reports it by broadcast. start2 registers for control
 * broadcasts, starts the elapsed timer and posts the clock on a private handler thread, where run
 * ticks once a second. Each tick works out remaining time as limit plus granted rewards minus
 * elapsed time, broadcasts it, raises or clears a low-time alert, saves progress to shared
 * preferences, and calls the stop callback once the budget is spent. Incoming broadcasts change
 * limits, grant token-based rewards under caps and repeat checks, or carry batches of such
 * commands. Bus is the client side: it sends those commands and turns the clock's broadcasts into
 * overridable callbacks.
 */
package com.tordevio.ext.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays three roles: a receiver for command broadcasts, the Runnable that the handler thread
 * re-posts for each tick, and a Closeable whose close only tears down the receiver and thread
 * without persisting or broadcasting a stop.
 */
public class TikClock extends BroadcastReceiver implements ClockController, Runnable, Closeable {
    /**
     * Action names shared by the clock and Bus. The ones the clock listens for also serve as keys
     * inside batch intents, where each key maps to a Bundle holding that command's extras.
     */
    static final String ACTION_ALERT_CLEAR = "action_ext_com_0xff02";
    static final String ACTION_REWARD_GRANTED = "action_ext_com_0xff03";
    static final String ACTION_REWARD_REJECTED = "action_ext_com_0xff04";
    static final String ACTION_ALERT = "action_ext_com_0xff05";
    static final String ACTION_SET_BASE_TIME = "action_ext_com_0xff06";

    static final String ACTION_SET_ALERT_TIME = "action_ext_com_0xff07";
    static final String ACTION_SET_MAX_REWARDS = "action_ext_com_0xff08";
    static final String ACTION_SET_TOTAL_LIMIT = "action_ext_com_0xff09";
    static final String ACTION_REWARD = "action_ext_com_0xff10";
    static final String ACTION_REWARD_BATCH = "action_ext_com_0xff11";

    static final String ACTION_INIT = "action_ext_com_0xff12";

    static final String ACTION_BATCH = "action_ext_com_0xff13";

    static final String ACTION_SYNC = "action_ext_com_0xff14";

    static final String ACTION_SESSION_START = "action_ext_com_0xff15";
    static final String ACTION_SESSION_STOP = "action_ext_com_0xff16";
    static final String ACTION_QUERY_STATE = "action_ext_com_0xff17";
    static final String ACTION_RESTORE_SESSION = "action_ext_com_0xff18";
    static final String ACTION_SESSION_ID = "action_ext_com_0xff19";



    /**
     * Extra keys. EXTRA_TIME_MS is reused for limits, reward amounts, remaining time and used
     * time, depending on the action.
     */
    static final String EXTRA_MINUTES = "extra_ext_0xff01";
    static final String EXTRA_TIME_MS = "extra_ext_0xff02";
    static final String EXTRA_COUNT = "extra_ext_0xff03";
    static final String EXTRA_HAS_PENDING = "extra_ext_0xff04";
    static final String EXTRA_TOKEN = "extra_ext_0xff05";
    static final String EXTRA_REWARDS = "extra_ext_0xff06";
    static final String EXTRA_SECONDARY_TIME = "extra_ext_0xff07";
    static final String EXTRA_REASON = "extra_ext_0xff08";
    static final String EXTRA_SESSION_STATE = "extra_ext_0xff09";
    static final String EXTRA_SESSION = "extra_ext_0xff0a";

    static final String ACTION_TIME_UPDATE = "action_ext_com_0xff01";

    /**
     * Measures session time with SystemClock.elapsedRealtime, so every timestamp the clock stores
     * counts from boot and is comparable only within the same boot.
     */
    private final ElapsedTimer timer = new ElapsedTimer();

    /**
     * True from the first start2 until stop. grantableMs refuses every grant while it is false,
     * and session-id updates are ignored.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Lets only the first ACTION_SYNC of a session be expanded. A later SYNC fails the
     * compareAndSet and matches no branch, so it is dropped.
     */
    private final AtomicBoolean batchActive = new AtomicBoolean(false);
    /**
     * Compared with maxRewards in grantableMs. stop reads it, reports it in the stop broadcast and
     * zeroes it.
     */
    private final AtomicInteger rewardCount = new AtomicInteger(0);
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Set by a successful grantReward and reported as EXTRA_HAS_PENDING when the session stops.
     */
    private final AtomicBoolean hasPending = new AtomicBoolean(false);
    /**
     * Makes the low-time alert fire once per crossing; tick clears it, and broadcasts a clear,
     * when remaining time rises back above the threshold.
     */
    private final AtomicBoolean alertShown = new AtomicBoolean(false);

    /**
     * Tokens granted recently, capped at 50 and emptied on the first start; recentTokens keeps up
     * to 200 and is never cleared. A token found in either list is rejected.
     */
    private final List<String> recentShortTokens = new LinkedList<>();

    private final List<String> recentTokens = new LinkedList<>();

    /**
     * Base budget that resetSession copies into limitMs; SET_BASE_TIME and INIT change it. Default
     * 600000 ms.
     */
    private long defaultLimitMs = TimeUnit.MINUTES.toMillis(10);
    private final long defaultAlertMs = TimeUnit.MINUTES.toMillis(3);
    /**
     * Cap on limitMs plus rewardedMs that grants may not exceed; default 604800000 ms.
     */
    private long maxTotalMs = TimeUnit.DAYS.toMillis(7);
    private long limitMs = defaultLimitMs;
    private long alertThresholdMs = defaultAlertMs;
    private long rewardedMs = 0;
    private int maxRewards = 24;

    /**
     * Serialises command dispatch against the reads in tick. Token lists, rewardedMs, the handler
     * fields and prefs setup use the instance monitor instead. Grants made during dispatch take
     * lock first, then this.
     */
    private final Object lock = new Object();
    /**
     * Boot-relative time of the first start2, used for the 10 second window in which a session id
     * is accepted.
     */
    private volatile long sessionStartMs;
    /**
     * Time of the last preference write, used by persistState for throttling. Zero forces the next
     * write.
     */
    private volatile long lastSaveMs = 0;

    private volatile SharedPreferences prefs;

    private final Context context;
    private Handler handler;
    private Runnable stopCore;
    private HandlerThread handlerThread;

    /**
     * At construction the timer holds no segments, so elapsed is 0 and the broadcast remaining
     * time equals limitMs, for example 600000 ms by default. The stored last record is then
     * broadcast as RESTORE_SESSION without being cleared.
     */
    public TikClock(@NonNull Context ctx, @Nullable Runnable stopCore) {
        context = ctx;
        this.stopCore = stopCore;
        // 模块启动时：只通知“剩余时间”，不广播 SESSION_START
        long elapsed = elapsedMs();
        sendRemaining(elapsed);
        broadcastRecord(ACTION_RESTORE_SESSION, false);
    }

    /**
     * Replaces the callback that tick runs when the budget reaches zero; null means time-up only
     * persists and stops ticking.
     */
    public void setStopCore(@Nullable Runnable stopCore) {
        this.stopCore = stopCore;
    }

    @Override
    public void start2(@NonNull Context ctx) {
        // Only the first start since construction or stop counts as a new session. A repeated
        // start2 still resets the counters, the budget and the timer, but broadcasts no new
        // SESSION_START.
        boolean first = started.compareAndSet(false, true);
        if (first) {
            batchActive.set(false);
            synchronized (this) {
                recentShortTokens.clear();
            }
        }
        rewardCount.set(0);
        stopped.set(false);
        alertShown.set(false);
        // startReceiver builds a new handler thread, so the post below goes to that thread.
        // resetSession then returns limit, alert threshold and rewards to their defaults before
        // timing begins.
        startReceiver();
        resetSession();
        timer.start3();
        if (handler != null) {
            handler.post(this);
        }
        // 真正开始计时：广播 SESSION_START（含最近恢复会话 + 各TR时长）
        if (first) {
            sessionStartMs = timer.now();
            lastSaveMs = 0;
            // The previous record is broadcast and cleared before saveStartTime writes the new
            // start. The reverse order would let the clear delete the new last_start.
            broadcastRecord(ACTION_SESSION_START, true);
            saveStartTime();
        }
    }

    @Override
    public void stop(@Nullable Context ctx) {
        started.set(false);
        batchActive.set(false);
        int reward = rewardCount.getAndSet(0);
        boolean first = stopped.compareAndSet(false, true);
        boolean running = timer.isRunning();
        boolean pending = hasPending.get();
        timer.stop();
        hasPending.set(false);
        long elapsed = 0;
        long remaining = 0;
        if (running) {
            elapsed = elapsedMs();
            remaining = remainingMs(elapsed);
        }
        stopReceiver();
        timer.reset();
        if (first) {
            // Passing running as immediate makes the save synchronous through commit and skips the
            // throttle whenever the timer was running.
            persistState(elapsed, remaining, running);
            saveEndTime();
            BroadcastHelper.sendBroadcast(context, new Intent(ACTION_SESSION_STOP)
                    .putExtra(EXTRA_HAS_PENDING, pending)
                    .putExtra(EXTRA_COUNT, reward)
                    .putExtra(EXTRA_TIME_MS, elapsed));
        }
    }

    @Override
    public void close() {
        stopReceiver();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) return;
        AtomicBoolean tick = new AtomicBoolean(false);
        synchronized (lock) {
            dispatchAction(action, intent.getExtras(), tick);
        }
        if (tick.get()) tick();
    }

    @Override
    public void run() {
        if (handler != null) handler.removeCallbacks(this);
        if (tick() && handler != null) {
            handler.postDelayed(this, 1_000);
        }
    }

    /**
     * Calls stopReceiver first, so a repeated start2 never leaves an older registration or handler
     * thread behind. Only the command actions are registered, not the clock's own output actions.
     */
    private void startReceiver() {
        stopReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SET_BASE_TIME);
        filter.addAction(ACTION_SET_ALERT_TIME);
        filter.addAction(ACTION_SET_MAX_REWARDS);
        filter.addAction(ACTION_SET_TOTAL_LIMIT);
        filter.addAction(ACTION_REWARD);
        filter.addAction(ACTION_REWARD_BATCH);
        filter.addAction(ACTION_SESSION_ID);
        filter.addAction(ACTION_INIT);
        filter.addAction(ACTION_BATCH);
        filter.addAction(ACTION_SYNC);

        synchronized (this) {
            HandlerThread thread = new HandlerThread("clock");
            thread.start();
            Handler h = new Handler(thread.getLooper());
            handlerThread = thread;
            handler = h;
            BroadcastHelper.registerReceiver(context, this, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Reads the stored record without clearing it and broadcasts it as QUERY_STATE. It works
     * without a clock instance, and any failure is only printed.
     */
    public static void requestRestore(Context context) {
        try {
            SharedPreferences prefs = openPrefs(context);
            LastRecord rec = loadLastRecord(prefs, false);
            sendLastRecord(context, ACTION_QUERY_STATE, rec);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void dispatchAction(@NonNull String action, @Nullable Bundle extras, AtomicBoolean tick) {
        // Each command carries its values in a Bundle; an intent with no extras is ignored. Values
        // of zero or less leave settings untouched.
        if (extras == null) return;
        if (ACTION_SET_ALERT_TIME.equals(action)) {
            long value = extras.getLong(EXTRA_TIME_MS, -1L);
            if (value > 0) {
                alertThresholdMs = value;
            }
        } else if (ACTION_SET_MAX_REWARDS.equals(action)) {
            int count = extras.getInt(EXTRA_COUNT, -1);
            if (count > 0) {
                maxRewards = count;
            }
        } else if (ACTION_SET_TOTAL_LIMIT.equals(action)) {
            long value = extras.getLong(EXTRA_TIME_MS, -1L);
            if (value > 0) {
                maxTotalMs = value;
            }
        } else if (ACTION_SET_BASE_TIME.equals(action)) {
            // A new base changes both the default kept for later sessions and the current limit,
            // and asks for an immediate tick so listeners see the new remaining time.
            long value = extras.getLong(EXTRA_TIME_MS, -1L);
            if (value > 0) {
                defaultLimitMs = value;
                limitMs = value;
                tick.set(true);
            }
        } else if (ACTION_REWARD.equals(action)) {
            String token = extras.getString(EXTRA_TOKEN);
            long amount = extras.getLong(EXTRA_TIME_MS, -1L);
            // grantReward clips the amount to the room left under maxTotalMs, but the GRANTED
            // broadcast reports the requested amount.
            if (amount > 0 && grantReward(token, amount)) {
                BroadcastHelper.sendBroadcast(context, new Intent(ACTION_REWARD_GRANTED)
                        .putExtra(EXTRA_TOKEN, token)
                        .putExtra(EXTRA_TIME_MS, amount));
                tick.set(true);
            }
        } else if (ACTION_INIT.equals(action)) {
            // 初始化：
            // - payload 非空：用 payload 作为初始授权，且不低于 base
            // - payload 为空：按 base 设置 limit
            HashMap<String, Long> payload = (HashMap<String, Long>) extras.getSerializable(EXTRA_REWARDS);
            long base = extras.getLong(EXTRA_SECONDARY_TIME, -1L);
            if (base > 0) {
                defaultLimitMs = base;
            }
            if (payload != null && !payload.isEmpty()) {
                limitMs = 0L;
                for (Map.Entry<String, Long> entry : payload.entrySet()) {
                    Long value = entry.getValue();
                    if (value != null && value > 0) {
                        // Unlike grantReward, this grows limitMs itself rather than rewardedMs. It
                        // still consumes the maxTotalMs room and records the token.
                        grantIfAllowed(entry.getKey(), entry.getValue());
                    }
                }
                if (limitMs < base) limitMs = base;
            } else if (base > 0) {
                limitMs = base;
            }
            tick.set(true);
        } else if (ACTION_REWARD_BATCH.equals(action)) {
            HashMap<String, Long> rewards = (HashMap<String, Long>) extras.getSerializable(EXTRA_REWARDS);
            if (rewards == null || rewards.isEmpty()) return;
            int grantedCount = 0;
            for (Map.Entry<String, Long> entry : rewards.entrySet()) {
                Long value = entry.getValue();
                if (value != null && value > 0 && grantReward(entry.getKey(), value)) {
                    grantedCount++;
                    // Remaining time is broadcast after each granted entry, so listeners see it
                    // grow step by step instead of once after the batch.
                    sendRemaining(elapsedMs());
                    BroadcastHelper.sendBroadcast(context, new Intent(ACTION_REWARD_GRANTED)
                            .putExtra(EXTRA_TOKEN, entry.getKey())
                            .putExtra(EXTRA_TIME_MS, value));
                }
            }
            if (grantedCount > 0) {
                tick.set(true);
            }
        } else if (ACTION_SESSION_ID.equals(action)) {
            // 仅在启动后 10s 内允许更新会话 ID
            if (started.get() && timer.now() - sessionStartMs < TimeUnit.SECONDS.toMillis(10)) {
                String session = extras.getString(EXTRA_SESSION);
                saveSession(session);
            }
            return;
        } else if (ACTION_BATCH.equals(action) || (ACTION_SYNC.equals(action) && batchActive.compareAndSet(false, true))) {
            // 提醒时间放在最后处理
            Bundle time = extras.getBundle(ACTION_SET_ALERT_TIME);
            extras.remove(ACTION_SET_ALERT_TIME);
            for (String key : extras.keySet()) {
                dispatchAction(key, extras.getBundle(key), tick);
            }
            if (time != null) {
                dispatchAction(ACTION_SET_ALERT_TIME, time, tick);
            }
            return;
        }

    }

    /**
     * Extends the current segment to now, then reads threshold and remaining time under lock, so a
     * concurrent command cannot change them in between. A zero remaining time forces a synchronous
     * save.
     */
    private boolean tick() {
        timer.checkpoint();
        long threshold = 0;
        long now;
        long remaining;
        boolean force;
        synchronized (lock) {
            threshold = alertThresholdMs;
            now = elapsedMs();
            remaining = sendRemaining(now);
            force = remaining <= 0;
        }
        persistState(now, remaining, force);
        // Time-up path: records the end, runs the stop callback and returns false, so run stops
        // re-posting.
        if (remaining <= 0) {
            saveEndTime();
            Runnable onTimeUp = stopCore;
            if (onTimeUp != null) onTimeUp.run();
            return false;
        }
        // With threshold 180000 and remaining 170000, one ACTION_ALERT with 3 minutes is sent. If
        // a reward later lifts remaining to 400000, alertShown resets and a clear is broadcast, so
        // the alert can fire again.
        if (remaining <= threshold && !alertShown.get()) {
            try {
                long minutes = TimeUnit.MILLISECONDS.toMinutes(threshold);
                BroadcastHelper.sendBroadcast(context, new Intent(ACTION_ALERT)
                        .putExtra(EXTRA_MINUTES, minutes));
                alertShown.set(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (remaining > threshold) {
            if (alertShown.compareAndSet(true, false)) {
                BroadcastHelper.sendBroadcastAction(context, ACTION_ALERT_CLEAR);
            }
        }
        return true;
    }


    private boolean grantIfAllowed(String token, long amount) {
        synchronized (this) {
            long granted = grantableMs(token, amount);
            if (granted > 0) {
                recordToken(token);
                limitMs += granted;
                return true;
            }
        }
        return false;
    }

    /**
     * On success the granted, possibly clipped, time is added to rewardedMs and the session is
     * marked as having pending rewards. The token is recorded under the same monitor as the
     * checks, so the same token cannot pass twice.
     */
    public boolean grantReward(String token, long amount) {
        synchronized (this) {
            long granted = grantableMs(token, amount);
            if (granted > 0) {
                recordToken(token);
                rewardedMs += granted;
                rewardCount.addAndGet(0);
                hasPending.compareAndSet(false, true);
                return true;
            }
        }//synchronized
        return false;
    }

    private boolean isRecentToken(String token) {
        return recentShortTokens.contains(token) || recentTokens.contains(token);
    }

    /**
     * Returns 0 without a rejection broadcast when the session has not started. The other checks
     * run in order: repeated token, reward count cap, non-positive amount, exhausted room. Each
     * sends one rejection with its reason. With the defaults, room is 604800000 minus 600000 minus
     * 0, and any larger amount is clipped to it.
     */
    private long grantableMs(String token, long amount) {
        if (!started.get()) return 0;
        if (isRecentToken(token)) {
            notifyRejected(token, "Reward token expired");
            return 0;
        }
        if (rewardCount.get() >= maxRewards) {
            notifyRejected(token, "Reach max reward");
            return 0;
        }
        if (amount <= 0) {
            notifyRejected(token, "Reward time invalid");
            return 0;
        }
        long available = maxTotalMs - limitMs - rewardedMs;
        if (available <= 0) {
            notifyRejected(token, "Reward no available");
            return 0;
        }
        return amount > available ? available : amount;
    }

    private void notifyRejected(String token, String reason) {
        BroadcastHelper.sendBroadcast(context, new Intent(ACTION_REWARD_REJECTED)
                .putExtra(EXTRA_TOKEN, token)
                .putExtra(EXTRA_REASON, reason));
    }

    private long elapsedMs() {
        return timer.totalElapsed();
    }

    /**
     * Clamped at zero: limit 600000 plus rewards 120000 minus elapsed 800000 gives 0, not minus
     * 80000.
     */
    private long remainingMs(long elapsed) {
        return Math.max(limitMs + rewardedMs - elapsed, 0);
    }

    /**
     * Broadcasts on every call, so each tick and each granted reward produces an update.
     */
    private long sendRemaining(long elapsed) {
        long remaining = remainingMs(elapsed);
        BroadcastHelper.sendBroadcast(context, new Intent(ACTION_TIME_UPDATE)
                .putExtra(EXTRA_TIME_MS, remaining));
        return remaining;
    }

    /**
     * Takes handler and thread out under the monitor and unregisters, then cancels and quits
     * outside it. quitSafely still lets messages that are already due run; on failure the thread
     * is interrupted instead.
     */
    private void stopReceiver() {
        Handler loop;
        HandlerThread worker;
        synchronized (this) {
            loop = handler;
            handler = null;
            worker = handlerThread;
            handlerThread = null;
            BroadcastHelper.unregisterReceiver(context, this);
        }
        try {
            cancelTick(loop);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (worker == null) return;
        try {
            worker.quitSafely();
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                worker.interrupt();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

    }

    /**
     * Trims before adding, so the lists hold at most 50 and 200 tokens, dropping the oldest first.
     */
    private void recordToken(String token) {
        trimList(recentShortTokens, 50);
        trimList(recentTokens, 200);

        recentShortTokens.add(token);
        recentTokens.add(token);
    }

    /**
     * The alert threshold goes back to the fixed three-minute default, while limitMs takes the
     * possibly updated defaultLimitMs. maxRewards and maxTotalMs are kept.
     */
    private void resetSession() {
        limitMs = defaultLimitMs;
        alertThresholdMs = defaultAlertMs;
        timer.reset();
        synchronized (this) {
            rewardedMs = 0;
        }
        hasPending.set(false);
    }

    private void trimList(List<String> list, int maxSize) {
        // Uses >= so there is room for one more entry: a list of 50 loses its oldest entry before
        // the add.
        while (list.size() >= maxSize) {
            list.remove(0);
        }
    }

    private void cancelTick(@Nullable Handler handler) {
        if (handler != null) handler.removeCallbacks(this);
    }

    /**
     * Keeps parallel lists of segment starts and ends, where the last end is moved forward while
     * running. Starts at 1000 and 10000 with ends 4000 and 12000 give a total of 5000.
     */
    private static class ElapsedTimer {
        private static final int RUNNING = 1;
        private static final int STOPPED = 2;

        private final List<Long> starts = new ArrayList<>();

        private final List<Long> ends = new ArrayList<>();

        private int state = STOPPED;

        private long now() {
            return SystemClock.elapsedRealtime();
        }

        /**
         * If a segment is still open, it is closed at the same time the new one opens, so no time
         * is counted twice or lost.
         */
        private synchronized void addSegment(long time) {
            if (state == RUNNING) {
                ends.set(starts.size() - 1, time);
            }
            state = RUNNING;
            starts.add(time);
            ends.add(time);
        }

        public synchronized boolean checkpoint() {
            long time = now();
            if (state == RUNNING) {
                ends.set(starts.size() - 1, time);
                return true;
            }
            return false;
        }

        public synchronized void start3() {
            long time = now();
            addSegment(time);
        }

        public synchronized boolean stop() {
            long time = now();
            if (state != RUNNING) return false;
            ends.set(starts.size() - 1, time);
            state = STOPPED;
            return true;
        }

        public synchronized long firstStart() {
            return starts.isEmpty() ? -1L : (long) starts.get(0);
        }

        /**
         * Brings the open segment up to now before summing, so the total includes the running
         * segment.
         */
        public synchronized long totalElapsed() {
            long total = 0;
            long time = now();
            if (state == RUNNING) {
                ends.set(starts.size() - 1, time);
            }
            for (int i = 0, size = starts.size(); i < size; i++) {
                total += ends.get(i) - starts.get(i);
            }
            return total;
        }

        public synchronized boolean isRunning() {
            return state == RUNNING;
        }

        public synchronized void reset() {
            state = STOPPED;
            starts.clear();
            ends.clear();
        }
    }

    /**
     * Missing values read as -1 and the session as an empty string. With clear set, the stored
     * keys and last_exit are removed in the same read; a failure still returns the partial record.
     */
    private static LastRecord loadLastRecord(SharedPreferences prefs, boolean clear) {
        LastRecord lastRecord = new LastRecord();
        try {
            lastRecord.session = prefs.getString("last_session", "");
            lastRecord.startMs = prefs.getLong("last_start", -1);
            lastRecord.elapsedMs = prefs.getLong("last_elapsed", -1);
            lastRecord.endMs = prefs.getLong("last_end", -1);
            lastRecord.availableMs = prefs.getLong("last_available", -1);
            if (clear) {
                prefs.edit().remove("last_session")
                        .remove("last_start")
                        .remove("last_elapsed")
                        .remove("last_end")
                        .remove("last_available")
                        .remove("last_exit")
                        .apply();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return lastRecord;
    }

    private void saveStartTime() {
        long time = timer.now();
        try {
            getPrefs().edit().putLong("last_start", time).apply();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void saveEndTime() {
        long time = timer.now();
        try {
            // commit writes synchronously, unlike the apply used for the start time, so the end
            // time is on disk before the stop callback or the stop broadcast follows.
            getPrefs().edit().putLong("last_end", time).commit();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void persistState(long elapsedMs, long remainingMs, boolean immediate) {
        long now = timer.now();
        // Saves at most every 5 seconds during the first 30 seconds of elapsed time, then every 30
        // seconds. For example, with elapsed 12000 and a save 3000 ms ago, nothing is written
        // unless immediate is set.
        long interval = elapsedMs < 30_000 ? 5_000 : 30_000;
        boolean persist = !immediate && now - lastSaveMs < interval;
        if (persist) return;
        lastSaveMs = now;
        try {
            SharedPreferences.Editor editor = getPrefs().edit()
                    .putLong("last_elapsed", elapsedMs)
                    .putLong("last_available", remainingMs);
            if (immediate) {
                editor.commit();
            } else {
                editor.apply();
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    private void saveSession(String session) {
        try {
            getPrefs().edit().putString("last_session", session).apply();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The record is loaded and optionally cleared from storage, then sent under the given action.
     */
    private void broadcastRecord(String action, boolean clear) {
        LastRecord record = loadLastRecord(getPrefs(), clear);
        sendLastRecord(context, action, record);
    }

    /**
     * 核心端进程内复用同一个 SharedPreferences 实例。
     */
    @NonNull
    private SharedPreferences getPrefs() {
        // Double-checked lazy init on a volatile field, so one instance is created even with
        // concurrent first calls.
        if (prefs == null) {
            synchronized (this) {
                if (prefs == null) {
                    prefs = openPrefs(context);
                }
            }
        }
        return prefs;
    }

    @NonNull
    private static SharedPreferences openPrefs(Context ctx) {
        return ctx.getSharedPreferences("core_state_storage", Context.MODE_PRIVATE);
    }

    private static String receivePermission(Context context) {
        return context.getApplicationContext().getPackageName() + ".permission.RECEIVE_BROADCASTS";
    }

    /**
     * Extras are attached only when the record has a start, end or elapsed value; otherwise a bare
     * intent goes out and Bus reports an empty range.
     */
    private static void sendLastRecord(Context context, String action, LastRecord rec) {
        Intent intent = new Intent(action);
        if (rec != null && rec.hasData()) {
            intent.putExtra(EXTRA_SESSION, rec.session);
            intent.putExtra(EXTRA_SESSION_STATE, rec.toBundle());
        }
        BroadcastHelper.sendBroadcast(context, intent);
    }


    /**
     * Snapshot of the last session as stored in preferences. toBundle and fromBundle must use the
     * same numeric keys "1" to "6".
     */
    private static class LastRecord {
        public String session = "";
        public String tag = "";
        public long startMs = -1;
        public long endMs = -1;
        public long elapsedMs = -1;
        public long availableMs = -1;

        public static LastRecord fromBundle(@Nullable Bundle b) {
            LastRecord record = new LastRecord();
            if (b == null) return record;
            record.session = b.getString(String.valueOf(1), "");
            record.tag = b.getString(String.valueOf(2), "");
            record.startMs = b.getLong(String.valueOf(3), -1);
            record.elapsedMs = b.getLong(String.valueOf(4), -1);
            record.endMs = b.getLong(String.valueOf(5), -1);
            record.availableMs = b.getLong(String.valueOf(6), -1);
            return record;
        }


        /**
         * availableMs and session alone do not count as data.
         */
        public boolean hasData() {
            return startMs >= 0 || endMs >= 0 || elapsedMs >= 0;
        }

        public Bundle toBundle() {
            Bundle b = new Bundle();
            b.putString(String.valueOf(1), session);
            b.putString(String.valueOf(2), tag);
            b.putLong(String.valueOf(3), startMs);
            b.putLong(String.valueOf(4), elapsedMs);
            b.putLong(String.valueOf(5), endMs);
            b.putLong(String.valueOf(6), availableMs);
            return b;
        }
    }

    // 给外部调用
    public static class Bus extends BroadcastReceiver {
        private final Context context;

        public Bus(Context context) {
            this.context = context;
        }

        private Bundle intBundle(String key, int data) {
            Bundle b = new Bundle();
            b.putInt(key, data);
            return b;
        }

        private Bundle serializableBundle(String key, Map<String, String> reward) {
            Bundle b = new Bundle();
            b.putSerializable(key, new HashMap<String, String>(reward));
            return b;
        }

        private Bundle timeBundle(long ms) {
            Bundle b = new Bundle();
            b.putLong(EXTRA_TIME_MS, ms);
            return b;
        }

        private Bundle rewardMapBundle(Map<String, Long> rewards) {
            Bundle b = new Bundle();
            b.putSerializable(EXTRA_REWARDS, new HashMap<>(rewards));
            return b;
        }

        private Intent timeIntent(String action, long ms) {
            return new Intent(action).putExtra(EXTRA_TIME_MS, ms);
        }

        private void sendWithTime(String action, long ms) {
            BroadcastHelper.sendBroadcast(context, timeIntent(action, ms));
        }

        /**
         * 解析 ACTION_SESSION_START / ACTION_QUERY_STATE / ACTION_RESTORE_SESSION 的附加数据。
         */
        private Pair<String, long[]> parseSession(Intent intent) {
            Bundle stateExtras = intent.getBundleExtra(EXTRA_SESSION_STATE);
            String session = intent.getStringExtra(EXTRA_SESSION);
            LastRecord rec = LastRecord.fromBundle(stateExtras);
            if (rec.hasData()) {
                long[] timeRange = {
                        rec.startMs,
                        rec.elapsedMs,
                        rec.endMs,
                        rec.availableMs,
                };
                return new Pair<>(session, timeRange);
            } else {
                long[] timeRange = {};
                return new Pair<>(session, timeRange);
            }
        }

        protected void onRewardGranted(String token, long amount) {

        }

        protected void onRewardRejected(String token, String reason) {

        }

        protected void onAlert(long remainingMinutes) {

        }

        protected void onAlertCleared() {

        }

        protected void onRemainingTime(long remainingMs) {

        }

        protected void onSessionStarted(String lastSession, long[] lastTr) {

        }

        protected void onSessionStopped(boolean hasPending, long usedMs) {

        }

        protected void onStateQueried(String lastSession, long[] lastTr) {

        }

        protected void onRestore(String lastSession, long[] lastTr) {

        }


        /**
         * Unregisters first, so calling this twice does not register the same receiver twice.
         */
        public void registerReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_TIME_UPDATE);
            filter.addAction(ACTION_ALERT);
            filter.addAction(ACTION_ALERT_CLEAR);
            filter.addAction(ACTION_REWARD_GRANTED);
            filter.addAction(ACTION_RESTORE_SESSION);
            filter.addAction(ACTION_SESSION_START);
            filter.addAction(ACTION_QUERY_STATE);
            filter.addAction(ACTION_SESSION_STOP);
            filter.addAction(ACTION_REWARD_REJECTED);
            BroadcastHelper.unregisterReceiver(context, this);
            BroadcastHelper.registerReceiver(context, this, filter, Context.RECEIVER_NOT_EXPORTED);
        }

        public void setBaseTime(long ms) {
            sendWithTime(ACTION_SET_BASE_TIME, ms);
        }


        /**
         * Packs the reward count cap and the total limit into one ACTION_BATCH, which the clock
         * expands key by key. Unlike SYNC, a batch is handled every time it arrives.
         */
        public void sendBatch(int count, int timeMs) {
            BroadcastHelper.sendBroadcast(context, new Intent(ACTION_BATCH)
                    .putExtra(ACTION_SET_MAX_REWARDS, intBundle(EXTRA_COUNT, count))
                    .putExtra(ACTION_SET_TOTAL_LIMIT, timeBundle(timeMs)));
        }

        /**
         * 默认用 base 时间作为初始授权，无附加奖励。
         *
         * @param baseTimeMs  用于初始授权的 base（毫秒）
         * @param alertTimeMs 剩余低于该时间时触发提醒（毫秒）
         */
        public void initSession(long baseTimeMs, long alertTimeMs) {
            initSessionWithRewards(baseTimeMs, alertTimeMs, null, null);
        }

        /**
         * 有初始奖励时按初始奖励授权，否则按 base 时间授权。
         *
         * @param systemRewardTimeMs base 时间（毫秒）
         * @param alertTimeMs        剩余低于该时间时触发提醒（毫秒）
         * @param initRewards        初始奖励（可为空）
         * @param rewards            附加奖励（可为空）
         */
        public void initSessionWithRewards(long systemRewardTimeMs, long alertTimeMs, Map<String, Long> initRewards, Map<String, Long> rewards) {
            // Sent as ACTION_SYNC, which the clock expands only once per session. INIT takes the
            // base as its floor when initial rewards exist; otherwise the base is set directly.
            // The alert time is applied last whatever the bundle order. Rewards are granted only
            // once the clock has started.
            Intent intent = new Intent(ACTION_SYNC);
            if (initRewards != null && !initRewards.isEmpty()) {
                Bundle b = rewardMapBundle(initRewards);
                b.putLong(EXTRA_SECONDARY_TIME, systemRewardTimeMs);
                intent.putExtra(ACTION_INIT, b);
            } else intent.putExtra(ACTION_SET_BASE_TIME, timeBundle(systemRewardTimeMs));
            if (rewards != null && !rewards.isEmpty()) {
                intent.putExtra(ACTION_REWARD_BATCH, rewardMapBundle(rewards));
            }
            intent.putExtra(ACTION_SET_ALERT_TIME, timeBundle(alertTimeMs));
            BroadcastHelper.sendBroadcast(context, intent);
        }

        /**
         * Only the token and amount reach the clock; the other parameters are not sent.
         */
        public void sendReward(String token, long timeMs, boolean isTicket, Object payload) {
            BroadcastHelper.sendBroadcast(context, timeIntent(ACTION_REWARD, timeMs).putExtra(EXTRA_TOKEN, token));
        }

        public void setAlertTime(long ms) {
            sendWithTime(ACTION_SET_ALERT_TIME, ms);
        }

        /**
         * The clock accepts it only within 10 seconds of its session's first start.
         */
        protected void sendSessionId(String session) {
            BroadcastHelper.sendBroadcast(context, new Intent(ACTION_SESSION_ID).putExtra(EXTRA_SESSION, session));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case ACTION_TIME_UPDATE: {
                    long remaining = intent.getLongExtra(EXTRA_TIME_MS, -1);
                    // -1 is the missing-value marker, so only real remaining times reach the hook.
                    if (remaining != -1) onRemainingTime(remaining);
                    break;
                }
                case ACTION_ALERT: {
                    long minutes = intent.getLongExtra(EXTRA_MINUTES, -1);
                    onAlert(minutes);
                    break;
                }
                case ACTION_ALERT_CLEAR: {
                    onAlertCleared();
                    break;
                }
                case ACTION_REWARD_GRANTED: {
                    String token = intent.getStringExtra(EXTRA_TOKEN);
                    long value = intent.getLongExtra(EXTRA_TIME_MS, -1);
                    onRewardGranted(token, value);
                    break;
                }
                case ACTION_REWARD_REJECTED: {
                    String token = intent.getStringExtra(EXTRA_TOKEN);
                    String reason = intent.getStringExtra(EXTRA_REASON);
                    onRewardRejected(token, reason);
                    break;
                }
                case ACTION_SESSION_START: {
                    Pair<String, long[]> info = parseSession(intent);
                    onSessionStarted(info.first, info.second);
                    break;
                }
                case ACTION_QUERY_STATE: {
                    Pair<String, long[]> info = parseSession(intent);
                    onStateQueried(info.first, info.second);
                    break;
                }
                case ACTION_RESTORE_SESSION: {
                    Pair<String, long[]> info = parseSession(intent);
                    onRestore(info.first, info.second);
                    break;
                }
                case ACTION_SESSION_STOP: {
                    boolean hasPending = intent.getBooleanExtra(EXTRA_HAS_PENDING, false);
                    // Delivers -1 when the stop intent carries no time extra.
                    long usedTime = intent.getLongExtra(EXTRA_TIME_MS, -1);
                    onSessionStopped(hasPending, usedTime);
                    break;
                }
            }
        }
    }

    /**
     * Each call builds a new clock bound to the given context and time-up callback.
     */
    public static class ClockFactory implements ClockController.ClockGenerator {
        @NonNull
        @Override
        public ClockController create(Context service, Runnable stopCore) {
            return new TikClock(service, stopCore);
        }
    }
}
