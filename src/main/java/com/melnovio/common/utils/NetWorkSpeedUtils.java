/*
 * Samples traffic counters every two seconds, turns the byte deltas into download and upload
 * rates, and passes them as formatted text to a listener and to the connection notification. init
 * must run before start: it creates the single-thread scheduler and the sampling task and starts
 * loading the app list whose per-app counters are used while the proxy is enabled. start resets
 * the statistics and baselines and schedules sampleSpeed; each sample files the download rate into
 * a histogram and a top-ten list, then sends four strings to a Handler, whose thread calls the
 * listener. stop cancels sampling and shows zeros.
 */
package com.melnovio.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.tordevio.core.entity.ThirdAppInfo;
import com.tordevio.core.util.CollectionUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.connect.ConnectManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import app.executor.TaskPoster;

public class NetWorkSpeedUtils {

    @SuppressLint("StaticFieldLeak")
    private volatile static NetWorkSpeedUtils instance;

    // 分隔符
    public static final String separator = "\u200e,\u200e";

    // 设置定时执行
    private ScheduledExecutorService scheduler;
    /**
     * Handle of the current periodic run; start cancels any previous one before scheduling again.
     */
    private ScheduledFuture<?> scheduledFuture;
    private Runnable updateTask;

    private SpeedListener callBack;
    private final Context context;
    /**
     * Counters from the previous sample; each rate is the difference to these over the elapsed
     * time.
     */
    private long lastRxBytes = 0, lastTxBytes = 0;
    /**
     * Counters captured by start and subtracted in getRxSinceStart and getTxSinceStart.
     */
    private long baseRxBytes = 0, baseTxBytes = 0;
    private long lastSampleTime = 0;
    /**
     * Holds the package list whose per-UID counters are summed while the proxy is enabled.
     */
    private final ThirdAppCollector uidTracker = new ThirdAppCollector();

    /**
     * 流量单位
     */
    private final String[] speedUnits = {"Kb", "Mb", "Gb", "Tb", "Pb", "Eb", "Zb", "Yb", "Bb", "Nb", "Db", "Cb"};
    /**
     * 格式化
     */
    private DecimalFormat formatter = new DecimalFormat("@@@");
    /**
     * Samples since the last stop; the handler uses it to slow notification refreshes after 450
     * samples.
     */
    private long tickCount = 0;
    /**
     * Cap for speedSamples, which then holds the ten fastest download rates since start.
     */
    private static final int PEAKS_COUNT = 10;
    private final List<Long> speedSamples = new ArrayList<>(); // 存储最高的10次采样（升序）
    // 定义速率区间（单位：字节）
    private final long[] speedThresholds = {
            0L,
            80 * 1024L,          // <80KB
            400 * 1024L,         // 80KB-400KB
            800 * 1024L,         // 400KB-800KB
            4000 * 1024L,        // 800KB-4MB
            8 * 1024 * 1024L,     // 4MB-8MB
            40 * 1024 * 1024L,    // 8MB-40MB
            80 * 1024 * 1024L     // >40MB
    };
    /**
     * One counter per speedThresholds entry at the same index; cleared in start and handed out
     * live by getThresholdCounts.
     */
    private final long[] thresholdCounts = new long[speedThresholds.length];

    /**
     * Picks the last threshold not above the rate: 512000 bytes/s passes 0, 81920 and 409600 and
     * stops at 819200, so bucket 2 is counted. A negative rate matches no threshold and is counted
     * in bucket 0.
     */
    private void recordSpeed(Long mNetRxSpeed) {
        int num = 0;
        for (int i = 0; i < speedThresholds.length; i++) {
            if (speedThresholds[i] <= mNetRxSpeed) {
                num = i;
            } else {
                break;
            }
        }
        thresholdCounts[num]++;
        // Every sample is kept until there are ten; after that a sample replaces the smallest only
        // if strictly larger, so a tie with the minimum is dropped, and sorting keeps index 0 as
        // the minimum.
        if (speedSamples.size() < PEAKS_COUNT) {
            speedSamples.add(mNetRxSpeed);
            Collections.sort(speedSamples);
        } else if (speedSamples.get(0) < mNetRxSpeed) {
            speedSamples.remove(0);
            speedSamples.add(mNetRxSpeed);
            Collections.sort(speedSamples);
        }
    }


