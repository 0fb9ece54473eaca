/*
 * Base for a VPN service that gives client processes a binder, keeps connection state and
 * timestamps in default storage, and sends state, process messages and traffic data back to
 * clients. Clients call start and stop through the binder. Start clears the stored timestamps,
 * issues a fresh connect token and hands off to the subclass's startRunner, unless a connect or
 * stop is already in progress. Subclasses report back through changeState and changeProcess, which
 * lead into intoState. intoState writes storage and runs the lifecycle hooks at once, but updates
 * the in-memory state and notifies the single registered callback later, on the main thread. Live
 * info and traffic are broadcast to every entry in the callback list, also on the main thread.
 */
package com.dralarex.shadowsocks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.tordevio.core.log.LogUtils;
import com.tordevio.storage.StorageManager;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.dralarex.shadowsocks.database.VpnLiveInfo;
import com.dralarex.shadowsocks.operator.SsCallback;
import com.dralarex.shadowsocks.operator.SsOperator;

import java.util.UUID;

@SuppressLint("VpnServicePolicy")
public abstract class BaseService extends VpnService implements SsCallback {
    /**
     * 当前的服务状态信息
     */
    private volatile int state = Constants.State.INIT;

    public abstract String getTag();

    /**
     * 主线程的 Handler,用于回调客户端
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The most recently registered client. Only this one receives onStatusChanged and
     * onProcessChanged, while live info and traffic go to every entry in callbacks. A new
     * registration replaces it without removing the earlier client from the list.
     */
    private IShadowsocksCallback callback = null;
    /**
     * Goes up when callbacks.register returns true and down when callbacks.unregister returns
     * true. Broadcasts are skipped while it is zero.
     */
    private int callbacksCount = 0;
    private final RemoteCallbackList<IShadowsocksCallback> callbacks = new RemoteCallbackList<>();

    /**
     * Called from the binder's start only when the state is neither CONNECTING nor STOPPING.
     */
    public abstract void startRunner(SsConfig config, Bundle extras);

    /**
     * stopRunnerWithReasonIfRunning calls this with true and a StopReason value.
     */
    protected abstract void stopRunner(boolean stopService, int stopReason);

    /**
     * 外部客户端使用的服务接口
     */
    protected final IShadowsocksService.Stub binder = new IShadowsocksService.Stub() {

        @Override
        public void start(SsConfig config, Bundle extras) throws RemoteException {
            if (extras != null) {
                // Extras unparcelled from another process need this class loader to read
                // Parcelable classes defined in this app.
                extras.setClassLoader(getClass().getClassLoader());
            }
            // Clearing the stored state and both timestamps before a new attempt keeps readers
            // from seeing values left over from an earlier session.
            StorageManager.getDefaultStorage().remove(Constants.StoreKeys.CURRENT_STATE);
            StorageManager.getDefaultStorage().remove(Constants.StoreKeys.CONNECTED_BEGIN_MS_LONG);
            StorageManager.getDefaultStorage().remove(Constants.StoreKeys.DISCONNECTED_MS_LONG);
            // A new random token is stored on every start request, so each connect attempt can be
            // told apart in storage.
            StorageManager.getDefaultStorage().putString(Constants.StoreKeys.CUSTOM_CONNECT_TOKEN,
                    UUID.randomUUID().toString());
            // A start during CONNECTING or STOPPING is refused and reported as ERROR. Any other
            // state, including CONNECTED, goes straight to startRunner.
            if (state != Constants.State.CONNECTING && state != Constants.State.STOPPING) {
                startRunner(config, extras);
            } else {
                LogUtils.e("error:start failed.." + state);
                changeState(Constants.State.ERROR);
            }
        }


        @Override
        public void stop() {
            // The disconnect time is recorded even when the stop is then skipped because a connect
            // or stop is in progress.
            StorageManager.getDefaultStorage().putLong(Constants.StoreKeys.DISCONNECTED_MS_LONG,
                    System.currentTimeMillis());
            stopRunnerWithReasonIfRunning(Constants.StopReason.MANUALLY);
        }

        @Override
        public int getState() {
            // Goes through getSSState, so a CONNECTED service whose process has exited is reported
            // as DEAD.
            return getSSState();
        }


        @Override
        public void registerCallback(IShadowsocksCallback cb) throws RemoteException {
            // The field is replaced even when cb is null. The counter moves only when
            // callbacks.register returns true.
            callback = cb;
            if (cb != null && callbacks.register(cb)) {
                callbacksCount = callbacksCount + 1;
            }
        }

        @Override
        public void unregisterCallback() throws RemoteException {
            // Only the last registered client is removed. Any others stay in callbacks and keep
            // receiving broadcasts.
            if (callback != null && callbacks.unregister(callback)) {
                callbacksCount = callbacksCount - 1;
            }
            callback = null;
        }

        @Override
        public int changeModel(String model) {
            // Route switching is handed to SsOperator, and its status code is returned unchanged.
            int state = SsOperator.get().changeRoute(model);
            return state;
        }

        @Override
        public String getModel() throws RemoteException {
            return SsOperator.get().getRoute();
        }
    };

