/*
 * Wraps a ClashProvider as a VpnDelegate, forwarding most calls and adding bookkeeping in
 * SafePreferences. start() measures the time since the previous start of any wrapper, appends it
 * to a comma-separated history that is reported once five entries collect, saves the start time
 * and session, advances the shared session counter, and then resets and starts the wrapped
 * provider. attachConfig keeps the flow id as the session. Disconnect events and stops that take
 * effect store their times. Each instance registers with EventBus in its constructor.
 */
package com.melnovio.common.connect.vpn;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.connect.model.ConnectSession;

import com.melnovio.common.connect.entity.BoostInfo;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.utils.SafePreferences;
import com.melnovio.common.utils.RequestCounter;

import d6.ClashProvider;
import d6.VpnDefaults;
import d6.VpnDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TrackedVpnWrapper implements VpnDelegate {
    @NonNull
    private final ClashProvider vpn;
    private final String name;
    /**
     * Shared by all wrappers and guarded by the class lock in start(). Zero means no start yet in
     * this process.
     */
    private static long lastStartMillis = 0;
    /**
     * Shared session counter. start() advances it and nextSessionId() reads it.
     */
    private static final AtomicInteger sessionCounter = new AtomicInteger(0);
    /**
     * Flow id from attachConfig. It is saved at start and at each disconnect event.
     */
    private String session;
    private ConnectSession config;
    private static final String KEY_FREQUENCY_DATA = "extra_frequency_data";
    private static final String KEY_START_TIME = "extra_start_time";
    private static final String KEY_START_SESSION = "extra_start_session";
    private static final String KEY_STOP_TIME = "extra_stop_time";
    private static final String KEY_DISCONNECT_SESSION = "extra_disconnect_session";
    private static final String KEY_DISCONNECT_EVENT_TIME = "extra_disconnect_event_time";
    /**
     * Number of history entries that triggers a report.
     */
    private static final int MAX_FREQUENCY_COUNT = 5;

    private TrackedVpnWrapper(String name, @NonNull ClashProvider vpn) {
        this.name = name;
        this.vpn = vpn;
        // EventBus needs the @Subscribe methods below for this registration to succeed.
        EventBus.getDefault().register(this);
    }

    public static VpnDelegate wrap(String name, @NonNull ClashProvider vpn) {
        // Rejects delegates so that wrappers never nest and getWrapped() always returns a plain
        // provider.
        if (vpn instanceof VpnDelegate) {
            throw new IllegalArgumentException("cannot wrap a instance of" + VpnDelegate.class.getSimpleName());
        }
        return new TrackedVpnWrapper(name, vpn);
    }

    // Stores the interval since the previous start; once enough intervals are collected they are reported together.
    private void recordFrequency(long frequency) {
        String frequencyV = "";
        // Truncates to whole units. For example, 90000 ms becomes "1m", and exactly 60000 ms fails
        // the minute test and becomes "60s". Up to 1000 ms the raw millisecond count is kept, such
        // as "0" for the first start.
        if (frequency > TimeUnit.DAYS.toMillis(1)) {
            frequencyV = TimeUnit.MILLISECONDS.toDays(frequency) + "d";

        } else if (frequency > TimeUnit.HOURS.toMillis(1)) {
            frequencyV = TimeUnit.MILLISECONDS.toHours(frequency) + "h";

        } else if (frequency > TimeUnit.MINUTES.toMillis(1)) {
            frequencyV = TimeUnit.MILLISECONDS.toMinutes(frequency) + "m";

        } else if (frequency > TimeUnit.SECONDS.toMillis(1)) {
            frequencyV = TimeUnit.MILLISECONDS.toSeconds(frequency) + "s";

        } else {
            frequencyV = String.valueOf(frequency);
        }
        String reportFrequency = "";
        try {
            // With a stored history such as "a,b,c,d", adding "e" makes five entries, so
            // "a,b,c,d,e" is reported and an empty history is stored. With no stored history, the
            // new value alone is stored.
            String data = SafePreferences.get(KEY_FREQUENCY_DATA, "");
            if (!TextUtils.isEmpty(data)) {
                String[] frequencies = data.split(",");
                List<String> list = new ArrayList(Arrays.asList(frequencies));
                list.add(frequencyV);
                StringBuilder sv = new StringBuilder();
                for (String f : list) {
                    sv.append(",").append(f);
                }
                if (sv.length() > 0) {
                    // Drops the leading comma added by the loop.
                    sv.deleteCharAt(0);
                    if (list.size() >= MAX_FREQUENCY_COUNT) {
                        reportFrequency = sv.toString();
                        frequencyV = "";
                    } else {
                        frequencyV = sv.toString();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The report and the store share one try, so a failed report skips the store and
            // leaves the old history in place.
            if (!TextUtils.isEmpty(reportFrequency)) {
                ReportManager.getInstance().getTestBuilder()
                        .reportFrequency(reportFrequency);
            }
            SafePreferences.putString(KEY_FREQUENCY_DATA, frequencyV);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isEnabled() {
        return vpn.isEnabled();
    }

    @Override
    public int getLocalPort() {
        return vpn.getLocalPort();
    }

    @Nullable
    @Override
    public BoostInfo getBoostInfo() {
        // Prefers the provider's current boost. ShadowsocksVpnController returns null there, so
        // its boost comes from the session's first entry.
        BoostInfo info = getCurrentBoost();
        if (info != null) {
            return info;
        }
        ConnectSession config = getConfig();
        return config == null ? null : config.getFirstBoost();
    }

    @Nullable
    @Override
    public String getServerHost() {
        return vpn.getServerHost();
    }

    @Override
    public Class<? extends ClashProvider> getImplClass() {
        return vpn.getClass();
    }

    @Override
    public void start() {
        long now = System.currentTimeMillis();
        long frequency;
        // lastStartMillis is static, so the read and update happen under the class lock to pair
        // each interval with one start.
        synchronized (TrackedVpnWrapper.class) {
            frequency = lastStartMillis == 0 ? 0 : (now - lastStartMillis);
            lastStartMillis = now;
        }
        recordFrequency(frequency);
        // Saved before the wrapped start runs, so it is recorded even if starting fails.
        SafePreferences.putLong(KEY_START_TIME, now);
        SafePreferences.putString(KEY_START_SESSION, session);
        sessionCounter.updateAndGet(RequestCounter.INCREMENT);
        // Reset runs before every start. For Shadowsocks this writes or removes the stored local
        // port.
        vpn.reset();
        vpn.start();
    }


    @Override
    public String describe() {
        return VpnDefaults.describe(this);
    }

    @Override
    public void attachConfig(String flowId, ConnectSession config) {
        // The flow id becomes the session saved at start and on disconnect.
        this.session = flowId;
        this.config = config;
        vpn.attachConfig(flowId, config);
    }

    @Override
    public int getState() {
        return vpn.getState();
    }

    @Override
    public void bind(Context context) {
        vpn.bind(context);
    }

    @Override
    public boolean isPrepared() {
        return VpnDefaults.isPrepared(this);
    }

    @Override
    public ConnectSession getConfig() {
        return vpn.getConfig();
    }

    @Override
    public void reset() {
        vpn.reset();
    }

    @Override
    public void init(Application application, boolean isMainProcess, Class<?> AMainService, Class<?> BMainService, Object preloader) {
        vpn.init(application, isMainProcess, AMainService, BMainService, preloader);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public boolean isRunning(Context context) {
        return vpn.isRunning(context);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedEvent(VpnMessages.ServiceTarget event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDisconnectedEvent(VpnMessages.StatusFlags event) {
        SafePreferences.putLong(KEY_DISCONNECT_EVENT_TIME, System.currentTimeMillis());
        SafePreferences.putString(KEY_DISCONNECT_SESSION, session);
    }


    @Override
    public int nextSessionId() {
        return sessionCounter.get();
    }

    @Override
    public void unbind(Context context) {
        vpn.unbind(context);
    }

    @Override
    public void onPause() {
        vpn.onPause();
    }

    @Override
    public void onResume() {
        vpn.onResume();
    }

    @Override
    public VpnMessages.BoostStatus getStatus() {
        return vpn.getStatus();
    }

    @Override
    public void onDelegateChanged(ClashProvider wrapped) {
        vpn.onDelegateChanged(wrapped);
    }

    @Override
    public BoostInfo getCurrentBoost() {
        return vpn.getCurrentBoost();
    }

    @Override
    public void clearConfig() {
        vpn.clearConfig();
    }

    @NonNull
    @Override
    public ClashProvider getWrapped() {
        return vpn;
    }

    @Override
    public boolean stop() {
        // Records the stop time only when the wrapped stop acted. If the provider is then not
        // prepared, ConnectManager is disconnected too, and failures there are printed and
        // ignored.
        if (vpn.stop()) {
            long sc = System.currentTimeMillis();
            SafePreferences.putLong(KEY_STOP_TIME, sc);
            if (!vpn.isPrepared()) {
                try {
                    ConnectManager.getInstance().disconnect();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            return true;
        }
        return false;
    }
}
