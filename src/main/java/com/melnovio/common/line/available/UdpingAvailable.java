/*
 * Measures a line with a UDP ping on the given executor and stores the average round-trip time and
 * loss through the UDP overload of BaseAvailable, which posts no event. connect() only queues the
 * work, and close() only sets a flag read when the task starts, so a ping already under way still
 * completes and stores its result.
 */
package com.melnovio.common.line.available;

import udping.UdpPinger;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.line.entity.LineInfo;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

public class UdpingAvailable extends BaseAvailable {
    ExecutorService mExecutorService;
    private boolean isCancel;

    public UdpingAvailable(LineInfo lineInfo, String groupName, ExecutorService executorService) {
        super(lineInfo, groupName);
        initUdping(executorService);
    }

    private void initUdping(ExecutorService executorService) {
        mExecutorService = executorService;
    }

    @Override
    public void close() {
        // Cancelling takes effect only if the queued task has not yet begun.
        isCancel = true;
    }

    @Override
    public void connect() {
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                if (isCancel) {
                    LogUtils.i("UdpingAvailable cancel");
                    return;
                }
                LogUtils.d("UdpingAvailable start!!!");
                // Locale.US keeps the address in plain "ip:port" form whatever the device locale,
                // so the port digits are not localized.
                UdpPinger.Result result = UdpPinger.ping(String.format(Locale.US, "%s:%d", mLineInfo.ipaddr, mLineInfo.udpingPort), 50, 3,128);
                LogUtils.d("UdpingAvailable end result = > " + result + " | ip => " + mLineInfo.ipaddr);
                UdpingResult udping = new UdpingResult(result.avgRtt, result.loss);
                postResult(udping);
            }
        });
    }

}
