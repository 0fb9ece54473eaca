/*
 * Turns traffic callbacks into a stored record per VPN session. onSessionStart clears the
 * in-memory peaks, gate, key and change lists, and stores a startup time. Each onTraffic sample
 * raises the peaks and, when allowed, writes a session key, the packed counters and at times the
 * first proxy group's selection. Selection changes are kept as parallel comma-joined lists of
 * elapsed times, short names and upload sizes, plus a list of distinct full names. The static
 * readers use only stored values, so they need no instance.
 */
package com.melnovio.clash;

import android.app.Service;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.github.kr328.clash.core.Clash;
import com.github.kr328.clash.core.model.Proxy;
import com.github.kr328.clash.core.model.ProxyGroup;
import com.github.kr328.clash.core.model.ProxySort;
import com.github.kr328.clash.common.util.TrafficUtils;
import com.github.kr328.clash.service.expose.TrafficRecorder;
import com.melnovio.common.connect.vpn.KeyValueStoreProvider;
import com.melnovio.common.connect.vpn.VpnMessages;
import com.melnovio.common.connect.vpn.VpnState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Keeps per-session traffic peaks and active-proxy changes in KeyValueStoreProvider so they can be
 * read back later through readMemo or takeMemo. onSessionStart() starts a session, and onTraffic() receives traffic
 * samples.
 */
public class VpnStatsRecorder implements TrafficRecorder {
    /**
     * Size units are 100 times powers of 1024: 102,400, 104,857,600 and 107,374,182,400 bytes. The
     * L on GB_100's last factor makes that product a long, since it exceeds int range.
     */
    private static final long KB_100 = 100 * 1024;
    private static final long GB_100 = 100 * 1024 * 1024 * 1024L;
    private static final long MB_100 = 100 * 1024 * 1024L;
    /**
     * Keys shared by the writers and the static readers; readMemo reads every one except
     * KEY_ACTIVE_TIME and KEY_I_KEY.
     */
    private static final String KEY_BYTES = "memo_bytes";
    private static final String KEY_ACTIVE = "memo_active";
    private static final String KEY_ACTIVE_TYPE = "memo_active_type";
    private static final String KEY_ACTIVE_DELAY = "memo_active_delay";
    private static final String KEY_ACTIVE_TIME = "memo_active_t";
    private static final String KEY_STARTUP_TIME = "memo_startup_t";
    private static final String KEY_S_CHANGES = "memo_s_active_changes";
    private static final String KEY_O_CHANGES = "memo_o_active_changes";
    private static final String KEY_T_CHANGES = "memo_t_active_changes";
    private static final String KEY_R_CHANGES = "memo_r_active_changes";
    private static final String KEY_KEY = "memo_key";
    private static final String KEY_I_KEY = "memo_i_key";
    /**
     * Used from the last slot backwards, so the gaps between passes run 2 s, 3 s, 5 s, 10 s, then
     * 30 s from there on.
     */
    private final long[] backoffIntervals = {
            TimeUnit.SECONDS.toMillis(30),
            TimeUnit.SECONDS.toMillis(10),
            TimeUnit.SECONDS.toMillis( 5),
            TimeUnit.SECONDS.toMillis(3),
            TimeUnit.SECONDS.toMillis(2)
    };
    /**
     * Reset to the last slot in onSessionStart(), which restarts at the 2 s step.
     */
    private volatile int backoffIndex = backoffIntervals.length - 1;
    /**
     * Zero at construction, so the first sample of the first session passes the gate whenever
     * elapsedRealtime is at least 2 s.
     */
    private volatile long lastAttemptTime = 0;
    private volatile long lastDelay = 0;
    private volatile long maxDown = 0;
    private volatile long maxUp = 0;
    private volatile long firstActiveTime = 0;
    /**
     * Full name of the last recorded selection; it is "" after onSessionStart, which forces a
     * lookup on each stored sample until a name is found.
     */
    private volatile String activeProxyName;
    private volatile String activeKey;
    /**
     * startupKeys holds distinct names in first-seen order; the other three lists gain one entry
     * per change and are kept in step under the lock on this.
     */
    private final Set<String> startupKeys = new LinkedHashSet<>();
    private final List<String> changeTimes = new ArrayList<>();
    private final List<String> proxyNames = new ArrayList<>();
    private final List<String> delayList = new ArrayList<>();