    /**
     * The first call must come from a thread with a Looper, because the instance's Handler uses
     * the no-argument constructor, which binds to the calling thread's Looper.
     */
    public static NetWorkSpeedUtils getInstance() {
        if (instance == null) {
            synchronized (NetWorkSpeedUtils.class) {
                if (instance == null) {
                    instance = new NetWorkSpeedUtils();
                }
            }
        }
        return instance;
    }

    // 读UID流量
    @SuppressWarnings("unused")
    private Long readUidTraffic(int uid, boolean isDown) {
        File parent = new File("/proc/uid_stat/");
        String[] children = parent.list();
        if (children != null) {
            for (String chuid : children) {
            }
            if (!Arrays.asList(children).contains(String.valueOf(uid))) {
                return 0L;
            }
        }


        File uidFileDir = new File("/proc/uid_stat/" + uid);
        File uidActualFileReceived = new File(uidFileDir, "tcp_rcv");//下行
        File uidActualFileSent = new File(uidFileDir, "tcp_snd");//上行

        String textReceived = "0";
        String textSent = "0";
        try {
            BufferedReader brReceived = new BufferedReader(new FileReader(uidActualFileReceived));
            BufferedReader brSent = new BufferedReader(new FileReader(uidActualFileSent));

            String receivedLine;
            if ((receivedLine = brReceived.readLine()) != null) {
                textReceived = receivedLine;
            } else {
                textReceived = "0";
            }
            String sentLine;
            if ((sentLine = brSent.readLine()) != null) {
                textSent = sentLine;
            } else {
                textSent = "0";
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        if (isDown) {
            return Long.parseLong(textReceived);//下行
        } else {
            return Long.parseLong(textSent);//上行
        }
    }

    /**
     * While the proxy is enabled and the list is non-empty, sums the listed apps' receive
     * counters, e.g. 1000 and 2500 bytes give 3500; otherwise, or as soon as one UID counter
     * reports -1 (unsupported), it returns the device total.
     */
    private long getRxBytes() {
        long rxBytes = 0L;
        if (isVpnConnected()) {
            // Locks the same list collectNewPackages replaces, so a refresh cannot change it
            // mid-sum.
            synchronized (uidTracker.packages) {
                if (!CollectionUtils.isEmpty(uidTracker.packages)) {
                    for (String packageName : uidTracker.packages) {
                        if (TrafficStats.getUidRxBytes(getUid(packageName)) == -1) {
                            return TrafficStats.getTotalRxBytes();
                        } else {
                            rxBytes += TrafficStats.getUidRxBytes(getUid(packageName));
                        }
                    }
                } else {
                    rxBytes = TrafficStats.getTotalRxBytes();
                }
            }
        } else {
            rxBytes = TrafficStats.getTotalRxBytes();
        }
        return rxBytes;
    }

    /**
     * Same choice between per-app sum and device total as getRxBytes, for transmitted bytes.
     */
    private long getTxBytes() {
        long txBytes = 0L;
        if (isVpnConnected()) {
            synchronized (uidTracker.packages) {
                if (!CollectionUtils.isEmpty(uidTracker.packages)) {
                    for (String packageName : uidTracker.packages) {
                        if (TrafficStats.getUidTxBytes(getUid(packageName)) == -1) {
                            return TrafficStats.getTotalTxBytes();
                        } else {
                            txBytes += TrafficStats.getUidTxBytes(getUid(packageName));
                        }
                    }
                } else {
                    txBytes = TrafficStats.getTotalTxBytes();
                }
            }
        } else {
            txBytes = TrafficStats.getTotalTxBytes();
        }
        return txBytes;
    }

    /**
     * Returns -1 after reporting the error when the package is not installed.
     */
    @SuppressLint("WrongConstant")
    private int getUid(String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_ACTIVITIES);
            return info.uid;
        } catch (PackageManager.NameNotFoundException e) {
            RxErrorUtils.reportError(e);
        }
        return -1;
    }

    /**
     * Runs on the scheduler thread; only the Handler message crosses over to the Handler's thread.
     */
    private void sampleSpeed() {
        tickCount++; // 每次采样计数+1

        final long rxBytes = getRxBytes();
        final long txBytes = getTxBytes();
        final long now = System.currentTimeMillis();

        long rxSpeed = 0L;
        long txSpeed = 0L;
        // 计算速度（单位：字节/秒）
        if (now != lastSampleTime) {
            // Bytes per second from the delta: 600000 more bytes over 2000 ms gives 300000. The
            // guard avoids dividing by zero when two samples share a millisecond, and only
            // download rates feed the statistics.
            rxSpeed = (rxBytes - lastRxBytes) * 1000 / (now - lastSampleTime);
            txSpeed = (txBytes - lastTxBytes) * 1000 / (now - lastSampleTime);
            recordSpeed(rxSpeed);
        }

        // Updated even when no rate was computed, so the next delta starts from this sample.
        lastSampleTime = now;
        lastRxBytes = rxBytes;
        lastTxBytes = txBytes;

        Pair<String, String> rxPair = formatSpeedPair(rxSpeed);
        Pair<String, String> txPair = formatSpeedPair(txSpeed);
        // The strings go through the Handler so the listener and notification run on the Handler's
        // thread rather than the scheduler's.
        Message message = handler.obtainMessage();
        message.what = 100;
        message.obj = new String[]{rxPair.first, rxPair.second, txPair.first, txPair.second};
        handler.sendMessage(message);

    }

