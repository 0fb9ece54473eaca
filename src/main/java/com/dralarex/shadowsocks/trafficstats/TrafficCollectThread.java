/*
 * Samples cumulative upload and download byte totals every 30 seconds on a Handler thread and
 * turns each interval into a per-second speed. Every 60 seconds of connected time it writes a
 * bandwidth summary as JSON into shared preferences. Callers push totals through
 * updateTrafficStats, start sampling with beginLoop and stop it with endLoop, which writes a last
 * summary and resets state; getUploadInfo reads the stored summary back. The speed lists, totals
 * and duration are shared between the posted run callback and these public methods.
 */
package com.dralarex.shadowsocks.trafficstats;

import android.os.Handler;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.dralarex.shadowsocks.support.IVpnService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrafficCollectThread implements Runnable {
    private static final String BANDWIDTH_KEY = "bandwidth_key";
    private static final int READ_INTERVAL_SECOND = 30;
    private Handler mHandler;
    /**
     * Each list holds at most ten per-second speeds, kept sorted ascending so the last element is
     * the peak.
     */
    private final List<Long> txSpeedList = new ArrayList<>();
    private final List<Long> rxSpeedList = new ArrayList<>();
    private long duration = 0L;
    private boolean isConnect = false;

    private String mServerIp;
    private String mConnectMode;
    //当前总流量
    private long curTxTotal = 0;
    /**
     * The lst totals hold the values seen at the previous tick; cur minus lst gives the bytes
     * moved in the last interval.
     */
    private long lstTxTotal = 0;
    private long curRxTotal = 0;
    private long lstRxTotal = 0;


    /**
     * Keeps the ten largest samples: until ten are held, every sample is added and both lists are
     * re-sorted. After that, a sample replaces the smallest only if it is larger, e.g. with a
     * minimum of 5 a new 7 drops the 5 while a new 3 is discarded; rx and tx are then judged
     * separately.
     */
    private void addNetSpeed(Long rxSpeed, Long txSpeed) {
        if (rxSpeedList.size() < 10) {
            rxSpeedList.add(rxSpeed);
            txSpeedList.add(txSpeed);
            if (rxSpeedList.size() > 1) {
                Collections.sort(rxSpeedList);
                Collections.sort(txSpeedList);
            }
            return;
        }

        if (rxSpeedList.get(0) < rxSpeed) {
            rxSpeedList.remove(0);
            rxSpeedList.add(rxSpeed);
            Collections.sort(rxSpeedList);
        }
        if (txSpeedList.get(0) < txSpeed) {
            txSpeedList.remove(0);
            txSpeedList.add(txSpeed);
            Collections.sort(txSpeedList);
        }
    }


    /**
     * Integer division runs before the multiply, so 3000 bytes/s gives 3000/1024 = 2, then 16.
     */
    private String byteTransToKbps(long bytes) {
        return String.valueOf(bytes / 1024 * 8);
    }

    private void clear() {
        rxSpeedList.clear();
        txSpeedList.clear();
        curRxTotal = 0;
        curTxTotal = 0;
        lstRxTotal = 0;
        lstTxTotal = 0;
        duration = 0;
    }

    private void dealTrafficStatsData() {
        // Bytes moved since the last tick divided by the interval, e.g. 300000 new bytes give
        // 10000 bytes/s.
        long txs = (curTxTotal - lstTxTotal) / READ_INTERVAL_SECOND;

        long rxs = (curRxTotal - lstRxTotal) / READ_INTERVAL_SECOND;
        addNetSpeed(rxs, txs);
        // Advancing the previous totals makes the next tick measure only its own interval.
        lstTxTotal = curTxTotal;
        lstRxTotal = curRxTotal;

    }

    /**
     * The lists are already sorted by addNetSpeed; an odd size takes the middle element (size 3
     * gives index 1), an even size averages the two middle ones with integer division (size 10
     * gives indexes 4 and 5).
     */
    private long getMedianNum(List<Long> speedList) {
        if (CollectionUtils.isEmpty(speedList)) {
            return 0L;
        }
        if (speedList.size() < 10) {
            Collections.sort(speedList);
        }
        int middle = speedList.size();
        long result;
        if (middle % 2 == 1) {
            middle = (middle - 1) / 2;
            result = speedList.get(middle);
        } else {
            result = (speedList.get(middle / 2 - 1) + speedList.get(middle / 2)) / 2;
        }
        return result;
    }

    private void saveTrafficStatsInfo() {
        if (rxSpeedList.isEmpty() || txSpeedList.isEmpty()) {
            return;
        }
        // A zero peak means every kept sample is zero; once traffic has been recorded this skips
        // writing and keeps the previously stored summary.
        if (lstTxTotal != 0 && txSpeedList.get(txSpeedList.size() - 1) == 0) {
            return;
        }
        if (lstRxTotal != 0 && rxSpeedList.get(rxSpeedList.size() - 1) == 0) {
            return;
        }
        TrafficUploadInfo uploadInfo = new TrafficUploadInfo();
        uploadInfo.setServerIP(mServerIp);
        // The last element of each sorted list is the peak speed.
        uploadInfo.setTopUpload(byteTransToKbps(txSpeedList.get(txSpeedList.size() - 1)));
        uploadInfo.setMedianUpload(byteTransToKbps(getMedianNum(txSpeedList)));
        uploadInfo.setTopDownload(byteTransToKbps(rxSpeedList.get(rxSpeedList.size() - 1)));
        uploadInfo.setMedianDownload(byteTransToKbps(getMedianNum(rxSpeedList)));
        uploadInfo.setUploadTotal(getNetFileSize(lstTxTotal));
        uploadInfo.setDownloadTotal(getNetFileSize(lstRxTotal));
        uploadInfo.setLogTime(String.valueOf(ServerTimeUtils.getTimeErrorRange() / 1000));
        uploadInfo.setDuration(String.valueOf(duration));
        uploadInfo.setConnectMode(mConnectMode);
        LogUtils.i("saveTrafficStatsInfo => " + uploadInfo);
        PrefsUtils.put(FobApp.getAppContext(), BANDWIDTH_KEY, JsonUtils.toJson(uploadInfo));
        // While connected, samples keep accumulating across saves; state is reset only once the
        // loop has ended.
        if (!isConnect) {
            clear();
        }
    }

    public void beginLoop(IVpnService with, String serverIp, String connectMode) {
        isConnect = true;
        mServerIp = serverIp;
        mConnectMode = connectMode;
        // Empties the stored summary so getUploadInfo does not return the previous session's data.
        PrefsUtils.put(FobApp.getAppContext(), BANDWIDTH_KEY, "");
        Handler oldHandler = mHandler;
        mHandler = with.registerHandlerThreadHandler("TrafficCollect");
        if (null != mHandler) {
            mHandler.postDelayed(this, READ_INTERVAL_SECOND * 1000);
        }

        // The old handler's callbacks are removed after the new handler is posted, so only one
        // sampling chain keeps running.
        if (null != oldHandler) {
            oldHandler.removeCallbacksAndMessages(null);
        }
    }

    public void endLoop() {
        isConnect = false;
        saveTrafficStatsInfo();
        clear();
    }

    /**
     * Converts bytes to megabytes rounded half-up to two decimals, e.g. 1572864 gives 1.5.
     */
    public String getNetFileSize(long size) {
        return String.valueOf(
                BigDecimal.valueOf((float) ((size) / (1024.0 * 1024.0)))
                        .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
    }


    public TrafficUploadInfo getUploadInfo() {
        String trafficUpload = (String) PrefsUtils.get(FobApp.getAppContext(), BANDWIDTH_KEY, "");
        LogUtils.i("trafficUpload = " + trafficUpload);
        return JsonUtils.fromJson(trafficUpload, TrafficUploadInfo.class);
    }

    @Override
    public void run() {
        LogUtils.i("TrafficCollectThread run isConnect = " + isConnect);
        if (isConnect) {
            dealTrafficStatsData();
            duration += READ_INTERVAL_SECOND;
            // Duration grows in steps of 30, so this saves on every second tick: at 60, 120, 180
            // and so on.
            if (duration >= 60 && duration % 60 == 0) {
                if (isConnect) {
                    saveTrafficStatsInfo();
                }
            }
            // Reposts itself; once isConnect is false nothing is posted and the chain stops.
            if (null != mHandler) {
                mHandler.postDelayed(this, READ_INTERVAL_SECOND * 1000);
            }

        }
    }

    /**
     * Only larger totals are kept, so the stored totals never go down and a smaller reported value
     * is ignored.
     */
    public void updateTrafficStats(long curTxTotal, long curRxTotal) {
        if (this.curTxTotal != curTxTotal && curTxTotal > this.curTxTotal) {
            this.curTxTotal = curTxTotal;
        }
        if (this.curRxTotal != curRxTotal && curRxTotal > this.curRxTotal) {
            this.curRxTotal = curRxTotal;
        }
    }
}
