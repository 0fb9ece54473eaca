/*
 * Runs a batch of HTTP probes, one per ProbeRequest, parses each successful body as IpInfo JSON
 * and reports each outcome as a RequestSnapshot. start() opens a fresh CompositeDisposable linked
 * to the caller's, launches up to `threads` calls and, if stopSeconds is positive, schedules a
 * timer through ThreadUtils. Each finished call reports its result and then pulls at most one more
 * request, so the number in flight never grows beyond the first batch. A run ends when no request
 * is left to start, when stopCount successes arrive, when the timer fires, or on cancel(); ending
 * disposes the run's bin and runs finallyAction at most once. Successful IpInfo is also handed to
 * AppConfigManager.
 */
package com.melnovio.common.api.host;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.util.JsonUtils;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.melnovio.common.api.RequestSnapshot;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.app.IpInfo;
import com.melnovio.common.connect.vpn.VpnState;
import com.melnovio.common.utils.DisposableUtils;
import com.melnovio.common.utils.ThreadUtils;

import java.io.IOException;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;

class HostProbeTask implements Callback, Runnable {
    private final OkHttpClient client;
    private final Deque<ProbeRequest> pending;
    /**
     * Number of successes after which the queue is cleared; a value of 0 or less makes the first
     * success stop the run.
     */
    private final int stopCount;
    /**
     * Time limit for a run in seconds; 0 or less schedules no timer.
     */
    private final int stopSeconds;
    /**
     * Clamped to at least 1, so a zero or negative value still starts one call.
     */
    private final int threads;

    /**
     * Reset on each start() and incremented only for successful snapshots.
     */
    private final AtomicInteger successCount = new AtomicInteger(0);

    /**
     * A null or disposed bin means the run is stopped, which every callback checks before doing
     * work.
     */
    private io.reactivex.disposables.CompositeDisposable currentBin;
    private Consumer<ProbeRequest> postRunCallback;
    private BiConsumer<ProbeRequest, RequestSnapshot> nextCallback;
    private Action finallyAction;
    /**
     * Taken from elapsedRealtime at start() and used as a fallback start time when a call has no
     * timing data.
     */
    private long startTimeMillis;

    public HostProbeTask(OkHttpClient client, List<ProbeRequest> inputs,
                         int stopCount, int stopSeconds, int threads) {
        this.client = client;
        // Copied into a LinkedList so pops leave the caller's list alone; null elements are
        // skipped by both schedulers.
        this.pending = new LinkedList<>(inputs);
        this.stopCount = stopCount;
        this.stopSeconds = stopSeconds;
        this.threads = Math.max(threads, 1);
    }

    /** 同步设置 Disposable */
    private void setBin(io.reactivex.disposables.CompositeDisposable bin) {
        io.reactivex.disposables.CompositeDisposable old;
        synchronized (this) {
            // The swap happens under the lock, while the old bin is disposed afterwards, so its
            // dispose hooks, such as removing the timer, run without holding the lock.
            old = currentBin;
            currentBin = bin;
        }
        DisposableUtils.dispose(old);
    }