    /**
     * Gives the highest recorded download rate, not the latest: the last sorted sample divided by
     * 1024, then times 8, so 300000 bytes/s becomes 292, then 2336.
     */
    public long getCurrentRate() {
        if (speedSamples.size() > 0) {
            int mIndex = speedSamples.size() - 1;
            return speedSamples.get(mIndex) / 1024 * 8;
        } else {
            return 0L;
        }
    }

    public NetWorkSpeedUtils setCallBack(SpeedListener callBack) {
        this.callBack = callBack;
        return this;
    }

    /**
     * Divides by 1024 while the value is at least 1000, one unit step per division, and prints
     * three significant digits; 300000 becomes 292.97, shown as "293 Kb/s", while anything under
     * 1000 shows "0 kb/s".
     */
    public String formatSpeed(Long value) {
        double speed = value;
        int unitIndex = -1;
        while (speed >= 1000) {
            speed = speed / 1024.0d;
            ++unitIndex;
        }

        if (unitIndex >= 0) {
            return formatter.format(speed) + " " + speedUnits[unitIndex] + "/s";
        } else {
            return "0 kb/s";
        }
    }

    /**
     * Same scaling as formatSpeed with number and unit kept apart: 1200000 becomes 1171.9, then
     * 1.144, giving ("1.14", "Mb/s").
     */
    public Pair<String, String> formatSpeedPair(Long value) {
        double speed = value;
        int unitIndex = -1;
        while (speed >= 1000) {
            speed = speed / 1024.0d;
            ++unitIndex;
        }

        if (unitIndex >= 0) {
            return new Pair<String, String>(formatter.format(speed), speedUnits[unitIndex] + "/s");
        } else {
            return new Pair<String, String>("0", "kb/s");
        }
    }

    /**
     * Called on the Handler's thread once per sample, and by resetDisplay with zeros.
     */
    public interface SpeedListener {
        /**
         * 更新带单位格式的速度字符串
         *
         * @param rxSpeedText 下载速率数值
         * @param rxSpeedUnit 下载速率单位
         * @param upSpeedText 上传速率数值
         * @param upSpeedUnit 上传速率单位
         */
        void onSpeedUpdate(final String rxSpeedText, final String rxSpeedUnit,
                           final String upSpeedText, final String upSpeedUnit);
    }

    /**
     * Both since-start totals subtract the start baselines from the last sample's counters, so
     * they trail live traffic by up to one two-second period.
     */
    public long getRxSinceStart() {
        return lastRxBytes - baseRxBytes;
    }

    public long getTxSinceStart() {
        return lastTxBytes - baseTxBytes;
    }

    /**
     * 获取指定区间的下限
     *
     * @param index 区间索引
     */
    public long getThreshold(int index) {
        // -1 marks an index outside the eight-entry table, e.g. 8 or -1.
        if (index < 0 || index >= speedThresholds.length) {
            return -1;
        }
        return speedThresholds[index];
    }

    /**
     * Returns the array itself, so callers see later increments and any change they make alters
     * the counts.
     */
    public long[] getThresholdCounts() {
        return thresholdCounts;
    }

    /**
     * Keeps the apps whose traffic is measured: the configured third-party list minus the apps in
     * the disProxyApps set.
     */
    public static class ThirdAppCollector {

        private String getPackageName(ThirdAppInfo thirdAppInfo) {
            // This value is compared with the disProxyApps entries and later passed to getUid as a
            // package name.
            return thirdAppInfo.getAppName();
        }

        private final List<String> packages = new ArrayList<>();

        private void loadInstalledApps(Context context) {

            List<ThirdAppInfo> packageList = AppConfigManager.getInstance().getThirdAppInfos();
            collectNewPackages(context, packageList);
        }