    private static boolean isKeyChanged(String key) {
        final String iKey = KeyValueStoreProvider.getInstance().getString(KEY_I_KEY, "");
        return TextUtils.isEmpty(iKey)||!TextUtils.equals(key, iKey);
    }

    /**
     * Removes only the counters and the key; the active entry, change lists and startup time stay
     * until rewritten. A non-empty removed key is copied to KEY_I_KEY.
     */
    public static void clearMemo() {
        KeyValueStoreProvider.getInstance().remove(KEY_BYTES);
        final String key = KeyValueStoreProvider.getInstance().getString(KEY_KEY, "");
        KeyValueStoreProvider.getInstance().remove(KEY_KEY);
        if (!TextUtils.isEmpty(key)) {
            KeyValueStoreProvider.getInstance().putString(KEY_I_KEY, key);
        }
    }

    /**
     * Read, then clear. Later calls return null until a key is saved again, which onTraffic() does
     * only once per session after onSessionStart().
     */
    public static VpnMessages.ServerInfo takeMemo() {
        final VpnMessages.ServerInfo memo = readMemo();
        clearMemo();
        return memo;
    }

    @Nullable
    public static VpnMessages.ServerInfo readMemo() {
        // No key means no memo, whatever else is stored.
        final String key = KeyValueStoreProvider.getInstance().getString(KEY_KEY, "");
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        byte[] value = KeyValueStoreProvider.getInstance().getBytes(KEY_BYTES, new byte[0]);
        // Missing or empty counters also give null.
        if (value != null && value.length > 0) {
            final String activeName = KeyValueStoreProvider.getInstance().getString(KEY_ACTIVE, "");
            final String activeType = KeyValueStoreProvider.getInstance().getString(KEY_ACTIVE_TYPE, "");
            final int activeDelay = KeyValueStoreProvider.getInstance().getInt(KEY_ACTIVE_DELAY, 65535);
            final String sChanges = KeyValueStoreProvider.getInstance().getString(KEY_S_CHANGES, "");
            final String oChanges = KeyValueStoreProvider.getInstance().getString(KEY_O_CHANGES, "");
            final String tChanges = KeyValueStoreProvider.getInstance().getString(KEY_T_CHANGES, "");
            final String rChanges = KeyValueStoreProvider.getInstance().getString(KEY_R_CHANGES, "");
            final long startupTime = KeyValueStoreProvider.getInstance().getLong(KEY_STARTUP_TIME, 0);
            // Only this name is shortened by beforeColon; KEY_O_CHANGES already holds short names,
            // while KEY_S_CHANGES holds full ones.
            final String activeUsedName = TextUtils.isEmpty(activeName) ? activeName : ClashConnection.beforeColon(activeName);
            // Reads the five longs in saveStats order; fewer than 40 bytes throws, which is caught
            // and yields null.
            try (final ByteArrayInputStream bos = new ByteArrayInputStream(value); final DataInputStream dos = new DataInputStream(bos)) {
                final long maxDown = dos.readLong();
                final long maxUp = dos.readLong();
                final long currentDown = dos.readLong();
                final long currentUp = dos.readLong();
                final long firstActiveTime = dos.readLong();
                // Byte counts go through toKilobytes; firstActiveTime here is the stored offset in
                // ms since the session's first sample, not a clock time.
                return new VpnMessages.ServerInfo(activeUsedName, activeType, "CI",
                        activeDelay,
                        sChanges, oChanges, tChanges, rChanges,
                        toKilobytes(maxDown),
                        toKilobytes(maxUp),
                        toKilobytes(currentDown),
                        toKilobytes(currentUp),
                        firstActiveTime, startupTime);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Divides by KB_100, so the unit is 102,400 bytes: 1,048,576 bytes gives 10, and anything
     * under 102,400 gives 0.
     */
    public static long toKilobytes(long bytes) {
        return bytes / KB_100;
    }

    @Override
    public void onSessionStart(Context context, UUID uuid, String appTitle) {
        // reset
        startupKeys.clear();
        synchronized (this) {
            changeTimes.clear();
            proxyNames.clear();
            delayList.clear();
        }
        activeProxyName = "";
        backoffIndex = backoffIntervals.length - 1;
        lastDelay = 0;
        maxDown = 0;
        maxUp = 0;
        // A null key makes the next sampled onTraffic() create and save a fresh UUID.
        activeKey = null;
        firstActiveTime = 0;
        // Stored once per session from the current wall-clock time, and returned by readMemo as
        // startupTime.
        final long l = VpnState.toLocalTime(System.currentTimeMillis());
        KeyValueStoreProvider.getInstance().putLong(KEY_STARTUP_TIME, l);
    }

    /**
     * Each traffic argument is split by TrafficUtils.download and TrafficUtils.upload into the down and up parts named below.
     * The peaks are kept across calls, and a sample is stored only when the interval passes or
     * lastDelay <= 0.
     */
    @Override
    public void onTraffic(Context context, long totalTraffic, long currentTraffic) {
        // elapsedRealtime includes deep sleep, so gate gaps and offsets count time since boot.
        final long uptime = SystemClock.elapsedRealtime();
        // tryAcquireInterval is evaluated first, so the gate advances on every passing sample even
        // when lastDelay alone would let it through. lastDelay is 0 after onSessionStart, so the
        // first sample is always stored.
        boolean tryUpdateActive = tryAcquireInterval(uptime) || lastDelay <= 0;
        final long maxDown = TrafficUtils.download(totalTraffic);
        final long maxUp = TrafficUtils.upload(totalTraffic);
        final long currentDown = TrafficUtils.download(currentTraffic);
        final long currentUp = TrafficUtils.upload(currentTraffic);
        // Holds this sample's current upload for the next call, where a value of 0 or less lets
        // that sample skip the gate.
        lastDelay = currentUp;
        // Peaks of the totals only rise within a session and restart from 0 in onSessionStart.
        if (maxDown > this.maxDown) {
            this.maxDown = maxDown;
        }
        if (maxUp > this.maxUp) {
            this.maxUp = maxUp;
        }
        // Set by the first sample, so that sample's own offset is 0.
        if (firstActiveTime == 0) {
            this.firstActiveTime = uptime;
        }
        if (tryUpdateActive) {
            final String activeKey;
            final boolean newKey;
            // The key is created and saved once per session, on its first stored sample, replacing
            // any key left in storage.
            if (this.activeKey == null) {
                this.activeKey = UUID.randomUUID().toString();
                newKey = true;
                activeKey = this.activeKey;
            } else {
                newKey = false;
                activeKey = this.activeKey;
            }
            if (newKey) {
                saveKey(activeKey);
            }
            final long offset = uptime - firstActiveTime;
            // backoffIndex is read after the gate moved it. Passes one to four bring it from 4 to
            // 0, so the proxy is re-read on every stored sample from the fourth pass on, or
            // earlier while no name is known.
            if (backoffIndex <= 0 || TextUtils.isEmpty(activeProxyName)) {
                updateActiveProxy(uptime, offset, currentUp);
            }
            // Peaks are the kept maxima, while the current values are this sample's; all are in
            // raw bytes.
            saveStats(this.maxDown, this.maxUp, currentDown, currentUp, offset);
        }
    }

    @Override
    public void onSessionStop(Context context) {

    }

    @Override
    public void onServiceCreate(Service service) {
    }

    private static void saveKey(String value) {
        KeyValueStoreProvider.getInstance().putString(KEY_KEY, value);
    }

    private static void saveActive(String name, String type, int delay,
                                   long activeTime) {
        KeyValueStoreProvider.getInstance().putString(KEY_ACTIVE, name);
        KeyValueStoreProvider.getInstance().putString(KEY_ACTIVE_TYPE, type);
        KeyValueStoreProvider.getInstance().putInt(KEY_ACTIVE_DELAY, delay);
        KeyValueStoreProvider.getInstance().putLong(KEY_ACTIVE_TIME, activeTime);
    }

    /**
     * Writes 40 bytes in the order readMemo reads them. Returns false only if writing throws; onTraffic()
     * ignores the result.
     */
    private static boolean saveStats(long maxDown, long maxUp, long currentDown, long currentUp,
                                     long offset) {
        try (final ByteArrayOutputStream bos = new ByteArrayOutputStream();final DataOutputStream dos = new DataOutputStream(bos)) {
            dos.writeLong(maxDown);
            dos.writeLong(maxUp);
            dos.writeLong(currentDown);
            dos.writeLong(currentUp);
            // The fifth long is the offset, which readMemo returns as firstActiveTime.
            dos.writeLong(offset);
            dos.flush();
            byte[] value = bos.toByteArray();
            KeyValueStoreProvider.getInstance().putBytes(KEY_BYTES, value);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the first proxy group from Clash in this process. If no name is found, it returns
     * without storing anything. A null type and delay 0xFFFF are stored when the selected name is
     * not among the group's proxies. The active entry is rewritten on every recheck, so
     * KEY_ACTIVE_TIME tracks the last recheck.
     */
    private void updateActiveProxy(long uptime, long offset, long currentUp) {
        String activeName = null;
        String activeType = null;
        int activeDelay = 0xFFFF;
        try {
            // Queries Clash directly in this process rather than through ClashServiceClient; a
            // throw after the name is read keeps that name with a null type.
            List<String> groups = Clash.queryGroupNames(false);
            ProxyGroup proxyGroup;
            if (groups.isEmpty() ||
                    (proxyGroup = Clash.queryGroup(groups.get(0), ProxySort.Default)) == null) {
                return;
            }
            activeName = proxyGroup.getNow();
            for (Proxy proxy : proxyGroup.getProxies()) {
                if (!TextUtils.equals(proxy.getName(), activeName)) {
                    continue;
                }
                activeType = String.valueOf(proxy.getType());
                activeDelay = proxy.getDelay();
                break;
            }
        } catch (Throwable ignored) {}
        if (TextUtils.isEmpty(activeName)) {
            return;
        }
        final String memoProxyName;
        final boolean proxyChanged;
        // 代理发生变化
        if (!TextUtils.equals(activeName, memoProxyName = activeProxyName)) {
            proxyChanged = true;
            activeProxyName = activeName;
        } else {
            proxyChanged = false;
        }
        boolean keyChanged = false;
        // 更新全局变量
        if (proxyChanged) {
            final String shortName = ClashConnection.beforeColon(activeName);
            // offset is 0 on the session's first sample, so a selection found then is recorded as
            // "-1".
            final String s = formatDuration(offset);
            synchronized (this) {
                // add returns false for a name already seen this session: switching A to B to A
                // appends three entries to each list but leaves KEY_S_CHANGES as A,B.
                keyChanged = startupKeys.add(activeName);
                changeTimes.add(s);
                proxyNames.add(shortName);
                delayList.add(formatSizeShort(currentUp));
            }
        }
        // 更新存储
        saveActive(activeName, activeType, activeDelay, uptime);
        if (proxyChanged) {
            synchronized (this) {
                if (keyChanged) {
                    saveList(KEY_S_CHANGES, startupKeys);
                }
                saveList(KEY_T_CHANGES, changeTimes);
                saveList(KEY_O_CHANGES, proxyNames);
                saveList(KEY_R_CHANGES, delayList);
            }
        }
    }

    /**
     * Joins elements with commas and drops the final comma; a null or empty collection stores "".
     * For example, times -1 and 2'5" give -1,2'5".
     */
    private void saveList(String key, Collection<?> list) {
        final StringBuilder builder = new StringBuilder();
        if (list != null && !list.isEmpty()) {
            for (Object changeTime : list) {
                builder.append(changeTime).append(',');
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
        }
        KeyValueStoreProvider.getInstance().putString(key, builder.toString());
    }

    // Passes once the current interval has elapsed; each pass moves on to the next, shorter interval
    private boolean tryAcquireInterval(long elapsed) {
        // Reads the volatile index once, so the interval and the next index come from the same
        // slot.
        int localIndex = backoffIndex;
        long backOff = backoffIntervals[localIndex];
        // lastAttemptTime is not reset in onSessionStart(), so the gap is measured from the last pass of any
        // earlier session.
        if ((elapsed - lastAttemptTime) < backOff) {
            return false;
        }
        // The index stops at 0, so every gap after the fourth pass is 30 s.
        int nextIndex = localIndex > 0 ? localIndex - 1 : localIndex;
        lastAttemptTime = elapsed;
        backoffIndex = nextIndex;
        return true;
    }

    /**
     * Examples: 3,780,000 ms gives 1º3', 125,000 ms gives 2'5", 42,500 ms gives 42", 1 to 1000 ms
     * gives 0, and 0 or less gives -1.
     */
    private String formatDuration(long t) {
        String val;
        if (t > 0) {
            if (t > 60 * 60 * 1000) {
                int h = (int) TimeUnit.MILLISECONDS.toHours(t);
                int m = (int) (TimeUnit.MILLISECONDS.toMinutes(t - TimeUnit.HOURS.toMillis(h)));
                val = "" + h + "º" + m + '\'';
            } else if (t > 60 * 1000) {
                int m = (int) TimeUnit.MILLISECONDS.toMinutes(t);
                int s = (int) (TimeUnit.MILLISECONDS.toSeconds(t - TimeUnit.MINUTES.toMillis(m)));
                val = "" + m + '\'' + s + '\"';
            } else if (t > 1000) {
                int s = (int) (TimeUnit.MILLISECONDS.toSeconds(t));
                val = "" + s + '\"';
            } else {
                final int c = 0;
                val = String.valueOf(c);
            }
        } else {
            val = String.valueOf(-1);
        }
        return val;
    }

    /**
     * Uses the 100-times units and picks one by strict greater-than: 307,200 gives 3K, 209,715,200
     * gives 2.0M, and 102,400 itself gives 102400B.
     */
    private String formatSizeShort(long down) {
        final String s;
        if (down > GB_100) {
            s = String.format(Locale.ROOT, "%.2fG", (float) down / GB_100);
        } else if (down > MB_100) {
            s = String.format(Locale.ROOT, "%.1fM", (float) down / MB_100);
        } else if (down > KB_100) {
            s = String.format(Locale.ROOT, "%.0fK", (float) down / KB_100);
        } else {
            s = String.format(Locale.ROOT, "%sB", down);
        }
        return s;
    }

    private String formatSize(long down) {
        final String s;
        if (down > GB_100) {
            s = String.format(Locale.ROOT, "%.2f GB", (float) down / GB_100);
        } else if (down > MB_100) {
            s = String.format(Locale.ROOT, "%.2f MB", (float) down / MB_100);
        } else if (down > KB_100) {
            s = String.format(Locale.ROOT, "%.2f KB", (float) down / KB_100);
        } else {
            s = String.format(Locale.ROOT, "%s Bytes", down);
        }
        return s;
    }
}
