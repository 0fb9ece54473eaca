/*
 * Probes a line by opening a WebSocket to its sswURL through the given OkHttpClient, with a header
 * marking the request as a detect attempt. Opening counts as success, with the time measured from
 * the start of connect(); a failure posts false with -1. After success close() rejects further
 * results and tears the socket down; after failure only the socket is torn down. The reject flag
 * works as in Available, and BaseAvailable still lets each instance publish once.
 */
package com.melnovio.common.line.available;

import android.os.SystemClock;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.line.entity.LineInfo;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WsAvailable extends BaseAvailable {
    final String TAG = getClass().getSimpleName();
    private OkHttpClient mWsOkHttp;
    private WebSocket mWebSocket;
    private boolean reject = false;

    public WsAvailable(LineInfo lineInfo, String groupName, OkHttpClient wsOkHttp) {
        super(lineInfo, groupName);
        mWsOkHttp = wsOkHttp;
    }

    /**
     * Does nothing before the first connect(); cancel drops the connection at once, the close
     * request with normal code 1000 follows, and any throwable is only logged so closing never
     * propagates.
     */
    private void realClose() {
        if (mWebSocket == null) {
            return;
        }
        try {
            mWebSocket.cancel();
            mWebSocket.close(1000, "close no reason");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        reject = true;
        realClose();
    }

    @Override
    public void connect() {
        reject = false;
        Request request = new Request.Builder().url(mLineInfo.sswURL)//
                .addHeader("Shadowsocks-Type", "detect")//
                .build();
        // elapsedRealtime is monotonic, so the measured time is not skewed by wall-clock changes
        // during the handshake.
        final long beginMs = SystemClock.elapsedRealtime();
        mWebSocket = mWsOkHttp.newWebSocket(request, new WebSocketListener() {

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                LogUtils.d("onOpen response => " + response);
                long costMs = SystemClock.elapsedRealtime() - beginMs;
                // The result must be posted before close(), because close() sets reject and
                // postResult would then drop it.
                postResult(true, costMs);
                close();
            }

            // Message callbacks only log; a detect probe needs the open event alone.
            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                LogUtils.d("onMessage response bytes => " + bytes);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                LogUtils.d("onMessage response text => " + text);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                LogUtils.d("onClosed response reason => " + reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                LogUtils.i("onFailure response Throwable => " + t);
                postResult(false, -1);
                // realClose rather than close, so reject stays false; a second result is still
                // stopped by the once-only flag in BaseAvailable.
                realClose();
            }
        });
    }

    @Override
    protected void postResult(boolean success, long costMs) {
        if (reject) return;
        super.postResult(success, costMs);
    }
}