        private void refreshAsync(Context context) {
            TaskPoster.postRunnable(() -> loadInstalledApps(context));
        }

        @SuppressLint("QueryPermissionsNeeded")
        private void collectNewPackages(Context context, List<ThirdAppInfo> packageList) {
            // When the list is empty the method returns early and the old package set stays in
            // use.
            if (CollectionUtils.isEmpty(packageList))
                return;
            Set<String> disProxyApps = AppConfigManager.getInstance().getDisProxyApps();
            Set<String> newPackages = new HashSet<>();
            for (ThirdAppInfo info : packageList) {
                if (!disProxyApps.contains(getPackageName(info))) {
                    newPackages.add(getPackageName(info));
                }
            }
            // 直接取本地的应用列表(需要排除已经禁止的应用)
            synchronized (packages) {
                // The new set is built outside the lock and swapped in under it, so a sum sees
                // either the old or the new set; the HashSet also drops duplicates.
                packages.clear();
                packages.addAll(newPackages);
            }
        }

        public void refresh(Context context) {
            refreshAsync(context);
        }
    }

    /**
     * Null picks the default format locale; the new formatter keeps three significant digits but
     * uses that locale's decimal separator, e.g. "1,14" for a comma locale.
     */
    public void setLocale(Locale locale) {
        if (locale == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = Locale.getDefault(Locale.Category.FORMAT);
            } else {
                locale = Locale.getDefault();
            }
        }
        formatter = new DecimalFormat("@@@", DecimalFormatSymbols.getInstance(locale));
    }

    /**
     * This setting decides between per-app and device-wide counters in getRxBytes and getTxBytes.
     */
    public boolean isVpnConnected() {
        return AppConfigManager.getInstance().isProxyAppEnabled();
    }

    public void initUidTracker(Context context) {
        uidTracker.refresh(context);
    }

    public void resetDisplay() {
        if (callBack != null) {
            callBack.onSpeedUpdate("0", "Kb/s", "0", "Kb/s");
        }
    }

    /**
     * Bound to the Looper of the thread that constructed the instance.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 100) {
                String[] data = (String[]) msg.obj;
                // callBack is used without a null check, so setCallBack has to be called before
                // start.
                callBack.onSpeedUpdate(data[0], data[1], data[2], data[3]);
                // The notification is refreshed on every sample for the first 450 (15 minutes at
                // two seconds each), then on every fourth (every eight seconds), and is skipped
                // while the keyguard is locked.
                if (tickCount <= 450 || tickCount % 4 == 0) {
                    if (!AppUtils.isKeyguardLocked())
                        ConnectManager.getInstance().notifySpeed(data[0] + data[1] + separator + data[2] + data[3]);
                }

            }
            super.handleMessage(msg);
        }
    };

    public NetWorkSpeedUtils() {
        context = BaseApp.getAppContext2();
    }

    @SuppressLint("QueryPermissionsNeeded")
    public void init() {
        // 设置更新逻辑
        this.updateTask = this::sampleSpeed;

        // 创建单线程调度的定时任务线程池
        this.scheduler = new ScheduledThreadPoolExecutor(1);

        // Until this load fills the package list, getRxBytes and getTxBytes fall back to device
        // totals.
        uidTracker.refreshAsync(context);
    }

    /**
     * If init has not created the scheduler, this only cancels an old run and schedules nothing.
     */
    public void start() {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
        }
        if (scheduler != null) {
            speedSamples.clear();
            // Statistics restart from zero for each run.
            Arrays.fill(thresholdCounts, 0L);

            // 初始化基准值
            lastRxBytes = getRxBytes();
            lastTxBytes = getTxBytes();
            baseRxBytes = lastRxBytes;
            baseTxBytes = lastTxBytes;

            // The baselines and this timestamp are read before scheduling, so the first run, at
            // zero delay, measures only the gap since start and not all traffic since boot.
            lastSampleTime = System.currentTimeMillis();
            // Fixed rate of two seconds with no initial delay; cancel(true) in start and stop
            // interrupts a sample in progress.
            this.scheduledFuture = scheduler.scheduleAtFixedRate
                    (updateTask, 0, 2, TimeUnit.SECONDS);
        }
    }

    public void stop() {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            // Resetting the count restarts the 450-sample full-rate notification window on the
            // next start.
            tickCount = 0;
            handler.removeCallbacks(updateTask);
            // Drops a pending speed message so a stale value cannot overwrite the zeros
            // resetDisplay shows next.
            handler.removeMessages(100);
            resetDisplay();
        }
    }

}
