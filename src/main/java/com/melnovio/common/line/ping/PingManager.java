package com.melnovio.common.line.ping;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.CollectionUtils;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.line.entity.LineInfo;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 用于服务ping的类
 */
public class PingManager {
    /**
     * volatile lets getInstance's double-checked locking publish a fully built instance.
     */
    private static volatile PingManager INSTANCE = null;

    private final String tag = getClass().getSimpleName();
    private final Executor executor;
    private Map<String, PingGroup> groupMap;
    private List<PingTask> tasks;
    // ----- 线程池配置 -----
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAX_POOL_SIZE = 2 * CPU_COUNT + 1;
    private static final int KEEP_ALIVE_SECONDS = 3; // 线程空闲存活时间
    private PingManager() {
        // Registration lets onPingResult receive PingEvents posted on the EventBus.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);

        // 任务队列（无界）
        LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();

        // 线程工厂（自定义线程名称）
        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger threadCounter = new AtomicInteger(1);
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "PingTask #" + threadCounter.getAndIncrement());
            }
        };
        // Example: with 8 CPUs there are 9 core and 17 max threads. The queue is unbounded, so
        // pings beyond the core threads wait in the queue and none is dropped.
        executor =
                new ThreadPoolExecutor(CORE_POOL_SIZE,
                        MAX_POOL_SIZE,
                        KEEP_ALIVE_SECONDS,
                        TimeUnit.SECONDS,
                        workQueue,
                        threadFactory,
                        new ThreadPoolExecutor.DiscardOldestPolicy());

        // Concurrent collections, because tasks are added from callers while groups are read and
        // changed on the main thread.
        groupMap = new ConcurrentHashMap<>();
        tasks = new CopyOnWriteArrayList<>();
    }

    private void submitTask(@NonNull String groupName, LineInfo lineInfo) {
        // An empty or null ipaddr falls back to https_host.
        String ip = TextUtils.isEmpty(lineInfo.ipaddr) ? lineInfo.https_host : lineInfo.ipaddr;
        PingTask task = new PingTask(ip, lineInfo, groupName);
        tasks.add(task);
        executor.execute(task);
    }


    public static PingManager getInstance() {

        if (INSTANCE == null) {
            synchronized (PingManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PingManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Marks every task canceled, then forgets tasks and groups. Results that arrive later match no
     * group and trigger no callback.
     */
    public void cancelAll() {
        for(PingTask task : tasks) {
            if(task != null) {
                task.setCanceled(true);
            }
        }
        tasks.clear();
        groupMap.clear();
    }

    public Executor getExecutor() {
        return executor;
    }

    public void pingAll(List<LineInfo> lineInfos, PingCallback callback) {
        startPingGroup("allLines", lineInfos, callback);
    }

    public void pingLine(LineInfo lineInfo, PingCallback callback) {
        // The group key is the line id, so a repeat ping of the same line is ignored until the
        // first one finishes.
        startPingGroup(String.valueOf(lineInfo.id), Collections.singletonList(lineInfo), callback);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPingResult(PingEvent event) {
        PingGroup group = groupMap.get(event.groupName);
        if (group != null) {
            group.remaining--;
            if (group.remaining == 0) {
                if (group.callback != null) {
                    group.callback.onFinish();
                }
                groupMap.remove(event.groupName);
            }
        } else {
            groupMap.remove(event.groupName);
        }
    }

    public void startPingGroup(@NonNull String groupName, List<LineInfo> lineInfos, PingCallback callback) {
        // No pinging while a connection is up.
        if(ConnectManager.getInstance().isVpnRunning()) {
            LogUtils.w(tag, "startPingGroup but is Connected");
            return;
        }
        if(CollectionUtils.isEmpty(lineInfos)){
            LogUtils.w(tag, "startPingGroup but Lines is empty groupName = " + groupName);
            return;
        }
        // Only one active group per name.
        PingGroup group = groupMap.get(groupName);
        if(group != null) {
            LogUtils.w(tag, String.format("startPingGroup same groupName %s not finish = ", groupName));
            return;
        }
        LogUtils.i(tag, String.format(Locale.US,"startPingGroup groupName %s ping size = %d ", groupName, lineInfos.size()));
        // remaining equals the line count because each line gets exactly one task.
        group = new PingGroup(lineInfos, callback, lineInfos.size());
        groupMap.put(groupName, group);
        List<LineInfo> cacheLines = new ArrayList<>();
        // Lines without cached results are queued first, and cached ones follow.
        for (LineInfo lineInfo : lineInfos) {
            if(!lineInfo.hasTestCache) {
                submitTask(groupName, lineInfo);
            } else {
                cacheLines.add(lineInfo);
            }
        }

        for (LineInfo lineInfo : cacheLines) {
            submitTask(groupName, lineInfo);
        }
    }

    private static class PingGroup {
        List<LineInfo> lines;
        PingCallback callback;
        int remaining;

        PingGroup(List<LineInfo> lines, PingCallback callback, int remaining) {
            this.lines = lines;
            this.callback = callback;
            this.remaining = remaining;
        }
    }

    public interface PingCallback {
        void onFinish();
    }

    /**
     * Drops groups only. Tasks keep running, but their results find no group.
     */
    public void clearGroups() {
        groupMap.clear();
    }
}
