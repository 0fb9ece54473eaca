/*
 * Probes one line with a single TCP connection to its address and detect port. The constructor
 * builds the socket client on the given executor; connect() clears the reject flag and starts the
 * attempt, and the listener reports success with the time the listener gives, or failure with -1,
 * then closes the socket. close() sets reject first, so any callback after it publishes nothing.
 * Publishing itself goes through BaseAvailable, which lets each instance publish at most once,
 * even across repeated connect() calls.
 */
package com.melnovio.common.line.available;

import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.line.socket.SocketClient;
import com.melnovio.common.line.socket.SocketListenerAdapter;
import com.melnovio.common.line.socket.UdpSocket;

import java.util.concurrent.ExecutorService;

public class Available extends BaseAvailable {
    final String TAG = getClass().getSimpleName();
    private int timeout = 2000;
    private SocketClient tcpSocket;
    private UdpSocket udpSocket;
    private SocketListenerAdapter tcpListener = null;
    private SocketListenerAdapter udpListener = null;

    private boolean reject = false;

    private void close0() {
        tcpSocket.close();
    }

    private void initSocket(ExecutorService executorService) {
        tcpListener = new SocketListenerAdapter("TCP|IP=" + mLineInfo.ipaddr) {
            @Override
            public void connFaild(Throwable throwable) {
                super.connFaild(throwable);
                // The result is posted before the socket is closed; closing first would not change
                // the outcome, but posting keeps the reject check meaningful only for an outside
                // close().
                postResult(false, -1);
                close0();
            }

            @Override
            public void connSuccess(long time) {
                super.connSuccess(time);
                postResult(true, time);
                close0();
            }
        };
        // A detectPort of zero or below falls back to 8003, so a line with no configured port is
        // still probed.
        tcpSocket = new SocketClient(mLineInfo.ipaddr, mLineInfo.detectPort <= 0 ? 8003 : mLineInfo.detectPort, timeout, tcpListener);
        tcpSocket.setExecutor(executorService);
        tcpSocket.setCheck(true);

    }

    public Available(LineInfo lineInfo, String group, ExecutorService executorService) {
        super(lineInfo, group);
        initSocket(executorService);
    }

    @Override
    public void close() {
        // Setting the flag before closing means a success or failure arriving after an outside
        // close is dropped by postResult below.
        reject = true;
        close0();
    }

    @Override
    public void connect() {
        reject = false;
        tcpSocket.connect(null);
    }


    @Override
    protected void postResult(boolean success, long costMs) {
        if (reject) return;
        super.postResult(success, costMs);
    }


}