    /** 启动一次 HTTP 请求 */
    private void startCall(OkHttpClient client, ProbeRequest input) {
        // HttpUrl.get throws IllegalArgumentException on a malformed URL, which propagates out of
        // the scheduler that called this.
        HttpUrl hu = HttpUrl.get(input.url);
        // FORCE_NETWORK skips any cache. The tags carry the ProbeRequest, the parsed URL and a
        // fresh CallTiming for the callbacks and TimingInterceptor.
        Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .tag(ProbeRequest.class, input)
                .tag(HttpUrl.class, hu)
                .tag(TimingInterceptor.CallTiming.class,
                        new TimingInterceptor.CallTiming())
                .url(hu)
                .build();
        Call call = client.newCall(request);
        // Registered before enqueue so disposing the run also reaches this call. currentBin is
        // used without a null check, so this may only run while a run's bin is set.
        currentBin.add(new HostSpeedTester.CallDisposable(call));
        // A call that is already cancelled is neither enqueued nor reported to postRunCallback.
        if (!call.isCanceled()) {
            FirebasePerfOkHttpClient.enqueue(call, this);
            // Copied to a local because clearCallbacks may null the field on another thread; a
            // thrown exception is printed and scheduling continues.
            Consumer<ProbeRequest> callback = postRunCallback;
            if (callback != null) {
                try {
                    callback.accept(input);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** 单调时钟 */
    private long nowMillis() {
        return SystemClock.elapsedRealtime();
    }

    /** 构造快照 + 写入缓存 */
    private RequestSnapshot parseSnapshot(@NonNull Call call,
                                          @NonNull Response response)
            throws Throwable {
        TimingInterceptor.CallTiming timing =
                call.request().tag(TimingInterceptor.CallTiming.class);
        long start;
        long end;
        // Timing sources in order of preference: CallTiming from TimingInterceptor, then OkHttp's
        // network response timestamps, then run start to now.
        if (timing != null) {
            start = timing.startMillis;
            end = timing.endMillis;
        } else if (response.networkResponse() != null) {
            start = response.networkResponse().sentRequestAtMillis();
            end = response.networkResponse().receivedResponseAtMillis();
        } else {
            start = startTimeMillis;
            end = nowMillis();
        }
        RequestSnapshot result;
        // A non-2xx or bodiless response becomes a plain response snapshot without parsing, and
        // any body is closed here because it is never read.
        if (response.body() == null || !response.isSuccessful()) {
            result = HostSpeedTester.responseSnapshot(call, start, end, response);
            result.setUrl(call.request().url());
            if (response.body() != null) {
                response.body().close();
            }
            return result;
        }
        // string() reads the whole body. Any exception here, including a parse failure, reaches
        // onResponse, which then reports a null result.
        IpInfo ipInfo = JsonUtils.fromJson(
                response.body().string(),
                IpInfo.class);
        // A 2xx reply whose payload reports failure is recorded as an API error snapshot rather
        // than an OK one.
        if (ipInfo.isSuccess()) {
            result = HostSpeedTester.okResponseSnapshot(call, start, end, response);
        } else {
            result = HostSpeedTester.apiErrorSnapshot(call, start, end, ipInfo, response);
        }
        result.setUrl(call.request().url());
        result.setData(ipInfo);
        result.setProxyConnection(VpnState.isRunning());
        saveIpInfo(ipInfo);
        return result;
    }

    /** 触发回调 + 成功计数 */
    private void notifyResult(@NonNull ProbeRequest input,
                              @Nullable RequestSnapshot result) {
        // A null result from a failed parse is neither counted nor reported, but finishInput still
        // moves on to the next request.
        if (result == null) {
            return;
        }
        // Only successes increment the counter. With stopCount 2, the second success clears the
        // queue, so the following startNext finds nothing and completes the run.
        boolean stop = result.isSuccess()
                && successCount.addAndGet(1) >= stopCount;
        if (stop) {
            synchronized (this) {
                pending.clear();
            }
        }
        BiConsumer<ProbeRequest, RequestSnapshot> callback = nextCallback;
        if (callback != null) {
            try {
                callback.accept(input, result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isStopped() {
        io.reactivex.disposables.CompositeDisposable bin = currentBin;
        return bin == null || bin.isDisposed();
    }

    private void saveIpInfo(IpInfo info) {
        if (info.isSuccess()) {
            AppConfigManager.getInstance().setIpInfoIfValid(info);
        }
    }

    private void finishInput(@NonNull ProbeRequest input,
                             @Nullable RequestSnapshot result) {
        notifyResult(input, result);
        startNext();
    }

    private void completeRun() {
        // Disposing the bin first makes late callbacks see isStopped(); only then are the
        // callbacks cleared and finallyAction run.
        setBin(null);
        clearCallbacks();
    }

    private void clearCallbacks() {
        Action action;
        // The fields are taken and nulled under the lock, so finallyAction runs at most once even
        // if the timer, cancel() and the last result all try to complete the run.
        synchronized (this) {
            action = finallyAction;
            finallyAction = null;
            nextCallback = null;
            postRunCallback = null;
        }
        if (action != null) {
            try {
                action.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 单线程调度：拉下一个 ProbeRequest
     */
    private void startNext() {
        // Called after every finished call, so each completion starts at most one replacement.
        // When nothing is left, the whole run completes, and calls still in flight then see
        // isStopped() and their results are dropped.
        boolean started = false;
        synchronized (this) {
            if (isStopped()) {
                return;
            }
            while (!pending.isEmpty()) {
                ProbeRequest input = pending.pop();
                if (input != null) {
                    startCall(client, input);
                    started = true;
                    break;
                }
            }
        }
        if (!started) {
            completeRun();
        }
    }

    private void startBatch(OkHttpClient client) {
        int startCount = 0;
        synchronized (this) {
            // Starts up to `threads` calls, and null entries don't count. With threads 3 and 5
            // requests, 3 start now and the other 2 start as earlier calls finish.
            while (!pending.isEmpty() && startCount < threads) {
                ProbeRequest input = pending.pop();
                if (input == null) {
                    continue;
                }
                startCall(client, input);
                startCount++;
            }
        }
        // An empty input list completes the run at once, which still runs finallyAction.
        if (startCount <= 0) {
            completeRun();
        }
    }

    public void start(io.reactivex.disposables.CompositeDisposable bin,
                      Consumer<ProbeRequest> postRunCallback,
                      BiConsumer<ProbeRequest, RequestSnapshot> nextCallback,
                      Action finallyAction) {
        // Each start gets its own bin. setBin disposes the previous run's bin, and adding the new
        // one to the caller's bin lets the caller's dispose end this run too.
        io.reactivex.disposables.CompositeDisposable newBin = new io.reactivex.disposables.CompositeDisposable();
        setBin(newBin);
        bin.add(newBin);
        successCount.set(0);
        startTimeMillis = nowMillis();
        this.postRunCallback = postRunCallback;
        this.nextCallback = nextCallback;
        this.finallyAction = finallyAction;
        // If the caller's bin was already disposed, add() disposed newBin as well and nothing is
        // started.
        if (!newBin.isDisposed()) {
            AtomicBoolean cancelled = new AtomicBoolean(false);
            // Any timer left from an earlier run is removed first; the timer calls run(), which
            // completes the run.
            ThreadUtils.removeCallbacks2(this);
            if (stopSeconds > 0) {
                ThreadUtils.postDelayed2(this, TimeUnit.SECONDS.toMillis(stopSeconds));
                // Disposing the run removes the pending timer, whether the run ends by results,
                // cancel() or the caller's bin; compareAndSet limits the removal to one time.
                newBin.add(new io.reactivex.disposables.Disposable() {
                    @Override
                    public boolean isDisposed() {
                        return cancelled.get();
                    }

                    @Override
                    public void dispose() {
                        if (cancelled.compareAndSet(false, true)) {
                            ThreadUtils.removeCallbacks2(HostProbeTask.this);
                        }
                    }
                });
            }
            startBatch(client);
        }
    }

    public void cancel() {
        completeRun();
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        // Callbacks arriving after the run ended are ignored and schedule no further work.
        if (isStopped()) {
            return;
        }
        // Without the ProbeRequest tag nothing is reported and no next request is started.
        ProbeRequest input = call.request().tag(ProbeRequest.class);
        if (input == null) {
            return;
        }
        TimingInterceptor.CallTiming timing =
                call.request().tag(TimingInterceptor.CallTiming.class);
        long start;
        long end;
        if (timing != null) {
            start = timing.startMillis;
            end = timing.endMillis;
        } else {
            // Without a CallTiming tag the duration is measured from start() rather than from this
            // call alone.
            start = startTimeMillis;
            end = nowMillis();
        }
        RequestSnapshot result = HostSpeedTester.errorSnapshot(
                call, start, end, e);
        result.setUrl(call.request().url());
        result.setProxyConnection(VpnState.isRunning());
        finishInput(input, result);
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response)
            throws IOException {
        // Ignored responses are closed to release their connection.
        if (isStopped()) {
            response.close();
            return;
        }
        ProbeRequest input = call.request().tag(ProbeRequest.class);
        if (input == null) {
            response.close();
            return;
        }
        RequestSnapshot result = null;
        // A failure while parsing or building the snapshot is printed and leaves result null.
        try {
            result = parseSnapshot(call, response);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        finishInput(input, result);
    }

    @Override
    public void run() {
        completeRun();
    }
}
