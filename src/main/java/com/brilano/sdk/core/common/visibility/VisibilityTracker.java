/*
 * Finds out, on the main thread, which registered views are visible on screen. registerView stores
 * each view's thresholds in a weak map and adds one shared pre-draw listener to the view's tree
 * observer. Each draw pass then calls scheduleScan, which posts ScanTask after a short delay, and
 * only while no scan is pending. ScanTask checks every view with VisibilityChecker, stops
 * listening on views that pass, and gives the passing views to the callback. Every 50
 * registrations, entries not registered again in the last 50 are dropped.
 */
package com.brilano.sdk.core.common.visibility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tracks the visibility of Views to determine when they are viewable on the screen, and if so,
 * notifies the provided {@link VisibilityTracker.Callback2} with the viewable View objects.
 * <p>
 * A {@link VisibilityChecker} is used for detailed visibility information, while the
 * {@link VisibilityTracker} provides optimized callbacks when there are views that should be
 * checked.
 */
public class VisibilityTracker {
    private static String TAG = "my";
    final int batchSize = 50;
    private final Handler handler;
    private final ScanTask scanTask;

    /**
     * 扫描延迟时间（毫秒）
     */
    private int delayMillis = 100;
    /**
     * Weak keys, so tracked views are not held here and their entries go away once they are
     * garbage collected.
     */
    private final Map<View, ViewInfo> viewInfos;
    private final ArrayList<View> removeList;
    private Callback2 callback;
    /**
     * 检查是否可见
     */
    private final VisibilityChecker checker;
    /**
     * 是否处于需要被调度状态
     */
    private boolean scheduled;
    /**
     * A single shared instance, so the same listener can be removed from each view's observer
     * later. Returning true lets the draw go ahead.
     */
    final ViewTreeObserver.OnPreDrawListener preDrawListener;
    /**
     * 注册计数
     */
    private long frameCounter = 0L;


    /**
     * Uses the one threshold for both the visible and invisible checks, and passes maxTrackedCount
     * as the minimum screen area.
     */
    private void trackViewFor(View view, View trackView, int visibilityThreshold, Integer maxTrackedCount) {
        this.registerView(view, trackView, visibilityThreshold, visibilityThreshold, maxTrackedCount);
    }

    /**
     * Requires window focus (policy 1) and scans 50 ms after a draw; the int constructor keeps the
     * 100 ms default.
     */
    public VisibilityTracker() {
        this(new WeakHashMap(10), new VisibilityChecker(1), new Handler(Looper.getMainLooper()));
        this.delayMillis = 50;
    }

