// Stand-in for the Clash service's state broadcasts (not served): relays the service's broadcasts to one callback.
package com.github.kr328.clash.service.expose;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BroadcastBinder {
    public static final String ACTION_STARTED = "com.github.kr328.clash.intent.action.CLASH_STARTED";
    public static final String ACTION_STOPPED = "com.github.kr328.clash.intent.action.CLASH_STOPPED";
    public static final String ACTION_PROFILE_CHANGED = "com.github.kr328.clash.intent.action.PROFILE_CHANGED";
    public static final String ACTION_EXTRA = "com.github.kr328.clash.intent.action.CLASH_EXTRA";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_KEY = "key";
    public static final String EXTRA_VALUE = "value";

    public interface Callback {
        void onServiceRecreated();

        void onStarted();

        void onProfileChanged(String msg);

        void onProfileLoaded(String msg);

        /** msg is the failure, or empty for a plain stop. */
        void onStopped(String msg);

        void onExtra(String key, String value);

        void onLog(String msg);
    }

    private final Application application;
    private volatile Callback callback;
    private volatile boolean running;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Callback cb = callback;
            String action = intent.getAction();
            if (ACTION_STARTED.equals(action)) {
                running = true;
                if (cb != null) cb.onStarted();
            } else if (ACTION_STOPPED.equals(action)) {
                running = false;
                if (cb != null) cb.onStopped(intent.getStringExtra(EXTRA_MESSAGE));
            } else if (ACTION_PROFILE_CHANGED.equals(action)) {
                if (cb != null) cb.onProfileChanged(intent.getStringExtra(EXTRA_MESSAGE));
            } else if (ACTION_EXTRA.equals(action)) {
                if (cb != null) cb.onExtra(intent.getStringExtra(EXTRA_KEY), intent.getStringExtra(EXTRA_VALUE));
            }
        }
    };

    public BroadcastBinder(Application application) {
        this.application = application;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Starts listening; a second call does nothing. */
    public synchronized void register() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_STARTED);
        filter.addAction(ACTION_STOPPED);
        filter.addAction(ACTION_PROFILE_CHANGED);
        filter.addAction(ACTION_EXTRA);
        application.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        registered = true;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}
