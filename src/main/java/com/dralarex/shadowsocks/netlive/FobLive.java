/*
 * Periodically probes whether traffic gets through the VPN by sending GET requests to three fixed
 * HTTPS sites, either directly or through the local SOCKS proxy, and can stop the VPN when the
 * proxy keeps failing while the direct network works. startCheck schedules checkConnect on the
 * main looper. checkConnect cancels pending calls, resets both LiveResult counters and enqueues
 * one request per URL. Each LiveCallback records its outcome in a LiveResult and calls resultGet,
 * which is synchronized because OkHttp callbacks arrive on worker threads. resultGet waits until a
 * whole round has answered, hands the result to LiveCollect and drives the kill-switch counter
 * mFailTimes.
 */
package com.dralarex.shadowsocks.netlive;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.VpnLiveInfo;
import com.dralarex.shadowsocks.support.IVpnService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FobLive {

    /**
     * Number of counted failed rounds that stops the VPN. With 60-second rounds, the tenth such
     * round triggers the stop.
     */
    public int MAX_FAIL_TIMES = 10;
    /**
     * Counts rounds where the proxy failed but the direct network answered. Any successful proxy
     * round, or a disabled kill switch, sets it back to zero.
     */
    private int mFailTimes;

    private final SsConfig mSsConfig;
    private final IVpnService mService;

    private final String[] mUrls = {
            "https://www.google.com",
            "https://www.qualcomm.com",
            "https://www.cloudflare.com"
    };

    /**
     * Bound to the main looper, so scheduling and stopCheck's removeCallbacksAndMessages work on
     * one queue.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private OkHttpClient mLocalHttpClient;
    private OkHttpClient mSockHttpClient;

    private final LiveResult mLocalResult;
    private final LiveResult mSockResult;

    /**
     * All requests of one round share the same LiveResult, which counts answers until it holds one
     * per URL.
     */
    private static class LiveCallback implements Callback {

        FobLive fobLive;
        LiveResult result;

        public LiveCallback(FobLive fobLive, LiveResult result) {
            this.fobLive = fobLive;
            this.result = result;
        }

        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
            result.fail();
            fobLive.resultGet(result.mIsSock);
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
            // Any HTTP response counts as success, whatever its status code, because it shows the
            // connection went through.
            result.success();
            fobLive.resultGet(result.mIsSock);
            // 结束访问后，必须close掉，否则会发生泄漏
            ResponseBody rsp = response.body();
            if (rsp != null) {
                rsp.close();
            }
        }
    }

    public FobLive(IVpnService service, SsConfig ssConfig) {
        this.mSsConfig = ssConfig;
        this.mService = service;
        // Both results expect one answer per URL, so each is complete after three callbacks.
        mLocalResult = new LiveResult("LocalResult", mUrls.length, false);
        mSockResult = new LiveResult("SockResult", mUrls.length, true);
        initOkHttp();
    }

    private void cancelOkHttp(OkHttpClient client) {
        client.dispatcher().cancelAll();
    }

    private void checkConnect() {
        // Drops calls still pending from the last round before the counters are zeroed.
        resetResult();
        // GTS configs are probed directly instead of through the local SOCKS port.
        if (mSsConfig.isGts()) {
            checkLocalConnect();
        } else {
            checkSockConnect();
        }
    }

    private void checkLocalConnect() {
        for (String url : mUrls) {
            Request request = getRequest(url);
            mLocalHttpClient.newCall(request).enqueue(new LiveCallback(this, mLocalResult));
        }
    }

    private void checkSockConnect() {
        for (String url : mUrls) {
            Request request = getRequest(url);
            mSockHttpClient.newCall(request).enqueue(new LiveCallback(this, mSockResult));
        }
    }

    private Request getRequest(String trickUrl) {
        // The "Connection: close" header asks the server not to keep the connection open after
        // each probe.
        return new Request.Builder().url(trickUrl)
                .addHeader("Connection", "close")
                .get().build();
    }

    private void initOkHttp() {
        if (mLocalHttpClient == null) {
            // Connect, read and whole-call limits are 10 seconds each, and no cache is used, so
            // every probe goes to the network.
            mLocalHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .callTimeout(10, TimeUnit.SECONDS)
                    .cache(null).build();
        }

        if (mSockHttpClient == null) {
            mSockHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .callTimeout(10, TimeUnit.SECONDS)
                    .cache(null)
                    .proxy(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", mSsConfig.getLocalPort())))
                    .build();
        }
    }

    private void resetResult() {
        cancelOkHttp(mLocalHttpClient);
        cancelOkHttp(mSockHttpClient);
        mLocalResult.reset();
        mSockResult.reset();
    }

    public VpnLiveInfo getLastLiveInfo() {
        return LiveCollect.get().getLiveInfoToUpload();
    }

    synchronized void resultGet(boolean isSockProxy) {
        // Returns until a round is complete: either all proxy probes have answered, or, in GTS
        // mode, all direct probes have.
        if (!(mSockResult.isEnd() || (mSsConfig.isGts() && mLocalResult.isEnd()))) {
            return;
        }

        if (mSsConfig.isGts()) {
            // check GTS job ，must Local result
            LiveCollect.get().checkResult(mLocalResult);
        } else if (isSockProxy) {
            LiveCollect.get().checkResult(mSockResult);
        }

        // A working proxy, or a disabled kill switch, clears the failure streak and ends the
        // handling here.
        if (mSockResult.mIsSuccess || !mSsConfig.killSwitchStopVpn) {
            mFailTimes = 0;
            return;
        }

        // When the proxy round fails, a direct check runs once to tell a broken tunnel apart from
        // no network at all. Its callbacks come back into this method while the proxy result is
        // still complete.
        if (!mLocalResult.mStart) {
            // 启动待测Local网络
            LogUtils.w("checkLocalConnect");
            checkLocalConnect();
            mLocalResult.start();
            return;
        }

        // if sock fail ，need to check local if has Network
        // 只有Local网络可用时，才会进入失败次数统计
        if (mLocalResult.isEnd() && mLocalResult.mIsSuccess) {
            mFailTimes++;
            if (mFailTimes < MAX_FAIL_TIMES) {
                return;
            }
            LogUtils.w("check Kill Switch !!!!!!!!!! to disconnect Vpn");
            if (mService != null) {
                LiveCollect.get().killSwitchExit();
                mService.stopRunnerIfRunning(true, Constants.StopReason.KILL_SWITCH);
            }
        }
    }

    public void startCheck() {
        LiveCollect.get().initLiveCheck(mSsConfig);
        // The first probe runs 5 seconds after start. A self-reposting runnable then probes every
        // 60 seconds from the one-minute mark.
        mHandler.postDelayed(this::checkConnect, 5000);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkConnect();
                mHandler.postDelayed(this, 60000L);
            }
        }, 60000L);
    }

    public void stopCheck() {
        // A null token removes all messages, including both scheduled runnables, which ends the
        // loop.
        mHandler.removeCallbacksAndMessages(null);
        resetResult();
        mFailTimes = 0;
        // Saves the final statistics and drops the current record.
        LiveCollect.get().disConnect();
    }
}