    private VisibilityTracker(Map<View, ViewInfo> weakHashMap, VisibilityChecker checker, Handler handler) {
        this.viewInfos = weakHashMap;
        this.checker = checker;
        this.handler = handler;
        this.scanTask = new ScanTask();
        this.removeList = new ArrayList(50);
        this.preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public final boolean onPreDraw() {
                VisibilityTracker.this.scheduleScan();
                return true;
            }
        };
    }

    public VisibilityTracker(int focusPolicy) {
        this(new WeakHashMap(10), new VisibilityChecker(focusPolicy), new Handler(Looper.getMainLooper()));
    }

    final void setCallback(Callback2 callback) {
        this.callback = callback;
    }

    final void release() {
        this.clear();
        this.callback = null;
    }

    final void scheduleScan() {
        if (!this.scheduled) {
            this.scheduled = true;
            // The scheduled flag merges every draw pass within the delay into one scan. ScanTask
            // clears the flag when it finishes.
            this.handler.postDelayed(this.scanTask, (long) this.delayMillis);
        }

    }

    /**
     * @param root                用于检查父视图的视图
     * @param view                被跟踪的视图
     * @param minPercentViewed    视图最小曝光比
     * @param minPercentViewedPre 用于判断不可见的可见比
     * @param minScreenArea       视图最小曝光面积
     */
    final void registerView(View root, View view, int minPercentViewed, int minPercentViewedPre, Integer minScreenArea) {
        try {
            // Views whose screen root is not live are ignored. A null view throws here and is
            // caught by the catch below, so the call does nothing.
            if (!isViewAttached(view.getContext(), view)) {
                return;
            }

            ViewInfo info = this.viewInfos.get(view);
            if (info == null) {
                info = new ViewInfo();
                this.viewInfos.put(view, info);
                // A scan is scheduled for a new view even before it draws.
                this.scheduleScan();
            }

            /**
             * 获取最小值
             */
            int min = Math.min(minPercentViewedPre, minPercentViewed);

            // Weak, so tracking does not keep the root alive. If the root is collected, the
            // checker gets null and reports the view as not visible.
            info.rootRef = new WeakReference<View>(root);
            info.percent = minPercentViewed;
            // The lower of the two thresholds: 50 and 30 give 30. ScanTask uses it to decide
            // whether a view that failed counts as invisible.
            info.minPercent = min;

            // A registration counter, not a time. Registering a view again refreshes it and keeps
            // the entry from expiry.
            info.timestamp = this.frameCounter;
            info.minArea = minScreenArea;

            view.getViewTreeObserver().addOnPreDrawListener(this.preDrawListener);
            long previousCount = this.frameCounter;
            ++this.frameCounter;
            // 每注册50次清理一次过期视图
            if (this.frameCounter % 50L == 0L) {
                // On the 100th registration previousCount is 99, so the minimum is 50. Entries
                // whose last registration had a counter below 50 are dropped, and those from 50 to
                // 99 stay.
                long minimumTimestamp = previousCount - 49L;
                this.removeStaleViews(minimumTimestamp);
            }


        } catch (Throwable e) {
        }
    }

    private void removeStaleViews(long minimumTimestamp) {
        // Keys are gathered first and removed afterwards, so the map is not changed while it is
        // being iterated.
        Iterator iterator = this.viewInfos.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (((ViewInfo) entry.getValue()).timestamp < minimumTimestamp) {
                this.removeList.add((View) entry.getKey());
            }
        }

        iterator = this.removeList.iterator();

        while (iterator.hasNext()) {
            View view = (View) iterator.next();
            this.removeView(view);
        }

        this.removeList.clear();
    }

    final void removeView(View view) {
        this.viewInfos.remove(view);
    }

    final void clear() {
        for (View view : this.viewInfos.keySet()) {
            try {
                view.getViewTreeObserver().removeOnPreDrawListener(this.preDrawListener);
            } catch (Throwable ignored) {
            }
        }
        this.viewInfos.clear();
        // Resetting the flag lets the next pre-draw post a new scan.
        this.handler.removeMessages(0);
        this.scheduled = false;
    }

    static final class ViewInfo {
        int percent;//当前要检测的可见比
        int minPercent;//用于判断不可见的最小可见比
        long timestamp;
        View view;
        WeakReference<View> rootRef;
        Integer minArea;
    }

    /**
     * Chooses a root in this order: the activity's content view when the context is an Activity,
     * then the content view under the view's own root, then the root itself. The view counts as
     * attached when that root's tree observer is still alive.
     */
    private static boolean isViewAttached(Context context, View view) {
        boolean isAttached = false;
        View view2 = null;
        View rootView = null;
        View findViewById = null;
        if (!(context instanceof Activity)) {
            rootView = null;
        } else {
            View decorView = ((Activity) context).getWindow().getDecorView();
            view2 = decorView.findViewById(android.R.id.content);
        }
        View view3 = null;
        if (view != null) {
            view3 = view.getRootView();
            if (view3 != null) {
                findViewById = view3.findViewById(android.R.id.content);
            }
        }
        if (view2 != null) {
            rootView = view2;
        } else if (findViewById != null) {
            rootView = findViewById;
        } else if (view3 != null) {
            rootView = view3;
        }

        if (rootView != null && rootView.getViewTreeObserver().isAlive()) {
            isAttached = true;
        }

        return isAttached;
    }


    private void trackView(View view, int minPercentViewed, Integer minScreenArea) {
        this.registerView(view, view, minPercentViewed, minPercentViewed, minScreenArea);
    }


    interface Callback2 {
        void onViewsChanged(List<View> views);
    }

    public static class VisibilityChecker {
        private static String TAG = "mn";
        private final Rect rect = new Rect();
        private int focusPolicy;

        VisibilityChecker() {
            this.focusPolicy = 1;
        }

        private static boolean hasElapsed(long currentTimeMillis, int minVisibleDurationMillis) {
            // True once at least the given number of milliseconds of uptime have passed since the
            // given timestamp.
            return SystemClock.uptimeMillis() - currentTimeMillis >= (long) minVisibleDurationMillis;
        }

        public final boolean checkVisibilityPercent(View rootView, View view, int minPercentViewed, Integer minScreenArea) {
            boolean result = false;
            try {
                // A missing view or root, a root with no parent, or a window that is not visible
                // all fail right away.
                if (null == view || null == rootView || null == rootView.getParent() || view.getWindowVisibility() != View.VISIBLE) {
                    return false;
                }

                // Only policy 1 requires window focus; any other value skips this check.
                if (focusPolicy == 1 && !view.hasWindowFocus()) {
                    // must have window focus for viewable exposure
                    return false;
                }

                if (!view.getGlobalVisibleRect(rect)) {
                    return false;
                }

                // Both areas are computed in long, so large dimensions cannot overflow int.
                long viewArea = (long) view.getHeight() * (long) view.getWidth();
                if (viewArea <= 0L) {
                    return false;
                    //视图面积必须大于0
                }

                long visibleArea = (long) this.rect.height() * (long) this.rect.width();
                // A null or non-positive minimum area turns this check off.
                if (minScreenArea != null && minScreenArea > 0 && visibleArea < (long) minScreenArea) {
                    return false;
                    //可见面积需要不小于最小曝光面积
                }
                // A 200×100 view has area 20000. If 200×60 of it is visible, that is 12000, and
                // with a 50 percent threshold 1,200,000 ≥ 1,000,000, so the check passes.
                result = visibleArea * 100L >= (long) (minPercentViewed * viewArea);
                /**
                 * 视图比例大于visibilityThreshold
                 * 当前视图已经显示出来
                 * 窗口拥有焦点
                 * 视图父部件不为空
                 * 当前窗口已经显示
                 *
                 */
                return result && view.isShown();
            } catch (Throwable e) {
                new StringBuilder("checkVisibilityPercent error: ").append(e.getMessage());
                e.printStackTrace();
            }
            return false;
        }

        public VisibilityChecker(int policyBitMask) {
            this.focusPolicy = policyBitMask;
        }

        private static int getVisiblePercent(View view) {
            Rect rect = new Rect();
            int visiblePercent = 100;
            try {
                view.getGlobalVisibleRect(rect);
                // Truncates the visible share to a whole percent; if getting the rect throws, 100
                // is returned.
                visiblePercent = (int) ((long) rect.height() * (long) rect.width() * 1.0 / ((long) view.getHeight() * (long) view.getWidth()) * 100.0);
            } catch (Throwable ignored) {
            }

            return visiblePercent;
        }


    }


    /**
     * The two lists are reused on every scan and emptied at its end.
     */
    final class ScanTask implements Runnable {
        private final ArrayList<View> invisibleViews = new ArrayList();
        private final ArrayList<View> visibleViews = new ArrayList();

        ScanTask() {
        }

        @Override
        public final void run() {
            Iterator iterator = VisibilityTracker.this.viewInfos.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                View view = (View) entry.getKey();
                int percent = ((ViewInfo) entry.getValue()).percent;
                int minPercent = ((ViewInfo) entry.getValue()).minPercent;
                Integer minArea = ((ViewInfo) entry.getValue()).minArea;
                WeakReference<View> rootRef = ((ViewInfo) entry.getValue()).rootRef;
                View root = rootRef != null ? rootRef.get() : null;
                // If the root has been collected it is null here, so the view fails this check.
                boolean success = VisibilityTracker.this.checker.checkVisibilityPercent(root, view, percent, minArea);
                if (success) {
                    this.visibleViews.add(view);
                    try {
                        // A view that passed stops triggering scans. It stays in the map and is
                        // checked again on scans set off by other views.
                        view.getViewTreeObserver().removeOnPreDrawListener(VisibilityTracker.this.preDrawListener);
                    } catch (Throwable ignored) {
                    }
                } else {
                    // A view that fails even the lower threshold, with no area minimum, is put in
                    // invisibleViews.
                    if (!VisibilityTracker.this.checker.checkVisibilityPercent(root, view, minPercent, (Integer) null)) {
                        this.invisibleViews.add(view);
                    }

                }
            }

            if (VisibilityTracker.this.callback != null) {
                // The callback gets the live list, which is cleared right after it returns, so a
                // callback that keeps the views must copy them.
                VisibilityTracker.this.callback.onViewsChanged(this.visibleViews);
            }


            this.visibleViews.clear();
            this.invisibleViews.clear();
            // Clearing the flag lets the next draw pass schedule another scan.
            VisibilityTracker.this.scheduled = false;
        }
    }
}