    /**
     * Posted to the main thread so this remote call runs in order with the status notifications
     * from intoState. A RemoteException is logged and dropped.
     */
    private void callChange(String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    try {
                        callback.onProcessChanged(msg);
                    } catch (RemoteException e) {
                        LogUtils.w("onProcessChanged Error => " + e);
                    }
                }
            }
        });
    }

    /**
     * Sorts messages from the running process by prefix. ERROR_HEAD forwards the message and marks
     * the state ERROR, SSW_EXP_HEAD only forwards it, and ERROR_RETRY kills the process with
     * CONNECTING before forwarding. Any other text is logged and ignored. For example, "retry:x"
     * triggers killProcess and then onProcessChanged("retry:x").
     */
    @Override
    public void changeProcess(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        LogUtils.i("changeProcess => " + msg);
        if (msg.startsWith(Constants.ERROR_HEAD)) {
            // 在进程中报错了,这个时候就记录为错误
            callChange(msg);
            changeState(Constants.State.ERROR);
        } else if (msg.startsWith(Constants.SSW_EXP_HEAD)) {
            callChange(msg);
        } else if (msg.startsWith(Constants.ERROR_RETRY)) {
            SsOperator.get().killProcess(Constants.State.CONNECTING);
            callChange(msg);
        }
    }

    public abstract void stopBackgroundService();

    @Override
    public void changeState(int state) {
        intoState(state, null, null);
    }


    /**
     * A stored CONNECTED is checked against SsOperator on each call. For example, state 2 with no
     * live process yields DEAD (6), while every other state is returned as stored.
     */
    public int getSSState() {
        if (state == Constants.State.CONNECTED) {
            if (SsOperator.get().isSsProcessAlive()) {
                return Constants.State.CONNECTED;
            } else {
                return Constants.State.DEAD;
            }
        }
        return state;
    }

    /**
     * Empty hooks for subclasses, run synchronously on the caller's thread inside intoState:
     * onPreStartState on CONNECTING, onStartState on CONNECTED, and onStopState on ERROR, DEAD,
     * SYSTEM_ERROR or SSW_TIME_OUT.
     */
    protected void onPreStartState(Bundle data) {

    }

    protected void onStartState(Bundle data) {

    }

    protected void onStopState() {

    }

    protected void intoState(int state, String msg) {
        intoState(state, msg, null);
    }

    protected void intoState(int state, Bundle bundle) {
        intoState(state, null, bundle);
    }


    /**
     * Storage writes and hooks run at once on the calling thread. The field update and the client
     * notification wait for the main thread, so two quick changes are delivered in the order they
     * were made.
     */
    protected void intoState(final int state, String msg, Bundle bundle) {
        LogUtils.w("changeState = " + state + " | msg = " + msg);
        // Written on every call, even when the state equals the current one.
        StorageManager.getDefaultStorage().putInt(Constants.StoreKeys.CURRENT_STATE, state);
        if (state == Constants.State.CONNECTING) {
            onPreStartState(bundle);
        }
        if (state == Constants.State.CONNECTED) {
            // 服务可以连接成功,这里需要记录连接的起始时间
            StorageManager.getDefaultStorage().putLong(Constants.StoreKeys.CONNECTED_BEGIN_MS_LONG,
                    System.currentTimeMillis());
            onStartState(bundle);
        } else if (state == Constants.State.ERROR || state == Constants.State.DEAD
                || state == Constants.State.SYSTEM_ERROR || state == Constants.State.SSW_TIME_OUT) {
            StorageManager.getDefaultStorage().putLong(Constants.StoreKeys.DISCONNECTED_MS_LONG,
                    System.currentTimeMillis());
            onStopState();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The comparison uses the field at run time. Two ERROR reports in a row notify the
                // client once, though each one rewrites the disconnect time and runs onStopState.
                if (BaseService.this.state != state) {
                    if (callback != null) {
                        try {
                            callback.onStatusChanged(state);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    BaseService.this.state = state;
                }
            }
        });
    }

    /**
     * Does nothing while CONNECTING or STOPPING, so a stop that arrives during a connect attempt
     * is dropped, not queued.
     */
    protected void stopRunnerWithReasonIfRunning(int reason) {
        if (state != Constants.State.CONNECTING && state != Constants.State.STOPPING) {
            stopRunner(true, reason);
        }
    }

    public abstract Context getContext();


    /**
     * 在主线程把最新的连接信息广播给所有已注册的回调
     */
    protected void updateLiveInfo(VpnLiveInfo data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // beginBroadcast and finishBroadcast must come in pairs. Each client's exception
                // is caught inside the loop, so finishBroadcast is always reached. The counter
                // check avoids opening a broadcast when no one has registered.
                if (callbacksCount > 0) {
                    int n = callbacks.beginBroadcast();
                    for (int i = 0; i < n; i++) {
                        try {
                            callbacks.getBroadcastItem(i).onLastLiveInfo(data);
                        } catch (Exception e) {
                            LogUtils.e("updateLiveInfo => " + e);
                        }
                    }
                    callbacks.finishBroadcast();
                }
            }
        });
    }

    /**
     * Uses the same broadcast pattern as updateLiveInfo, sending traffic data to each registered
     * client through onLastTimeTraffic.
     */
    protected void updateTrafficRate(TrafficUploadInfo trafficInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callbacksCount > 0) {
                    int n = callbacks.beginBroadcast();
                    for (int i = 0; i < n; i++) {
                        try {
                            callbacks.getBroadcastItem(i).onLastTimeTraffic(trafficInfo);
                        } catch (Exception e) {
                            LogUtils.e("updateTrafficRate => " + e);
                        }
                    }
                    callbacks.finishBroadcast();
                }
            }
        });
    }

}
